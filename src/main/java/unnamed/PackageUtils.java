/*
 * Converts SDK lists into plain forms: request packages to their raw frames in list order, and a
 * boxed Integer list to an int array; a null element makes unboxing throw NullPointerException.
 */
package unnamed;

import com.tuya.smart.ble.bean.RequestPackage;

import java.util.ArrayList;
import java.util.List;

public final class PackageUtils {
    /** The frames of the native library's packages, in order. */
    public static List<byte[]> toPayloads(List<RequestPackage> packages) {
        List<byte[]> payloads = new ArrayList<>();
        for (RequestPackage requestPackage : packages) {
            payloads.add(requestPackage.getData());
        }
        return payloads;
    }

    public static int[] toArray(List<Integer> values) {
        int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }
}
