// Stand-in for the Tuya SDK's OTAFileRep: the OTA file info reply (code 13), telling how much of
// which file the device already holds.
package com.tuya.smart.bluetooth.packet.bean;

import com.tuya.smart.ble.bean.OTA2AccessBean;

public class OTAFileRep extends OTA2AccessBean implements Reps {
    public int state;

    public OTAFileRep(int state, byte[] md5, int alreadyIndex, int alreadyCrc) {
        super(13, state, md5, alreadyIndex, alreadyCrc);
        this.state = state;
    }

    @Override
    public boolean success() {
        return true;
    }
}
