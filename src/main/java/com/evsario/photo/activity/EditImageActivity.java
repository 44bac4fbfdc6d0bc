/*
 * Loads an image from the intent's Uri, turns it upright by its EXIF orientation and shows it in
 * an EditImageView paired with a CropGridView, where the user flips the image and picks a crop
 * ratio. On save, the on-screen crop rectangle is mapped back to pixel coordinates of the loaded
 * image and turned into a matrix. A single-thread executor then renders the crop, compresses it to
 * a temporary file, can copy metadata through a native library, and copies the result to the
 * caller's output Uri or to a file next to the source. The saving flag allows one save at a time
 * and disables the save menu item while set; the result is posted back through mainHandler. When
 * the caller passes aspectX/aspectY the ratio is fixed and the ratio menus are hidden, and when
 * outputX/outputY are given the save starts without a dialog and reports RESULT_OK.
 */
package com.evsario.photo.activity;

import app.dialogs.SaveImageDialogFragment;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.evsario.photo.AppState;
import com.evsario.photo.CropGridView;
import com.evsario.photo.EditImageView;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.Utils;
import com.evsario.photo.exiv2.JniMetadataToSave;
import com.evsario.photo.exiv2.fstopJNI;

import listeners.SaveImageListener;

import app.storage.FileEntry;
import app.storage.SafFileUtils;
import app.storage.StorageEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class EditImageActivity extends NavigationDrawerBaseActivity implements SaveImageListener {
    /**
     * Created on the main thread, so posted Runnables, including the save result from the worker,
     * run on the UI thread.
     */
    Handler mainHandler = new Handler();
    EditImageView editImageView;
    CropGridView cropGridView;
    Uri inputUri; //The image we will be modifying
    /**
     * Set by loadImage and swapped for 90 and 270 degree orientations, so it is in the same
     * orientation as the displayed bitmap; all crop maths scales view coordinates into this size.
     */
    Point imageSize; //Size of the currently loaded image
    /**
     * Only right and bottom are written, so left and top stay 0 and width()/height() equal the
     * real display size.
     */
    Rect screenRect = new Rect();

    //Extras passed by the calling app: requested aspect ratio, output size and output Uri
    double aspectX = -1;
    /**
     * The intent extras are read as ints but stored as doubles so that aspectX / aspectY is a
     * floating division; -1 means the extra was absent.
     */
    double aspectY = -1;
    double outputX = -1;
    double outputY = -1;
    Uri outputUri = null;
    /**
     * One worker thread, so saves never run in parallel even if a second one slipped past the
     * saving flag.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set with compareAndSet in startSave and cleared in handleSaveResult, or in startSave when no
     * parameters can be built; onPrepareOptionsMenu reads it to disable saving.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);

    /**
     * Immutable snapshot built on the main thread from view state, so the worker thread renders
     * without touching views; width and height are the output bitmap size, and exactly one of
     * outputUri and outputPath is normally used.
     */
    private static class SaveParams {
        final Bitmap bitmap;
        final Matrix matrix;
        final int width;
        final int height;
        final Bitmap.CompressFormat format;
        final int quality;
        final boolean copyMetadata;
        final Uri outputUri;
        final String outputPath;

        SaveParams(Bitmap bitmap, Matrix matrix, int width, int height, Bitmap.CompressFormat format, int quality, boolean copyMetadata, Uri outputUri, String outputPath) {
            this.bitmap = bitmap;
            this.matrix = matrix;
            this.width = width;
            this.height = height;
            this.format = format;
            this.quality = quality;
            this.copyMetadata = copyMetadata;
            this.outputUri = outputUri;
            this.outputPath = outputPath;
        }
    }

    @SuppressWarnings("deprecation")
    public void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        
        screenRect.right = metrics.widthPixels;
        screenRect.bottom = metrics.heightPixels;
    }

    @Override
    public boolean canExitOnBack() {
        return false;
    }

    @Override
    public boolean hasDrawer() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.edit_image_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cropGridView = findViewById(R.id.cropGridView);
        Intent intent = getIntent();
        if (intent != null) {
            inputUri = (Uri) intent.getData();
            aspectX = intent.getIntExtra("aspectX", -1);
            aspectY = intent.getIntExtra("aspectY", -1);
            outputX = intent.getIntExtra("outputX", -1);
            outputY = intent.getIntExtra("outputY", -1);
            try {
                // getExtras() may be null when the intent carries no extras; the resulting
                // exception is caught and outputUri stays null, so the output goes to a file path
                // instead.
                outputUri = (Uri) intent.getExtras().get("output");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (aspectX != -1 && aspectY != -1) {
                // A caller-requested ratio uses mode 2 with an explicit ratio, the same pair the
                // device-ratio menu item sets, e.g. aspectX 4 and aspectY 3 give 1.333.
                cropGridView.setCropMode(2);
                cropGridView.setAspectRatio(aspectX / aspectY);
            }
        }
        updateScreenSize();

        editImageView = findViewById(R.id.editImageView);
        editImageView.setCropGridView(cropGridView);
        cropGridView.setImageView(editImageView);

        // Any failure, including the IllegalStateExceptions thrown by loadImage for a missing,
        // unopenable or undecodable image, ends the activity after a toast.
        try {
            loadImage(inputUri);
        } catch (Exception e) {
            Toast.makeText(this, "There was an error loading provided image. Please contact developer.", Toast.LENGTH_LONG).show();
            finish();
        }

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // currently does nothing
            }
        }, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_image_menu, menu);
        // Re-applies the icons declared in the menu resource with ones rendered from raw SVG
        // resources.
        onPrepareSearchMenu(menu);
        hideRatioMenuItems(menu);
        return true;
    }

    @Override
    public void onPrepareSearchMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.saveImageMenuItem);
        if (menuItem != null) {
            menuItem.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_save));
        }

        MenuItem menuItem2 = menu.findItem(R.id.flipHorizontalMenuItem);
        if (menuItem2 != null) {
            menuItem2.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_flip_horizontal));
        }

        MenuItem menuItem3 = menu.findItem(R.id.flipVerticalMenuItem);
        if (menuItem3 != null) {
            menuItem3.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_flip_vertical));
        }
    }

    /**
     * When the caller fixed the aspect ratio, the user may not change ratio or resolution, so both
     * submenus are hidden.
     */
    public void hideRatioMenuItems(Menu menu) {
        MenuItem aspectRatioMenuItem = menu.findItem(R.id.aspectRatioParentMenuItem);
        MenuItem resMenuItem = menu.findItem(R.id.resolutionParentMenuItem);

        if (aspectX != -1 && aspectY != -1) {
            aspectRatioMenuItem.setVisible(false);
            resMenuItem.setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending posts, including a save result not yet delivered, so handleSaveResult
        // never runs on a destroyed activity; shutdown lets a running save finish but accepts no
        // new ones.
        mainHandler.removeCallbacksAndMessages(null);
        saveExecutor.shutdown();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.saveImageMenuItem);
        if (menuItem != null) {
            // Called again after every invalidateOptionsMenu in the save flow, so the item is
            // greyed while a save is in flight.
            menuItem.setEnabled(!saving.get());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PointF cropScale;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                cropGridView.setCropMode(18);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
            }
            break;

            case R.id.flipHorizontalMenuItem:
                editImageView.flipHorizontally();
                break;

            case R.id.flipVerticalMenuItem:
                editImageView.flipVertically();
                break;

            case R.id.saveImageMenuItem: {
                // Caller-driven crop: the scale makes the output width equal outputX, e.g. outputX
                // 1080 and a crop 2160 pixels wide give 0.5; the height follows the crop's ratio,
                // and the activity finishes with RESULT_OK.
                if ((outputX != -1) && (outputY != -1)) {
                    cropScale = getCropScale();

                    if (cropScale == null) {
                        return true;
                    }

                    float scale = (float) outputX / cropScale.x;
                    startSave(scale, CompressFormat.JPEG, 100, true, false, true);
                    break;
                }

                // Otherwise the dialog is seeded with the crop size in image pixels and calls back
                // into saveImage with the user's choices.
                cropScale = getCropScale();

                if (cropScale == null) {
                    return true;
                }

                SaveImageDialogFragment saveImageDialogFragment = SaveImageDialogFragment.newInstance((int) cropScale.x, (int) cropScale.y);
                saveImageDialogFragment.setSaveListener(this);
                saveImageDialogFragment.show(getFragmentManager(), "save image as");

            }
            break;

            case R.id.ratio_free:
                // After each crop mode change, updateCropGrid recomputes the grid from the view's
                // current size so the new ratio shows at once.
                cropGridView.setCropMode(1);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_device:
                // Skipped when screen metrics were never filled, which would otherwise divide by
                // zero.
                if ((screenRect.width() > 0) && (screenRect.height() > 0)) {
                    cropGridView.setCropMode(2);
                    cropGridView.setAspectRatio(screenRect.width() / (double) screenRect.height());
                    editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                }
                break;

            case R.id.ratio_9_16:
                cropGridView.setCropMode(4);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_16_9:
                cropGridView.setCropMode(3);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_2_3:
                cropGridView.setCropMode(6);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_3_2:
                cropGridView.setCropMode(7);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_1_1:
                cropGridView.setCropMode(5);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_3_4:
                cropGridView.setCropMode(8);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_4_3:
                cropGridView.setCropMode(9);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_4_5:
                cropGridView.setCropMode(18);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_5_4:
                cropGridView.setCropMode(19);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_3_5:
                cropGridView.setCropMode(10);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_5_3:
                cropGridView.setCropMode(11);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_600_800:
                cropGridView.setCropMode(13);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_800_600:
                cropGridView.setCropMode(12);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_1080_1920:
                cropGridView.setCropMode(14);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_1920_1080:
                cropGridView.setCropMode(15);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_1600_2560:
                cropGridView.setCropMode(16);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            case R.id.ratio_2560_1600:
                cropGridView.setCropMode(17);
                editImageView.updateCropGrid(editImageView.getWidth(), editImageView.getHeight());
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Decodes only the header (inJustDecodeBounds) to get the stored width and height without
     * allocating pixels; returns null when the Uri cannot be opened.
     */
    public Point readImageSize(Uri uri) {
        InputStream inputStream = null;
        Point size = null;
        try {
            Options opts = new Options();
            opts.inJustDecodeBounds = true;
            //we call decode to get the image widht and height
            inputStream = new BufferedInputStream(getContentResolver().openInputStream(uri));
            BitmapFactory.decodeStream(inputStream, null, opts);

            size = new Point();
            size.set(opts.outWidth, opts.outHeight);
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return size;
    }

    /**
     * Opens the Uri three times: once for the size, once for the full decode and once for
     * metadata, because each decode consumes its stream.
     */
    public void loadImage(Uri uri) {
        if (uri == null) {
            throw new IllegalStateException("No image provided");
        }

        imageSize = readImageSize(uri);

        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            //we decode the full image
            inputStream = new BufferedInputStream(getContentResolver().openInputStream(uri));
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (final FileNotFoundException e) {
            throw new IllegalStateException("Image could not be opened", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (null == bitmap) {
            throw new IllegalStateException("Image could not be decoded");
        }

        try {
            //now we want to read orientation from the metadata
            inputStream = new BufferedInputStream(getContentResolver().openInputStream(uri));
            final Metadata metadata = new Metadata();
            final Metadata metadata2 = ImageMetadataReader.readMetadata(inputStream);
            final MediaMetadata mediaMetadata = new MediaMetadata();
            Utils.readMetadata(mediaMetadata, metadata2, false, false);

            // The bitmap is redrawn upright here, so imageSize must be swapped to match;
            // orientations 6 and 8 are the EXIF values for 90 and 270 degree rotation.
            bitmap = rotateBitmap(bitmap, mediaMetadata.orientation);
            if (bitmap != null) {
                //now we adjust the width and height
                if (mediaMetadata.orientation == 6 || mediaMetadata.orientation == 8) {
                    final int tempX = imageSize.x;
                    imageSize.x = imageSize.y;
                    imageSize.y = tempX;
                }
            } else {
                // rotateBitmap returns null only after running out of memory, and it has already
                // shown a toast, so nothing is displayed.
                return;
            }
        } catch (Exception e) {
            // without readable metadata the image is shown as decoded
        } finally {
            try {
                inputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        editImageView.setBitmap(bitmap);
    }

    /**
     * Always draws into a new ARGB_8888 bitmap, even for normal orientation; any orientation
     * besides undefined, normal, 90, 180 and 270 (such as mirrored ones) is copied without
     * rotation.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int newWidth = w;
        int newHeight = h;

        int degrees = 0;
        int xTranslate = 0, yTranslate = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // Rotating by -90 maps (x, y) to (y, -x), and translating down by w brings it to
                // (y, w - x), which fits an h by w bitmap.
                degrees = -90;
                xTranslate = 0;
                yTranslate = w;
                newWidth = h;
                newHeight = w;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                // A 180 degree turn maps (x, y) to (-x, -y), so shifting by (w, h) gives (w - x, h
                // - y) within the same size.
                xTranslate = w;
                yTranslate = h;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                // Rotating by 90 maps (x, y) to (-y, x), and translating right by h gives (h - y,
                // x) inside an h by w bitmap.
                degrees = 90;
                xTranslate = h;
                yTranslate = 0;
                newWidth = h;
                newHeight = w;
                break;
            default:
                break;
        }

        try {
            final Bitmap tempBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(tempBmp);
            canvas.save();
            // Canvas operations are applied to drawn points in reverse order, so the rotation acts
            // first and the translation moves the result back into the visible area.
            canvas.translate(xTranslate, yTranslate);
            canvas.rotate(degrees);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
            return tempBmp;
        } catch (final OutOfMemoryError e) {
            Toast.makeText(this, AppState.getString(R.string.general_errorOutOfMemory), Toast.LENGTH_LONG).show();
            return null;
        }
    }

    @Override
    public void saveImage(float downscaleFactor, final CompressFormat outputFormat, final int quality, final boolean copyMetadata, final boolean overwriteOriginal) {
        startSave(downscaleFactor, outputFormat, quality, copyMetadata, overwriteOriginal, false);
    }

    private void startSave(float downscaleFactor, final CompressFormat outputFormat, int quality, boolean copyMetadata, boolean overwriteOriginal, boolean finishAfter) {
        // A second request while one is running is ignored rather than queued.
        if (!saving.compareAndSet(false, true)) {
            return;
        }
        // Built on the main thread because it reads view matrices and the crop rectangle; a null
        // result means the save was abandoned, so the flag is reset and the menu re-enabled.
        final SaveParams params = createSaveParams(downscaleFactor, outputFormat, quality, copyMetadata, overwriteOriginal);
        if (params == null) {
            saving.set(false);
            invalidateOptionsMenu();
            return;
        }
        invalidateOptionsMenu();
        saveExecutor.execute(() -> runSaveTask(params, finishAfter));
    }

    /**
     * Maps the crop rectangle from view pixels to image pixels and returns null when there is no
     * bitmap, the crop is empty or write access must first be requested.
     */
    private SaveParams createSaveParams(float downscaleFactor, CompressFormat outputFormat, int quality, boolean copyMetadata, boolean overwriteOriginal) {
        if (editImageView.bitmap == null) {
            return null;
        }

        final float editImageViewScale = editImageView.getScale(editImageView.imageMatrix);
        final PointF cropScale = getCropScale();
        float absCropWidth = cropScale.x * downscaleFactor;
        float absCropHeight = cropScale.y * downscaleFactor;

        // The image's translation inside the view is subtracted so the crop offset is measured
        // from the image's top-left corner rather than the view's.
        final int leftEditImageOffset = (int) editImageView.getTranslateX(editImageView.imageMatrix);
        final int topEditImageOffset = (int) editImageView.getTranslateY(editImageView.imageMatrix);

        int leftCropOffset = cropGridView.cropRect.left;
        int topCropOffset = cropGridView.cropRect.top;

        if (topEditImageOffset != 0) {
            topCropOffset = topCropOffset - topEditImageOffset;
        }
        if (leftEditImageOffset != 0) {
            leftCropOffset = leftCropOffset - leftEditImageOffset;
        }

        // Converts view pixels to a fraction of the displayed image width, then to image pixels:
        // crop left 300, image offset 100, scale 0.5 and bitmap width 2000 give 200 / 1000 = 0.2,
        // times imageSize.x 4000 = 800.
        float relativeImageOffsetX = leftCropOffset / (editImageViewScale * (float) editImageView.bitmap.getWidth());
        float relativeImageOffsetY = topCropOffset / (editImageViewScale * (float) editImageView.bitmap.getHeight());

        float absoluteImageOffsetX = relativeImageOffsetX * (float) imageSize.x;
        float absoluteImageOffsetY = relativeImageOffsetY * (float) imageSize.y;

        // Left and top are at full image scale while width and height already include
        // downscaleFactor; the matrix below scales the offset to match.
        final Rect newRect = new Rect((int) absoluteImageOffsetX,
                (int) absoluteImageOffsetY,
                (int) (absoluteImageOffsetX + absCropWidth),
                (int) (absoluteImageOffsetY + absCropHeight));

        // Catches crops that round to zero pixels, which would make Bitmap.createBitmap fail on
        // the worker thread.
        if (newRect.width() <= 0 || newRect.height() <= 0) {
            Toast.makeText(this, R.string.editImageActivity_internalError, Toast.LENGTH_LONG).show();
            return null;
        }

        final Matrix matrix = new Matrix();
        if (editImageView.isFlippedHorizontally()) {
            // Flips mirror around the image centre so the picture stays in place, and are applied
            // before scaling so they work in full-size coordinates.
            matrix.postScale(-1, 1, imageSize.x / 2, imageSize.y / 2);
        }
        if (editImageView.isFlippedVertically()) {
            matrix.postScale(1, -1, imageSize.x / 2, imageSize.y / 2);
        }

        matrix.postScale(downscaleFactor, downscaleFactor);
        // Moves the crop's top-left to the origin of the output bitmap: with downscaleFactor 0.5
        // and newRect.left 800, the shift is -400.
        matrix.postTranslate(-newRect.left * downscaleFactor, -newRect.top * downscaleFactor);

        final String outputExtension = getExtension(outputFormat);
        Uri androidOutputUri = outputUri;
        String outputPath = null;

        // A caller-supplied output Uri takes precedence; a file path is built only when none was
        // given.
        if (androidOutputUri == null) {
            outputPath = buildOutputPath(inputUri, outputExtension, overwriteOriginal);
            if (outputPath == null) {
                // When the source path cannot be resolved, the output is a randomly named file in
                // the app's pictures folder.
                outputPath = makeTempPath(outputExtension);
            }
            // When write access has to be requested first, this save is abandoned and the user
            // must save again.
            if (outputPath != null && Utils.requestWriteAccessIfNeeded(this, outputPath)) {
                return null;
            }
        }

        return new SaveParams(editImageView.bitmap, matrix, newRect.width(), newRect.height(), outputFormat, quality, copyMetadata, androidOutputUri, outputPath);
    }

    /**
     * Crop size in image pixels: a crop 500 view pixels wide at scale 0.5 on a 2000-pixel bitmap
     * covers 500 / 1000 = 0.5 of the width, so 2000 pixels when imageSize.x is 4000; null when no
     * bitmap is loaded.
     */
    private PointF getCropScale() {
        if (editImageView.bitmap == null) {
            return null;
        }
        PointF cropScale = new PointF();
        final float editImageViewScale = editImageView.getScale(editImageView.imageMatrix);

        float width = cropGridView.cropRect.width() / (editImageViewScale * (float) editImageView.bitmap.getWidth()) * imageSize.x;
        float height = cropGridView.cropRect.height() / (editImageViewScale * (float) editImageView.bitmap.getHeight()) * imageSize.y;

        cropScale.set(width, height);

        return cropScale;
    }

    /**
     * Runs on the executor thread; only the boolean result crosses back to the UI thread.
     */
    private void runSaveTask(SaveParams params, boolean finishAfter) {
        boolean success = renderAndSave(params, finishAfter);
        mainHandler.post(() -> onSaveComplete(success, finishAfter));
    }

    private void onSaveComplete(boolean success, boolean finishAfter) {
        handleSaveResult(success, finishAfter);
    }

    private boolean renderAndSave(SaveParams params, boolean finishAfter) {
        Bitmap renderedBitmap = null;
        try {
            renderedBitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(renderedBitmap);
            canvas.drawBitmap(params.bitmap, params.matrix, null);
            // The rendered bitmap is recycled in the finally block after saveBitmap returns,
            // whatever the outcome, since only the written file is kept.
            return saveBitmap(renderedBitmap, params);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (renderedBitmap != null) {
                renderedBitmap.recycle();
            }
        }
    }

    /**
     * Writes first to a temp file because the native metadata copy needs a real file path; the
     * temp file is deleted in the finally block on every outcome.
     */
    private boolean saveBitmap(Bitmap bitmap, SaveParams params) {
        final String cacheExtension = getExtension(params.format);
        final String tempPath = buildFilePath(cacheExtension);
        try {
            try (OutputStream fos = new FileOutputStream(tempPath)) {
                // Only a failed compression or a failed copy to the destination fails the save.
                if (!bitmap.compress(params.format, params.quality, fos)) {
                    return false;
                }
            }

            if (params.copyMetadata) {
                try {
                    if (!copyMetadata(tempPath)) {
                        Log.w("EditImageActivity", "Metadata could not be copied to the edited image");
                    }
                } catch (Exception e) {
                    // metadata errors do not fail the save, only image compression errors do
                }
            }

            // A null stream, for an own-storage Uri or a missing path, counts as a failed save.
            try (OutputStream outputStream = openOutputStream2(params)) {
                if (outputStream == null) {
                    return false;
                }

                SafFileUtils.copyFileToStream(tempPath, outputStream);
            }

            // The media scan runs only for file paths; content Uris are left to their provider,
            // and scan errors do not fail the save.
            if (params.outputPath != null) {
                try {
                    ArrayList<String> imagesToScan = new ArrayList<>();
                    imagesToScan.add(params.outputPath);
                    Utils.scanMediaFiles(imagesToScan);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            new File(tempPath).delete();
        }
    }

    /**
     * Uses outputUri when present, refusing Uris that point into this app's own storage; otherwise
     * it opens the file path through FileEntry.
     */
    private OutputStream openOutputStream2(SaveParams params) throws FileNotFoundException {
        if (params.outputUri != null) {
            if (isOwnStorageUri(params.outputUri)) {
                return null;
            }
            final OutputStream os = getContentResolver().openOutputStream(params.outputUri);
            return os == null ? null : new BufferedOutputStream(os);
        }

        if (params.outputPath == null) {
            return null;
        }

        return new FileEntry(params.outputPath).openOutputStream();
    }

    /**
     * Returns true for file Uris inside the app's data directory and for content Uris served by
     * this app's own provider; a missing path, authority or canonical-path error also counts as
     * own storage, so those Uris are refused.
     */
    private boolean isOwnStorageUri(Uri uri) {
        final String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            final String path = uri.getPath();
            if (path == null) {
                return true;
            }
            try {
                // Canonical paths resolve ".." segments and symlinks before comparing; the added
                // separator keeps a sibling folder whose name starts with the data directory's
                // name from matching.
                final String canonical = new File(path).getCanonicalPath();
                final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            final String authority = uri.getAuthority();
            if (authority == null) {
                return true;
            }
            final ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            return info != null && getPackageName().equals(info.packageName);
        }
        return false;
    }

    /**
     * Clears the saving flag before the finishing check, so the flag is reset even when the
     * activity is going away.
     */
    private void handleSaveResult(boolean success, boolean finishAfter) {
        saving.set(false);
        if (isFinishing() || isDestroyed()) {
            return;
        }
        invalidateOptionsMenu();
        if (success) {
            // Any successful save closes the editor; only caller-driven saves also return
            // RESULT_OK.
            if (finishAfter) {
                setResult(RESULT_OK);
            }
            finish();
        } else {
            Toast.makeText(this, R.string.editImageActivity_internalError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats other than PNG and WEBP, JPEG included, get "jpg".
     */
    private String getExtension(CompressFormat format) {
        if (format == CompressFormat.PNG) {
            return "png";
        }
        if (format == CompressFormat.WEBP) {
            return "webp";
        }
        return "jpg";
    }

    public String makeTempPath(String ext) {
        AppState.makeDirs(AppState.getPicturesPath());
        return AppState.getPicturesPath() + "/" + UUID.randomUUID().toString() + "." + ext;
    }

    /**
     * Temporary render target with a random name, removed by saveBitmap when the save ends.
     */
    public String buildFilePath(String ext) {
        return AppState.getTempPath() + "/" + UUID.randomUUID().toString() + "." + ext;
    }

    /**
     * Overwriting keeps the base name but takes the new extension, so photo.jpg saved as PNG
     * writes photo.png and leaves photo.jpg; otherwise it tries photo~(1) up to photo~(101) and
     * then falls back to a random name without checking it.
     */
    public String buildOutputPath(Uri sourceUri, String ext, boolean overwriteOriginal) {
        final String imagePath = Utils.getPathFromUri(this, sourceUri);
        if (imagePath == null) {
            return null;
        }

        final File file = new File(imagePath);
        final String folder = file.getParent();
        if (folder == null) {
            return null;
        }

        final String fileName = Utils.stripExtension(file.getName());

        if (overwriteOriginal) {
            return new File(folder, fileName + "." + ext).getAbsolutePath();
        }

        int num = 1;
        StorageEntry editedImage = new FileEntry(new File(folder, fileName + "~(1)." + ext).getAbsolutePath());

        while (editedImage.exists()) {
            if (num > 100) {
                editedImage = new FileEntry(new File(folder, UUID.randomUUID().toString() + "." + ext).getAbsolutePath());
                break;
            }
            num = num + 1;
            editedImage = new FileEntry(new File(folder, fileName + "~(" + num + ")." + ext).getAbsolutePath());
        }
        return editedImage.getAbsolutePath();
    }

    public boolean copyMetadata(String editedImagePath) {
        // System.loadLibrary ignores repeated loads of the same library, so calling it on every
        // save is harmless.
        System.loadLibrary("exiv2-jni");

        final String fromImagePath = Utils.getPathFromUri(this, inputUri);
        if (fromImagePath == null) {
            return false;
        }

        // The copied metadata gets the current local time as its image date; the native call
        // returns 0 on success.
        String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JniMetadataToSave mts = new JniMetadataToSave();
        mts.saveImageDateTime = true;
        mts.imageDateTime = datetime;
        int success = fstopJNI.copyMetadataFromOneImageToAnother(fromImagePath, editedImagePath, mts);
        boolean successB = success == 0;

        return successB;
    }
}
