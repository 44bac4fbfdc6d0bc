package app.data;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes animated images (GIF and the like) into Drawables that animate themselves
 * (ImageDecoder, API 28 and later) on one background thread, and hands each result to its
 * callback on the main thread. The list items and the viewer start and stop the animations.
 */
public class BitmapLoader {
    public interface DrawableCallback {
        /** drawable is null when the file could not be decoded. */
        void onDrawableLoaded(Drawable drawable);
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * maxSize limits the longer side of the decoded frames (keeping the aspect ratio); 0 or less
     * decodes at full size.
     */
    public static void loadDrawableAsync(final String path, final int maxSize, final DrawableCallback callback) {
        executor.execute(() -> {
            Drawable drawable = null;
            if (Build.VERSION.SDK_INT >= 28 && path != null) {
                try {
                    ImageDecoder.Source source = ImageDecoder.createSource(new File(path));
                    drawable = ImageDecoder.decodeDrawable(source, (decoder, info, src) -> {
                        int width = info.getSize().getWidth();
                        int height = info.getSize().getHeight();
                        int longer = Math.max(width, height);
                        if (maxSize > 0 && longer > maxSize) {
                            float scale = maxSize / (float) longer;
                            decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    drawable = null;
                }
            }
            final Drawable result = drawable;
            mainHandler.post(() -> callback.onDrawableLoaded(result));
        });
    }

    public static void startAnimation(Drawable drawable) {
        if (drawable instanceof Animatable && !((Animatable) drawable).isRunning())
            ((Animatable) drawable).start();
    }

    public static void stopAnimation(Drawable drawable) {
        if (drawable instanceof Animatable && ((Animatable) drawable).isRunning())
            ((Animatable) drawable).stop();
    }
}
