// Stand-in for the Tuya SDK's Ret: one parsed frame of the second protocol (code, sn, body).
package com.tuya.smart.bluetooth.packet.bean;

public class Ret {
    public int code;
    public int sn;
    public Reps reps;

    public Ret(int code, int sn, Reps reps) {
        this.code = code;
        this.sn = sn;
        this.reps = reps;
    }

    @Override
    public String toString() {
        return "Ret{code=" + code + ", sn=" + sn + ", reps=" + reps + "}";
    }
}
