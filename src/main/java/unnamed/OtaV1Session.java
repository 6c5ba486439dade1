/*
 * Loads a firmware file through TuyaExecutor, posting 302 to the handler when it is ready or 303
 * on failure. nextPackage then returns one framed chunk per call until the file is used up and it
 * returns null. offset and packageIndex advance together on each call, and getProgress reads them.
 */
package unnamed;

import android.os.Message;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a firmware file into chunks of up to 16 bytes, each framed with a package index and a
 * CRC. start must have posted 302 first, because fileData is read without a null check.
 */
public class OtaV1Session {

    private static final String TAG = "BLEUpgradeDataModel";

    private SafeHandler handler;

    /**
     * 文件的路径
     */
    private String packagePath;

    /**
     * 一个包的传输大小
     */
    private int packageSize = 0;

    /**
     * 当传输的文件序号，下标 从0开始
     */
    private int packageIndex = 0;

    /**
     * 文件二进制内容
     */
    private byte[] fileData;

    /**
     * 计算出来的md5
     */
    private byte[] md5;


    /**
     * 当初传输的偏移位置，用于取数据
     */
    private int offset = 0;

    public OtaV1Session(SafeHandler handler, String bleUpgradePath) {
        this.handler = handler;
        this.packagePath = bleUpgradePath;

        packageSize = 16;
        packageIndex = 0;
        offset = 0;
    }

    /**
     * 获取下一次的传输包内容
     *
     * @return 传输包，数据已全部发送时为null
     */
    public byte[] nextPackage() {


        // For an empty file, offset 0 already equals the length, so the first call returns null
        // and packageIndex stays 0.
        L.i(TAG, "getRequestPackage: index = " + packageIndex + ", offset = " + offset + ", length = " + fileData.length + ", percent = " + (offset * 1.0f / fileData.length));

        if (offset >= fileData.length) {
            //进行了所有数据的发送,需要通知去发送结束的包
            L.e(TAG, "getRequestPackage:  send Over");
            return null;
        }

        byte[] data = ByteArrayUtil.copyFromOffset(fileData, offset, packageSize);
        // offset advances by however many bytes copyFromOffset returned, not by packageSize, so a
        // short final chunk still ends the loop.
        offset += data.length;

        // 包标号
        byte[] indexBytes = ByteArrayUtil.intToTwoBytes(packageIndex);
        //crc 校验

        byte[] crcBytes = ByteArrayUtil.intToTwoBytes((int) BLEJniLib.crc4otaPackage(data, data.length));

        // The frame carries the index from before this increment, so the first frame is index 0.
        ++packageIndex;

        List<byte[]> byteList = new ArrayList<>(3);
        byteList.add(indexBytes);
        byteList.add(data);
        byteList.add(crcBytes);
        return ByteArrayUtil.concatList(byteList);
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
        if (packageIndex == 0) {
            return 0;
        }
        // With 16-byte chunks of a 40-byte file, the first package gives offset 16 and 16/40*100 =
        // 40. The cast truncates rather than rounds. packageIndex is still 0 for an empty file, so
        // this division is never reached.
        return (int) (offset * 1.0f / fileData.length * 100);
    }

    /**
     * 加载文件
     */
    public void start(final int step) {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath " + packagePath);
                File file = new File(packagePath);
                if (!file.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    handler.sendEmptyMessage(303);
                    return;
                }

                try {
                    fileData = new byte[(int) file.length()];
                    int re;
                    try (FileInputStream in = new FileInputStream(file)) {
                        re = in.read(fileData);
                    }

                    MessageDigest mdInst = MessageDigest.getInstance("MD5");
                    mdInst.update(fileData);
                    md5 = mdInst.digest();

                    L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + ByteDebugFormat.toHexDebugString(md5));

                    // Both counters are reset before 302 is posted, so calling start again
                    // restarts the transfer from the first chunk.
                    offset = 0;
                    packageIndex = 0;

                    // Success posts 302 with arg1 = step. A missing file or any exception posts
                    // 303.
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
}
