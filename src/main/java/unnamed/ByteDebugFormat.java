package unnamed;

public final class ByteDebugFormat {
    /** Bytes as spaced hex, e.g. "01 a0 ff". */
    public static String toHexDebugString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
