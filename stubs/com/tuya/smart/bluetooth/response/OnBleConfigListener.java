// Stand-in for the Tuya SDK's OnBleConfigListener: pairing results of one controller.
package com.tuya.smart.bluetooth.response;

public interface OnBleConfigListener {
    /** Paired. */
    void a(String devId, String uuid, String devName);

    /** Pairing failed. */
    void a(String devId, String uuid, String devName, String errorCode, String errorMsg);

    /** The link dropped. */
    void a(String devId, String uuid, String devName, boolean otaOver);
}
