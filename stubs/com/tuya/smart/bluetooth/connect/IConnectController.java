// Stand-in for the Tuya SDK's IConnectController: one device connection as ConnectManager drives it.
package com.tuya.smart.bluetooth.connect;

import com.tuya.smart.ble.api.BleRssiListener;
import com.tuya.smart.ble.api.DataChannelListener;
import com.tuya.smart.ble.bean.BLEDpResponseBean;
import com.tuya.smart.bluetooth.response.OnBleConfigListener;
import com.tuya.smart.bluetooth.response.OnBleNotifyListener;
import com.tuya.smart.bluetooth.response.OnBleUpgradeListener;
import com.tuya.smart.sdk.api.IResultCallback;

public interface IConnectController {
    /** Adds a pairing result listener. */
    void a(OnBleConfigListener listener);

    /** Adds / removes a dp report listener. */
    void a(OnBleNotifyListener listener);

    void b(OnBleNotifyListener listener);

    /** Sets the device to pair: address, protocol version, login key, devId, uuid, product, name. */
    void a(String address, int version, String loginKey, String devId, String uuid, String productId, String devName);

    /** The device id. */
    String a();

    /** The protocol version. */
    int b();

    /** Connects and pairs. */
    void c();

    /** Connected and paired. */
    boolean d();

    /** Connecting or pairing. */
    boolean e();

    /** The latest dps the device reported. */
    BLEDpResponseBean h();

    /** Logs the link state. */
    void i();

    /** Reads the RSSI. */
    int a(BleRssiListener listener);

    /** Publishes dps. */
    void a(String devId, String dps, IResultCallback callback);

    /** Resets the device to factory state. */
    void a(IResultCallback callback);

    /** Upgrades the firmware from a file. */
    void a(String path, String version, OnBleUpgradeListener listener);

    /** Starts / stops the data channel. */
    void a(DataChannelListener listener);

    void o();
}
