/*
 * Tests the manager that keeps a device's mid record in three stores: an internal file, a content
 * provider and shared preferences. Each test clears the manager's singleton and sets an Android ID
 * and a Wi-Fi MAC through Robolectric shadows, so every test starts with its own application. The
 * tests cover updating and fetching a record, the order in which the stores are read, skipping the
 * content provider store when the settings-write app op is denied, and the encrypt and decrypt
 * helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MidManagerTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // The singleton keeps the first test's context; each test gets a fresh application.
        Field f = MidManager.class.getDeclaredField("instance");
        // The null receiver in the next line works because the field is static; setAccessible lets
        // the reflective write go through whatever the field's access is.
        f.setAccessible(true);
        f.set(null, null);
        ctx = RuntimeEnvironment.getApplication();
        setDevice("android-1", "aa:bb:cc:dd:ee:01");
    }

    /**
     * Puts the given ANDROID_ID into secure settings and installs a WifiInfo with the given MAC as
     * the WifiManager's connection info. These are the values the test expects back as uiId and
     * mcCode.
     */
    private void setDevice(String androidId, String mac) {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static MidInfo record(String mid) {
        MidInfo mi = new MidInfo();
        mi.mid = mid;
        return mi;
    }

    @Test
    public void updateMidThenFetchInfo() {
        MidManager mm = MidManager.getInstance(ctx);
        // Before any update, fetchInfo reports the mid "0", which these tests treat as having no
        // mid.
        assertEquals("0", mm.fetchInfo().getMid());

        mm.updateMid("m1");
        MidInfo mi = mm.fetchInfo();
        assertEquals("m1", mi.mid);
        assertEquals("android-1", mi.uiId);
        assertEquals("aa:bb:cc:dd:ee:01", mi.mcCode);
        assertTrue(mi.timestamp > 0);
        String raw = new InternalFileMidStore(ctx).readMid();
        // The stored string differs from the record's toString, so it is not kept in that form.
        // The next two lines show that all three stores hold the same string.
        assertNotEquals(mi.toString(), raw);
        assertEquals(raw, new ContentProviderMidStore(ctx).readMid());
        assertEquals(raw, new SharedPrefsMidStore(ctx).readMid());

        // A second update keeps the stored ui and mc.
        setDevice("android-2", "aa:bb:cc:dd:ee:02");
        mm.updateMid("m2");
        MidInfo mi2 = mm.fetchInfo();
        assertEquals("m2", mi2.mid);
        assertEquals("android-1", mi2.uiId);
        assertEquals("aa:bb:cc:dd:ee:01", mi2.mcCode);
        // The check uses >= because two updates can fall in the same millisecond.
        assertTrue(mi2.timestamp >= mi.timestamp);
    }

    @Test
    public void storesAreReadInOrderSkippingInvalidMids() {
        MidManager mm = MidManager.getInstance(ctx);
        MidStore file = new InternalFileMidStore(ctx);
        MidStore cp = new ContentProviderMidStore(ctx);
        new SharedPrefsMidStore(ctx).saveMid(record("p"));
        assertEquals("p", mm.fetchInfo().getMid());
        cp.saveMid(record("c"));
        assertEquals("c", mm.fetchInfo().getMid());
        file.saveMid(record("f"));
        assertEquals("f", mm.fetchInfo().getMid());

        // The mids "0" and "" count as invalid, so reading falls through. With the file holding
        // "0", the content provider's "c" wins; once the content provider holds "", the
        // preferences' "p" wins.
        file.saveMid(record("0"));
        assertEquals("c", mm.fetchInfo().getMid());
        cp.saveMid(record(""));
        assertEquals("p", mm.fetchInfo().getMid());
    }

    @Test
    public void contentProviderStoreSkippedWhenSettingsNotWritable() {
        MidStore cp = new ContentProviderMidStore(ctx);
        cp.saveMid(record("c"));
        String raw = cp.readMid();
        AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        // Denies WRITE_SETTINGS to this app's uid and package, which must happen before the
        // manager is created in the next step.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                ctx.getOpPackageName(), AppOpsManager.MODE_ERRORED);

        MidManager mm = MidManager.getInstance(ctx);
        // The "c" saved before the denial is not read. The update then leaves the content
        // provider's stored string unchanged, yet the new mid still comes back from the other
        // stores.
        assertEquals("0", mm.fetchInfo().getMid());
        mm.updateMid("m1");
        assertEquals(raw, cp.readMid());
        assertEquals("m1", mm.fetchInfo().getMid());
    }

    @Test
    public void encryptDecrypt() {
        String plain = "{\"mid\":\"m1\"}";
        String enc = MidUtils.encrypt(plain);
        assertNotEquals(plain, enc);
        assertEquals(plain, MidUtils.decrypt(enc));
        assertNull(MidUtils.encrypt(null));
        assertNull(MidUtils.decrypt(null));
        // Input that is not Base64 gives null rather than an exception.
        assertNull(MidUtils.decrypt("not base64!"));

        // A value that is not ours decrypts to some text, which reads as no mid.
        assertNotNull(MidUtils.decrypt("AAECAwQF"));
        // storeMid takes the stored string as is, so this value goes through decryption on read;
        // what it decrypts to does not parse as a mid.
        new SharedPrefsMidStore(ctx).storeMid("AAECAwQF");
        assertEquals("0", MidManager.getInstance(ctx).fetchInfo().getMid());
    }
}
