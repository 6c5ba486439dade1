/*
 * Base for one storage backend. Subclasses supply raw string read/write and an enabled flag, while
 * saveMid serializes and encrypts the record and loadInfo decrypts and parses it.
 */
package unnamed;

import android.content.Context;

public abstract class MidStore {
    protected Context context = null;

    protected MidStore(Context ctx) {
        context = ctx;
    }

    protected abstract void storeMid(String info);

    protected abstract boolean isEnabled();

    protected abstract String readMid();

    public final void saveMid(MidInfo obj) {
        if (obj == null) {
            return;
        }

        String objStr = obj.toString();

        // A disabled store silently skips the write.
        if (isEnabled()) {
            storeMid(MidUtils.encrypt(objStr));
        }
    }

    public final MidInfo loadInfo() {
        String objStr = null;

        if (isEnabled()) {
            objStr = MidUtils.decrypt(readMid());
        }

        // Null means the store is disabled or decrypt gave null, and MidManager treats that as a
        // miss.
        return objStr != null ? MidInfo.parse(objStr) : null;
    }
}
