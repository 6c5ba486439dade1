// Stand-in for the BLE radio library's BleNotifyResponse: notify enable result and incoming frames.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onResponse(int code);

    void onNotify(UUID service, UUID character, byte[] value);
}
