/*
 * Static helpers that read a color and a dimension by resource ID from the given context.
 */
package app.resources;

import android.content.Context;

import androidx.core.content.ContextCompat;

public abstract class ResourceUtils {

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static float getDimension2(Context context, int id) {
        return context.getResources().getDimension(id);
    }
}
