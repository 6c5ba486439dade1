package unnamed;

import com.tuya.smart.ble.api.BleRssiListener;
import com.tuya.smart.ble.api.DataChannelListener;
import com.tuya.smart.bluetooth.response.OnBleNotifyListener;
import com.tuya.smart.bluetooth.response.OnBleUpgradeListener;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * 蓝牙外观模式
 * 1.传递到入网模块的IResultCallback参数
 */
public enum TuyaBleFacade {
    /**
     * Enum singleton. Every call forwards to ConnectManager.getInstance().
     */
    INSTANCE;
    /**
     * -1 until configTuyaBleDevice runs. Each call overwrites it, so getHomeId returns the last
     * value passed.
     */
    private long homeId = -1;

    public long getHomeId() {
        return homeId;
    }

    /**
     * 对外的配网接口
     * @param homeId 家庭ID
     * @param uuid 设备UUID
     */
    public void configTuyaBleDevice(long homeId, String uuid){
        this.homeId = homeId;
        ConnectManager.getInstance().addConnectTaskByUuid(uuid);
    }

    /**
     * 下发DPS接口
     * @param virtualDevId 虚拟设备ID
     * @param dpsStr dpsJsonStr
     * @param uuid 设备uuid
     * @param callback 回调函数
     * @return 是否下发成功
     */
    public boolean publishDps(String virtualDevId, String dpsStr, String uuid, IResultCallback callback){
      return  ConnectManager.getInstance().publishDps(virtualDevId, dpsStr, uuid, callback);
    }

    /**
     * 设备重置
     * @param uuid uuid
     * @param callback 对外部的回调参数
     * @return 是否重置成功
     */
    public boolean resetFactory(String uuid, IResultCallback callback){
        return ConnectManager.getInstance().resetFactory(uuid, callback);
    }


    /**
     * 请求蓝牙设备的Rssi
     * @param uuid uuid
     * @param callback callback
     * @return int
     */
    public int requestRssi(String uuid, BleRssiListener callback){
       // The value is matched against controller device ids through getControllerByDevId, not
       // uuids. Returns -1 when none matches.
       return ConnectManager.getInstance().requestRssi(uuid, callback);
    }

    /**
     * 查询设备的连接的状态
     * @param deviceId deviceID
     * @return int
     */
    public int getBleDeviceStatus(String deviceId){
        // Looked up by device id. Returns 10, 11 or 12 as ConnectManager.getDeviceStatus does.
        return ConnectManager.getInstance().getDeviceStatus(deviceId);
    }

    /**
     * 发送透传命令
     * @param deviceID 设备ID
     * @param action command
     * @param dataChannelListener 透传通道监听
     */
    public void sendDataChannelCommand(String deviceID, String action, DataChannelListener dataChannelListener){
        ConnectManager.getInstance().sendDataChannelCommand(deviceID, action, dataChannelListener);
    }

    /**
     * 固件升级接口
     * @param uuid uuid
     * @param version 版本
     * @param url  url
     * @param onBleUpgradeListener 升级接口回调，固件升级监听
     * @return 是否请求成功
     */
    public boolean deviceFirmwareUpgrade(String uuid, String version, String url, OnBleUpgradeListener onBleUpgradeListener){
        // url is passed on as the upgradeInfos argument.
        return ConnectManager.getInstance().upgradeDevice(uuid, version, url, onBleUpgradeListener);
    }

    /**
     *   获取该设备下的所有dp点以及数值
     */
    public String getAllDpsStatus(String deviceId){
        return ConnectManager.getInstance().getAllDpsStatus(deviceId);
    }

    /**
     * 注册蓝牙信息监听器
     * @param uuid uuid
     * @param listener listener
     */
    public boolean registerOnBLENotifyListener(String uuid, OnBleNotifyListener listener){
        return ConnectManager.getInstance().registerBleNotify(uuid, listener);
    }


    /**
     * 解除注册蓝牙信息监听器
     */
    public void unregisterBLENotifyListener(String uuid, OnBleNotifyListener listener){
        ConnectManager.getInstance().unregisterBleNotify(uuid, listener);
    }

    public void notifyNoneForScan(){
        ConnectManager.getInstance().notifyNoneForScan();
    }

    /**
     * 批量配网接口
     * @param idJson 配网列表
     */
    public void addConnectTask(String idJson){
        // idJson is a JSON array string of device ids.
        ConnectManager.getInstance().addConnectTasks(idJson);
    }

}
