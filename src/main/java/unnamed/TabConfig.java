package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Tab titles (string ids by tab) and the two colour pairs of the tab bar: the selected pair and
 * the normal pair, each normal colour first.
 */
public final class TabConfig {
    private static final TabConfig INSTANCE = new TabConfig();

    private Map<String, Integer> titles = new HashMap<>();
    /**
     * Both pairs stay {0, 0} until they are set.
     */
    private int[] selectedColor = new int[2];
    private int[] normalColor = new int[2];

    public static TabConfig getInstance() {
        return INSTANCE;
    }

    public void setTitles(Map<String, Integer> titles) {
        // The map is copied, so later changes to the caller's map don't reach it.
        this.titles = new HashMap<>(titles);
    }

    public void setSelectedColor(int normal, int selected) {
        selectedColor = new int[]{normal, selected};
    }

    public void setNormalColor(int normal, int navbarFont) {
        normalColor = new int[]{normal, navbarFont};
    }

    public Map<String, Integer> getTitles() {
        return titles;
    }

    /**
     * Returns the stored array itself, so writing into it changes the config.
     */
    public int[] getSelectedColor() {
        return selectedColor;
    }

    public int[] getNormalColor() {
        return normalColor;
    }
}
