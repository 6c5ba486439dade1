package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource ids the app hands to the SDK at start, by key.
 */
public final class ResourceRegistry {
    public static final String THEME_STYLE_KEY = "theme_style";
    public static final String ICON_RES_KEY = "icon_res";

    private static final Map<String, Integer> RESOURCES = new HashMap<>();

    /**
     * Merges: keys already present are overwritten and the others are kept.
     */
    public static synchronized void register(Map<String, Integer> resources) {
        RESOURCES.putAll(resources);
    }

    /**
     * Null for a key that was never registered.
     */
    public static synchronized Integer get(String key) {
        return RESOURCES.get(key);
    }
}
