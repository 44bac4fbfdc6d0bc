package listeners;

import android.graphics.Bitmap;

/**
 * Receives the choices of SaveImageDialogFragment (EditImageActivity): scale 0..1, format,
 * quality 0..100, whether to copy the metadata and whether to overwrite the original.
 */
public interface SaveImageListener {
    void saveImage(float downscaleFactor, Bitmap.CompressFormat outputFormat, int quality, boolean copyMetadata, boolean overwriteOriginal);
}
