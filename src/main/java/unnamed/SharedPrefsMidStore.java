/*
 * Keeps the encrypted ID record in the default SharedPreferences, always enabled. The preference
 * key is itself stored encrypted and is decrypted on every read and write, so both methods must
 * use the same encrypted literal.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

final class SharedPrefsMidStore extends MidStore {

    public SharedPrefsMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void storeMid(String info) {
        // Locking on this instance keeps a read from interleaving with a write made through the
        // same store object.
        synchronized (this) {
            Log.i("MID", "write mid to sharedPreferences");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(MidUtils.decrypt("4kU71lN96TJUomD1vOU9lgj9Tw=="), info);
            // commit writes to disk synchronously before returning; its boolean result is not
            // checked.
            editor.commit();
        }
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final String readMid() {
        synchronized (this) {
            Log.i("MID", "read mid from sharedPreferences");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            // When the key is absent this returns null, and loadInfo passes that null to decrypt.
            return prefs.getString(
                    MidUtils.decrypt("4kU71lN96TJUomD1vOU9lgj9Tw=="), null);
        }
    }
}
