/*
 * Provisions Bluetooth devices one at a time and keeps a controller per uuid for later calls.
 * Targets come in two ways: addConnectTasks takes a JSON list of device ids into targetDevices,
 * and addConnectTaskByUuid takes a uuid already in the scanner's list. matchScanResultAndTask
 * pairs scanned beans with targets by uuid, turns them into ConnectTasks in connectTaskQueue, and
 * startNextInQueue hands the head to startTask, which creates or reuses an IConnectController
 * stored in controllers. configListener receives each controller's outcome, reports it through
 * dispatcher and starts the next task. The public methods for dps, reset, upgrade, notify, RSSI,
 * data channel and dp status look the controller up by uuid or by the value its a() returns.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.ble.api.BleRssiListener;
import com.tuya.smart.ble.api.DataChannelListener;
import com.tuya.smart.ble.bean.BLEDpBean;
import com.tuya.smart.ble.bean.BLEDpResponseBean;
import com.tuya.smart.ble.bean.BLEScanDevBean;
import com.tuya.smart.ble.manager.BLEScanner;
import com.tuya.smart.bluetooth.bean.ConnectTask;
import com.tuya.smart.bluetooth.bean.TargetDeviceBean;
import com.tuya.smart.bluetooth.connect.IConnectController;
import com.tuya.smart.bluetooth.response.OnBleConfigListener;
import com.tuya.smart.bluetooth.response.OnBleNotifyListener;
import com.tuya.smart.bluetooth.response.OnBleUpgradeListener;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙配网管理器
 * 1.管理配网待办事项的添加
 * 2.管理扫描
 * 3.配网列表中的devId
 *
 */

public class ConnectManager {

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a half-built instance.
     */
    private static volatile ConnectManager instance;
    /**
     * Every controller built in startTask shares this listener. Each overload ends the same way:
     * start the next queued task, then rescan or match only when no controller's e() is true. A
     * running task is never overlapped by a new one.
     */
    private OnBleConfigListener configListener = new OnBleConfigListener() {
        @Override
        public void a(String deviceId, String uuid, String devName) {
            L.d(TAG, "onConfigSuccess() called with: devId = [" + deviceId + "], uuid = [" + uuid + "], devName = [" + devName + "]");
            BLEScanner.a().a(uuid);


            // Matched targets were already dropped in matchScanResultAndTask. This also clears any
            // target re-added for the same uuid while the task ran, so a later scan cannot queue
            // this device again. Every entry with that uuid goes, not just the first.
            ConnectManager.this.removeSameUuidTask(uuid);
            //通知入网模块可以入网了。 通过uuid
            dispatcher.dispatchSuccess(deviceId, uuid, devName);


            DeviceStateUpdater.update(deviceId, true);
            startNext();

            if (!isConfiguring()) {
                scanOrMatch();
            }

        }

        // Error and disconnect do not touch targetDevices, so a target re-added while the task ran
        // remains eligible for the next match.
        @Override
        public void a(String devId, String uuid, String devName, String errCode, String errMsg) {
            L.e(TAG, "onError() called with: devId = [" + devId + "], uuid = [" + uuid + "], devName = [" + devName + "], errorCode = [" + errCode + "], errorMsg = [" + errMsg + "]");

            dispatcher.dispatchError(uuid, errCode, devName, errMsg);

            DeviceStateUpdater.update(devId, false);
            startNext();
            if (!isConfiguring()) {
                scanOrMatch();
            }
        }

        @Override
        public void a(String devId, String uuid, String devName, boolean otaOver) {
            L.e(TAG, "mConfigListener onDisConnect devId " + devId + " isOtaOver:" + otaOver);

            // A disconnect is reported through the error path with code "1001" and message
            // "disconnect". otaOver only appears in the log.
            dispatcher.dispatchError(uuid, "1001", devName, "disconnect");

            DeviceStateUpdater.update(devId, false);

            startNext();
            if (!isConfiguring()) {
                scanOrMatch();
            }

        }
    };
    private static final String TAG = "ble_single_ConnectManager";
    /**
     * FIFO of tasks not yet started. addTask keeps uuids unique, and startNextInQueue removes from
     * index 0.
     */
    private List<ConnectTask> connectTaskQueue = new ArrayList<>();
    /**
     * Devices wanted but not yet matched to a scan result. addTargetDevice keeps uuids unique, and
     * entries leave when matched, on success or on notifyNoneForScan.
     */
    private List<TargetDeviceBean> targetDevices = new ArrayList<>();
    /**
     * Entries are replaced only in startTask. A controller stays here after success, error or
     * disconnect, so publishDps and the other uuid calls still reach it after its task ends.
     */
    private Map<String, IConnectController> controllers = new ConcurrentHashMap<>();

