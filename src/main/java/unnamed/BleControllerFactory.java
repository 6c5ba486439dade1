/*
 * Picks the controller: type 0 gets BleDeviceController, and any other value gets
 * FallbackBleController.
 */
package unnamed;

import com.tuya.smart.bluetooth.connect.IConnectController;

public class BleControllerFactory {
    public static IConnectController create(int type) {
        if (type == 0) {
            return new BleDeviceController();
        }
        return new FallbackBleController();
    }
}
