package util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Follows the device's physical orientation from the sensor and tells its listener whenever the
 * screen orientation it falls into changes (the viewer's "follow the sensor" orientation mode).
 */
public class OrientationHelper extends OrientationEventListener {

    public enum ScreenOrientation {
        PORTRAIT, REVERSED_PORTRAIT, LANDSCAPE, REVERSED_LANDSCAPE
    }

    public interface OrientationListener {
        void onOrientationChanged(ScreenOrientation screenOrientation);
    }

    private final OrientationListener listener;
    private ScreenOrientation lastOrientation;

    /**
     * rate is a SensorManager.SENSOR_DELAY_* value.
     */
    public OrientationHelper(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    /**
     * Degrees run clockwise from the device's natural position. Each quarter is centred on its
     * angle; the listener hears only changes.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN)
            return;

        ScreenOrientation screenOrientation;
        if (orientation >= 315 || orientation < 45)
            screenOrientation = ScreenOrientation.PORTRAIT;
        else if (orientation < 135)
            screenOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
        else if (orientation < 225)
            screenOrientation = ScreenOrientation.REVERSED_PORTRAIT;
        else
            screenOrientation = ScreenOrientation.LANDSCAPE;

        if (screenOrientation != lastOrientation) {
            lastOrientation = screenOrientation;
            if (listener != null)
                listener.onOrientationChanged(screenOrientation);
        }
    }

    /**
     * The device's natural orientation as an ActivityInfo.SCREEN_ORIENTATION_* value: landscape
     * when the display is wide at rotation 0 or 180 (or tall at 90 or 270), portrait otherwise.
     */
    public static int getNaturalOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape != rotated)
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
