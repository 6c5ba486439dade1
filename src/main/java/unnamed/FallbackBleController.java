/*
 * Runs one BLE device session on top of the base controller. It builds keyed BleCommandRequest
 * commands for device info, pairing, status, dps, reset, time sync and OTA, and queues each one
 * with enqueueCommand. Incoming notify frames go from onNotifyFrame through PacketParser to
 * dealWithResponse. That method updates pairBean or deviceStore, answers device reports and posts
 * integer codes to the shared handler. The overridden hooks start the steps: onDeviceInfoStart
 * sends cmd 0, whose reply fills srand and authKey for later keys, then onPairStart sends cmd 1
 * and onConfigSuccess sends cmd 3. OTA is a reply-driven chain: the upgrade call creates
 * otaManager, onUpgradeStart sends cmd 12, and each reply to cmds 12 through 15 queues the next
 * request until cmd 16 reports the result.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.ble.api.DataChannelListener;
import com.tuya.smart.bluetooth.bean.AuthKeyBean;
import com.tuya.smart.bluetooth.packet.bean.DeviceInfoRep;
import com.tuya.smart.bluetooth.packet.bean.DeviceStatusSendRep;
import com.tuya.smart.bluetooth.packet.bean.DpsReportRep;
import com.tuya.smart.bluetooth.packet.bean.DpsSendRep;
import com.tuya.smart.bluetooth.packet.bean.OTAFileRep;
import com.tuya.smart.bluetooth.packet.bean.OTAOffsetRep;
import com.tuya.smart.bluetooth.packet.bean.OTAResultRep;
import com.tuya.smart.bluetooth.packet.bean.OTASendRep;
import com.tuya.smart.bluetooth.packet.bean.OTAStartRep;
import com.tuya.smart.bluetooth.packet.bean.PairRep;
import com.tuya.smart.bluetooth.packet.bean.Ret;
import com.tuya.smart.bluetooth.packet.bean.Time1ReqRep;
import com.tuya.smart.bluetooth.packet.bean.Time2ReqRep;
import com.tuya.smart.bluetooth.packet.bean.TimeDpsReportRep;
import com.tuya.smart.bluetooth.packet.bean.UnbindRep;
import com.tuya.smart.bluetooth.response.OnBleUpgradeListener;
import com.tuya.smart.bluetooth.sender.XResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Controller that decodes notify frames with PacketParser and dispatches on ret.code. Codes 32768
 * and above are sent by the device, and any reply reuses the device's ret.sn. Every outgoing
 * request carries a key derived from pairBean. Most of them use getSecretKey5(), which is empty
 * until both loginKey and srand are known.
 */
@TargetApi(18)
public class FallbackBleController extends BleController {

    /**
     * Built in the instance initializer with this controller as its argument, so it already exists
     * when the first notify frame reaches onNotifyFrame.
     */
    private PacketParser packetParser;

    {
        // 创建对应的解析器
        this.packetParser = new PacketParser(this);
    }

    /**
     * Logs the raw frame as hex to both logs, decodes it with packetParser, logs the parsed result
     * and hands it to dealWithResponse.
     */
    @Override
    void onNotifyFrame(UUID service, UUID characteristic, byte[] data) {
        L.d("ble_single_ControllerV2", "onNotificationReceived: " + ByteDebugFormat.toHexDebugString(data));
        logInfo("received: " + ByteDebugFormat.toHexDebugString(data));

        // 解析数据
        Ret ret = packetParser.parse(data);
        // A null Ret is dropped here: no ack is sent and no handler code is posted.
        if (null != ret) {
            // A failed parse is logged but still dispatched, because dealWithResponse checks
            // success per code and may answer it, for example with a negative ack for reports
            // 32769 and 32771 or with 304 for OTA replies.
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "onNotificationReceived: parse error " + ret);
            }

            logInfo("[parsed] " + ret);

