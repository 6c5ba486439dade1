// Stand-in for the Tuya SDK's TuyaHomeSdk: the home data, device beans by id.
package com.tuya.smart.home.sdk;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TuyaHomeSdk {
    private static final HomeData DATA = new HomeData();

    public static HomeData getDataInstance() {
        return DATA;
    }

    public static final class HomeData {
        private final Map<String, DeviceBean> devices = new ConcurrentHashMap<>();

        public DeviceBean getDeviceBean(String devId) {
            return devId == null ? null : devices.get(devId);
        }

        /** Adds or replaces a device (the app's home data; tests and the example fill it). */
        public void addDevice(DeviceBean bean) {
            devices.put(bean.devId, bean);
        }
    }
}
