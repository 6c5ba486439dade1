package unnamed;

import com.tuya.smart.bluetooth.sender.XResponse;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * A command of the second protocol: one frame, the mode byte followed by sn (4 bytes), code (2),
 * data length (2), data and extra, encrypted with the mode's 16-byte key (plain when the key is
 * empty).
 */
public class BleCommandRequest extends BleCommand {

    private BleCommandRequest(byte[] frame, XResponse response) {
        super(frame, response);
    }

    public static class Builder {
        private int sn;
        private int cmd;
        private byte[] data = new byte[0];
        private int dataLength;
        private byte[] key;
        private byte[] extra;
        private int mode;
        private XResponse callback;

        public Builder setSn(int sn) {
            this.sn = sn;
            return this;
        }

        public Builder setCmd(int cmd) {
            this.cmd = cmd;
            return this;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder setDataLength(int dataLength) {
            this.dataLength = dataLength;
            return this;
        }

        public Builder setKey(byte[] key) {
            this.key = key;
            return this;
        }

        public Builder setExtra(byte[] extra) {
            this.extra = extra;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setCallback(XResponse callback) {
            this.callback = callback;
            return this;
        }

        public BleCommandRequest build() {
            byte[] body = ByteArrayUtil.concatList(Arrays.asList(KeyParser.encodeInt(sn),
                    KeyParser.encodeShort(cmd), KeyParser.encodeShort(dataLength),
                    ByteArrayUtil.copyFromOffset(data, 0, dataLength), extra));
            if (key != null && key.length > 0) {
                try {
                    body = AesStringUtil.encrypt(body, key);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("frame encryption failed", e);
                }
            }
            return new BleCommandRequest(ByteArrayUtil.concat(new byte[]{(byte) mode}, body), callback);
        }
    }
}
