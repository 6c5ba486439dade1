// Stand-in for the Tuya SDK's packet reply base class: a body that was read whole.
package com.tuya.smart.bluetooth.packet.bean;

public class BaseRep implements Reps {
    @Override
    public boolean success() {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
