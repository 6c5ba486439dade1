package unnamed;

import android.content.Context;

public final class ColorResolver {
    /** The colour of a colour resource, under the context's theme. */
    public static int resolve(Context context, int colorId) {
        return context.getResources().getColor(colorId, context.getTheme());
    }
}
