package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class PacketBuilder {
    /** The MD5 of the bytes: the 16-byte keys of the second protocol. */
    public static byte[] encode(byte[] data) {
        try {
            // Every Java platform must provide MD5, so the exception branch is not expected to
            // run.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dp payload: for each dp its id, type, value length (2 bytes) and value. */
    public static byte[] buildPacket(List<Integer> ids, List<Integer> types, List<DpParser.DpValue> values) {
        List<byte[]> parts = new ArrayList<>();
        // ids, types and values run in parallel, and a shorter types or values list throws; e.g.
        // dp 1 bool true is 1,1,0,1,1.
        for (int i = 0; i < ids.size(); i++) {
            parts.add(new byte[]{ids.get(i).byteValue(), types.get(i).byteValue()});
            parts.add(KeyParser.encodeShort(values.get(i).getLen()));
            parts.add(values.get(i).getData());
        }
        return ByteArrayUtil.concatList(parts);
    }
}
