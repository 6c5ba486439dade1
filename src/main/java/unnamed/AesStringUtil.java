package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with the random IV in front of the cipher text, and version comparison.
 */
public final class AesStringUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return ByteArrayUtil.concat(iv, cipher.doFinal(data));
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        if (data.length < 32) {
            throw new GeneralSecurityException("cipher text too short: " + data.length);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    /** The decrypted UTF-8 text, trimmed when asked; null when it can't be decrypted. */
    public static String decryptToString(byte[] data, byte[] key, boolean trim) {
        try {
            String text = new String(decrypt(data, key), StandardCharsets.UTF_8);
            return trim ? text.trim() : text;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** True when version (e.g. "2.1") is newer than base (e.g. "1.0"); a missing version is not. */
    public static boolean isNewerVersion(String base, String version) {
        if (version == null) {
            return false;
        }
        String[] b = base.split("\\.");
        String[] v = version.split("\\.");
        for (int i = 0; i < Math.max(b.length, v.length); i++) {
            int bi = i < b.length ? Integer.parseInt(b[i]) : 0;
            int vi = i < v.length ? Integer.parseInt(v[i]) : 0;
            if (vi != bi) {
                return vi > bi;
            }
        }
        return false;
    }
}
