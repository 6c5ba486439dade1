// Stand-in for the Tuya SDK's OnBleUpgradeListener: firmware upgrade progress and result.
package com.tuya.smart.bluetooth.response;

public interface OnBleUpgradeListener {
    /** Upgrade succeeded. */
    void a();

    /** Progress in percent. */
    void a(int progress);

    /** Upgrade failed. */
    void a(String code, String msg);
}
