// Stand-in for the Tuya SDK's packet reply of a body that could not be read for its code.
package com.tuya.smart.bluetooth.packet.bean;

public class ErrorRep implements Reps {
    @Override
    public boolean success() {
        return false;
    }

    @Override
    public String toString() {
        return "ErrorRep";
    }
}
