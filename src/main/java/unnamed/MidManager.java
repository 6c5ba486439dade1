/*
 * Process-wide singleton that keeps one ID record in three stores, keyed 1, 2 and 4. A read tries
 * the stores in that order and returns the first record whose mid passes MidUtils.isValidMid. An
 * update merges the new mid into the current record and writes it to every store.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MidManager {
    private static MidManager instance;
    private Map<Integer, MidStore> providers = null;
    private Context appContext = null;

    private MidManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.providers = new HashMap<>(3);
        this.providers.put(1, new InternalFileMidStore(context));
        this.providers.put(2, new ContentProviderMidStore(context));
        this.providers.put(4, new SharedPrefsMidStore(context));
    }

    /**
     * A null order, or no store with a valid mid, yields a fresh MidInfo whose mid is "0". Stores
     * whose loadInfo returns null are skipped.
     */
    private MidInfo firstValidInfo(List<Integer> order) {
        MidInfo mi;
        if (order != null) {
            for(Integer provider : order) {
                MidStore ms = providers.get(provider);
                if (ms != null) {
                    mi = ms.loadInfo();
                    if (mi != null && MidUtils.isValidMid(mi.mid)) {
                        return mi;
                    }
                }
            }
        }
        return new MidInfo();
    }

    /**
     * Only the context from the first call is used; later calls get the same instance.
     */
    public static synchronized MidManager getInstance(Context context) {
        if (instance == null) {
            instance = new MidManager(context);
        }

        return instance;
    }

    public final MidInfo fetchInfo() {
        List<Integer> providerList = Arrays.asList(1, 2, 4);
        return firstValidInfo(providerList);
    }

    public final void updateMid(String mid) {
        MidInfo mi = fetchInfo();

        mi.mid = mid;

        // An existing uiId and mcCode are kept, and are only filled when empty, so a new mid does
        // not replace them.
        if (!MidUtils.isNotEmpty(mi.uiId)) {
            mi.uiId = MidUtils.getUiId(appContext);
        }

        if (!MidUtils.isNotEmpty(mi.mcCode)) {
            mi.mcCode = MidUtils.getMcCode(appContext);
        }

        mi.timestamp = System.currentTimeMillis();

        // Every store gets the same record; a disabled store skips the write inside saveMid.
        for (MidStore ms : providers.values()) {
            ms.saveMid(mi);
        }
    }
}