            dealWithResponse(ret);
        }
    }

    /**
     * Set only by the upgrade call a(filePath, version, listener), and replaced by a new session
     * on each such call. The OTA branches of dealWithResponse, sendOtaFileRequest and sendOtaData
     * read it, and getProgress checks it for null before reading.
     */
    private OtaV2Session otaManager;

    /**
     * Dispatches one parsed frame on ret.code. Codes 0, 1, 2, 3 and 5 answer the info, pair, dps,
     * status and cmd 5 requests sent by this class, and 12 to 16 answer the OTA steps. Each branch
     * first checks reps.success() and then the concrete reps type, so a reps of an unexpected type
     * passes through with no log, ack or handler code. A code that matches no branch is ignored.
     */
    private void dealWithResponse(Ret ret) {
        L.w("ble_single_ControllerV2", "dealWithResponse: parse = " + ret);

        // Reply to the cmd 0 request that sendCommand queues with mode 1 or mode 4.
        if (ret.code == 0) {
            // 设备信息
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_DEVICE_INFO parse error " + ret);
            } else {
                if (ret.reps instanceof DeviceInfoRep) {

                    // These fields must be stored before the handler message goes out.
                    // getSecretKey2() and getSecretKey5() read srand and authKey when the
                    // next request is built.
                    DeviceInfoRep deviceInfoRep = (DeviceInfoRep) ret.reps;
                    pairBean.dv = deviceInfoRep.deviceVersion;
                    pairBean.pv = deviceInfoRep.protocolVersion;
                    pairBean.srand = deviceInfoRep.srand;
                    pairBean.authKey = deviceInfoRep.authKey;

                    // An unconfigured device that already reports isBind is stopped with 101, one
                    // that is not bound gets 102, and a configured device gets 106. handleMessage
                    // here forwards all three codes to the base class.
                    if (pairBean.isNoConfig()) {
                        if (deviceInfoRep.isBind) {
                            L.e("ble_single_ControllerV2", "dealWithResponse: FUN_SENDER_DEVICE_INFO device is already bind , stop config");
                            handler.sendEmptyMessage(101);
                        } else {
                            handler.sendEmptyMessage(102);
                        }
                    } else {
                        handler.sendEmptyMessage(106);
                    }
                }
            }
        } else if (ret.code == 1) {
            // 设备配网
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_PAIR parse error " + ret);
            } else {
                if (ret.reps instanceof PairRep) {
                    PairRep pairRep = (PairRep) ret.reps;
                    // isPaired is set before 108 is posted, so pairBean already reads as paired
                    // when the handler sees 108. A false bindStatus leaves isPaired as it was and
                    // posts 107.
                    if (pairRep.bindStatus) {
                        L.d("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_PAIR  bind success");
                        pairBean.isPaired = true;
                        handler.sendEmptyMessage(108);
                    } else {
                        L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_PAIR bind fail");
                        handler.sendEmptyMessage(107);
                    }
                }
            }
        } else if (ret.code == 5) {
            // 设备解绑
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_UNBIND parse error " + ret);
            } else {
                // The reply to cmd 5 is only logged. The caller of a(IResultCallback) is answered
                // and disconnected from that request's own callback, not from this reply.
                if (ret.reps instanceof UnbindRep) {
                    UnbindRep ureq = (UnbindRep) ret.reps;
                    L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + ureq.status);
                }
            }
        } else if (ret.code == 2) {
            // 发送dp点
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_DPS parse error " + ret);
            } else {
                // The dps reply status is only logged. The caller of the dps send is answered from
                // that request's XResponse, not from this reply.
                if (ret.reps instanceof DpsSendRep) {
                    DpsSendRep sreq = (DpsSendRep) ret.reps;
                    L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + sreq.status);
                }
            }
        } else if (ret.code == 3) {
            // 获取设备信息
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_DEVICE_STATUS parse error " + ret);
            } else {
                // The status query reply is logged and nothing else changes.
                if (ret.reps instanceof DeviceStatusSendRep) {
                    DeviceStatusSendRep statusSendRep = (DeviceStatusSendRep) ret.reps;
                    L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusSendRep.status);
                }
            }
        } else if (ret.code == 32769) {
            // 设备主动上报dp
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_RECEIVE_DP parse error " + ret);
                // A report that failed to parse is still answered, with status byte 1, under the
                // report's code and sn.
                sendAck(32769, ret.sn, false);
            } else {
                if (ret.reps instanceof DpsReportRep) {
                    DpsReportRep dpsReportRep = (DpsReportRep) ret.reps;
                    // The positive ack is queued before deviceStore.updateDps. Plain reports pass
                    // 0 as the dp time, while the 32771 branch below passes the reported dpTime.
                    sendAck(32769, ret.sn, true);
                    deviceStore.updateDps(0, dpsReportRep.bleDpResponseBean);
                }
            }
        } else if (ret.code == 32771) {
            // 设备主动上报带时间的dp点
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_RECEIVE_TIME_DP parse error " + ret);
                sendAck(32771, ret.sn, false);
            } else {
                if (ret.reps instanceof TimeDpsReportRep) {
                    TimeDpsReportRep dpsReportRep = (TimeDpsReportRep) ret.reps;
                    sendAck(32771, ret.sn, true);
                    deviceStore.updateDps(dpsReportRep.dpTime, dpsReportRep.bleDpResponseBean);
                }
            }
        } else if (ret.code == 32785) {
            // 获取时间
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_RECEIVE_TIME1_REQ parse error " + ret);
            } else {
                if (ret.reps instanceof Time1ReqRep) {
                    // Both time requests go through fetchServerTime. It keeps sn and code so that
                    // the reply, queued later from the server callback, carries the device's sn
                    // and the matching layout: a millisecond string for 32785, packed date fields
                    // for 32786.
                    fetchServerTime(ret.sn, ret.code);
                }
            }
        } else if (ret.code == 32786) {
            // 获取时间
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_RECEIVE_TIME2_REQ parse error " + ret);
            } else {
                if (ret.reps instanceof Time2ReqRep) {
                    fetchServerTime(ret.sn, ret.code);
                }
            }
        } else if (ret.code == 12) {
            // 请求ota更新
            logVerbose("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_OTA_START parse error " + ret);
                // For each OTA reply from 12 to 16, a failed parse posts 304 and queues no further
                // request, so the chain of OTA steps stops here.
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAStartRep) {
                    OTAStartRep aotaRep = (OTAStartRep) ret.reps;
                    // The upgrade only starts when the device both allows it and reports
                    // otaVersion 3. Any other combination ends with 304. otaManager is assigned
                    // only in the upgrade call a(path, version, listener), so that must have run first.
                    if (aotaRep.allowUpdate && aotaRep.otaVersion == 3) {
                        // 检测到有更新
                        otaManager.setMaximum(aotaRep.maxLimit);
                        // The cmd 13 file request is not queued here. handleMessage sends it when
                        // the handler receives 302.
                        otaManager.start(1);
                    } else {
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        } else if (ret.code == 13) {
            // 请求ota文件
            logVerbose("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_OTA_FILE parse error " + ret);
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAFileRep) {
                    OTAFileRep fileRep = (OTAFileRep) ret.reps;
                    // State 0 hands the file info to otaManager, whose handleAccess returns the
                    // offset that the cmd 14 request asks for. Any other state posts 304 and ends
                    // the chain.
                    if (fileRep.state == 0) {
                        // 返回文件信息成功
                        sendOtaOffsetRequest(otaManager.handleAccess(fileRep));
                    } else {
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        } else if (ret.code == 14) {
            // 请求ota偏移量
            logVerbose("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_OTA_OFFSET parse error " + ret);
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAOffsetRep) {
                    OTAOffsetRep offsetRep = (OTAOffsetRep) ret.reps;
                    // The offset the device returns is stored in otaManager before sendOtaData
                    // takes the first package.
                    otaManager.setOffset(offsetRep.offset);

                    // 写固件数据
                    sendOtaData();
                }
            }
        } else if (ret.code == 15) {
            // 发送ota数据
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + ret);
                logVerbose("[receive][error] ret = " + ret);
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTASendRep) {
                    OTASendRep otaSendRep = (OTASendRep) ret.reps;
                    // Each cmd 15 reply with state 0 queues exactly one more package, so the
                    // transfer advances one package per device reply. A nonzero state posts 304
                    // and stops it.
                    if (otaSendRep.state == 0) {
                        sendOtaData();
                    } else {
                        logVerbose("[receive][error] ret = " + ret);
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        } else if (ret.code == 16) {
            // 发送ota结果
            logVerbose("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e("ble_single_ControllerV2", "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + ret);
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAResultRep) {
                    OTAResultRep resultRep = (OTAResultRep) ret.reps;
                    // 0 = 升级成功
                    if (resultRep.state == 0) {
                        // Only state 0 posts 305. Any other state, and a failed parse above, post
                        // 304.
                        handler.sendEmptyMessage(305);
                    } else {
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        }
    }

    /**
     * Builds the one-byte answer to a device report: 0 when the report parsed, 1 when it did not.
     * The request uses the report's own code as cmd and the report's sn, keyed with getSecretKey5
     * in mode 5. Send errors are only logged, and no handler code is posted.
     */
    private void sendAck(int code, int sn, boolean isOk) {
        byte[] data;
        if (isOk) {
            data = new byte[] {0};
        } else {
            data = new byte[] {1};
        }

        BleCommandRequest request = new BleCommandRequest.Builder()
            .setSn(sn)
            .setCmd(code)
            .setData(data)
            .setDataLength(data.length)
            .setKey(getSecretKey5())
            .setMode(5)
            .setCallback(new XResponse() {
                @Override
                public void a(Exception e) {
                    L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                }

                @Override
                public void a() {
                    L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                }
            }).build();
        enqueueCommand(request);
    }

    /**
     * Handles two codes locally and passes every other code to the base class. 302 queues the OTA
     * file request, and 303 is turned into a 304 message. Both local cases return false, while the
     * base class decides the result for all other codes.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.d("ble_single_ControllerV2", "handleMessage: msg " + msg.what);
        switch (msg.what) {
            case 302:
                sendOtaFileRequest();
                break;

            case 303:
                handler.sendEmptyMessage(304);
                break;

            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    @Override
    void onDeviceInfoStart() {
        // 获取 authKey
        requestAuthKey();
    }

    private void requestAuthKey() {
        // An unconfigured device fetches an auth key from the server first. A configured one goes
        // straight to mode 4, keyed by getSecretKey4().
        if (pairBean.isNoConfig() ) {
            // The server call is asynchronous, so the cmd 0 request is queued only from the
            // success callback. If the call fails, nothing is sent to the device and 110 is posted
            // instead.
            business.getAuthKey(pairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String apiName) {
                    handleAuthFailure(businessResponse, authKeyBean, apiName);
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String apiName) {
                    handleAuthSuccess(businessResponse, authKeyBean, apiName);
                }

                public void handleAuthFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String apiName) {
                    L.d("ble_single_ControllerV2", "onFailure() called with: " + "businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");

                    // Clearing serverAuthKey to "" makes getSecretKey1() return an empty key
                    // afterwards. 110 is posted to the handler.
                    pairBean.serverAuthKey = "";
                    //networkError
                    handler.sendEmptyMessage(110);
                    logInfo("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                }

                public void handleAuthSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String apiName) {
                    L.d("ble_single_ControllerV2", "onSuccess() called with: businessResponse = [" + businessResponse + "], s2 = [" + apiName + "]");
                    logInfo("onSuccess() called with: businessResponse = [" + businessResponse + "], s2 = [" + apiName + "]");

                    // serverAuthKey must be stored before getSecretKey1() runs on the next line,
                    // because that method reads it. The server's random hex goes along as extra.
                    pairBean.serverAuthKey = authKeyBean.encryptedAuthKey;
                    // 向设备写 authKey
                    sendCommand(getSecretKey1(), KeyParser.parseHexKey(authKeyBean.random), 1);
                }
            });
        } else {
            // A configured device needs no server call: getSecretKey4 depends only on loginKey,
            // and no extra bytes are sent.
            sendCommand(getSecretKey4(), null, 4);
        }
    }

    /**
     * Queues the cmd 0 device info request with sn 0 and an empty body, using the given key and
     * mode. Extra holds the server random bytes in mode 1 and is null in mode 4. Errors are only
     * logged, so a failed write posts no handler code.
     */
    private void sendCommand(byte[] key, byte[] extra, int mode) {
        BleCommandRequest request = new BleCommandRequest.Builder()
            .setSn(0)
            .setCmd(0)
            .setData(new byte[0])
            .setDataLength(0)
            .setKey(key)
            .setExtra(extra)
            .setMode(mode)
            .setCallback(new XResponse() {
                @Override
                public void a(Exception e) {
                    L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                }

                @Override
                public void a() {
                    L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                }
            }).build();
        enqueueCommand(request);
    }

    /**
     * The body is the uuid bytes followed by the loginKey bytes, both converted with
     * KeyParser.stringToKeyBytes. In mode 5 loginKey is read a second time by getSecretKey5. The
     * result arrives as a code 1 reply, which posts 108 or 107.
     */
    @Override
    void onPairStart() {
        // 配网
        // 叠加 uuid 和 loginKey
        byte[] data = ByteArrayUtil.concat(KeyParser.stringToKeyBytes(pairBean.uuid), KeyParser.stringToKeyBytes(pairBean.loginKey));

        BleCommandRequest request;
        // An unconfigured device is keyed by getSecretKey2() in mode 2, and a configured one by
        // getSecretKey5() in mode 5. The data and cmd 1 are the same in both cases.
        if (pairBean.isNoConfig()) {
            request = new BleCommandRequest.Builder()
                .setSn(0)
                .setCmd(1)
                .setData(data)
                .setDataLength(data.length)
                .setKey(getSecretKey2())
                .setMode(2)
                .setCallback(new XResponse() {
                    @Override
                    public void a(Exception e) {
                        L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                    }

                    @Override
                    public void a() {
                        L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                    }
                }).build();
        } else {
            request = new BleCommandRequest.Builder()
                .setSn(0)
                .setCmd(1)
                .setData(data)
                .setDataLength(data.length)
                .setKey(getSecretKey5())
                .setMode(5)
                .setCallback(new XResponse() {
                    @Override
                    public void a(Exception e) {
                        L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                    }

                    @Override
                    public void a() {
                        L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                    }
                }).build();
        }
        enqueueCommand(request);
    }

    /**
     * Queues the cmd 3 status query with an empty body. Its reply goes to the code 3 branch of
     * dealWithResponse, which only logs the status.
     */
    @Override
    void onConfigSuccess() {
        // 获取设备信息
        BleCommandRequest request = new BleCommandRequest.Builder()
            .setSn(0)
            .setCmd(3)
            .setData(new byte[0])
            .setDataLength(0)
            .setKey(getSecretKey5())
            .setMode(5)
            .setCallback(new XResponse() {
                @Override
                public void a(Exception e) {
                    L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                }

                @Override
                public void a() {
                    L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                }
            }).build();
        enqueueCommand(request);
    }

    /**
     * Starts the OTA chain with cmd 12 and body {0}. The reply branch for code 12 decides whether
     * the upgrade goes ahead.
     */
    @Override
    void onUpgradeStart() {
        // 请求 ota
        byte[] data = new byte[] {0};
        BleCommandRequest request = new BleCommandRequest.Builder()
            .setSn(0)
            .setCmd(12)
            .setData(data)
            .setDataLength(data.length)
            .setKey(getSecretKey5())
            .setMode(5)
            .setCallback(new XResponse() {
                @Override
                public void a(Exception e) {
                    L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                }

                @Override
                public void a() {
                    L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                }
            }).build();
        // The send mode is set on the built request, not through the builder. All OTA requests,
        // cmds 12 to 16, use BLOCK, while the other commands keep whatever build() leaves.
        request.setSendMode(BleCommand.SendMode.BLOCK);
        enqueueCommand(request);
        logVerbose("request OTA");
    }

    @Override
    int getProgress() {
        // Returns 0 until the upgrade call has created an otaManager.
        if (null != otaManager) {
            return otaManager.getProgress();
        }
        return 0;
    }

    private void sendOtaFileRequest() {
        // The cmd 13 body is exactly what otaManager.getFileInfo returns for pairBean.productId.
        // The request is sent in BLOCK mode.
        byte[] data = otaManager.getFileInfo(pairBean.productId);

        BleCommandRequest request = new BleCommandRequest.Builder().setSn(0).setCmd(13).setData(data).setDataLength(data.length).setKey(getSecretKey5()).setMode(5).setCallback(new XResponse() {
            @Override
            public void a(Exception e) {
                L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
            }

            @Override
            public void a() {
                L.d("ble_single_ControllerV2", "onCommandSuccess() called");
            }
        }).build();
        request.setSendMode(BleCommand.SendMode.BLOCK);
        enqueueCommand(request);
    }

    /**
     * The offset argument comes from handleAccess on the cmd 13 reply. The device answers under
     * code 14 with the offset it will use.
     */
    private void sendOtaOffsetRequest(int offset) {
        byte[] newofs = KeyParser.encodeInt(offset);
        // Layout is one leading 0 byte followed by KeyParser.encodeInt(offset).
        byte[] data = ByteArrayUtil.concat(new byte[] {0}, newofs);

        BleCommandRequest request = new BleCommandRequest.Builder()
            .setSn(0)
            .setCmd(14)
            .setData(data)
            .setDataLength(data.length)
            .setKey(getSecretKey5())
            .setMode(5)
            .setCallback(new XResponse() {
                @Override
                public void a(Exception e) {
                    L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                }

                @Override
                public void a() {
                    L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                }
            }).build();
        request.setSendMode(BleCommand.SendMode.BLOCK);
        enqueueCommand(request);
    }

    /**
     * Called first from the code 14 branch and then once for each cmd 15 reply with state 0.
     * Message 306 is posted before every send, including the final cmd 16.
     */
    private void sendOtaData() {
        handler.sendEmptyMessage(306);

        logVerbose("[send] sendOTAData3 percent = " + otaManager.getProgress() + "%, index = " + otaManager.getIndex());

        // null from nextPackage() means no data is left. Cmd 16 with body {0} then tells the device
        // the transfer is complete.
        byte[] data = otaManager.nextPackage();
        BleCommandRequest request;
        if (data != null) {
            // 发送ota数据
            request = new BleCommandRequest.Builder()
                .setSn(0)
                .setCmd(15)
                .setData(data)
                .setDataLength(data.length)
                .setKey(getSecretKey5())
                .setMode(5)
                .setCallback(new XResponse() {
                    @Override
                    public void a(Exception e) {
                        L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                    }

                    @Override
                    public void a() {
                        L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                    }
                }).build();
            // Only data packages are marked continuous. The closing cmd 16 request is not.
            request.setContinuous(true); // 连续发送
        } else {
            data = new byte[]{0};
            // 通知 ota 结束
            request = new BleCommandRequest.Builder()
                .setSn(0)
                .setCmd(16)
                .setData(data)
                .setDataLength(data.length)
                .setKey(getSecretKey5())
                .setMode(5).setCallback(new XResponse() {
                    @Override
                    public void a(Exception e) {
                        L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                    }

                    @Override
                    public void a() {
                        L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                    }
                }).build();
        }
        // Both the data package and the closing request go out in BLOCK mode.
        request.setSendMode(BleCommand.SendMode.BLOCK);
        enqueueCommand(request);
    }

    /**
     * Key for mode 1: the hex serverAuthKey parsed into bytes. It is an empty array when no server
     * key is stored, for example after handleAuthFailure has cleared it.
     */
    public byte[] getSecretKey1() {
        L.d("ble_single_ControllerV2", "getSecretKey1() called");
        logInfo("[secretKey]getSecretKey1");
        if (TextUtils.isEmpty(pairBean.serverAuthKey)) {
            return new byte[0];
        }
        return KeyParser.parseHexKey(pairBean.serverAuthKey);
    }

    /**
     * Key for mode 2: the authKey bytes are encoded, srand is appended, and the result is encoded
     * again. Both values come from the cmd 0 reply, so the key is empty until that reply has been
     * handled. getBytes() uses the platform default charset.
     */
    public byte[] getSecretKey2() {
        L.d("ble_single_ControllerV2", "getSecretKey2() called");
        logInfo("[secretKey]getSecretKey2");
        if (pairBean.srand == null || pairBean.authKey == null) {
            return new byte[0];
        } else {
            //AuthKey 编码后拼接随机数, 再编码返回结果
            byte[] first = PacketBuilder.encode(pairBean.authKey.getBytes());
            byte[] sec = ByteArrayUtil.concat(first, pairBean.srand);
            return PacketBuilder.encode(sec);
        }
    }

    /**
     * Returns an empty array on every call.
     */
    public byte[] getSecretKey3() {
        logInfo("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * Key for mode 4: the loginKey bytes passed once through PacketBuilder.encode.
     * TextUtils.isEmpty treats both null and "" as missing, and in either case the key is empty.
     */
    public byte[] getSecretKey4() {
        L.d("ble_single_ControllerV2", "getSecretKey4() called");
        logInfo("[secretKey]getSecretKey4");
        if (TextUtils.isEmpty(pairBean.loginKey)) {
            return new byte[0];
        } else {
            return PacketBuilder.encode(KeyParser.stringToKeyBytes(pairBean.loginKey));
        }
    }

    /**
     * Key for mode 5: the loginKey bytes followed by srand, encoded once. getSecretKey2 encodes
     * twice and starts from authKey instead.
     */
    public byte[] getSecretKey5() {
        L.d("ble_single_ControllerV2", "getSecretKey5() called");
        logInfo("[secretKey]getSecretKey5");
        //LoginKey + 随机数 编码
        if (TextUtils.isEmpty(pairBean.loginKey) || pairBean.srand == null) {
            return new byte[0];
        } else {
            //组合后编码
            byte[] loginKeyBytes = KeyParser.stringToKeyBytes(pairBean.loginKey);
            byte[] ends = ByteArrayUtil.concat(loginKeyBytes, pairBean.srand);
            return PacketBuilder.encode(ends);
        }
    }

    /**
     * Sends dps as cmd 2. The callback gets an error right away while an upgrade is running or
     * when DpParser yields no usable lists. Otherwise it is answered later from the request's
     * XResponse, with onSuccess or with the exception message. DpParser.parse receives 2 as its
     * first argument together with devId and the dps string.
     */
    @Override
    public void a(String devId, String dps, final IResultCallback iControlCallback) {
        L.d("ble_single_ControllerV2", "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");

        logInfo("[publish] dps = " + dps);
        // The upgrade check runs before parsing, so no cmd 2 request is queued while isUpgrading()
        // is true.
        if (isUpgrading()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e("ble_single_ControllerV2", "now is upgrade ota");
            logInfo("[send][error]now is upgrade ota");
            return;
        }
        // 将 dps列表重新组装
        DpParser.DpParseResult result = DpParser.parse(2, devId, dps);
        // All three lists must be non-null, but only dpIdList is checked for size. The three lists
        // then go together into buildPacket.
        if (result.dpIdList == null || result.dpTypeList == null || result.dpValueList == null || result.dpIdList.size() == 0) {
            L.e("ble_single_ControllerV2", "sendDps dpIdList is empty");
            logInfo("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
        } else {
            // 组装
            byte[] data = PacketBuilder.buildPacket(result.dpIdList,
                result.dpTypeList, result.dpValueList);
            BleCommandRequest request = new BleCommandRequest.Builder()
                .setSn(0)
                .setCmd(2) // 发送dps
                .setData(data)
                .setDataLength(data.length)
                .setKey(getSecretKey5())
                .setMode(5)
                .setCallback(new XResponse() {
                    @Override
                    public void a(Exception e) {
                        L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                        logInfo("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }

                    @Override
                    public void a() {
                        L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                        logInfo("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();
                    }
                }).build();
            enqueueCommand(request);
        }
    }

    @Override
    public void o() {

    }

    /**
     * Sends cmd 5 with an empty body. This is the same code that the unbind branch of
     * dealWithResponse handles. On success the callback is told first and disconnect follows on
     * the shared handler. On error the callback receives the message and disconnect runs at once.
     */
    @Override
    public void a(final IResultCallback iControlCallback) {
        L.d("ble_single_ControllerV2", "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");
        BleCommandRequest request = new BleCommandRequest.Builder()
            .setSn(0)
            .setCmd(5)
            .setData(new byte[0])
            .setDataLength(0)
            .setKey(getSecretKey5())
            .setMode(5)
            .setCallback(new XResponse() {
                @Override
                public void a(Exception e) {
                    L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                    iControlCallback.onError("error", e.getMessage());
                    disconnect();
                }

                @Override
                public void a() {
                    L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                    iControlCallback.onSuccess();
                    // The delay is 1000 ms, so disconnect runs on the handler after onSuccess has
                    // already returned to the caller.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    }, 1000);
                }
            }).build();
        enqueueCommand(request);
    }

    /**
     * A data channel is not offered here: the listener receives onFail with -1 and "not support".
     */
    @Override
    public void a(DataChannelListener listener) {
        listener.onFail(-1, "not support");
    }

    /**
     * Prepares an upgrade but sends nothing. It creates a new OtaV2Session on the shared handler
     * for the given file path and registers the listener with the base class. The transfer begins
     * when onUpgradeStart queues cmd 12.
     */
    @Override
    public void a(String filePath, String version, OnBleUpgradeListener onBleUpgradeListener) {
        otaManager = new OtaV2Session(handler, filePath);
        super.setUpgradeListener(onBleUpgradeListener);

    }

    /**
     * Asks the server for the current time and answers the device from the success callback. The
     * server value is multiplied by 1000, so it is treated as seconds: 1 becomes 1000 ms. On
     * failure the device's request gets no answer, and the failure is only logged.
     */
    private void fetchServerTime(final int sn, final int code) {
        business.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long time, String apiName) {
                handleTimeFailure(businessResponse, time, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long time, String apiName) {
                handleTimeSuccess(businessResponse, time, apiName);
            }

            public void handleTimeFailure(BusinessResponse businessResponse, Long time, String apiName) {
                L.e("ble_single_ControllerV2", "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());

                logInfo("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            public void handleTimeSuccess(BusinessResponse businessResponse, Long time, String apiName) {
                L.d("ble_single_ControllerV2", "onSuccess() called with: " + "businessResponse = [" + businessResponse + "], aLong = [" + time + "], s = [" + apiName + "]");
                logInfo("update Time = " + time);
                if (code == 32785) {
                    // The code captured from the device request chooses the reply layout. A code
                    // other than 32785 or 32786 sends nothing.
                    sendTimeSync(time * 1000, sn);
                } else if (code == 32786) {
                    sendDateTime(time * 1000, sn);
                }
            }
        });
    }

    /**
     * Left-pads the millisecond time with zeros to 13 digits: 5000 becomes "0000000005000", and
     * longer values stay unchanged. The UTF-8 digits are followed by the zone id bytes. The reply
     * uses cmd 32785 and the device's sn, keyed with getSecretKey5.
     */
    private void sendTimeSync(long time, int sn) {
        String timeText = String.valueOf(time);
        StringBuilder builder = new StringBuilder(timeText);

        int length;
        for(length = timeText.length(); length < 13; ++length) {
            builder.insert(0, "0");
        }

        byte[] data = HexByteUtil.stringToUtf8Bytes(builder.toString());
        byte[] zoneId = KeyParser.stringToKeyBytes(DeviceIdUtils.getZoneId());
        logInfo("update Time = " + builder.toString() + ",zone=  " + DeviceIdUtils.getZoneId());
        data = ByteArrayUtil.concat(data, zoneId);

        BleCommandRequest request = new BleCommandRequest.Builder()
            .setSn(sn)
            .setCmd(32785)
            .setData(data)
            .setDataLength(data.length)
            .setKey(getSecretKey5())
            .setMode(5)
            .setCallback(new XResponse() {
                @Override
                public void a(Exception e) {
                    L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                }

                @Override
                public void a() {
                    L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                }
            }).build();
        enqueueCommand(request);
    }

    /**
     * Packs local wall time into seven bytes followed by the zone id bytes: year minus 2000, month
     * 1 to 12, day, hour, minute, second, and weekday from 0 for Sunday to 6 for Saturday.
     */
    private void sendDateTime(long time, int sn) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        // Adding the default zone offset to a UTC calendar makes the fields below read as local
        // wall time. At +8h, 00:00 UTC becomes 08:00.
        calendar.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(time));
        // Calendar.MONTH counts from 0, hence the +1 below. DAY_OF_WEEK runs from 1 for Sunday to
        // 7 for Saturday, hence the -1.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        logInfo("update2 Time  year = " + year + ",month = " + month + ",day = " + day + ",hour = " + hour + ",min = " + minute + ",sec = " + second + ",week= " + week + ", zone = " + DeviceIdUtils.getZoneId());

        // Each field is cast to a byte, which keeps only the low 8 bits. The year therefore reads
        // back correctly only while year minus 2000 fits in a byte.
        byte[] data = new byte[]{(byte)year, (byte)month, (byte)day, (byte)hour, (byte)minute, (byte)second, (byte)week};
        data = ByteArrayUtil.concat(data, KeyParser.stringToKeyBytes(DeviceIdUtils.getZoneId()));

        // Sent under the device's sn with cmd 32786 and keyed with getSecretKey5. Send errors are
        // only logged.
        BleCommandRequest request = new BleCommandRequest.Builder()
            .setSn(sn)
            .setCmd(32786)
            .setData(data)
            .setDataLength(data.length)
            .setKey(getSecretKey5())
            .setMode(5)
            .setCallback(new XResponse() {
                @Override
                public void a(Exception e) {
                    L.e("ble_single_ControllerV2", "onError: " + e.getMessage());
                }

                @Override
                public void a() {
                    L.d("ble_single_ControllerV2", "onCommandSuccess() called");
                }
            }).build();
        enqueueCommand(request);
    }
}
