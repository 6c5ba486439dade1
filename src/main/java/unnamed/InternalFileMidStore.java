package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class InternalFileMidStore extends MidStore {
    private static final String FILE_NAME = "mid.dat";

    public InternalFileMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void storeMid(String info) {
        synchronized (this) {
            Log.i("MID", "write mid to internal file");
            try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
                out.write(info.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w("MID", e);
            }
        }
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final String readMid() {
        synchronized (this) {
            Log.i("MID", "read mid from internal file");
            File file = new File(context.getFilesDir(), FILE_NAME);
            if (!file.exists()) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(file)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.w("MID", e);
                return null;
            }
        }
    }
}
