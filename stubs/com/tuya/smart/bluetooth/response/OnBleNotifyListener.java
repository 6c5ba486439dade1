// Stand-in for the Tuya SDK's OnBleNotifyListener: dps the device reported, as JSON.
package com.tuya.smart.bluetooth.response;

public interface OnBleNotifyListener {
    void a(String dps);
}
