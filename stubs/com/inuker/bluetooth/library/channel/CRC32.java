// Stand-in for the BLE radio library's CRC32 helper.
package com.inuker.bluetooth.library.channel;

public class CRC32 {
    public static int getCrc(byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
