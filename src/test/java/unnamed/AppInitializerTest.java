/*
 * Checks under Robolectric what starting the application leaves behind: the app is
 * SampleApplication, the service notification's title and text come from the app's strings,
 * TabConfig holds the tab titles and colours, and ResourceRegistry holds the theme and icon ids.
 * The single test reads the global singletons directly, so it relies on Robolectric having run the
 * application's onCreate before the test runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;


import com.tuya.smart.sdk.constant.ServiceNotification;
import com.tuyasmart.sample.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    @Test
    public void appStartRegistersNotificationTabsAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        // If another Application class were created, none of the state asserted below would come
        // from this app's start.
        assertTrue(app instanceof SampleApplication);

        Notification notification = ServiceNotification.getInstance().getNotification();
        // The title joins the app name and the tips title with one space.
        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.service_running_tips_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.service_running_tips_content),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        TabConfig tabs = TabConfig.getInstance();
        assertEquals(Integer.valueOf(R.string.ty_home_nav_family), tabs.getTitles().get("home"));
        assertEquals(Integer.valueOf(R.string.ty_home_nav_me), tabs.getTitles().get("profile"));
        int navbar = app.getColor(R.color.navbar_font_color);
        int normal = app.getColor(R.color.ty_tab_item_normal);
        // no tab_selected_color in this app: the selected colour falls back to the navbar colour
        assertEquals(normal, tabs.getSelectedColor()[0]);
        assertEquals(navbar, tabs.getSelectedColor()[1]);
        // The normal pair's second entry is the navbar font colour as well.
        assertEquals(navbar, tabs.getNormalColor()[1]);

        // Theme and icon ids arrive by their registry keys, not by direct fields.
        assertEquals(Integer.valueOf(R.style.Default_Public_Theme), ResourceRegistry.get(ResourceRegistry.THEME_STYLE_KEY));
        assertEquals(Integer.valueOf(R.drawable.ic_launcher_48), ResourceRegistry.get(ResourceRegistry.ICON_RES_KEY));
    }
}
