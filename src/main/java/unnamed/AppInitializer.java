/*
 * Sets up app-wide UI resources at startup by filling shared singletons: a service notification,
 * the titles and colours for four tabs, and a theme/icon map for the resource registry. The entry
 * point runs three independent steps, and each one writes into a different holder
 * (ServiceNotification, TabConfig, ResourceRegistry). Only the tab colour step reads optional
 * data, and it falls back to a colour resource when that data is absent or unusable.
 */
package unnamed;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.common.utils.NotificationHelper;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.constant.ServiceNotification;
import com.tuyasmart.sample.R;

import java.util.HashMap;
import java.util.Map;

public class AppInitializer {

    public static void init(Application application) {
        createServiceNotification(application);
        setupTabConfig(application);
        registerResourceMap(application);
    }

    private static void registerResourceMap(Context context) {
        // The capacity hint of 2 matches the two entries put below.
        Map<String, Integer> resource = new HashMap<String, Integer>(2);
        resource.put(ResourceRegistry.THEME_STYLE_KEY, R.style.Default_Public_Theme);
        resource.put(ResourceRegistry.ICON_RES_KEY, com.tuya.ota.R.drawable.ic_launcher_48);
        ResourceRegistry.register(resource);
    }

    private static void createServiceNotification(Context context) {
        // The builder is created from TuyaSdk.getApplication(), while the title and text strings
        // come from the passed context. The title is the app name, a space, then the tip title.
        Notification notification = new NotificationHelper.Builder(TuyaSdk.getApplication())
                .setChannelId("service")
                .setSmallIconRes(com.tuya.ota.R.drawable.ic_launcher_48)
                .setLargeIconRes(com.tuya.kookong.R.drawable.ic_launcher)
                .setAutoCancel(false)
                .setTitle(TuyaUtil.getApplicationName(TuyaSmartSdk.getApplication()) + " "
                        + context.getString(R.string.service_running_tips_title))
                .setText(context.getString(R.string.service_running_tips_content))
                .build();
        // The notification is only built and stored here; nothing in this method displays it.
        ServiceNotification.getInstance().setNotification(notification);
    }

    private static void setupTabConfig(Context context) {
        Map<String, Integer> titles = new HashMap<String, Integer>(4);
        titles.put("home", com.tuya.ota.R.string.ty_home_nav_family);
        titles.put("scene", com.tuya.ota.R.string.ty_home_nav_scene);
        titles.put("mall", com.tuya.ota.R.string.ty_home_nav_mall);
        titles.put("profile", com.tuya.ota.R.string.ty_home_nav_me);
        TabConfig.getInstance().setTitles(titles);

        Integer selectedColor = null;
        try {
            // The resource is looked up by name at runtime, so an app may leave it out;
            // getIdentifier returns 0 in that case, and the check then leaves the string null.
            int selectedId = context.getResources().getIdentifier(context.getPackageName() + ":string/tab_selected_color", null, null);
            String selectedStr = selectedId > 0 ? context.getResources().getString(selectedId) : null;
            if (!TextUtils.isEmpty(selectedStr)) {
                // For example, "#FF5500" parses to 0xFFFF5500. A malformed string makes parseColor
                // throw, and the catch below absorbs it.
                selectedColor = Color.parseColor(selectedStr);
                Logger.i("TabResourceConfig", "tab selected color: " + selectedStr);
            }
        } catch (Exception e) {
            // Any failure here leaves selectedColor null, so the fallback below applies.
            Logger.e("TabResourceConfig", "get tab selectedColor error", e);
        }

        int navbarFontColor = ColorResolver.resolve(context, com.tuya.ota.R.color.navbar_font_color);
        // The navbar font colour is used when the optional resource is missing, empty or
        // unparseable.
        if (selectedColor == null) {
            selectedColor = navbarFontColor;
        }
        int normalColor = ColorResolver.resolve(context, com.tuya.ota.R.color.ty_tab_item_normal);
        TabConfig.getInstance().setSelectedColor(normalColor, selectedColor);
        TabConfig.getInstance().setNormalColor(normalColor, navbarFontColor);
    }
}
