// Stand-in for the Tuya SDK's packet reply base: the body of one parsed frame of the second protocol.
package com.tuya.smart.bluetooth.packet.bean;

public interface Reps {
    /** False when the frame's body could not be read for its code. */
    boolean success();
}
