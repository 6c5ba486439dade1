// Stand-in for the BLE radio library's BleWriteResponse: the result of a write.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
