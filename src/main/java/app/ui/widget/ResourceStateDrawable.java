/*
 * Shows the pressedResId drawable while pressed and the normalResId drawable otherwise, loading
 * both through AppGlobals.appContext; a later setDrawables appends behind the earlier pairs, which
 * still match first.
 */
package app.ui.widget;

import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.evsario.photo.AppGlobals;

public class ResourceStateDrawable extends StateListDrawable {
    public ResourceStateDrawable(int normalResId, int pressedResId) {
        setDrawables(normalResId, pressedResId);
    }

    public void setDrawables(int normalResId, int pressedResId) {
        addState(new int[]{android.R.attr.state_pressed}, AppGlobals.appContext.getResources().getDrawable(pressedResId));
        addState(StateSet.WILD_CARD, AppGlobals.appContext.getResources().getDrawable(normalResId));
    }
}
