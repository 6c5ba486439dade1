/*
 * Drives one paired Bluetooth LE device: pairing, data-point (dps) exchange, server time sync and
 * two firmware-upgrade protocols. Incoming notifications arrive in onNotifyFrame, which sends
 * data-channel frames to dataChannel and parses the rest with BLEJniLib.a().a(value,
 * buildSessionKey()). It reduces each parsed bean to a frame type plus a status or subtype
 * (normalRet), then dispatches on the type. Outgoing traffic goes through sendPackages or a
 * directly built BleCommand into enqueueCommand. Pairing state lives in pairBean: the device
 * random it stores feeds every later session key, and dataChannel is bound only after a successful
 * pair response.
 */
package unnamed;

import android.os.Message;
import android.text.TextUtils;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.ble.api.DataChannelListener;
import com.tuya.smart.ble.bean.BLEDevInfoBean;
import com.tuya.smart.ble.bean.BLEDpResponseBean;
import com.tuya.smart.ble.bean.BLEOtaBean;
import com.tuya.smart.ble.bean.ExtTypeResponseBean;
import com.tuya.smart.ble.bean.NormalResponseBean;
import com.tuya.smart.ble.bean.NormalResponseSecretBean;
import com.tuya.smart.ble.bean.OTA2AccessBean;
import com.tuya.smart.ble.bean.OTA2IndexBean;
import com.tuya.smart.ble.bean.RequestPackage;
import com.tuya.smart.ble.bean.TimeDpResponseBean;
import com.tuya.smart.bluetooth.response.OnBleUpgradeListener;
import com.tuya.smart.bluetooth.sender.XResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class BleDeviceController extends BleController {

    private static final String TAG = "ble_single_ControllerV1";

    // frame types
    private static final int FRA_QRY_DEV_INFO_RESP = 0;
    /**
     * The frame-type values are matched against the type that onNotifyFrame pulls out of the
     * parsed bean; a bean of unknown class gets type -1 and reaches no case.
     */
    private static final int FRA_PAIR_RESP = 1;
    private static final int FRD_PASSTHROUGH_SINGLE_CMD_RESP = 2;
    private static final int FRD_QRY_DPS = 3;
    private static final int FRD_PASSTHROUGH_SINGLE_CMD_ERR2_RESP = 4;
    private static final int FRM_PWD_SET_RESP = 5;
    private static final int FRD_PASSTHROUGH_OPTIMIZATION_CMD = 10;
    private static final int FRD_OTA_CHANGE_FILE = 11;
    private static final int FRD_OTA_UPDATE = 12;
    private static final int FRD_OTA_FILE_INFO = 13;
    private static final int FRD_OTA_PACKAGE_CHECK = 14;
    private static final int FRD_OTA_COMPLETE = 15;

    /**
     * A status or normalRet of 0 means accepted in every branch that tests it; anything else,
     * including the initial -1, is treated as failure.
     */
    private static final int STATUS_SUCCESS = 0;

    /**
     * Status codes carried by a BLEOtaBean, the only reply of the 1.0 upgrade protocol; any other
     * value is also treated as failure.
     */
    private static final int OTA_WRITE_SUCCESS = 0;
    private static final int OTA_WRITE_ERROR = 1;

    // sub commands of FRD_PASSTHROUGH_OPTIMIZATION_CMD
    private static final int COMM_SUBCMD_REQ_TIMESTAMP = 129;
    private static final int COMM_SUBCMD_REQ_TIMEZONE = 130;
    private static final int COMM_SUBCMD_RESULT_TIMESTAMP = 132;
    private static final int COMM_SUBCMD_RETURN_DPS_BYTE_WITH_TIME = 133;
    /**
     * Shares the value 133 with COMM_SUBCMD_RETURN_DPS_BYTE_WITH_TIME, so the acknowledgement goes
     * back under the same subcommand number as the timed dps it answers.
     */
    private static final int COMM_SUBCMD_DPS_SYNC_STATUS = 133;
    /**
     * The replies to time and time-zone requests reuse the request subcommands 129 and 130.
     */
    private static final int COMM_SUBCMD_REQ_REPONSE_TIMESTAMP = 129;
    private static final int COMM_SUBCMD_REQ_REPONSE_TIMEZONE = 130;

    // handler messages
    private static final int PAIR_START = 102;
    private static final int PAIR_SECRET = 106;
    private static final int PAIR_FAILED = 107;
    private static final int PAIR_SUCCESS = 108;
    /**
     * MSG_UPGRADE_NEXT and SEND_TIME_ERROR are handled in handleMessage below; the other handler
     * messages sent from here go to the default branch and super.handleMessage.
     */
    private static final int MSG_UPGRADE_NEXT = 302;
    private static final int SEND_TIME_ERROR = 303;
    private static final int MSG_UPGRADE_FAIL = 304;
    private static final int MSG_UPGRADE_SUCCESS = 305;
    private static final int MSG_UPGRADE_PROGRESS = 306;

    /**
     * OTA_UPGRADE_1 equals UPGRADE_START (1), and OTA_UPGRADE_2, OTA_VERSION_2 and
     * UPGRADE_FILE_INFO all equal 3, so a session started with UPGRADE_START or UPGRADE_FILE_INFO
     * uses the same number that handleMessage reads from arg1.
     */
    private static final int OTA_UPGRADE_1 = 1;
    private static final int OTA_UPGRADE_2 = 3;
    private static final int OTA_VERSION_2 = 3;
    private static final int UPGRADE_START = 1;
    private static final int UPGRADE_FILE_INFO = 3;

    /**
     * Used only as local tags passed to fetchServerTime and compared in its success callback to
     * choose between the timestamp reply and the time-zone reply.
     */
    private static final int MSG_SERVER_LOCATION_TIME = 32785;
    private static final int MSG_SERVER_LOCATION_TIME_ZONE = 32786;

    /**
     * Both sessions stay null until a(filePath, version, listener) creates them; getProgress and
     * the OTA branches of onNotifyFrame use them, so that call must come first.
     */
    private OtaV1Session otaV1Session;
    private OtaV2Session otaV2Session;

    /**
     * Set by the FRD_OTA_UPDATE reply and read by getProgress to pick which session reports
     * progress; it starts as the 1.0 mode.
     */
    private int otaMode = OTA_UPGRADE_1;

    /**
     * Receives raw frames from the data-channel characteristic without session-key parsing; it is
     * bound to the device address and devId after pairing succeeds.
     */
    private BleDataChannel dataChannel = new BleDataChannel();

    @Override
    void onNotifyFrame(UUID service, UUID characteristic, byte[] value) {

        // Data-channel frames skip the logging and parsing below entirely.
        if (BleUuids.DATA_CHANNEL_UUID.equals(characteristic)) {
            dataChannel.onDataReceived(value);
            return;
        }

        L.d(TAG, "onCharacteristicChanged.... bytes " + ByteDebugFormat.toHexDebugString(value));
        logInfo("receive:[" + ByteDebugFormat.toHexDebugString(value) + "]");
        // Until the device-info reply has filled pairBean.srand and a login key exists,
        // buildSessionKey returns null and that null is passed here.
        Object ret = BLEJniLib.a().a(value, buildSessionKey());

        // A null result means the parser holds a partial frame and needs more notifications before
        // it can return a bean.
        if (ret == null) {
            L.i(TAG, "onNotificationReceived: wait for next package");
            return;
        }

        L.d(TAG, "onCharacteristicChanged  .... ret " + ret.toString());
        logInfo("Parse:[" + ret.toString() + "]");

        int type;
        // Stays -1 for beans that carry no status, such as BLEDevInfoBean and BLEDpResponseBean,
        // and for a secret response whose decrypted token is empty.
        int normalRet = -1;
        if (ret instanceof BLEDevInfoBean) {
            type = FRA_QRY_DEV_INFO_RESP;
        } else if (ret instanceof NormalResponseBean) {
            type = ((NormalResponseBean) ret).getType();
            normalRet = ((NormalResponseBean) ret).getData();
        } else if (ret instanceof ExtTypeResponseBean) {
            type = ((ExtTypeResponseBean) ret).type;
            normalRet = ((ExtTypeResponseBean) ret).subType;
        } else if (ret instanceof TimeDpResponseBean) {
            type = ((TimeDpResponseBean) ret).type;
            normalRet = ((TimeDpResponseBean) ret).subType;
        } else if (ret instanceof BLEDpResponseBean) {
            type = ((BLEDpResponseBean) ret).getType();
        } else if (ret instanceof NormalResponseSecretBean) {
            type = ((NormalResponseSecretBean) ret).getType();
            // The status arrives encrypted; it is decrypted with the same session key and read as
            // a decimal integer.
            String token = AesStringUtil.decryptToString(((NormalResponseSecretBean) ret).getData(),
                    buildSessionKey(), false);
            if (!TextUtils.isEmpty(token)) {
                normalRet = Integer.parseInt(token);
            }
        } else if (ret instanceof BLEOtaBean) {
            // ota1.0升级
            L.d(TAG, "notify BLEOtaBean   .... status " + ((BLEOtaBean) ret).getStatus());
            // Replies of the 1.0 upgrade protocol are final results: success or failure is posted
            // to the handler here, and the method returns before the type switch.
            switch (((BLEOtaBean) ret).getStatus()) {
                case OTA_WRITE_SUCCESS:
                    // ota升级成功
                    logVerbose("[upload][SUCCESS] upgrade success!");
                    handler.sendEmptyMessage(MSG_UPGRADE_SUCCESS);
                    break;

                case OTA_WRITE_ERROR:
                    // ota升级错误
                    logVerbose("[upload][ERROR] upgrade fail");
                    handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                    break;

                default:
                    // ota升级错误
                    logVerbose("[upload][ERROR] upgrade fail unknown");
                    handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                    break;
            }
            return;
        } else if (ret instanceof OTA2AccessBean) {
            type = ((OTA2AccessBean) ret).getType();
            normalRet = ((OTA2AccessBean) ret).getStatus();
        } else if (ret instanceof OTA2IndexBean) {
            type = ((OTA2IndexBean) ret).getType();
            normalRet = ((OTA2IndexBean) ret).getStatus();
        } else {
            // An unrecognised bean type matches no case in the switch below and is ignored.
            type = -1;
        }
        L.d(TAG, "type  " + type + "  normalRet " + normalRet);

        switch (type) {
            case FRA_QRY_DEV_INFO_RESP:
                L.d(TAG, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + normalRet);
                if (ret instanceof BLEDevInfoBean) {
                    final BLEDevInfoBean devResult = (BLEDevInfoBean) ret;
                    // The random stored here is what lets buildSessionKey produce a key, so this
                    // reply must come before any frame that needs encryption.
                    pairBean.dv = devResult.getDeviceVersionString();
                    pairBean.pv = devResult.getProtocalVersionString();
                    pairBean.srand = devResult.getRandom();
                    pairBean.authKey = devResult.getAuthKeyString();
                    // A device with no configuration goes to PAIR_START, otherwise to PAIR_SECRET;
                    // both are handled by the parent's handleMessage.
                    if (pairBean.isNoConfig()) {
                        handler.sendEmptyMessage(PAIR_START);
                    } else {
                        handler.sendEmptyMessage(PAIR_SECRET);
                    }
                }
                break;


            case FRA_PAIR_RESP:
                L.d(TAG, "type  PAIR_RESP " + type + "  normalRet " + normalRet);

                if (normalRet == STATUS_SUCCESS) {
                    pairBean.isPaired = true;
                    // The data channel is bound only once pairing succeeds, using the address and
                    // devId already in pairBean.
                    dataChannel.bind(pairBean.address, pairBean.devId);

                    handler.sendEmptyMessage(PAIR_SUCCESS);
                    logInfo("[SUCCESS] pair success ");
                } else {
                    handler.sendEmptyMessage(PAIR_FAILED);
                    logInfo("[ERROR] pair error, ret = " + normalRet);
                }
                break;

            case FRD_PASSTHROUGH_SINGLE_CMD_RESP:
                if (normalRet == STATUS_SUCCESS) {
                    L.d(TAG, "cmd send success ");
                }
                break;

            case FRD_QRY_DPS:
                if (ret instanceof BLEDpResponseBean) {
                    // Dps values received here have no device time attached, so 0 is passed as the
                    // time.
                    deviceStore.updateDps(0, ((BLEDpResponseBean) ret));
                } else {
                    sendDpQuery();
                }
                break;

            case FRD_PASSTHROUGH_SINGLE_CMD_ERR2_RESP:
                if (ret instanceof BLEDpResponseBean) {
                    deviceStore.updateDps(0, ((BLEDpResponseBean) ret));
                }
                break;


            case FRM_PWD_SET_RESP:
                L.d(TAG, "type  FRM_PWD_SET_RESP " + type + "  normalRet " + normalRet);
                if (normalRet == STATUS_SUCCESS) {
                    // After the password-set reply succeeds, the login key set is sent next; a
                    // failure ends pairing with PAIR_FAILED.
                    sendLoginKeySet();
                } else {
                    handler.sendEmptyMessage(PAIR_FAILED);
                    logInfo("[ERROR] login key set error, ret = " + normalRet);
                }
                break;

            case FRD_PASSTHROUGH_OPTIMIZATION_CMD: {
                // Subcommands of this frame are ignored unless isNewerVersion("1.0", pairBean.pv)
                // returns true for the protocol version from the device-info reply; the return
                // also skips the logging after the outer switch.
                if (!AesStringUtil.isNewerVersion("1.0", pairBean.pv)) {
                    L.e(TAG, "onNotificationReceived: version wrong pv = " + pairBean.pv);
                    return;
                }
                switch (normalRet) {

                    case COMM_SUBCMD_REQ_TIMESTAMP:
                        // 时间同步
                        fetchServerTime(MSG_SERVER_LOCATION_TIME);
                        break;

                    case COMM_SUBCMD_REQ_TIMEZONE:
                        fetchServerTime(MSG_SERVER_LOCATION_TIME_ZONE);
                        break;

                    case COMM_SUBCMD_RESULT_TIMESTAMP:
                        L.d(TAG, "time sync result received");
                        break;

                    case COMM_SUBCMD_RETURN_DPS_BYTE_WITH_TIME: {
                        // 收到了带时间参数的dps
                        if (ret instanceof TimeDpResponseBean) {
                            // The dps values are stored with the device-supplied time, and the
                            // device is told whether they were accepted: true sends 0x00, and a
                            // missing inner response sends 0x01.
                            int time = ((TimeDpResponseBean) ret).dpTime;
                            BLEDpResponseBean response = ((TimeDpResponseBean) ret).dpResponseBean;
                            if (response != null) {
                                deviceStore.updateDps(time, response);
                                sendDpSyncStatus(true);
                            } else {
                                sendDpSyncStatus(false);
                            }
                        }
                        break;
                    }

                    default:
                        L.e(TAG, "onNotificationReceived: unhandled subtype  = " + normalRet);
                        break;
                }
            }
            break;


            case FRD_OTA_UPDATE:
                // 开始OTA升级
                if (normalRet == STATUS_SUCCESS) {
                    // 设备接受
                    int version = ((NormalResponseBean) ret).getVersion();
                    logVerbose("[start][WARNING] upgrade start ,OTA version = " + version);
                    L.d(TAG, "[start][WARNING] upgrade start ,OTA version = " + version);

                    // Any version other than 3 falls back to the 1.0 protocol, which streams
                    // chunks through otaV1Session.
                    if (version != OTA_VERSION_2) {
                        //数据初始化准备
                        otaMode = OTA_UPGRADE_1;
                        logVerbose("[start][WARNING] upgrade start OTA 1.0 function");
                        // 开始准备升级，通知升级数据
                        otaV1Session.start(UPGRADE_START);
                    } else {
                        otaMode = OTA_UPGRADE_2;
                        // 设备能够支持ota2.0，开始传输文件信息
                        otaV2Session.setMaximum(((NormalResponseBean) ret).getMaximum());
                        otaV2Session.start(UPGRADE_FILE_INFO);
                        logVerbose("[start][WARNING] upgrade start OTA 2.0 function, maximun = " +
                                ((NormalResponseBean) ret).getMaximum());
                    }
                } else {
                    logVerbose("[start][ERROR] upgrade reject. ret = " + normalRet);
                    handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                }
                break;


            case FRD_OTA_CHANGE_FILE: {
                if (normalRet == STATUS_SUCCESS) {
                    // The device reports the index from which it wants data; the session resumes
                    // from that offset and the next chunk is sent at once.
                    int curIndex = ((OTA2IndexBean) ret).getIndex();
                    logVerbose("[start] ota 2.0  offset =  " + curIndex);
                    otaV2Session.setOffset(curIndex);
                    sendOta2Data();
                } else {
                    logVerbose("[start][ERROR] ota 2.0 upgrade can't update for index check error ");
                    handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                }
                break;
            }

            case FRD_OTA_FILE_INFO: {
                if (normalRet == STATUS_SUCCESS) {
                    logVerbose("[start] ota 2.0 file info check normal");
                    // The access reply is handed on so the session can choose the index to confirm
                    // back to the device.
                    sendOta2FileCheck(((OTA2AccessBean) ret));
                } else {
                    logVerbose("[start]【ERROR】 ota 2.0 file info check error ret = " + normalRet);
                    handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                }
                break;
            }

            case FRD_OTA_PACKAGE_CHECK: {
                if (normalRet == STATUS_SUCCESS) {
                    L.i(TAG, "onNotificationReceived: check normal start Next");
                    logVerbose("[upload] onNotificationReceived: check normal ");
                    // Each chunk the device acknowledges triggers the next one; after the last
                    // chunk, sendOta2Data sends the end packet and FRD_OTA_COMPLETE carries the
                    // final result.
                    sendOta2Data();
                } else {
                    logVerbose("[start][ERROR] send ota check data error! ");
                    handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                }
                break;
            }

            case FRD_OTA_COMPLETE: {
                if (normalRet == STATUS_SUCCESS) {
                    logVerbose("[upload] ota 2.0 mcu result success");
                    handler.sendEmptyMessage(MSG_UPGRADE_SUCCESS);
                } else {
                    logVerbose("[upload][ERROR] ota 2.0 mcu result error ");
                    handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                }
                break;
            }

            default:
                break;
        }


    }

    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "handleMessage: msg " + msg.what);
        switch (msg.what) {
            case MSG_UPGRADE_NEXT: {
                // arg1 chooses the protocol: 1 streams 1.0 data and 3 starts the 2.0 file-info
                // exchange; any other value fails the upgrade.
                switch (msg.arg1) {
                    case OTA_UPGRADE_1:
                        sendOtaV1Data();
                        break;

                    case OTA_UPGRADE_2:
                        // 开始文件信息检查
                        sendOta2StartInfo();
                        break;

                    default:
                        handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                }
                return false;
            }

            case SEND_TIME_ERROR: {
                // A time-send error is turned into an upgrade failure.
                handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                return false;
            }

            default:
                return super.handleMessage(msg);
        }
    }


    @Override
    void onDeviceInfoStart() {
        // The bytes returned by BLEJniLib.a().c() are sent as one command; its callbacks only log.
        byte[] value = BLEJniLib.a().c();
        enqueueCommand(new BleCommand(value, new XResponse() {
            @Override
            public void a(Exception e) {
                L.e(TAG, "onError: " + e.getMessage());
            }

            @Override
            public void a() {
                L.d(TAG, "onCommandSuccess: ");
            }
        }));
    }

    @Override
    void onPairStart() {
        // An unconfigured device gets the packages built from the login key alone; otherwise the
        // login key set is sent directly.
        if (pairBean.isNoConfig()) {
            List<RequestPackage> requestPackages = BLEJniLib.a().a(pairBean.loginKey);
            sendPackages(requestPackages);
        } else {
            sendLoginKeySet();
        }
    }

    private void sendLoginKeySet() {
        // Built from the device uuid, the login key and the current session key, so it depends on
        // srand from the device-info reply.
        List<RequestPackage> set = BLEJniLib.a().a(pairBean.uuid, pairBean.loginKey, buildSessionKey());
        sendPackages(set);
    }

    @Override
    void onConfigSuccess() {
        List<RequestPackage> requestPackages = BLEJniLib.a().h();
        sendPackages(requestPackages);
    }

    private void sendDpQuery() {
        List<RequestPackage> queryValue = BLEJniLib.a().g();
        sendPackages(queryValue);
    }

    private void sendDpSyncStatus(boolean status) {
        List<RequestPackage> requestPackages = BLEJniLib.a().a(COMM_SUBCMD_DPS_SYNC_STATUS,
                status ? new byte[]{0x00} : new byte[]{0x01});
        sendPackages(requestPackages);
    }

    @Override
    void onUpgradeStart() {
        logVerbose("request OTA");
        List<RequestPackage> start = BLEJniLib.a().d();
        // The upgrade request is sent in BLOCK mode, as is every later 2.0 step.
        sendPackages(start, true);
    }

    private void sendPackages(List<RequestPackage> requestPackages,
                              boolean isBlock) {
        // All packages of one request become the payloads of a single BleCommand, so they are
        // queued together; both callbacks only log.
        BleCommand command = new BleCommand(PackageUtils.toPayloads(requestPackages), new XResponse() {
            @Override
            public void a(Exception e) {
                L.e(TAG, "onError: " + e.getMessage());
            }

            @Override
            public void a() {
                L.d(TAG, "onCommandSuccess: ");
            }
        });
        command.setSendMode(isBlock ? BleCommand.SendMode.BLOCK : BleCommand.SendMode.NORMAL);


        enqueueCommand(command);
    }


    private void sendPackages(List<RequestPackage> requestPackages) {
        sendPackages(requestPackages, false);
    }

    private void sendOta2StartInfo() {
        logVerbose("[start] ota 2.0 start  send file info");
        // The file info is built from the product id, and its length is passed along with the
        // bytes.
        byte[] fileInfo = otaV2Session.getFileInfo(pairBean.productId);
        List<RequestPackage> data = BLEJniLib.a().a(fileInfo, fileInfo.length);
        sendPackages(data, true);
    }

    private void sendOta2FileCheck(OTA2AccessBean accessBean) {
        // The session reads the device's access reply and returns an index, which is encoded with
        // KeyParser.encodeInt before sending.
        int index = otaV2Session.handleAccess(accessBean);

        List<RequestPackage> dataList = BLEJniLib.a().b(KeyParser.encodeInt(index));

        sendPackages(dataList, true);
    }

    private void sendOta2Data() {
        byte[] otaData = otaV2Session.nextPackage();

        // Progress is posted before each send, including the final end packet.
        handler.sendEmptyMessage(MSG_UPGRADE_PROGRESS);

        // A null chunk means the file is exhausted, so the packages from BLEJniLib.a().e() are
        // sent instead and the device's FRD_OTA_COMPLETE reply decides the outcome.
        if (otaData != null) {
            List<RequestPackage> dataList = BLEJniLib.a().a(otaData);
            L.d(TAG, "otaV2SendData " + dataList.size());
            logVerbose("[upload] ota 2.0 send per big package  percent = "
                    + otaV2Session.getProgress() + "%");
            sendPackages(dataList, true);
        } else {
            List<RequestPackage> dataList = BLEJniLib.a().e();
            logVerbose("[upload] ota 2.0 send last package! wait mcu result");
            sendPackages(dataList, true);
        }
    }

    @Override
    public void a(String filePath, String version, OnBleUpgradeListener listener) {
        // Both sessions are built from the same file and handler, because which protocol runs is
        // known only when the device answers FRD_OTA_UPDATE.
        otaV1Session = new OtaV1Session(handler, filePath);
        otaV2Session = new OtaV2Session(handler, filePath);
        super.setUpgradeListener(listener);
    }

    @Override
    public void a(final IResultCallback callback) {

        // The packages from BLEJniLib.a().f() go out as one command; the no-argument override
        // reports success to the callback and the exception override reports "cmd send error".
        List<RequestPackage> requestPackages = BLEJniLib.a().f();

        enqueueCommand(new BleCommand(PackageUtils.toPayloads(requestPackages), new XResponse() {

            @Override
            public void a() {
                L.d(TAG, "onCommandSuccess: ");
                callback.onSuccess();
            }

            @Override
            public void a(Exception exception) {
                L.e(TAG, "onError: " + exception.getMessage());
                callback.onError("error", "cmd send error");
            }
        }));
    }

    @Override
    public void a(String deviceId, String dps, final IResultCallback callback) {
        L.d(TAG, "sendDps() called with: devId = [" + deviceId + "], dps = [" + dps + "], iControlCallback = [" + callback + "]");

        logInfo("[1.0publish] dps = " + dps);
        // Dps writes are refused while an upgrade is running, and the callback gets an error at
        // once.
        if (isUpgrading()) {
            callback.onError("error", "now is upgrade ota");

            L.e(TAG, "now is upgrade ota");
            logInfo("[send][error]now is upgrade ota");
            return;
        }

        // The parse yields parallel id, type and value lists; a null list or an empty id list is
        // rejected before anything is sent.
        DpParser.DpParseResult parseResult = DpParser.parse(0, deviceId, dps);

        if (parseResult.dpIdList == null || parseResult.dpTypeList == null ||
                parseResult.dpValueList == null || parseResult.dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            logInfo("[1.0publish]no dps or dps is invalid");
            callback.onError("error", "no dps or dps is invalid");
            return;
        }

        // Each dp value is split into its data bytes and declared length at the same index, so
        // dataArray[i] and lengthArray[i] describe the same dp as index i of the id and type
        // lists.
        byte[][] dataArray = new byte[parseResult.dpValueList.size()][];
        int[] lengthArray = new int[parseResult.dpValueList.size()];
        for (int i = 0; i < parseResult.dpValueList.size(); i++) {
            dataArray[i] = parseResult.dpValueList.get(i).getData();
            lengthArray[i] = parseResult.dpValueList.get(i).getLen();
        }

        // The dps are encrypted with the current session key; if pairing has not stored a random
        // yet, that key is null.
        List<RequestPackage> requestPackages = BLEJniLib.a().a(
                PackageUtils.toArray(parseResult.dpIdList),
                PackageUtils.toArray(parseResult.dpTypeList),
                lengthArray, dataArray,
                buildSessionKey());

        enqueueCommand(new BleCommand(PackageUtils.toPayloads(requestPackages), new XResponse() {
            @Override
            public void a(Exception e) {
                L.e(TAG, "onError: " + e.getMessage());
                callback.onError("error", e.getMessage());
            }

            @Override
            public void a() {
                L.d(TAG, "onCommandSuccess: ");
                callback.onSuccess();
            }
        }));
    }

    @Override
    int getProgress() {
        // The 2.0 session reports progress only after the device has accepted version 3; otherwise
        // the 1.0 session does.
        return otaMode == OTA_UPGRADE_2 ? otaV2Session.getProgress() : otaV1Session.getProgress();
    }

    private void sendOtaV1Data() {
        byte[] otaData = otaV1Session.nextPackage();
        handler.sendEmptyMessage(MSG_UPGRADE_PROGRESS);
        // The chain is driven by command callbacks rather than device replies: the no-argument
        // override of each data command calls this method again for the next chunk.
        logVerbose("[send] sendOtaData percent = " + otaV1Session.getProgress() + "%, index = " + otaV1Session.getIndex());

        BleCommand command;
        // When no chunk remains, the packet built from the final index is sent, and the result
        // then arrives as a BLEOtaBean notification.
        if (otaData == null) {
            logVerbose("[send][OVER] sendOtaData over  waiting ota return ");
            byte[] value = BLEJniLib.a().a(otaV1Session.getIndex());
            command = new BleCommand(value, new XResponse() {
                @Override
                public void a() {

                }

                @Override
                public void a(Exception exception) {
                    // A failed send ends the upgrade; a successful end packet does nothing here
                    // because the device's notification reports the result.
                    handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                }
            });
        } else {
            command = new BleCommand(otaData, new XResponse() {
                @Override
                public void a() {
                    sendOtaV1Data();
                }

                @Override
                public void a(Exception exception) {
                    handler.sendEmptyMessage(MSG_UPGRADE_FAIL);
                }
            });
        }
        // 1.0 data always goes in BLOCK mode to the OTA service and characteristic rather than the
        // default ones.
        command.setSendMode(BleCommand.SendMode.BLOCK);

        command.setServiceUuid(BleUuids.OTA_SERVICE_UUID);
        command.setCharacteristicUuid(BleUuids.OTA_CHARACTERISTIC_UUID);

        enqueueCommand(command);
    }

    // session key derived from the device random followed by the login key
    private byte[] buildSessionKey() {
        // Returns null unless both a non-empty login key and the device random exist. Otherwise
        // the random and the login-key bytes are joined and a fixed length of 12 is passed to
        // madeSessionKey, which fills a 16-byte key; a 6-byte random followed by a 6-character key
        // gives exactly 12 bytes.
        if (!TextUtils.isEmpty(pairBean.loginKey) && pairBean.srand != null) {
            byte[] bRand = pairBean.srand;
            byte[] localKey = pairBean.loginKey.getBytes();
            byte[] value = new byte[bRand.length + localKey.length];
            System.arraycopy(bRand, 0, value, 0, bRand.length);
            System.arraycopy(localKey, 0, value, bRand.length, localKey.length);
            byte[] sessionKey = new byte[16];
            BLEJniLib.madeSessionKey(value, 12, sessionKey);
            return sessionKey;
        }

        return null;
    }

    private void fetchServerTime(final int msgId) {
        business.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse response, Long time, String error) {
                handleFailure(response, time, error);
            }

            @Override
            public void onSuccess(BusinessResponse response, Long time, String error) {
                handleSuccess(response, time, error);
            }

            // A failed time fetch is only logged; the device gets no reply.
            public void handleFailure(BusinessResponse response, Long time, String errorMsg) {
                L.e(TAG, "getTime onFailure code = " + response.getErrorCode() + ", msg = " + response.getErrorMsg());
                logInfo("getTime onFailure code = " + response.getErrorCode() + ", msg = " + response.getErrorMsg());
            }

            public void handleSuccess(BusinessResponse response, Long time, String errorMsg) {
                logInfo("update Time = " + time);

                if (msgId == MSG_SERVER_LOCATION_TIME) {
                    // The server value is multiplied by 1000 before use as milliseconds; for
                    // example 1,700 becomes 1,700,000.
                    sendLocalTime(time * 1000);
                } else if (msgId == MSG_SERVER_LOCATION_TIME_ZONE) {
                    // Scaled by 1000 into milliseconds as for the timestamp reply.
                    sendTimeZoneTime(time * 1000);
                }
            }
        });
    }

    private void sendLocalTime(long time) {
        String timestamp = String.valueOf(time);
        StringBuilder builder = new StringBuilder(timestamp);

        // left-pad the millisecond timestamp to 13 digits
        if (timestamp.length() < 13) {
            // With a value of 1,000,000 ms the string "1000000" has 7 digits, so six zeros are
            // inserted at the front to give "0000001000000".
            for (int i = timestamp.length(); i < 13; i++) {
                builder.insert(0, "0");
            }
        }

        // The body is the 13 timestamp characters as UTF-8 bytes followed by the bytes of the
        // phone's device id.
        byte[] timeBytes = HexByteUtil.stringToUtf8Bytes(builder.toString());
        byte[] deviceIdBytes = KeyParser.toBytes(DeviceIdUtils.getDeviceId());
        byte[] messageBody = ByteArrayUtil.concat(timeBytes, deviceIdBytes);
        List<RequestPackage> messageData = BLEJniLib.a().a(COMM_SUBCMD_REQ_REPONSE_TIMESTAMP, messageBody);
        sendPackages(messageData);
    }

    private void sendTimeZoneTime(long time) {
        // The calendar runs in UTC and the default zone's offset at that instant is added, so the
        // fields read back as local wall-clock time; an offset of +8 hours adds 28,800,000 ms.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        int zoneOffset = TimeZone.getDefault().getOffset(time);
        calendar.add(Calendar.MILLISECOND, zoneOffset);

        byte[] timeBytes = new byte[7];
        // Seven bytes follow: year minus 2000, month 1 to 12 (Calendar months start at 0), day,
        // hour, minute, second, and weekday from 0 for Sunday to 6 for Saturday.
        timeBytes[0] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        timeBytes[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
        timeBytes[2] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        timeBytes[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        timeBytes[4] = (byte) calendar.get(Calendar.MINUTE);
        timeBytes[5] = (byte) calendar.get(Calendar.SECOND);
        timeBytes[6] = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);

        // As with the timestamp reply, the device id bytes follow the time bytes.
        byte[] deviceIdBytes = KeyParser.toBytes(DeviceIdUtils.getDeviceId());
        byte[] messageBody = ByteArrayUtil.concat(timeBytes, deviceIdBytes);
        List<RequestPackage> messageData = BLEJniLib.a().a(COMM_SUBCMD_REQ_REPONSE_TIMEZONE, messageBody);
        sendPackages(messageData);
    }

    @Override
    public void a(DataChannelListener channelListener) {
        // Frames that onNotifyFrame routes to the data channel reach this listener.
        dataChannel.setListener(channelListener);
    }

    @Override
    public void o() {
        // Closes the data channel bound during pairing.
        dataChannel.close();
    }
}
