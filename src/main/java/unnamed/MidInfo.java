/*
 * Holds one ID record with four fields and converts it to and from JSON text under the short keys
 * "ui", "mc", "mid" and "ts". Defaults are a null uiId and mcCode, a mid of "0" and a timestamp of
 * 0.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MidInfo {
    String uiId = null;
    String mcCode = null;
    String mid = "0";
    long timestamp = 0;

    /**
     * Empty input, or keys that are absent or JSON null, keep the defaults. Fields read before a
     * JSONException stay set. For example, a non-numeric "ts" keeps the ui, mc and mid values
     * already read.
     */
    static MidInfo parse(String info) {
        MidInfo mi = new MidInfo();
        if (MidUtils.isNotEmpty(info)) {
            try {
                JSONObject json =  new JSONObject(info);
                if (!json.isNull("ui")) {
                    mi.uiId = json.getString("ui");
                }

                if (!json.isNull("mc")) {
                    mi.mcCode = json.getString("mc");
                }

                if (!json.isNull("mid")) {
                    mi.mid = json.getString("mid");
                }

                if (!json.isNull("ts")) {
                    mi.timestamp = json.getLong("ts");
                }
            } catch (JSONException e) {
                Log.w("MID", e);
            }
        }
        return mi;
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            MidUtils.putSafe(json, "ui", this.uiId);
            MidUtils.putSafe(json, "mc", this.mcCode);

            MidUtils.putSafe(json, "mid", this.mid);
            // The timestamp is always written, even when it is 0. Only the string fields go
            // through putSafe.
            json.put("ts", this.timestamp);
        } catch (JSONException e) {
            Log.w("MID", e);
        }
        return json;
    }

    public final String getMid() {
        return mid;
    }

    @Override
    public final String toString() {
        // MidStore encrypts this JSON text before storing it.
        return toJson().toString();
    }
}
