// Stand-in for the ananas photo editor library (iamutkarshtiwari Ananas, EditImageActivity),
// which no registry serves: only the members ImageEditorProxyActivity calls. It has no editing
// tools: started, it answers at once as the library does when the user leaves without an edit
// (RESULT_OK with the source and output paths and is_image_edited false).
package iamutkarshtiwari.github.io.ananas.editimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;

public class EditImageActivity extends Activity {
    public static final String IS_IMAGE_EDITED = "is_image_edited";

    /** Launches the editor for the intent ImageEditorIntentBuilder built; nothing without a source. */
    public static void start(ActivityResultLauncher<Intent> launcher, Intent intent, Context context) {
        if (TextUtils.isEmpty(intent.getStringExtra(ImageEditorIntentBuilder.SOURCE_PATH))) {
            return;
        }
        launcher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ImageEditorIntentBuilder.SOURCE_PATH, getIntent().getStringExtra(ImageEditorIntentBuilder.SOURCE_PATH));
        returnIntent.putExtra(ImageEditorIntentBuilder.OUTPUT_PATH, getIntent().getStringExtra(ImageEditorIntentBuilder.OUTPUT_PATH));
        returnIntent.putExtra(IS_IMAGE_EDITED, false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
