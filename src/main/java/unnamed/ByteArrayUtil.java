package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public final class ByteArrayUtil {
    /** a followed by b; a null part counts as empty. */
    public static byte[] concat(byte[] a, byte[] b) {
        return concatList(Arrays.asList(a, b));
    }

    public static byte[] concatList(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    /** Up to length bytes from offset; fewer at the end of data. */
    public static byte[] copyFromOffset(byte[] data, int offset, int length) {
        int end = Math.min(data.length, offset + length);
        return Arrays.copyOfRange(data, offset, Math.max(offset, end));
    }

    /** The low 16 bits, big-endian. */
    public static byte[] intToTwoBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
