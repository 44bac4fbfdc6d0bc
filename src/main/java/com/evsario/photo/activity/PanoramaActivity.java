/*
 * Shows one panoramic image full screen in the VR SDK panorama widget. The image comes from a URI
 * string passed in the "path" extra. onCreate sets the window flag, lets the base class build the
 * activity, and then decodes the image through the content resolver and hands the bitmap to the
 * view. The drawer is turned off, and the home button closes the screen.
 */
package com.evsario.photo.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.IOException;
import java.io.InputStream;

public class PanoramaActivity extends NavigationDrawerBaseActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_panorama;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flag is set before super.onCreate so that it is already on the window
        // when the base class sets up the activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            final String path = getIntent().getExtras().getString("path");
            if (path != null) {
                loadPanorama(Uri.parse(path));
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, but the item is still passed on to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean hasDrawer() {
        return false;
    }

    private void loadPanorama(Uri viewUri) {
        VrPanoramaView.Options viewOptions = new VrPanoramaView.Options();

        VrPanoramaView panoramaView = (VrPanoramaView) findViewById(R.id.panoramaView);
        // This inverts the app setting: when AppState.panoramaMotionTracking is true, the view
        // follows device motion; when it is false, only touch drags move it.
        panoramaView.setPureTouchTracking(!AppState.panoramaMotionTracking);
        panoramaView.setStereoModeButtonEnabled(true);
        panoramaView.setInfoButtonEnabled(false);
        panoramaView.setFlingingEnabled(true);
        panoramaView.setDisplayMode(2);
        panoramaView.setFullscreenButtonEnabled(false);
        InputStream inputStream = null;
        try {
            // Any failure while opening, decoding or loading is caught and printed, which leaves
            // the view without an image.
            inputStream = getContentResolver().openInputStream(viewUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            panoramaView.loadImageFromBitmap(bitmap, viewOptions);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released whether decoding succeeded or
            // threw.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean canExitOnBack() {
        return false;
    }
}
