/*
 * Takes an image URI from the starting intent, opens the image editor on it with a fixed set of
 * tools, and passes the editor's result back to its own caller. A missing URI, or a failure to
 * build or start the editor, shows a message and closes the screen at once. Otherwise the screen
 * stays open until the editor returns.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.evsario.photo.R;

import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity;
import iamutkarshtiwari.github.io.ananas.editimage.ImageEditorIntentBuilder;

public class ImageEditorProxyActivity extends ComponentActivity{

    ActivityResultLauncher<Intent> resultLauncher ;

    /**
     * Called from onCreate, since result launchers have to be registered before the activity is
     * started.
     */
    private void registerResultLauncher(){
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            handleResult(result);
        });
    }

    // The call key is swallowed while this screen is shown
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_CALL)
            return true;
        return super.dispatchKeyEvent(event);
    }


    // The editor's answer is handed on to whoever started this screen, which then closes.
    private void handleResult(ActivityResult result) {
        // Any other result code sets nothing, so the caller gets the default cancelled result.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerResultLauncher();

        Intent activityIntent = getIntent();
        Uri activityIntentData = null;
        if(activityIntent != null)
        {
            activityIntentData = activityIntent.getData();
        }
        // A missing intent or missing data cancels the request right away, and no editor is
        // started.
        if(activityIntentData == null)
        {
            setResult(RESULT_CANCELED);
            Toast.makeText(ImageEditorProxyActivity.this
                    , R.string.iamutkarshtiwari_github_io_ananas_not_selected
                    , Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The URI's string form is what the editor is given as the image source.
        String my_path = activityIntentData.toString();


        try {
            Intent intent = new ImageEditorIntentBuilder(ImageEditorProxyActivity.this,
                    my_path, null)
                    .withAddText()
                    .withPaintFeature()
                    .withFilterFeature()
                    .withRotateFeature()
                    .withCropFeature()
                    .withBrightnessFeature()
                    .withSaturationFeature()
                    .withBeautyFeature()
                    .withStickerFeature()
                    .withEditorTitle("Photo Editor")
                    .forcePortrait(true)
                    .setSupportActionBarVisibility(true)
                    .build();
            EditImageActivity.start(resultLauncher, intent, this);
        } catch (Exception e) {
            Toast.makeText(ImageEditorProxyActivity.this
                    , R.string.iamutkarshtiwari_github_io_ananas_not_selected
                    , Toast.LENGTH_SHORT).show();
            Log.e("Demo App", e.getMessage());
            // The screen closes here only when the editor could not be launched; otherwise
            // handleResult closes it once the editor's result is back.
            finish();
        }
    }
}
