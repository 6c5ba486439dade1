/*
 * Loads a firmware file through TuyaExecutor, posting 302 or 303 to the handler. It then builds a
 * file-info frame with getFileInfo, and can resume from a device-reported position via
 * handleAccess and setOffset. After that, nextPackage returns framed chunks until it returns null.
 * setMaximum changes the chunk size, and a resume resets packageIndex, so frame numbering restarts
 * at 0 from the resumed offset.
 */
package unnamed;

import android.os.Message;

import com.inuker.bluetooth.library.channel.CRC32;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.ble.bean.OTA2AccessBean;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtaV2Session {
    private static final String TAG = "BLEUpgradeV2DataModel";

    private byte[] md5;
    private byte[] fileData;
    private String filePath;

    private SafeHandler handler;

    //下一个要传送的索引
    private int offset = 0;
    /**
     * Chunk size in bytes. setMaximum can raise it but never lowers it below 10.
     */
    private int packageSize = 10;
    private int packageIndex = 0;

    public OtaV2Session(SafeHandler handler, String filePath) {
        this.handler = handler;
        this.filePath = filePath;

        packageIndex = 0;
    }

    public byte[] nextPackage() {


        L.i(TAG, "getRequestPackage: index = " + packageIndex + ", offset = " + offset + ", length = " + fileData.length + ", percent = " + (offset * 1.0f / fileData.length));

        // Needs start to have completed, since fileData is read directly.
        if (offset >= fileData.length) {
            //进行了所有数据的发送,需要通知去发送结束的包
            L.e(TAG, "getRequestPackage:  send Over");
            return null;
        }

        // offset moves by the bytes actually copied, so the last chunk may be shorter than
        // packageSize and still ends the loop.
        byte[] data = ByteArrayUtil.copyFromOffset(fileData, offset, packageSize);
        offset += data.length;

        byte[] crc32 = KeyParser.encodeInt(CRC32.getCrc(data));
        byte[] dataLen = KeyParser.encodeShort(data.length);
        byte[] index = KeyParser.encodeShort(packageIndex);

        ++packageIndex;

        List<byte[]> byteList = new ArrayList<>();
        // The frame is index, length, CRC32 of this chunk, then data, so the receiver knows each
        // chunk's size before the payload.
        byteList.add(index);
        byteList.add(dataLen);
        byteList.add(crc32);
        byteList.add(data);

        return ByteArrayUtil.concatList(byteList);
    }

    public byte[] getFileInfo(String upgradeInfo) {

        // If start has not loaded the file yet, this posts 303 instead of building the frame.
        if (fileData == null) {
            handler.sendEmptyMessage(303);
            return null;
        }

        List<byte[]> byteList = new ArrayList<>();


        // The payload holds the upgradeInfo text as UTF-8, four 0xFF bytes, the 16-byte MD5, the
        // encoded file length, the CRC32 of the whole file and 16 zero bytes, in that order.
        byte[] upgradeInfoV = HexByteUtil.stringToUtf8Bytes(upgradeInfo);
        byteList.add(upgradeInfoV);

        byte[] devId = new byte[4];
        for (int i = 0; i < devId.length; i++) {
            devId[i] = (byte) 0xFF;
        }
        byteList.add(devId);

        //md5
        byteList.add(md5);

        //文件长度
        byteList.add(KeyParser.encodeInt(fileData.length));

        //文件crc
        byteList.add(KeyParser.encodeInt(CRC32.getCrc(fileData)));


        byte[] reserved = new byte[16];

        byteList.add(reserved);

        byte[] upgradeInfoEnd = ByteArrayUtil.concatList(byteList);
        L.i(TAG, "packageFileInfo: value = " + ByteDebugFormat.toHexDebugString(upgradeInfoEnd));

        byte[] crc32 = KeyParser.encodeInt(CRC32.getCrc(upgradeInfoEnd));
        byte[] dataLen = KeyParser.encodeInt(upgradeInfoEnd.length);

        // The header holds the payload length followed by the payload's CRC32, and it is prepended
        // to the payload.
        byte[] head = ByteArrayUtil.concat(dataLen, crc32);
        byte[] packageV = ByteArrayUtil.concat(head, upgradeInfoEnd);


        L.i(TAG, "packageFileInfo: head = " + ByteDebugFormat.toHexDebugString(head));


        L.i(TAG, "packageFileInfo: packageV = " + ByteDebugFormat.toHexDebugString(packageV));

        return packageV;
    }


    public int getIndex() {
        return packageIndex;
    }

    /**
     * 获取传输的百分比，0表示 0%，100表示100%
     *
     * @return 百分比
     */
    public int getProgress() {
        // Stays 0 until the first package after setOffset, even when resuming mid-file,
        // because that call resets packageIndex.
        if (packageIndex == 0) {
            return 0;
        }
        return (int) (offset * 1.0f / fileData.length * 100);
    }

    /**
     * Resumes only when the MD5 matches this file and the CRC32 of its first alreadyIndex bytes
     * equals the reported CRC; otherwise returns 0. The result is a byte offset, ready for
     * setOffset.
     */
    public int handleAccess(OTA2AccessBean ota2AccessBean) {
        //1.判断md5
        int offsetIndex = 0;
        byte[] md5V = ota2AccessBean.getMd5();
        if (Arrays.equals(md5V, md5)) {
            //2.判断CRC值和index是否一致
            int oldCrc = ota2AccessBean.getAlreadyCrc();
            int alreadyIndex = ota2AccessBean.getAlreadyIndex();
            // The reported alreadyIndex is used both as a byte count for the CRC check and as the
            // returned offset. Example: a device at byte 320 with a matching MD5 and CRC resumes
            // at 320.
            int newCrc = CRC32.getCrc(ByteArrayUtil.copyFromOffset(fileData, 0, alreadyIndex));
            if (oldCrc == newCrc) {
                offsetIndex = alreadyIndex;
            }
        } else {
            L.e(TAG, "getFileAccessIndex: md5 is not equal ，start from 0");
        }

        return offsetIndex;
    }


    public void start(final int step) {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath " + filePath);
                File file = new File(filePath);
                if (!file.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    handler.sendEmptyMessage(303);
                    return;
                }

                try {
                    // Unlike nextPackage's counters, offset is not reset here. It only changes
                    // through nextPackage or setOffset.
                    fileData = new byte[(int) file.length()];
                    int re;
                    try (FileInputStream in = new FileInputStream(file)) {
                        re = in.read(fileData);
                    }

                    MessageDigest mdInst = MessageDigest.getInstance("MD5");
                    mdInst.update(fileData);
                    md5 = mdInst.digest();

                    L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + ByteDebugFormat.toHexDebugString(md5));

                    Message msg = Message.obtain();
                    msg.what = 302;
                    msg.arg1 = step;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(303);
                }

            }
        });
    }


    /**
     * packageIndex goes back to 0, so the first frame after a resume is numbered 0 even when
     * offset is mid-file.
     */
    public void setOffset(int offsetIndex) {
        L.e(TAG, "setOffsetIndex() called with: offsetIndex = [" + offsetIndex + "]");
        this.offset = offsetIndex;
        this.packageIndex = 0;
    }

    public void setMaximum(int length) {
        // setMaximum(4) gives 10, and setMaximum(20) gives 20. A new size affects only chunks cut
        // after this call.
        if (length < 10) {
            length = 10;
        }

        this.packageSize = length;


    }
}