    private ConfigResultDispatcher dispatcher = new ConfigResultDispatcher();


    private ConnectManager() {

        // Matching is driven by the scanner. The second callback of the listener runs
        // matchScanResultAndTask, and the first does nothing.
        BLEScanner.a().a(new BLEScanner.OnScanListener() {

            @Override
            public void a() {

            }

            @Override
            public void b() {

                L.i(TAG, "onBindDeviceListUpdate: ");
                matchScanResultAndTask();

            }
        });

    }

    public static ConnectManager getInstance() {
        if (instance == null) {
            synchronized (ConnectManager.class) {
                if (instance == null) {
                    instance = new ConnectManager();
                }
            }
        }
        return instance;
    }


    /**
     * Uses the iterator's remove so that deleting while looping does not throw
     * ConcurrentModificationException.
     */
    private void removeSameUuidTask(String uuid) {
        Iterator<TargetDeviceBean> iterator = targetDevices.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().uuid, uuid)) {
                iterator.remove();
                L.e(TAG, "remove same UUID = " + uuid);
            }
        }
        L.d(TAG, "removeSameTask: mScanTargetList size= " + targetDevices.size());
    }


    /**
     * 检查扫描到的设备，寻找配网的设备。
     */
    private void matchScanResultAndTask() {
        // Every scanned bean is compared with every target. Example: targets U1 and U2 and a scan
        // list holding U1 queue one task for U1, drop U1 from targets and leave U2 waiting. Two
        // scanned beans with the same uuid produce two addTask calls, and the second merges into
        // the first.
        List<BLEScanDevBean> configDevBeenList = BLEScanner.a().c();
        L.d(TAG, "matchScanResultAndTask() called configDevBeenList= " + configDevBeenList.size());
        // With an empty scan list, nothing is queued and the scanner is left as it is.
        if (configDevBeenList.size() == 0) {
            //扫描列表中什么都没有
            return;
        }


        boolean connected = false;
        List<TargetDeviceBean> matchList = new ArrayList<>();
        for (BLEScanDevBean devBean : configDevBeenList) {
            L.i(TAG, "mac: " + devBean.address + "，isBind = " + devBean.isBind);

            // Identity fields come from the target, version and deviceType come from the scan,
            // and productId is also written back onto the scanned bean.
            for (TargetDeviceBean targetDevice : targetDevices) {
                if (TextUtils.equals(devBean.devUuId, targetDevice.uuid)) {
                    ConnectTask connectTask = new ConnectTask();
                    connectTask.uuid = targetDevice.uuid;
                    connectTask.localKey = targetDevice.localKey;
                    connectTask.productId = targetDevice.productId;
                    connectTask.devId = targetDevice.devId;

                    connectTask.version = devBean.version;
                    connectTask.deviceType = devBean.deviceType;

                    devBean.productId = targetDevice.productId;
                    connectTask.devBean = devBean;
                    addTask(connectTask);

                    matchList.add(targetDevice);
                }
            }
        }
        L.d(TAG, "matchScanResultAndTask() called  matchList = " + matchList.size());
        if (!matchList.isEmpty()) {
            connected = true;
            //移除触发配网的列表
            targetDevices.removeAll(matchList);
            //开始配网
            startNextInQueue();
        }
        L.i(TAG, "matchScanResultAndTask: " + connected + "， mTargetDevice.isEmpty = " + targetDevices.isEmpty());
        if (connected) {
            // The scanner's f() is called only when at least one target matched in this pass.
            BLEScanner.a().f();
        }
    }


    /**
     * 扫描或则找到开始
     */
    private void scanOrMatch() {
        // Matching runs against the current scan list before the scan call. If that match starts a
        // task, d() is still called afterwards.
        L.d(TAG, "scanOrMatch " + targetDevices.size() + ",isInConfig = " + isConfiguring() + ", json = " + JsonUtils.toJsonString(targetDevices));
        if (!targetDevices.isEmpty() && !isConfiguring()) {
            matchScanResultAndTask();
            //开始扫
            BLEScanner.a().d();
        }

    }

    /**
     * 通知没有需要发现的设备
     */
    public void notifyNoneForScan() {
        // Only targets are cleared. Tasks already in connectTaskQueue still start as earlier tasks
        // finish.
        L.e(TAG, "!!!!!notifyNoneForScan: " + targetDevices.size());
        targetDevices.clear();
        //停止扫描
        BLEScanner.a().f();
    }

    /**
     * <p>
     * 本次入网流程已经结束，开始下一个入网流程
     */
    private void startNext() {
        L.e(TAG, "startNext");

        startNextInQueue();

    }


    /**
     * 添加任务到队列
     */
    private void addTask(ConnectTask task) {
        // A second task for the same uuid updates the queued one in place and keeps its position.
        // devId is not copied, so the earlier value stays.
        ConnectTask sameTask = null;
        for (ConnectTask item : connectTaskQueue) {
            if (TextUtils.equals(item.uuid, task.uuid)) {
                sameTask = item;
                break;
            }
        }
        if (sameTask == null) {
            L.d(TAG, "add a task= " + task);
            connectTaskQueue.add(task);
        } else {
            // 相同的Task，那么直接更新，，不开始入网
            sameTask.uuid = task.uuid;
            sameTask.version = task.version;
            sameTask.localKey = task.localKey;
            sameTask.productId = task.productId;
            sameTask.deviceType = task.deviceType;
            sameTask.devBean = task.devBean;

            L.e(TAG, "add task fail task = " + task);

        }
    }

    /**
     * 从队列中取出下一个任务，开始入网
     */
    private void startNextInQueue() {

        // A task is taken only when no controller's e() is true. Otherwise it waits for
        // configListener to call startNext.
        if (connectTaskQueue.isEmpty()) {
            L.d(TAG, "queue is empty.");
            return;
        }
        if (isConfiguring()) {
            L.d(TAG, "is config ing.");
            return;
        }
        ConnectTask connectTask = connectTaskQueue.remove(0);
        startTask(connectTask);
    }


    /**
     * 开始入网流程
     */
    private void startTask(ConnectTask task) {
        L.d(TAG, "startTask() called with: task = [" + task + "]");

        // A stored controller is reused only when its b() equals task.version. Otherwise it is
        // dropped and the factory builds one for that version.
        IConnectController controller = getController(task.uuid);
        if (controller != null) {
            //填入的版本号 和本身的版本不一致
            if (controller.b() != task.version) {
                controllers.remove(task.uuid);
                controller = null;
            }
        }

        if (controller == null) {
            controller = BleControllerFactory.create(task.version);
            L.d(TAG, "startTask new a controller =  " + task);

            // The shared listener is attached once, when the controller is created. A reused
            // controller already has it.
            controller.a(configListener);
            controllers.put(task.uuid, controller);
        } else {
            // When a reused controller's d() is true, this task is discarded and the queue moves
            // on without configuring it.
            if (controller.d()) {
                startNext();
                return;
            }
        }
        // devBean is never null here, because matchScanResultAndTask and addTaskFromScan both set
        // it before queuing.
        controller.a(task.devBean.address, task.version, task.localKey, task.devId, task.uuid, task.productId, task.devBean.deviceName);
        controller.c();

    }


    /**
     * 获取全局是否处于配网状态
     * 只有当所有都未配网之后，才开始新的扫描
     *
     * @return true：有连接正在配网 false：所有的蓝牙连接都未进行配网
     */
    private boolean isConfiguring() {
        // Iterating ConcurrentHashMap values does not throw if the map changes meanwhile, but it
        // may miss controllers added during the loop.
        Collection<IConnectController> connectControllers = controllers.values();
        for (IConnectController connectController : connectControllers) {
            if (connectController.e()) {
                return true;
            }
        }
        return false;
    }

    private IConnectController getController(String uuid) {
        return controllers.get(uuid);
    }

    /**
     * Linear search over all controllers. It returns the first whose a() equals devId, and the
     * map's order is unspecified.
     */
    private IConnectController getControllerByDevId(String devId) {
        Collection<IConnectController> connectControllers = controllers.values();
        for (IConnectController connectController : connectControllers) {
            if (TextUtils.equals(connectController.a(), devId)) {
                return connectController;
            }
        }
        return null;
    }

    /**
     * 传递deviceID进来，说明这个设备的状态需要更新
     *
     * @param idJson []
     */
    public void addConnectTasks(String idJson) {
        L.d(TAG, "addConnectTask() called with: idJson = [" + idJson + "]");

        // Ids the home data instance does not know are skipped. Each known id replaces any target
        // with the same uuid, and one scanOrMatch runs after the whole list is added.
        List<String> deviceIdList = JSONArray.parseArray(idJson, String.class);
        for (String deviceId : deviceIdList) {
            //查找uuid
            DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(deviceId);
            if (deviceBean == null) continue;

            TargetDeviceBean targetDeviceBean = new TargetDeviceBean();
            String localKey = deviceBean.localKey;
            // Only the first six characters are kept when there are at least six. "abcdefgh"
            // becomes "abcdef", while "abc" or null pass through unchanged.
            if (localKey != null && localKey.length() >= 6) {
                localKey = localKey.substring(0, 6);
            }
            targetDeviceBean.devId = deviceBean.devId;
            targetDeviceBean.localKey = localKey;
            targetDeviceBean.productId = deviceBean.productId;
            targetDeviceBean.uuid = deviceBean.uuid;

            addTargetDevice(targetDeviceBean);

        }
        //搜索设备
        scanOrMatch();

    }


    /**
     * Replacing rather than skipping means the newest bean for a uuid wins and moves to the end of
     * the list.
     */
    private void addTargetDevice(TargetDeviceBean targetDeviceBean) {
        Iterator<TargetDeviceBean> iterator = targetDevices.iterator();
        while (iterator.hasNext()) {
            TargetDeviceBean oldDevice = iterator.next();
            //删除旧的重复的uuid
            if (TextUtils.equals(oldDevice.uuid, targetDeviceBean.uuid)) {
                iterator.remove();
            }
        }
        targetDevices.add(targetDeviceBean);
    }

    /**
     * 运行时更新入网列表,先检查列表里面是否有对应的设备，连接时使用
     *
     * @param deviceUuid 设备再开发平台的唯一ID
     */
    public void addConnectTaskByUuid(String deviceUuid) {
        // Looks in the scanner's b() list, not the c() list used by matchScanResultAndTask. A miss
        // reports code "10003" with an empty device name.
        List<BLEScanDevBean> uuidDevBeanList = BLEScanner.a().b();
        BLEScanDevBean scanDevBean = null;

        for (BLEScanDevBean devBean : uuidDevBeanList) {
            if (TextUtils.equals(deviceUuid, devBean.devUuId)) {
                scanDevBean = devBean;
                break;
            }
        }

        if (scanDevBean != null) {
            addTaskFromScan(scanDevBean);
        } else {
            dispatcher.dispatchError(deviceUuid, "10003", "", "bean not found");
        }
    }

    /**
     * 通过uuid配网，运行时更新入网列表，直接通过uuid进行连接
     *
     * @param devBean 设备通过uuid查找到的 设备信息
     */
    private void addTaskFromScan(BLEScanDevBean devBean) {
        // No localKey or devId is set here, so both stay empty unless addTask merges this task
        // into one already queued for the uuid. The scanner's e() is called after the task may
        // have started.
        ConnectTask connectTask = new ConnectTask();

        connectTask.uuid = devBean.devUuId;
        connectTask.productId = devBean.productId;
        connectTask.version = devBean.version;
        connectTask.deviceType = devBean.deviceType;
        connectTask.devBean = devBean;

        //添加任务
        addTask(connectTask);
        //开始配网
        startNextInQueue();

        BLEScanner.a().e();
    }


    /**
     * 发布dps
     *
     * @param virtualDevId 虚拟设备ID
     * @param dpsStr       dps信息
     * @param uuid         设备uuid
     * @param callback     回调函数
     */
    public boolean publishDps(String virtualDevId, String dpsStr, String uuid, IResultCallback callback) {
        L.d(TAG, "publishDps dps " + dpsStr + " uuid " + uuid + " virtualDevId " + virtualDevId);
        // true only means a controller for the uuid took the call. The outcome arrives on
        // callback. Lookup is by uuid, not by virtualDevId.
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        IConnectController connectController = getController(uuid);
        if (connectController != null) {
            connectController.a(virtualDevId, dpsStr, callback);
            return true;
        }
        return false;
    }

    /**
     * 重置设备工厂
     *
     * @param uuid     设备的物理地址标识-mac地址
     * @param callback callback
     * @return 重置是否执行成功
     */
    public boolean resetFactory(String uuid, IResultCallback callback) {
        // As in publishDps, true means the request was handed to the controller, not that the
        // reset finished.
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        IConnectController connectController = getController(uuid);
        if (connectController == null) {
            return false;
        }

        connectController.a(callback);
        return true;
    }

    /**
     * 设备固件升级接口
     *
     * @param uuid         设备的物理地址标识-mac地址
     * @param version      目标固件版本号
     * @param upgradeInfos upgradeInfos list
     * @param callback     callback
     * @return boolean
     */
    public boolean upgradeDevice(String uuid, String version, String upgradeInfos, OnBleUpgradeListener callback) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        IConnectController connectController = getController(uuid);
        if (connectController == null) {
            return false;
        }

        // The controller receives upgradeInfos before version, the reverse of this method's
        // parameter order.
        connectController.a(upgradeInfos, version, callback);
        return true;
    }

    /**
     * 通过UUID获取设备连接状态
     *
     * @param deviceId 设备的物理地址标识-mac地址
     * @return int
     */
    public int getDeviceStatus(String deviceId) {
        // d() is checked before e(). A controller with both true gives 12, only e() gives 11, and
        // no controller or neither gives 10.
        L.i(TAG, "getDeviceStatus: devId = " + deviceId);
        IConnectController connectController = getControllerByDevId(deviceId);
        if (connectController == null) {
            return 10;
        }
        if (connectController.d()) {
            return 12;
        }
        if (connectController.e()) {
            return 11;
        }

        return 10;
    }


    /**
     * 启停数据通道
     *
     * @param deviceId 设备ID
     * @param command  命令
     */
    public void sendDataChannelCommand(String deviceId, String command, DataChannelListener listener) {
        IConnectController connectController = getControllerByDevId(deviceId);
        if (connectController != null) {
            // The command must equal "start" or "stop" exactly, case included. Anything else fails
            // with 257, and an unknown device fails with 256.
            if (TextUtils.equals(command, "start")) {
                connectController.a(listener);
            } else if (TextUtils.equals(command, "stop")) {
                connectController.o();
            } else {
                listener.onFail(257, "ERROR_DC_PARAM");
            }
        } else {
            listener.onFail(256, "ERROR_DC_INIT");
        }
    }

    /**
     * @param deviceId 设备的物理地址标识-mac地址
     * @param listener 回调
     * @return int 开始请求结果
     */
    public int requestRssi(String deviceId, BleRssiListener listener) {
        IConnectController connectController = getControllerByDevId(deviceId);
        if (connectController != null) {
            // -1 means no controller was found. Any other value is whatever the controller's
            // a(listener) returns.
            return connectController.a(listener);
        } else {
            return -1;
        }
    }

    /**
     * 更新蓝牙设备监听器回调
     *
     * @param uuid     uuid
     * @param listener listener
     * @return boolean
     */
    public boolean registerBleNotify(String uuid, OnBleNotifyListener listener) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        // Lookup is by uuid here, while getDeviceStatus and requestRssi look up by device id.
        IConnectController connectController = getController(uuid);
        if (connectController != null) {
            connectController.a(listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 移除蓝牙设备监听器回调
     *
     * @param uuid     uuid
     * @param listener listener
     */
    public void unregisterBleNotify(String uuid, OnBleNotifyListener listener) {
        // No emptiness check, unlike registerBleNotify. A uuid with no controller is silently
        // ignored.
        IConnectController connectController = getController(uuid);
        if (connectController != null) {
            connectController.b(listener);
        }
    }

    public String getAllDpsStatus(String deviceId) {
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(deviceId);
        L.d(TAG, "getPanelInitDpsPanel() called with: devId = [" + deviceId + "]" + deviceBean);
        // Cached values from the device bean are merged with live values from the controller and
        // serialized as JSON. A missing device bean or controller just leaves that side empty.
        return JSONObject.toJSONString(packageDpValues(getDpList(deviceId), deviceBean));
    }

    /**
     * Live values overwrite cached ones with the same dp id. Example: cached {"1":true,"2":5} plus
     * live dp 2 = 7 gives {"1":true,"2":7}. The live values are put into the map that getDps()
     * returned.
     */
    private Map<String, Object> packageDpValues(List<BLEDpBean> dpList, DeviceBean deviceBean) {
        Map<String, Object> dps = null;
        Map<String, SchemaBean> dpSchemaMap = null;
        if (deviceBean != null) {
            dps = deviceBean.getDps();
            dpSchemaMap = deviceBean.getSchemaMap();
        }

        if (dpList == null) {
            dpList = new ArrayList<>();
        }

        if (dps == null) {
            dps = new HashMap<>();
        }
        if (dpSchemaMap == null) {
            dpSchemaMap = new HashMap<>();
        }

        // This loop only logs the cached values and changes nothing.
        for (Map.Entry<String, Object> entry : dps.entrySet()) {
            String per_dp_key = entry.getKey();
            L.i(TAG, "caches packageDpValue:  per  {\"" + per_dp_key + "\":" + entry.getValue() + "}");

        }

        for (BLEDpBean per_dp : dpList) {
            Object per_dp_value = null;

            //枚举类型取的是str 所以单独取特殊处理
            if (per_dp.getType() == 4) {
                // When the schema map has no entry for the dp id, getDpValueEnum receives null.
                per_dp_value = per_dp.getDpValueEnum(dpSchemaMap.get(String.valueOf(per_dp.getId())));
            } else {
                per_dp_value = per_dp.getDpValueExceptEnum();
            }
            dps.put(String.valueOf(per_dp.getId()), per_dp_value);
            L.i(TAG, "-----device update packageDpValue:  per  {\"" + per_dp.getId() + "\":" + per_dp_value + "}");
        }


        return dps;
    }


    /**
     * Returns null when no controller has this device id or h() returns null. packageDpValues
     * treats null as an empty list.
     */
    private List<BLEDpBean> getDpList(String devId) {
        IConnectController connectController = getControllerByDevId(devId);
        if (connectController != null) {
            BLEDpResponseBean responseBean = connectController.h();
            if (responseBean != null) {
                return responseBean.getDpList();
            }
        }

        return null;
    }


}
