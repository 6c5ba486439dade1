// Stand-in for the cloud behind Business: an in-process server that answers from its inputs
// (a new device id on register, a local key on activate of a registered id, an auth key and
// random on request, the clock's time) and fails for what it doesn't know.
package com.tuya.smart.android.network;

import android.text.TextUtils;

import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.ble.bean.BLEActiveBean;
import com.tuya.smart.ble.bean.BLERegisterBean;
import com.tuya.smart.bluetooth.bean.AuthKeyBean;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class CloudServer {
    public static final String API_REGISTER = "ble.device.register";
    public static final String API_ACTIVATE = "ble.device.activate";
    public static final String API_FIRMWARE_INFO = "ble.device.firmware.update";
    public static final String API_TIME = "ble.server.time";
    public static final String API_AUTH_KEY = "ble.device.auth.key";

    private static final CloudServer INSTANCE = new CloudServer();
    private final SecureRandom random = new SecureRandom();
    /** devId -> the register parameters, plus "localKey" once activated. */
    private final Map<String, Map<String, String>> devices = new HashMap<>();

    public static CloudServer get() {
        return INSTANCE;
    }

    /** The local key the cloud gave a device on activation, null when it has none. */
    public synchronized String localKeyOf(String devId) {
        Map<String, String> device = devices.get(devId);
        return device != null ? device.get("localKey") : null;
    }

    synchronized BusinessResponse handle(String apiName, Map<String, String> params) {
        switch (apiName) {
            case API_REGISTER:
                if (TextUtils.isEmpty(params.get("uuid")) || TextUtils.isEmpty(params.get("authKey"))) {
                    return fail("PARAM_ILLEGAL", "uuid and authKey are required");
                }
                String devId = "vdev" + hex(8);
                devices.put(devId, new HashMap<>(params));
                return ok(new BLERegisterBean(devId));
            case API_ACTIVATE:
                Map<String, String> device = devices.get(params.get("devId"));
                if (device == null || !TextUtils.equals(device.get("authKey"), params.get("authKey"))) {
                    return fail("DEVICE_NOT_FOUND", "device is not registered");
                }
                device.put("localKey", hex(8));
                return ok(new BLEActiveBean(device.get("localKey")));
            case API_FIRMWARE_INFO:
                return devices.containsKey(params.get("devId")) ? ok(Boolean.TRUE)
                        : fail("DEVICE_NOT_FOUND", "device is not registered");
            case API_TIME:
                return ok(System.currentTimeMillis() / 1000);
            case API_AUTH_KEY:
                if (TextUtils.isEmpty(params.get("uuid"))) {
                    return fail("PARAM_ILLEGAL", "uuid is required");
                }
                return ok(new AuthKeyBean(hex(16), hex(6)));
            default:
                return fail("API_NOT_FOUND", apiName);
        }
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static BusinessResponse ok(Object result) {
        return new BusinessResponse(true, result, null, null);
    }

    private static BusinessResponse fail(String code, String msg) {
        return new BusinessResponse(false, null, code, msg);
    }
}
