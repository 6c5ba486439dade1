// Stand-in for the Tuya SDK's ExtTypeResponseBean: a passthrough (type 10) frame and its subcommand.
package com.tuya.smart.ble.bean;

public class ExtTypeResponseBean {
    public int type = 10;
    public int subType;

    public ExtTypeResponseBean(int subType) {
        this.subType = subType;
    }

    @Override
    public String toString() {
        return "ExtTypeResponseBean{type=" + type + ", subType=" + subType + "}";
    }
}
