package unnamed;

import java.nio.charset.StandardCharsets;

public final class HexByteUtil {
    /** UTF-8 bytes of the text; null gives none. */
    public static byte[] stringToUtf8Bytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}
