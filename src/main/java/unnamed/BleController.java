/*
 * Drives one Bluetooth LE device from connection through pairing, cloud registration and
 * activation, and firmware upgrade, using a main-looper handler as a state machine. Callbacks from
 * the BLE client and from the business API post message codes, and handleMessage turns each code
 * into the next step, an error or an upgrade event. The atomic status (0 to 3) and the upgrading
 * flag are shared by these paths and decide whether a connect request, a link-drop event or a
 * timeout still counts. Protocol-specific steps are left to subclasses through the abstract hooks
 * that runStep calls. Outgoing commands go through a CommandQueue, and the write callbacks of both
 * a and b report each write result back to it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadRssiResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.ble.api.BleRssiListener;
import com.tuya.smart.ble.bean.BLEActiveBean;
import com.tuya.smart.ble.bean.BLEDpResponseBean;
import com.tuya.smart.ble.bean.BLERegisterBean;
import com.tuya.smart.bluetooth.bean.PairBean;
import com.tuya.smart.bluetooth.connect.IConnectController;
import com.tuya.smart.bluetooth.response.OnBleConfigListener;
import com.tuya.smart.bluetooth.response.OnBleNotifyListener;
import com.tuya.smart.bluetooth.response.OnBleUpgradeListener;
import com.tuya.smart.bluetooth.sender.IWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(18)
public abstract class BleController implements Handler.Callback, IConnectController, IWriter {

    private static final String TAG = "ble_single_AbsController";

    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is running.
     * The a methods ignore null and duplicates, so each listener is called once per event.
     */
    private final List<OnBleConfigListener> configListeners = new CopyOnWriteArrayList<>();
    private final List<OnBleNotifyListener> notifyListeners = new CopyOnWriteArrayList<>();
    /**
     * Shared pairing state read by every step: a fills it, registration replaces devId, and
     * activation replaces loginKey.
     */
    PairBean pairBean;

    protected SafeHandler handler;
    DeviceStore deviceStore;
    private OnBleUpgradeListener upgradeListener;

    private AtomicBoolean upgrading = new AtomicBoolean(false);
    // 0 = initial, 1 = connecting, 2 = connected, 3 = failed / disconnected
    private AtomicInteger status = new AtomicInteger(0);
    /**
     * True from connectToGatt until the connect response arrives. While it is set, link-drop
     * events are ignored, so drops during the client's own connect retries are not reported as
     * disconnects.
     */
    private boolean connecting = false;

    private final BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String address, int mStatus) {
            L.d(TAG,
                    "onConnectStatusChanged mac " + address + " mStatus " + mStatus + ", isConnect = " + connecting + ", mStatus = " + status.get() + ", this " + this);
            logInfo("onConnectStatusChanged mac " + address + " mStatus " + mStatus + ", isConnect = " + connecting + ", mStatus = " + status.get() + ", this " + this);
            // 32: link disconnected
            if (mStatus == 32) {
                // Status 3 means an error or disconnect was already reported. After handleError
                // sets 3 and then closes the link, the resulting drop event is not reported a
                // second time.
                if (!connecting && status.get() != 3) {
                    notifyDisconnect();
                }
            }
        }
    };

    BusinessApi business = new BusinessApi();


    /**
     * One bit per characteristic, so discoverServices can OR them together. For example, config
     * plus default gives 1 | 2 = 3.
     */
    private static final int NOTIFY_PART_CONFIG = 1;
    private static final int NOTIFY_PART_DEFAULT = 2;
    private static final int NOTIFY_PART_DATA = 4;
    private static final int NOTIFY_PART_INFO = 8;
    private CommandQueue commandQueue;
    /**
     * Bitmask of the characteristics found in the last service discovery, read again by
     * enableInfoNotify.
     */
    private int serviceFlags = 0;


    BleController() {
        // Bound to the main looper, so every posted step, timeout and upgrade event runs in order
        // on the main thread, whichever thread the BLE or network callback came from.
        handler = new SafeHandler(Looper.getMainLooper(), this);
        commandQueue = new CommandQueue(this);
        commandQueue.start();
        pairBean = new PairBean();
        deviceStore = new DeviceStore(handler);
    }


    void setUpgradeListener(OnBleUpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
        // Setting the upgrade listener also starts the upgrade: 301 leads to runStep(4), so the
        // listener is already set when progress or failure is reported.
        handler.sendEmptyMessage(301);
    }


    @Override
    public void a(OnBleConfigListener listener) {
        if (listener != null && !configListeners.contains(listener)) {
            configListeners.add(listener);
        }
    }


    @Override
    public void a(OnBleNotifyListener listener) {
        if (listener != null && !notifyListeners.contains(listener)) {
            notifyListeners.add(listener);
        }
    }

    @Override
    public void b(OnBleNotifyListener listener) {
        if (listener != null) {
            // Removal is keyed on equals; removing a listener that is not registered does nothing.
            notifyListeners.remove(listener);
        }
    }

    @Override
    public void a(String address, int version, String loginKey, String devId, String uuid, String productId, String devName) {
        pairBean.address = address;
        pairBean.version = version;

        pairBean.loginKey = loginKey;
        pairBean.devId = devId;
        // A non-empty devId marks the device as already paired. Null or empty marks it unpaired.
        pairBean.isPaired = !TextUtils.isEmpty(pairBean.devId);

        pairBean.uuid = uuid;
        pairBean.productId = productId;
        pairBean.devName = devName;
        // The listener is registered here but removed only in disconnect. Calling this again for
        // the same address adds a second registration only if the client does not dedupe it.
        BleClient.getInstance().getClient().registerConnectStatusListener(pairBean.address, connectStatusListener);
    }

    @Override
    public String a() {
        return pairBean.devId;
    }

    @Override
    public int b() {
        return pairBean.version;
    }

    @Override
    public void c() {
        // With status 1 the call is ignored. With status 2 listeners get success again without
        // reconnecting. With 0 or 3 a new connection starts.
        L.d(TAG, "connectDevice() called " + this + ",address = " + pairBean.address);
        logInfo("connectDevice() called " + this + ",address = " + pairBean.address);
        if (TextUtils.isEmpty(pairBean.address)) {
            L.e(TAG, "checkAddress: address is null,");
            return;
        }
        if (status.get() == 1) {
            L.e(TAG, "connectDevice: already for STATUS_CONFIG_ING");
            return;
        }
        if (status.get() == 2) {
            L.i(TAG, "connectDevice: STATUS_CONFIG_CONNECT_SUCCESS");
            // Also cancels any pending 111 timeout and saves the address/devId pair again.
            notifyConfigSuccess();
            return;
        }
        connectToGatt();
    }

    @Override
    public boolean d() {
        return status.get() == 2;
    }

    @Override
    public boolean e() {
        return status.get() == 1;
    }


    void enqueueCommand(BleCommand cmd) {
        // Only commands with no service UUID get the default service and characteristic. A command
        // that names a service keeps its own characteristic UUID, even if that is null.
        if (cmd.getServiceUuid() == null) {
            cmd.setServiceUuid(BleUuids.DEFAULT_SERVICE_UUID);
            cmd.setCharacteristicUuid(BleUuids.DEFAULT_CHARACTER_UUID);
        }
        commandQueue.add(cmd);
    }

    private void connectToGatt() {
        L.d(TAG, "connectToGatt: ");
        logInfo("connectToGatt: ");
        // Status 1 is set before the asynchronous connect, so a second c() in the meantime returns
        // early instead of starting another connection.
        status.set(1);

        connecting = true;
        // The client makes up to 3 connect attempts of 10 s each, then up to 3 service-discovery
        // attempts of 3 s each.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10 * 1000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(3 * 1000)
                .build();

        // Deadline for the whole chain, not just the link. Only notifyConfigSuccess,
        // notifyConfigError and notifyDisconnect remove 111. If pairing has not finished 60 s
        // after connecting, handleMessage treats 111 as an error, closes the link and reports it.
        handler.sendEmptyMessageDelayed(111, 60000L);
        BleClient.getInstance().getClient().connect(pairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                L.d(TAG, "connect onResponse code " + code);
                // The queue is reset on every connect response, success or not, so commands left
                // from an earlier link are not sent on this one.
                commandQueue.reset();
                connecting = false;
                // Only a null profile takes the failure path (200). Otherwise the result code is
                // only logged.
                if (data == null) {
                    handler.sendEmptyMessage(200);
                    return;
                }
                discoverServices(data.getServices());

            }
        });
    }

    private boolean isGattConnected() {
        return BleClient.getInstance().getClient().getConnectStatus(pairBean.address) == 2;
    }

    /**
     * Pending messages are cleared first so no timeout or step fires after the caller's
     * disconnect. An upgrade in progress is then reported failed, as on a link drop. Listeners get
     * error 1 before the link is closed.
     */
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        if (upgrading.get()) {
            // The 307 watchdog was removed on the line before, so this call is the only
            // upgrade-failure report for this disconnect.
            upgradeFail();
        }
        notifyConfigError(1, ErrorCodes.getMessage(1));
        BleClient.getInstance().getClient().disconnect(pairBean.address);
        // notifyConfigError has already set status 3, so a link-drop event that still arrives
        // before unregistering is not reported as a disconnect.
        BleClient.getInstance().getClient().unregisterConnectStatusListener(pairBean.address, connectStatusListener);
    }

    private void notifyConfigSuccess() {
        L.e(TAG, "notifyConfigSuccess , listener size = " + configListeners.size());
        logInfo("notifyConfigSuccess , listener size = " + configListeners.size());
        // Success cancels the 60 s deadline. Status 2 makes later c() calls report success at
        // once.
        handler.removeMessages(111);
        status.set(2);
        // Records the address/devId pair in the device store for this address.
        deviceStore.save(pairBean.address, pairBean.devId);
        synchronized (configListeners) {
            // Listeners run on a snapshot, so a listener that registers or unregisters during the
            // callback does not change this loop.
            List<OnBleConfigListener> copy = new ArrayList<>(configListeners);
            for (OnBleConfigListener listener : copy) {
                listener.a(pairBean.devId, pairBean.uuid, pairBean.devName);
            }
            copy.clear();
        }
    }

    private void notifyConfigError(int errorCode, String errorMsg) {
        L.e(TAG, "notifyConfigError  code = " + errorCode + ", msg = " + ErrorCodes.getMessage(errorCode)
                + ", listener size = " + configListeners.size());
        // Errors also cancel the deadline, so a 111 timeout cannot fire after an error has been
        // reported.
        handler.removeMessages(111);
        logInfo("onErrorPrint() called with: code = [" + errorCode + "], disconnect address = " + pairBean.address);
        status.set(3);
        synchronized (configListeners) {
            List<OnBleConfigListener> copy = new ArrayList<>(configListeners);
            for (OnBleConfigListener listener : copy) {
                listener.a(pairBean.devId, pairBean.uuid, pairBean.devName, String.valueOf(errorCode), errorMsg);
            }
            copy.clear();
        }
    }

    private void notifyDisconnect() {
        L.d(TAG, "notifyDisconnect() called size = " + configListeners.size());
        logInfo("notifyDisconnect() called size = " + configListeners.size());
        handler.removeMessages(111);
        // Upgrade failure is reported before config listeners hear of the disconnect. upgradeFail
        // also puts the queue back in NORMAL mode.
        if (upgrading.get()) {
            upgradeFail();
        }
        status.set(3);
        synchronized (configListeners) {
            List<OnBleConfigListener> copy = new ArrayList<>(configListeners);
            for (OnBleConfigListener listener : copy) {
                listener.a(pairBean.devId, pairBean.uuid, pairBean.devName, false);
            }
            copy.clear();
        }
    }

    private void discoverServices(List<BleGattService> services) {
        L.d(TAG, "discoverServices...");
        // Cleared on each discovery, so bits from an earlier connection cannot satisfy the check
        // below.
        serviceFlags = 0;
        for (BleGattService service : services) {
            List<BleGattCharacter> characters = service.getCharacters();
            for (BleGattCharacter character : characters) {
                if (character.getUuid().equals(BleUuids.CONFIG_CHARACTER_UUID)) {
                    serviceFlags |= NOTIFY_PART_CONFIG;
                } else if (character.getUuid().equals(BleUuids.DEFAULT_CHARACTER_UUID)) {
                    serviceFlags |= NOTIFY_PART_DEFAULT;
                } else if (character.getUuid().equals(BleUuids.DATA_CHARACTER_UUID)) {
                    serviceFlags |= NOTIFY_PART_DATA;
                } else if (character.getUuid().equals(BleUuids.INFO_CHARACTER_UUID)) {
                    serviceFlags |= NOTIFY_PART_INFO;
                }
            }
        }

        // Both config and default characteristics are required; data and info are optional. For
        // example, finding config and info gives 1 | 8 = 9, and 9 & 3 = 1 ≠ 3, so 201 is posted
        // and handled as an error.
        if ((serviceFlags & (NOTIFY_PART_CONFIG | NOTIFY_PART_DEFAULT)) != (NOTIFY_PART_CONFIG | NOTIFY_PART_DEFAULT)) {
            L.d(TAG, "initRemoteDeviceData ... data error.");
            handler.sendEmptyMessage(201);
            return;
        }

        L.d(TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
        // Starts the notify chain 200 ms later: 202 enables config notify, 204 enables info
        // notify, and 205 starts runStep(1).
        handler.sendEmptyMessageDelayed(202, 200);

    }

    private void enableConfigNotify() {
        BleClient.getInstance().getClient().notify(pairBean.address,
                BleUuids.NOTIFY_SERVICE_UUID,
                BleUuids.CONFIG_CHARACTER_UUID,
                configNotifyResponse);
    }

    /**
     * Answers the config-characteristic notify. On success it moves on to 204, the info notify.
     */
    private BleNotifyResponse configNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onResponse(int code) {
            if (code == 0) {
                handler.sendEmptyMessage(204);
            } else {
                handler.sendEmptyMessage(203);
            }
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            onNotifyFrame(service, character, value);
        }
    };

    private void enableInfoNotify() {
        // The info characteristic is optional. If discovery did not find it, the chain goes
        // straight on to 205 without subscribing.
        if ((serviceFlags & NOTIFY_PART_INFO) != 0) {
            BleClient.getInstance().getClient().notify(pairBean.address,
                    BleUuids.INFO_SERVICE_UUID,
                    BleUuids.INFO_CHARACTER_UUID,
                    infoNotifyResponse);
        } else {
            handler.sendEmptyMessage(205);
        }

    }

    private void sendMessage(int msgId) {
        handler.sendEmptyMessage(msgId);
    }


    /**
     * Second link in the notify chain: success moves on to 205 and device-info start, failure
     * posts 203, which handleMessage treats as an error.
     */
    private BleNotifyResponse infoNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onResponse(int code) {
            if (code == 0) {
                handler.sendEmptyMessage(205);
            } else {
                handler.sendEmptyMessage(203);
            }
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            onNotifyFrame(service, character, value);
        }
    };

    private void registerDevice() {
        // The authKey is hashed before it is sent. On success the server's devId replaces
        // pairBean.devId and 104 starts activation. On failure 103 ends in handleError.
        business.register(pairBean.uuid, MD5Util.md5AsBase64For16(pairBean.authKey),
                pairBean.productId, pairBean.address, new Business.ResultListener<BLERegisterBean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, BLERegisterBean bean, String apiName) {
                        L.d(TAG, "error msg " + bizResponse.getErrorMsg());
                        logInfo("[register]error msg " + bizResponse.getErrorMsg());
                        sendMessage(103);
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, BLERegisterBean bean, String apiName) {
                        L.i(TAG, "onSuccess: mVirtualDevId = " + bean.getDevId());
                        logInfo("[register]onSuccess devId =  " + bean.getDevId());
                        pairBean.devId = bean.getDevId();
                        sendMessage(104);
                    }
                });

    }


    private void activateDevice() {
        L.d(TAG, "active() called mVirtualDevId = " + pairBean.devId + ",productId = " + pairBean.productId);

        // Uses the devId set by registration. Success posts 106, which calls onPairStart; failure
        // posts 105, which is handled as an error.
        business.activate(pairBean.devId, MD5Util.md5AsBase64For16(pairBean.authKey),
                pairBean.productId, pairBean.pv, pairBean.dv, new Business.ResultListener<BLEActiveBean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, BLEActiveBean bean, String apiName) {
                        L.d(TAG, "error code = " + bizResponse.getErrorCode() + "msg = " + bizResponse.getErrorMsg());
                        logInfo("[active]error msg " + bizResponse.getErrorMsg());
                        sendMessage(105);
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, BLEActiveBean bean, String apiName) {
                        // Only the first six characters of the local key are kept as the login
                        // key. A key shorter than six characters makes substring throw, and 106 is
                        // then not posted.
                        String loginKey = bean.getLocalKey().substring(0, 6);
                        L.d(TAG, "active mLoginKey received");
                        logInfo("[active] active mLoginKey received");
                        pairBean.loginKey = loginKey;
                        sendMessage(106);
                    }
                });
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Every code is looked up in ErrorCodes for the log, including codes that are steps and
        // not errors.
        L.d(TAG, "handleMessage: msg.what = " + msg.what + ", codeMsg = " + ErrorCodes.getMessage(msg.what));
        logInfo("handleMessage: msg.what = " + msg.what + ", codeMsg = " + ErrorCodes.getMessage(msg.what));
        switch (msg.what) {
            case 200:
                //connect device fail
                handleError(msg.what);
                break;
            case 202:
                //connect device success
                enableConfigNotify();
                break;
            case 204:
                enableInfoNotify();
                break;
            case 205:
                L.d(TAG, "handleMessage: connect success start get Device Info");
                runStep(1);
                break;
            case 201:
                //connect but get data fail
                handleError(msg.what);
                break;
            case 203:
                handleError(msg.what);
                break;
            // The order matters: success is reported first (status 2, deadline removed), then
            // firmware info is sent, then the subclass hook runs.
            case 108:
                L.d(TAG, "handleMessage: config success");
                notifyConfigSuccess();
                updateFirmwareInfo();
                runStep(3);
                break;
            case 102:
                registerDevice();
                break;
            case 104:
                activateDevice();
                break;
            case 106:
                runStep(2);
                break;
            case 301:
                runStep(4);
                break;
            case 107:
                L.e(TAG, "handleMessage: config fail");
                handleError(msg.what);
                break;
            case 111:
                handleError(msg.what);
                break;
            case 105:
                handleError(msg.what);
                break;
            case 103:
                handleError(msg.what);
                break;
            // These codes have no step of their own and all close the link and report an error.
            case 2:
            case 101:
            case 109:
            case 110:
                handleError(msg.what);
                break;
            case 305:
                upgradeSuccess();
                break;
            case 304:
                upgradeFail();
                break;
            case 306:
                // Each progress event restarts the 15 s watchdog in notifyUpgradeProgress.
                notifyUpgradeProgress(getProgress());
                break;
            case 300:
                // msg.obj must be a Result, whose object is passed on in string form.
                notifyDpReport(String.valueOf(((Result) msg.obj).getObj()));
                break;
            case 307:
                upgradeFail();
                break;
        }
        return false;
    }

    private void upgradeFail() {
        L.e(TAG, "upgradeFail() called with: msg = []");
        // The pending watchdog is removed so a second 307 cannot report the same failure again.
        // NORMAL send mode releases commands that BLOCK mode was holding.
        handler.removeMessages(307);
        upgrading.set(false);
        commandQueue.setSendMode(BleCommand.SendMode.NORMAL);
        if (upgradeListener != null) {
            upgradeListener.a("error", "upgrade fail");
        }
    }

    boolean isUpgrading() {
        return upgrading.get();
    }

    private void upgradeSuccess() {
        // Clears the watchdog before reporting, so a 307 already queued cannot turn a success into
        // a failure.
        handler.removeMessages(307);
        commandQueue.setSendMode(BleCommand.SendMode.NORMAL);
        upgrading.set(false);
        L.d(TAG, "upgradeSuccess() called with:");
        if (upgradeListener != null) {
            upgradeListener.a();
        }
    }

    private void notifyUpgradeProgress(int curProgress) {
        handler.removeMessages(307);
        // Rolling window: the upgrade fails if 15 s pass without another progress event or an end
        // event.
        handler.sendEmptyMessageDelayed(307, 15000L);
        if (upgradeListener != null) {
            upgradeListener.a(curProgress);
        }
    }


    private void notifyDpReport(String value) {
        // String.valueOf turns a null payload into "null", which is not empty, so only an empty
        // report is dropped here.
        if (TextUtils.isEmpty(value)) {
            L.e(TAG, "notifyDpStatusReport parse fault or listener is null." + value);
            return;
        }

        synchronized (notifyListeners) {
            List<OnBleNotifyListener> copy = new ArrayList<>(notifyListeners);
            for (OnBleNotifyListener listener : copy) {
                listener.a(value);
            }
        }

    }


    private void updateFirmwareInfo() {
        // With no devId, for example before registration, nothing is sent. The result is only
        // logged and never affects pairing.
        if (pairBean.devId == null) {
            return;
        }
        business.updateFirmwareInfo(pairBean.devId, pairBean.dv, pairBean.pv, new Business.ResultListener<Boolean>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bean, String apiName) {
                L.d(TAG, "firmwareUpgradeInfoUpdate onFailure code = " + bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean isSuccess, String apiName) {
                L.d(TAG, "firmwareUpgradeInfoUpdate isSuccess  = " + isSuccess);
            }
        });
    }


    private void handleError(int error) {
        L.d(TAG, "onErrorPrint() called with: code = [" + error + "], disconnect address = " + pairBean.address);
        // The link is closed before listeners are told. notifyConfigError sets status 3, so the
        // drop event this causes is ignored by connectStatusListener.
        BleClient.getInstance().getClient().disconnect(pairBean.address);
        notifyConfigError(error, ErrorCodes.getMessage(error));
    }

    @Override
    public BLEDpResponseBean h() {
        return deviceStore.getDpResponse();
    }

    @Override
    public int a(BleRssiListener rssiListener) {
        // The RSSI comes back asynchronously through the listener, and 0 is returned at once in
        // every case.
        BleClient.getInstance().getClient().readRssi(pairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (rssiListener != null) {
                    rssiListener.onResult(code == 0, data);
                }
            }
        });
        return 0;
    }


    @Override
    public void i() {
        // Only logs the current link state; nothing is changed.
        L.e(TAG, "checkStateLock: isConnected = " + isGattConnected());
    }


    @Override
    public boolean a(UUID serviceUuid, UUID characterUuid, byte[] frame) {
        L.v(TAG, "writeFrame frame =[" + ByteDebugFormat.toHexDebugString(frame) + "],character = " + characterUuid);
        if (TextUtils.isEmpty(pairBean.address) || serviceUuid == null || characterUuid == null) {
            return false;
        }
        if (!isGattConnected()) {
            return false;
        }
        BleClient.getInstance().getClient().write(pairBean.address, serviceUuid, characterUuid, frame, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.i(TAG, "onResponse: code = " + code);
                commandQueue.onWriteResult(code == 0);
            }
        });
        return true;
    }

    @Override
    public boolean b(UUID serviceUuid, UUID characterUuid, byte[] frame) {
        L.v(TAG, "writeFrame frame =[" + ByteDebugFormat.toHexDebugString(frame) + "],character = " + characterUuid);
        if (TextUtils.isEmpty(pairBean.address) || serviceUuid == null || characterUuid == null) {
            return false;
        }
        if (!isGattConnected()) {
            return false;
        }
        BleClient.getInstance().getClient().writeNoRsp(pairBean.address, serviceUuid, characterUuid, frame, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.i(TAG, "onResponse: code = " + code);
                commandQueue.onWriteResult(code == 0);
            }
        });
        return true;
    }

    void logInfo(String msg) {
        BleLogger.logger.info(pairBean.address, msg);
    }

    void logVerbose(String msg) {
        BleLogger.logger.verbose(pairBean.address, msg);
    }


    /**
     * Maps step numbers to subclass hooks: 1 after the notify chain, 2 after activation, 3 after
     * config success, 4 when the upgrade starts.
     */
    private void runStep(int step) {
        switch (step) {
            case 1:
                onDeviceInfoStart();
                break;
            case 2:
                onPairStart();
                break;
            case 3:
                onConfigSuccess();
                break;
            case 4: {
                // Upgrade start gives a 30 s first-progress window. BLOCK send mode holds normal
                // commands until upgradeSuccess or upgradeFail sets NORMAL again.
                handler.sendEmptyMessageDelayed(307, 30000L);
                upgrading.set(true);
                commandQueue.setSendMode(BleCommand.SendMode.BLOCK);
                onUpgradeStart();
                break;
            }
        }
    }

    /**
     * Receives every frame from both the config and info notify subscriptions.
     */
    abstract void onNotifyFrame(UUID service, UUID character, byte[] value);

    abstract void onDeviceInfoStart();

    abstract void onPairStart();

    abstract void onConfigSuccess();

    abstract void onUpgradeStart();

    /**
     * Read only on message 306 and passed to the upgrade listener as the current progress.
     */
    abstract int getProgress();
}
