/*
 * Static shortcuts that resolve a color resource through ContextCompat and a dimension resource to
 * its pixel value from the context's resources.
 */
package ui;

import android.content.Context;

public abstract class ResourceHelper {
    public static int getColorCompat(Context context, int id) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }

    public static float getDimensionCompat(Context context, int id) {
        return context.getResources().getDimension(id);
    }
}
