/*
 * Helpers for a device identifier: null-aware string and JSON checks, reading the Android ID and
 * the Wi-Fi MAC, and a reversible AES/CTR round trip between UTF-8 text and Base64. encrypt and
 * decrypt share crypt, which builds a fresh Cipher per call with the same fixed key and IV, so
 * decrypt undoes encrypt. Base64 or cipher failures are logged under "MID" and return null instead
 * of throwing.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class MidUtils {
    // AES in CTR mode: any Base64 input decrypts to some string, so encoded literals work as keys.
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";
    /**
     * KEY and IV are each 16 UTF-8 bytes, so SecretKeySpec gives AES-128 and the IV has the
     * 16-byte block size CTR requires.
     */
    private static final byte[] KEY = "unnamed.mid.key0".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "unnamed.mid.iv00".getBytes(StandardCharsets.UTF_8);

    private MidUtils() {
    }

    /**
     * True for any non-null string of length 1 or more, including whitespace such as " ".
     */
    static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Skipping null keeps an earlier value under key, since JSONObject.put with a null value
     * removes the key.
     */
    static void putSafe(JSONObject json, String key, String value) throws JSONException {
        if (value != null) {
            json.put(key, value);
        }
    }

    static boolean isValidMid(String mid) {
        // Only the exact string "0" counts as no id; "00" passes.
        return isNotEmpty(mid) && !"0".equals(mid);
    }

    static String getUiId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getMcCode(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        // A missing WifiManager or connection info gives null rather than throwing.
        return info != null ? info.getMacAddress() : null;
    }

    static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        byte[] out = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the text on one line; decrypt decodes with DEFAULT, which reads it back.
        return out != null ? Base64.encodeToString(out, Base64.NO_WRAP) : null;
    }

    static String decrypt(String text) {
        if (text == null) {
            return null;
        }
        byte[] in;
        try {
            in = Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w("MID", "not base64");
            return null;
        }
        byte[] out = crypt(Cipher.DECRYPT_MODE, in);
        // CTR without padding keeps the length: 5 text bytes give 5 cipher bytes, 8 Base64 chars.
        return out != null ? new String(out, StandardCharsets.UTF_8) : null;
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            // A new Cipher per call means no cipher state is shared between threads or calls.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.w("MID", e);
            return null;
        }
    }
}
