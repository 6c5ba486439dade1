package unnamed;

import android.content.Intent;

import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: boots the app, places one stand-in device, pairs it through the facade,
 * publishes {"1":true} and prints what came back. Run: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void pairAndPublish() {
        // the device's side: a new device of the first protocol, advertising in the scan
        TestDevice device = TestDevice.advertise(0, "uuid-example", "00:11:22:33:44:55", null);

        // 1001 is the homeId; the success broadcast carries it back.
        TuyaBleFacade.INSTANCE.configTuyaBleDevice(1001, device.uuid);
        TestDevice.settle();
        Intent result = TestDevice.lastBroadcast(ConfigResultDispatcher.ACTION_CONFIG_SUCCESS);
        String devId = result.getStringExtra("devId");
        System.out.println("pairing broadcast: " + result.getAction() + " devId=" + devId
                + " uuid=" + result.getStringExtra("uuid") + " homeId=" + result.getLongExtra("homeId", -1));
        // PairingTest expects 12 here after a successful pairing.
        System.out.println("device status: " + TuyaBleFacade.INSTANCE.getBleDeviceStatus(devId));

        // the home data: the paired device with its schema (dp 1 is a switch)
        DeviceBean bean = new DeviceBean();
        bean.devId = devId;
        bean.uuid = device.uuid;
        bean.schemaMap.put("1", new SchemaBean("1", "bool", "{\"type\":\"bool\"}"));
        TuyaHomeSdk.getDataInstance().addDevice(bean);

        // The return value is printed at once; the frame is read only after the main looper runs
        // 500 ms.
        boolean sent = TuyaBleFacade.INSTANCE.publishDps(devId, "{\"1\":true}", device.uuid, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                System.out.println("publishDps callback: onError " + code + " " + error);
            }

            @Override
            public void onSuccess() {
                System.out.println("publishDps callback: onSuccess");
            }
        });
        System.out.println("publishDps returned " + sent);
        TestDevice.settle(500);
        // Code 2 is how TestDevice records a first-protocol frame of type 2, with the type byte
        // removed.
        System.out.println("device received dps frame: " + ByteDebugFormat.toHexDebugString(device.last(2).data));
    }
}
