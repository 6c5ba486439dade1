// Stand-in for the BLE radio library's BleGattProfile: the services found on a connect.
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.List;

public class BleGattProfile {
    private final List<BleGattService> services;

    public BleGattProfile(List<BleGattService> services) {
        this.services = new ArrayList<>(services);
    }

    public List<BleGattService> getServices() {
        return services;
    }
}
