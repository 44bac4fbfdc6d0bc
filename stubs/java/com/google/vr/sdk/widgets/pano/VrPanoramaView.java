// Stand-in for the Google VR SDK panorama widget (com.google.vr:sdk-panowidget, VrPanoramaView),
// which no registry serves: only the members PanoramaActivity calls. It renders no sphere; the
// panorama bitmap is shown flat, fitted into the view. The viewer options are kept but change
// nothing in this flat view.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrPanoramaView extends FrameLayout {

    /** Options of the image handed to loadImageFromBitmap. */
    public static class Options {
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputType = TYPE_MONO;
    }

    private final ImageView imageView;
    boolean pureTouchTracking;
    boolean stereoModeButtonEnabled;
    boolean infoButtonEnabled;
    boolean flingingEnabled;
    boolean fullscreenButtonEnabled;
    int displayMode;

    public VrPanoramaView(Context context) {
        this(context, null);
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPureTouchTracking(boolean enabled) {
        pureTouchTracking = enabled;
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
        stereoModeButtonEnabled = enabled;
    }

    public void setInfoButtonEnabled(boolean enabled) {
        infoButtonEnabled = enabled;
    }

    public void setFlingingEnabled(boolean enabled) {
        flingingEnabled = enabled;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
        fullscreenButtonEnabled = enabled;
    }

    /** Shows the bitmap flat; the options are not used. */
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        imageView.setImageBitmap(bitmap);
    }
}
