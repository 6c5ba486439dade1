package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

final class ContentProviderMidStore extends MidStore {
    private static final String KEY = "unnamed.mid";

    public ContentProviderMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void storeMid(String info) {
        synchronized (this) {
            Log.i("MID", "write mid to Settings.System");
            Settings.System.putString(context.getContentResolver(), KEY, info);
        }
    }

    // Settings.System is written only when the app has been allowed to modify system settings.
    @Override
    protected final boolean isEnabled() {
        return Settings.System.canWrite(context);
    }

    @Override
    protected final String readMid() {
        synchronized (this) {
            Log.i("MID", "read mid from Settings.System");
            return Settings.System.getString(context.getContentResolver(), KEY);
        }
    }
}
