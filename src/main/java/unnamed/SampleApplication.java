package unnamed;

import android.app.Application;

import com.tuya.smart.sdk.TuyaSdk;

/**
 * The application named in the manifest: starts the SDK, then registers the app's resources.
 */
public class SampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // TuyaSdk.init runs before AppInitializer.init; AppInitializerTest checks the state both
        // leave behind.
        TuyaSdk.init(this);
        AppInitializer.init(this);
    }
}
