// Stand-in for the ananas photo editor library (iamutkarshtiwari Ananas, ImageEditorIntentBuilder),
// which no registry serves: only the members ImageEditorProxyActivity calls. It builds the intent
// that starts the stand-in EditImageActivity, with the same extras the library puts on it.
package iamutkarshtiwari.github.io.ananas.editimage;

import android.content.Context;
import android.content.Intent;

/**
 * Builds one Intent aimed at EditImageActivity: each with- or set- call adds a boolean or string
 * extra to it and returns the same builder for chaining, and build() then adds the source path,
 * plus the output path when it is not null. build() rejects a null or blank source and always
 * returns that same Intent object, so options added after build() still appear on it.
 */
public class ImageEditorIntentBuilder {
    public static final String ADD_TEXT_FEATURE = "add_text_feature";
    public static final String PAINT_FEATURE = "paint_feature";
    public static final String FILTER_FEATURE = "filter_feature";
    public static final String ROTATE_FEATURE = "rotate_feature";
    public static final String CROP_FEATURE = "crop_feature";
    public static final String BRIGHTNESS_FEATURE = "brightness_feature";
    public static final String SATURATION_FEATURE = "saturation_feature";
    public static final String BEAUTY_FEATURE = "beauty_feature";
    public static final String STICKER_FEATURE = "sticker_feature";
    public static final String SOURCE_PATH = "source_path";
    public static final String OUTPUT_PATH = "output_path";
    public static final String FORCE_PORTRAIT = "force_portrait";
    public static final String EDITOR_TITLE = "editor_title";
    public static final String SUPPORT_ACTION_BAR_VISIBILITY = "support_action_bar_visibility";

    private final String sourcePath;
    private final String outputPath;
    private final Intent intent;

    public ImageEditorIntentBuilder(Context context, String sourcePath, String outputPath) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.intent = new Intent(context, EditImageActivity.class);
    }

    private ImageEditorIntentBuilder feature(String name) {
        intent.putExtra(name, true);
        return this;
    }

    public ImageEditorIntentBuilder withAddText() {
        return feature(ADD_TEXT_FEATURE);
    }

    public ImageEditorIntentBuilder withPaintFeature() {
        return feature(PAINT_FEATURE);
    }

    public ImageEditorIntentBuilder withFilterFeature() {
        return feature(FILTER_FEATURE);
    }

    public ImageEditorIntentBuilder withRotateFeature() {
        return feature(ROTATE_FEATURE);
    }

    public ImageEditorIntentBuilder withCropFeature() {
        return feature(CROP_FEATURE);
    }

    public ImageEditorIntentBuilder withBrightnessFeature() {
        return feature(BRIGHTNESS_FEATURE);
    }

    public ImageEditorIntentBuilder withSaturationFeature() {
        return feature(SATURATION_FEATURE);
    }

    public ImageEditorIntentBuilder withBeautyFeature() {
        return feature(BEAUTY_FEATURE);
    }

    public ImageEditorIntentBuilder withStickerFeature() {
        return feature(STICKER_FEATURE);
    }

    public ImageEditorIntentBuilder withEditorTitle(String title) {
        intent.putExtra(EDITOR_TITLE, title);
        return this;
    }

    public ImageEditorIntentBuilder forcePortrait(boolean isForcePortrait) {
        intent.putExtra(FORCE_PORTRAIT, isForcePortrait);
        return this;
    }

    public ImageEditorIntentBuilder setSupportActionBarVisibility(boolean isVisible) {
        intent.putExtra(SUPPORT_ACTION_BAR_VISIBILITY, isVisible);
        return this;
    }

    /** Throws when no source is given; a null output path is left out of the intent. */
    public Intent build() throws Exception {
        if (sourcePath == null || sourcePath.trim().isEmpty()) {
            throw new Exception("Source image path required.");
        }
        intent.putExtra(SOURCE_PATH, sourcePath);
        if (outputPath != null) {
            intent.putExtra(OUTPUT_PATH, outputPath);
        }
        return intent;
    }
}
