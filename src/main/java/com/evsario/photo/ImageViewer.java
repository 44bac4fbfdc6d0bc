/*
 * Displays a swipeable sequence of images inside ViewImageActivityOld. It supports pinch and
 * one-finger zoom, panning, flings, swiping to neighbours, swipe-down to close, a brightness drag,
 * slideshow transitions, GIF or WebP playback and tiled full-resolution drawing. loadImageAt
 * builds a five-slot window around currentIndex and requests bitmaps from the loader threads;
 * applyLoadedBitmap stores arrivals in bitmapCache, keyed by path. Each item keeps drawMatrix as
 * its committed transform and imageMatrix as drawMatrix plus the live gesture offsets, and onDraw
 * paints with imageMatrix. Animations are runnables on delayHandler that re-post themselves about
 * every 16 ms, while decoding and metadata work run on background threads that post results to
 * mainHandler.
 */
package com.evsario.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.evsario.photo.activity.ViewImageActivityOld;

import app.exceptions.BackupException;
import common.GestureHelper;
import app.database.ImageDatabase;
import media.DrawableCache;
import app.adapters.ThumbnailItem;
import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;
import app.storage.SafFileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ImageViewer extends View implements RatingAndFavoriteView.OnChangeListener {
    /**
     * Gap in pixels left between adjacent pages. Neighbours are drawn one view width plus this gap
     * away from the current page, and the swipe animation travels this extra distance too.
     */
    public static int pageGapPx = (int) Utils.dpToPx(50.0F);
    public static int iconSizeDp = 50;
    public static int zoomTextSizeDp = 15;
    public static int infoTextSizeDp = 12;
    /**
     * Zoom bounds as percentages of the original image size, enforced by clampScale: 6400 allows
     * 64 times the original pixel size, 5 shrinks the image to one twentieth.
     */
    public static int maxZoomLimit = 6400;
    public static int minZoomLimit = 5;
    public static int smallPaddingPx = (int) Utils.dpToPx(8.0F);
    public static int photoSphereIconSizeDp = 60;
    /**
     * Message code that mainHandler holds for one second after a double tap. While it is pending,
     * long presses and plain drags are ignored, so the held second tap can become a one-finger
     * zoom.
     */
    public static int doubleTapMessage = 1;
    /**
     * Length of one slideshow transition in milliseconds; the transition runnables divide elapsed
     * time by it to get progress.
     */
    public static int animDurationMs = 800;
    public static int buttonSizePx = (int) Utils.dpToPx(50.0F);
    /**
     * Finger distance recorded when the second finger lands; the pinch scale is the current
     * distance divided by this value.
     */
    double pinchDistance;
    int touchSlop;
    /**
     * Both dragThreshold and touchSlop get the platform's scaled touch slop in initView;
     * dragThreshold decides when a held double tap becomes a one-finger zoom.
     */
    int dragThreshold;
    int viewWidth;
    int viewHeight;
    Handler mainHandler;
    Handler delayHandler;
    /**
     * Wall-clock start of the running slideshow transition or swipe, in milliseconds; the
     * transition runnables measure their progress against it.
     */
    public long animStartTime;
    long lastAnimTime;
    /**
     * Position of the displayed image in items. resetViewState moves it by -swipeDirection and
     * then wraps or clamps it to the list bounds.
     */
    public int currentIndex;
    private GestureHelper gestureDetector;
    ViewImageActivityOld activity;
    ValueAnimator flingAnimator;
    float closeScale;
    float closeOffset;
    float closeAlpha;
    float infoTitleWidth;
    Paint mainPaint;
    Paint infoPaint;
    Paint.FontMetrics infoFontMetrics;
    Paint.FontMetrics fontMetrics;
    DecimalFormat numberFormat;
    /**
     * requestLoad sends low-resolution requests to lowResLoader and all others to mediumResLoader.
     */
    public ImageLoaderThread lowResLoader;
    public ImageLoaderThread mediumResLoader;
    /**
     * drawTiles reads this reader's cache to paint full-resolution tiles of the current image over
     * its decoded bitmap.
     */
    public TileReader tileReader;
    private ZoomMode zoomMode;
    VelocityTracker velocityTracker;
    private final int zoomPadX = (int) Utils.dpToPx(15.0F);
    private final int zoomPadY = (int) Utils.dpToPx(10.0F);
    float[] matrixValues = new float[9];
    /**
     * loadImageAt takes the current image and its neighbours from windowItems slots 2, 1 and 3. A
     * null neighbour makes computeDragOffset cancel any swipe toward that side.
     */
    public ThumbnailItem leftItem = null;
    public ThumbnailItem currentItem = null;
    public ThumbnailItem rightItem = null;
    /**
     * Full list being browsed. windowItems holds the five entries at offsets -2 to +2 around
     * currentIndex, and any of them can be null at the list ends.
     */
    public ArrayList<ThumbnailItem> items = null;
    public ArrayList<ThumbnailItem> windowItems = new ArrayList<>();
    /**
     * Decoded bitmaps keyed by item path. Only paths present in windowItems survive
     * clearLoadedWindow. applyLoadedBitmap, recycleCached and the plain bitmap draw synchronize on
     * this map.
     */
    public HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    PointF touchDownPoint = new PointF();
    PointF touchCurrentPoint = new PointF();
    PointF pinchCenter = new PointF();
    PointF pinchMidPoint = new PointF();
    /**
     * panOffset is the part of a horizontal drag that moves the image inside the view, and
     * swipeOffset the part that slides whole pages; computeDragOffset splits each drag into the
     * two.
     */
    PointF panOffset = new PointF();
    PointF swipeOffset = new PointF();
    TouchState touchState = TouchState.NONE;
    /**
     * Sign of the last page change: -1 after moving toward the next image, 1 toward the previous
     * one. resetViewState subtracts it from currentIndex.
     */
    public int swipeDirection = 1;
    boolean isSwiping = false;
    boolean isSnappingBack = false;
    /**
     * When true, a vertical drag no longer moves the image, horizontal panning stops if
     * AppState.lockZoom is also on, no fling is started, and the current image is clipped to its
     * page while no delayHandler runnable is pending.
     */
    boolean fitLocked = true;
    public FitMode imageFitMode = FitMode.FitToScreen;
    private BitmapDrawable closeImage = null;
    private BitmapDrawable playImage = null;
    private BitmapDrawable crosshairImage = null;
    /**
     * Offsets and alphas written by the slideshow runnables and read by drawTransition;
     * resetViewState restores its defaults.
     */
    private FadeState fadeState = new FadeState();
    public boolean fadeActive = false;
    /**
     * Reused for the zoom percentage text on each indicator draw.
     */
    StringBuilder textBuilder = new StringBuilder(1000);
    private Rect tileSrcRect = new Rect();
    private RectF tileDstRect = new RectF();
    private RectF viewRect = new RectF();
    private Rect zoomIndicatorRect = new Rect();
    private Rect tmpRect = new Rect();
    private Rect tmpRect2 = new Rect();
    private RectF fitRect = new RectF();
    private boolean zoomable = false;
    /**
     * Either flag makes the next drawTiles call reload the tile cache at the sample size for the
     * current scale.
     */
    public boolean needsInfoRefresh = true;
    public boolean needsTileRefresh = false;
    /**
     * Thread decoding GIF frames; this field is assigned and read only while gifLock is held.
     */
    private GifDecodeThread gifThread = null;
    /**
     * Animated drawable of the current image, plus the path and token of the load that may replace
     * it. releaseDrawable increments the token, so callbacks from older loads are dropped.
     */
    private Drawable pendingDrawable = null;
    private String drawablePath = null;
    private int drawableToken = 0;
    private final Matrix drawMatrix = new Matrix();
    /**
     * Guards gifThread and its frame bitmap: drawing, decoding a frame and stopping the decoder
     * each hold it.
     */
    private final ReentrantLock gifLock = new ReentrantLock();
    /**
     * Alpha of the zoom indicator, stepped by 10 toward 255 or 0 by the fade runnables; at 0
     * nothing is drawn.
     */
    private int zoomIndicatorAlpha = 0;
    private Matrix gifMatrix = new Matrix();
    AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * fingerDown is true while a pointer is down. doubleTapDown and doubleTapUp record the phases
     * of a double tap for SingleTapRunnable and for the one-finger zoom.
     */
    private boolean fingerDown = false;
    private boolean fitToScreen = true;
    /**
     * Set once the user zooms by gesture. While it is false, AppState.lockZoom is on and
     * zoomModeSetting is not 1, updateFitLock keeps the image locked. resetViewState clears it
     * after every reset.
     */
    private boolean userZoomed = false;
    private boolean doubleTapDown = false;
    private boolean doubleTapUp = false;
    private Matrix zoomMatrix = new Matrix();
    public boolean fitModeChanged = false;
    /**
     * Scratch lists reused by clearLoadedWindow to collect the paths to keep and the paths to
     * drop.
     */
    ArrayList<String> keepPaths = new ArrayList<>();
    ArrayList<String> removePaths = new ArrayList<>();
    /**
     * Bitmap applications queued by onBitmapLoaded before the view has a size; onSizeChanged posts
     * them to mainHandler and empties the list.
     */
    public ArrayList<Runnable> pendingBitmapRunnables = new ArrayList<>();
    private Bitmap checkerBitmap = null;
    BitmapShader checkerShader = null;
    Matrix checkerMatrix = null;
    /**
     * Window brightness when the brightness drag started. Each move sets this value plus the total
     * drag offset, so changes do not accumulate.
     */
    private float startBrightness = -1.0F;
    private boolean brightnessChanged = false;
    Rect textBounds = new Rect();
    Runnable zoomIndicatorFadeIn = null;
    SnapAnimation snapAnimation = null;
    FlingAnimation flingAnimation = null;
    SingleTapRunnable singleTapRunnable = null;
    Boolean lastState = null;
    Rect playButtonRect = new Rect();
    int debugStep = 0;
    /**
     * When true, onSizeChanged refits the current image only if it is in fit-to-screen state and
     * otherwise leaves its matrix as it is. When false, the matrix is moved back into bounds
     * instead.
     */
    public boolean keepZoomOnResize = false;
    /**
     * Performs a page change with a refit, the same call the transition runnables make when they
     * finish.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            ImageViewer.this.resetView(true, true);
        }
    };
    /**
     * Toggles the activity's bars. onSingleTapUp posts it 200 ms later, and a double tap removes
     * it, so only a lone tap toggles.
     */
    Runnable uiRunnable = new Runnable() {
        @Override
        public void run() {
            ImageViewer.this.activity.toggleUi();
        }
    };
    Runnable noopRunnable = new Runnable() {
        @Override
        public void run() {}
    };
    /**
     * Steps the indicator alpha down by 10 every 10 ms and stops at 0. From full alpha, 255, that
     * takes 26 steps, roughly a quarter second.
     */
    Runnable zoomIndicatorFadeOut = new Runnable() {
        @Override
        public void run() {
            zoomIndicatorAlpha = zoomIndicatorAlpha - 10;
            if (zoomIndicatorAlpha < 0) {
                zoomIndicatorAlpha = 0;
            }
            if (zoomIndicatorAlpha != 0) {
                delayHandler.postDelayed(zoomIndicatorFadeOut, 10L);
            }
            invalidate();
        }
    };
    // slideshow transition: cross-fade between the current and the next image
    public Runnable crossFadeRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTimeMillis = System.currentTimeMillis();
            long alpha = (long) (255 * ((float) (currentTimeMillis - animStartTime) / ImageViewer.animDurationMs));
            long maxAlpha = 255;
            boolean finished;
            if (alpha > maxAlpha) {
                alpha = maxAlpha;
                finished = true;
            } else {
                finished = false;
            }
            fadeState.oldAlpha = maxAlpha - alpha;
            fadeState.newAlpha = alpha;
            invalidate();
            if (!finished) {
                delayHandler.postDelayed(crossFadeRunnable, 16L);
            } else {
                fadeActive = false;
                resetView(true, true);
            }
        }
    };
    // slideshow transition: slide the next image in
    public Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            fadeState.oldAlpha = 255L;
            fadeState.newAlpha = 255L;
            long currentTimeMillis = System.currentTimeMillis();
            long elapsed = currentTimeMillis - animStartTime;
            int width = viewWidth;
            long offset = (long) (width * ((float) elapsed / ImageViewer.animDurationMs));
            boolean finished;
            if (offset > width) {
                offset = width;
                finished = true;
            } else {
                finished = false;
            }
            long oldOffset = fadeState.oldOffset = -offset;
            fadeState.newOffset = oldOffset + viewWidth;
            invalidate();
            if (!finished) {
                delayHandler.postDelayed(slideRunnable, 16L);
            } else {
                fadeActive = false;
                resetView(true, true);
            }
        }
    };
    // slideshow transition: slide the next image in while fading the old one out
    public Runnable slideFadeRunnable = new Runnable() {
        @Override
        public void run() {
            fadeState.oldAlpha = 255L;
            fadeState.newAlpha = 255L;
            long currentTimeMillis = System.currentTimeMillis();
            long elapsed = currentTimeMillis - animStartTime;
            int width = viewWidth;
            float elapsedF = elapsed;
            int duration = ImageViewer.animDurationMs;
            long offset = (long) (width * (elapsedF / duration));
            long alpha = (long) (255 * (elapsedF / duration));
            boolean finished;
            if (offset <= width && alpha <= 255) {
                finished = false;
            } else {
                offset = width;
                alpha = 255;
                finished = true;
            }
            fadeState.newOffset = -offset + viewWidth;
            fadeState.oldAlpha = 255 - alpha;
            invalidate();
            if (!finished) {
                delayHandler.postDelayed(slideFadeRunnable, 16L);
            } else {
                fadeActive = false;
                resetView(true, true);
            }
        }
    };
    /**
     * Ends a transition at once, doing what the last frame of the transition runnables does.
     */
    public Runnable finishTransitionRunnable = new Runnable() {
        @Override
        public void run() {
            fadeActive = false;
            resetView(true, true);
        }
    };

    /**
     * initView casts the context to ViewImageActivityOld, so inflating the view in any other
     * context throws ClassCastException.
     */
    public ImageViewer(Context context, AttributeSet set) {
        super(context, set);
        initView(context);
    }

    public ImageViewer(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        initView(context);
    }

    /**
     * Items with no favourite value are left unchanged. The in-memory value is set first. The
     * database write runs on the activity's executor only when the path needs no storage
     * permission request; otherwise a toast is shown.
     */
    private void setFavorite(boolean favorite) {
        ThumbnailItem item = currentItem;
        if (item != null) {
            if (item.levelValue == null) {
                return;
            }
            item.levelValue = favorite ? 1 : 0;
            if (SafFileUtils.needsPermissionRequest(currentItem.path)) {
                Toast.makeText(activity, R.string.imageViewer_noSDCardPermissions, Toast.LENGTH_LONG).show();
                return;
            }
            ThumbnailItem current = currentItem;
            activity.executorService.execute(new FavoriteUpdater(current, current.levelValue));
        }
    }

    // true when three fingers are placed close to each other
    private boolean isThreeFingerTap(MotionEvent event) {
        if (event.getPointerCount() != 3) {
            return false;
        }
        // Checks the finger pairs 0–1, 1–2 and 0–2; any pair more than 200 dp apart rejects the
        // tap.
        for (int i = 1; i < 4; i++) {
            int second;
            int first;
            if (i == 1) {
                second = 1;
                first = 0;
            } else if (i == 2) {
                second = 2;
                first = 1;
            } else {
                second = 2;
                first = 0;
            }
            if (Utils.pxToDp((float) Utils.distance(event.getX(first), event.getY(first), event.getX(second),
                    event.getY(second))) > 200.0F) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hit test for the square photo-sphere icon drawn at the view centre; points exactly on the
     * edges do not count.
     */
    private boolean isInPhotoSphereIcon(int x, int y) {
        int size = (int) Utils.dpToPx(photoSphereIconSizeDp);
        int centerX = getWidth() / 2;
        int half = size / 2;
        return x > centerX - half && x < getWidth() / 2 + half && y > getHeight() / 2 - half
                && y < getHeight() / 2 + half;
    }

    /**
     * Paints the animated drawable with the item's matrix over a checkerboard sized from the
     * cached bitmap. Nothing is drawn until both the cached bitmap and the drawable exist.
     */
    private void drawAnimatedDrawable(Canvas canvas, ThumbnailItem item) {
        Bitmap bitmap = item.getBitmapFromCache(bitmapCache);
        if (bitmap != null && pendingDrawable != null) {
            drawCheckerForMatrix(mainPaint, canvas, item.imageMatrix, bitmap.getWidth(), bitmap.getHeight());
            drawMatrix.set(item.imageMatrix);
            if (pendingDrawable.getIntrinsicWidth() > 0) {
                // compensate for the size difference between the bitmap and the drawable
                Utils.scaleMatrixToSize(bitmap.getWidth(), pendingDrawable.getIntrinsicWidth(), drawMatrix);
            }
            pendingDrawable.setBounds(0, 0, pendingDrawable.getIntrinsicWidth(), pendingDrawable.getIntrinsicHeight());
            canvas.save();
            canvas.concat(drawMatrix);
            pendingDrawable.draw(canvas);
            canvas.restore();
        }
    }

    // ignores results of loads that were superseded in the meantime
    private void onDrawableLoaded(int token, String path, Drawable drawable) {
        // The token must match the latest load and the path the one requested. setCallback lets
        // the drawable's frame updates invalidate this view.
        if (drawable != null && token == drawableToken && path.equals(drawablePath)) {
            pendingDrawable = drawable;
            drawable.setCallback(this);
            DrawableCache.start(pendingDrawable);
            invalidate();
        }
    }

    /**
     * Returns a factor that keeps the resulting zoom, as a percent of the original, within
     * minZoomLimit and maxZoomLimit; with clamp false the input comes back unchanged. Example:
     * matrix scale 2 and base scale 0.25 give 50 %. A factor of 200 would make 10000 %, so 6400 /
     * (2 × 0.25 × 100) = 128 is returned. Negative factors fall below the minimum and are replaced
     * too.
     */
    private double clampScale(double scale, ThumbnailItem item, boolean clamp) {
        float baseScale = getBaseScale(item);
        double totalPercent = getMatrixScale(item.drawMatrix) * scale * baseScale * 100.0;
        float limit;
        if (totalPercent > maxZoomLimit && clamp) {
            limit = maxZoomLimit;
        } else {
            if (!(totalPercent < minZoomLimit) || !clamp) {
                return scale;
            }
            limit = minZoomLimit;
        }
        return limit / (getMatrixScale(item.drawMatrix) * baseScale * 100.0F);
    }

    /**
     * Draws the label chosen by zoomMode in a box below the action bar, faded by
     * zoomIndicatorAlpha. Nothing is drawn while the alpha is 0 or the current bitmap is missing.
     */
    private void drawZoomIndicator(Canvas canvas) {
        if (!AppState.showZoomIndicator) {
            return;
        }
        debugStep = 21;
        if (currentItem != null && currentItem.getBitmapFromCache(bitmapCache) != null) {
            if (zoomIndicatorAlpha == 0) {
                return;
            }
            currentItem.getBitmapFromCache(bitmapCache).getWidth();
            currentItem.getBitmapFromCache(bitmapCache).getHeight();
            debugStep = 22;
            int percent = Math.round(getZoomPercent(currentItem));
            ActionBar actionBar = activity.getSupportActionBar();
            // When the action bar is shown, the box starts below its height.
            int topOffset = actionBar != null && activity.actionBarShown ? actionBar.getHeight() : 0;
            debugStep = 23;
            mainPaint.setTextSize(Utils.dpToPx(zoomTextSizeDp + 5));
            String text;
            if (zoomMode == ZoomMode.Zooming) {
                debugStep = 24;
                textBuilder.setLength(0);
                textBuilder.append(percent);
                textBuilder.append(" %");
                text = textBuilder.toString();
            } else if (zoomMode == ZoomMode.FitToScreen) {
                debugStep = 25;
                text = AppState.getResourceString(R.string.imageViewer_fitToScreen);
            } else if (zoomMode == ZoomMode.FillScreen) {
                debugStep = 26;
                text = AppState.getResourceString(R.string.imageViewer_fillScreen);
            } else if (zoomMode == ZoomMode.FullSize) {
                debugStep = 27;
                text = AppState.getResourceString(R.string.imageViewer_fullSize);
            } else if (zoomMode == ZoomMode.FullScreen) {
                debugStep = 28;
                text = AppState.getResourceString(R.string.imageViewer_fullScreen);
            } else if (zoomMode == ZoomMode.ExitFromFullScreen) {
                debugStep = 29;
                text = AppState.getResourceString(R.string.imageViewer_exitFromFullScreen);
            } else {
                text = null;
            }
            debugStep = 30;
            if (text != null) {
                try {
                    // If measuring fails, the text and rectangle state are recorded in
                    // AppState.lastSearchText, and drawing continues with the rectangle's previous
                    // bounds.
                    mainPaint.getTextBounds(text, 0, text.length(), zoomIndicatorRect);
                } catch (Exception e) {
                    AppState.lastSearchText = "text=" + text + ",mZoomIndicatorRect is null=" + (zoomIndicatorRect == null);
                }
            }
            debugStep = 31;
            // Text bounds are relative to the baseline, so width and height are read before the
            // rectangle is moved to its screen position.
            int width = zoomIndicatorRect.right - zoomIndicatorRect.left;
            int height = zoomIndicatorRect.bottom - zoomIndicatorRect.top;
            debugStep = 32;
            zoomIndicatorRect.left = (int) (zoomPadX + Utils.dpToPx(5.0F));
            zoomIndicatorRect.top = (int) (topOffset + height / 2 + zoomPadY * 2 + Utils.dpToPx(5.0F));
            zoomIndicatorRect.right = zoomIndicatorRect.left + width;
            zoomIndicatorRect.bottom = zoomIndicatorRect.top + height;
            debugStep = 33;
            // Background alpha is capped at 200, so the box stays translucent even at full
            // indicator alpha.
            mainPaint.setARGB(Math.min(zoomIndicatorAlpha, 200), 16, 16, 16);
            debugStep = 34;
            // The rectangle is shifted up by the text height and padded, so the box surrounds text
            // whose baseline sits at the unshifted top. Both steps are undone before drawText.
            zoomIndicatorRect.top -= height;
            zoomIndicatorRect.bottom -= height;
            zoomIndicatorRect.inset(-zoomPadX, -zoomPadY);
            debugStep = 35;
            canvas.drawRect(zoomIndicatorRect, mainPaint);
            debugStep = 36;
            mainPaint.setARGB(zoomIndicatorAlpha, 255, 255, 255);
            mainPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(zoomIndicatorRect, mainPaint);
            debugStep = 37;
            zoomIndicatorRect.inset(zoomPadX, zoomPadY);
            zoomIndicatorRect.top += height;
            zoomIndicatorRect.bottom += height;
            debugStep = 38;
            mainPaint.setColor(Color.argb(zoomIndicatorAlpha, 255, 255, 255));
            mainPaint.setStyle(Paint.Style.FILL);
            debugStep = 39;
            if (text != null) {
                canvas.drawText(text, zoomIndicatorRect.left, zoomIndicatorRect.top, mainPaint);
            }
            debugStep = 0;
        }
    }

    /**
     * Midpoint of the first two pointers; with a single pointer the point keeps its previous
     * value.
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        if (event.getPointerCount() > 1) {
            point.set((event.getX(0) + event.getX(1)) / 2.0F, (event.getY(0) + event.getY(1)) / 2.0F);
        }
    }

    /**
     * Scales the item to cover the view (see fillScale), centres it and copies the result to both
     * matrices. It clears fitToScreen whichever item is passed.
     */
    private void fillImageToScreen(ThumbnailItem item, boolean allowUpscale) {
        if (item == null) {
            return;
        }
        if (item.getBitmapFromCache(bitmapCache) != null) {
            item.drawMatrix.reset();
            ScaleOffset result = new ScaleOffset();
            computeFillScreen(item, allowUpscale, result);
            item.drawMatrix.postScale(result.scale, result.scale);
            item.drawMatrix.postTranslate(result.offsetX, result.offsetY);
            item.imageMatrix.set(item.drawMatrix);
            fitToScreen = false;
            updateFitLock();
        }
    }

    /**
     * Same steps with the fit scale. fitToScreen is set only when the item is the current one, so
     * refitting a neighbour leaves the flag alone.
     */
    private void fitImageToScreen(ThumbnailItem item, boolean allowUpscale) {
        if (item == null) {
            return;
        }
        if (item.getBitmapFromCache(bitmapCache) != null) {
            item.drawMatrix.reset();
            ScaleOffset result = new ScaleOffset();
            computeFitToScreen(item, allowUpscale, result);
            item.drawMatrix.postScale(result.scale, result.scale);
            item.drawMatrix.postTranslate(result.offsetX, result.offsetY);
            item.imageMatrix.set(item.drawMatrix);
            if (item == currentItem) {
                fitToScreen = true;
            }
            updateFitLock();
        }
    }

    /**
     * Walks the ContextWrapper chain to the first Activity and returns null if there is none; the
     * brightness methods dereference the result directly.
     */
    private Activity findActivity() {
        for (Context context = getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context)
                .getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    }

    /**
     * stopAnimation runs first because it increments drawableToken, so the captured token belongs
     * to this load and any later stop or load makes the callback drop its result. Below API 28
     * nothing is loaded.
     */
    private void loadWebpDrawable(String path) {
        stopAnimation();
        if (Build.VERSION.SDK_INT >= 28 && path != null) {
            drawablePath = path;
            int token = drawableToken;
            DrawableCache.load(path, Math.max(viewWidth, viewHeight), drawable -> onDrawableLoaded(token, path, drawable));
        }
    }

    /**
     * The decoder is started from a helper thread that takes gifLock. If another stop or load
     * changed drawableToken before the helper got the lock, no decoder is started.
     */
    private void loadGifDrawable(String path) {
        stopAnimation();
        final int token = drawableToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                gifLock.lock();
                try {
                    if (token == drawableToken) {
                        gifThread = new GifDecodeThread(path);
                        gifThread.start();
                    }
                } finally {
                    gifLock.unlock();
                }
            }
        }).start();
    }

    /**
     * Returns the item offset steps from baseIndex, wrapping past either end only when
     * AppState.loopImages is set, and null otherwise. A wrapped item must lie beyond baseIndex, so
     * short lists do not show the current image as its own neighbour. With 3 items and base 0,
     * offset -2 gives index 1; with 2 items, offset -2 gives 0, equal to the base, so null. Only
     * offset 0 passes true as the loader's fadeIn flag.
     */
    private ThumbnailItem getWrappedImage(int offset, int baseIndex, boolean load) {
        ArrayList<ThumbnailItem> list = items;
        if (list == null) {
            return null;
        }
        boolean synchronous = offset == 0;
        int index = offset + baseIndex;
        if (index >= 0 && index <= list.size() - 1) {
            return getItemAt(index, synchronous, load);
        }
        if (index < 0 && AppState.loopImages) {
            if (items == null) {
                return null;
            }
            int wrappedIndex = items.size() - 1 + index + 1;
            if (baseIndex < wrappedIndex) {
                return getItemAt(wrappedIndex, synchronous, load);
            }
            return null;
        }
        if (items != null && index >= items.size() && AppState.loopImages) {
            int wrappedIndex = index - items.size();
            if (baseIndex > wrappedIndex) {
                return getItemAt(wrappedIndex, synchronous, load);
            }
        }
        return null;
    }

    /**
     * Runs from SingleTapRunnable once a double tap is confirmed: it advances the fit mode,
     * animates to it and fades in the zoom indicator. Items with a level are left untouched.
     */
    private void onConfirmedSingleTap(MotionEvent event) {
        if (currentItem != null && currentItem.hasLevel()) {
            return;
        }
        if (currentItem != null && currentItem.getBitmapFromCache(bitmapCache) != null) {
            needsTileRefresh = true;
            cycleFitMode();
            applyFitMode();
            invalidate();
        }
        delayHandler.removeCallbacks(getZoomIndicatorFadeIn());
        delayHandler.removeCallbacks(zoomIndicatorFadeOut);
        delayHandler.postDelayed(getZoomIndicatorFadeIn(), 10L);
    }

    final void applyPan(boolean computeOffset) {
        updateTransform(computeOffset, 1.0F);
    }

    /**
     * Zoom relative to the original image: base scale times the matrix scale of currentItem's
     * imageMatrix. A 1000-px bitmap of a 4000-px image at matrix scale 2 reads 50 %.
     */
    private float getZoomPercent(ThumbnailItem item) {
        return Math.round(getBaseScale(item) * getMatrixScale(currentItem.imageMatrix) * 100.0F);
    }

    /**
     * Rebuilds imageMatrix from drawMatrix plus the drag. Horizontally it adds swipeOffset plus
     * panOffset. Vertically it adds the raw finger offset, but only when the scaled image is
     * taller than the view, has no level and fitLocked is clear. The scale argument enters that
     * height test.
     */
    private void updateTransform(boolean computeOffset, float scale) {
        if (computeOffset) {
            computeDragOffset(currentItem, scale);
        }
        if (currentItem != null) {
            Bitmap bitmap = currentItem.getBitmapFromCache(bitmapCache);
            float offsetY = 0.0F;
            if (bitmap != null) {
                float deltaY = touchCurrentPoint.y - touchDownPoint.y;
                if (!(currentItem.getBitmapFromCache(bitmapCache).getHeight() * getMatrixScale(currentItem.drawMatrix)
                        * scale <= viewHeight) && !currentItem.hasLevel() && !fitLocked) {
                    offsetY = deltaY;
                }
            }
            currentItem.imageMatrix.set(currentItem.drawMatrix);
            currentItem.imageMatrix.postTranslate(swipeOffset.x + panOffset.x, offsetY);
        }
    }

    /**
     * Queues a load for an item not yet in bitmapCache: medium resolution for currentIndex, low
     * resolution otherwise. Returns null past the end of the list.
     */
    private ThumbnailItem getItemAt(int index, boolean synchronous, boolean load) {
        if (index >= items.size()) {
            return null;
        }
        ThumbnailItem item = items.get(index);
        if (load && !bitmapCache.containsKey(item.path) && lowResLoader != null) {
            Utils.ResolutionType resolutionType = getResolutionType(index);
            requestLoad(item.path, item.rotation, item.pathTag, null, synchronous, resolutionType, item.widthPx, item);
        }
        return item;
    }

    /**
     * Ratio of the decoded bitmap's width to the original's width; it converts a matrix scale into
     * a fraction of the original size. Needs a cached bitmap.
     */
    private float getBaseScale(ThumbnailItem item) {
        return (float) item.getBitmapFromCache(bitmapCache).getWidth() / item.sizePoint.x;
    }

    // recycles every cached bitmap that is no longer part of the visible window
    private void clearLoadedWindow() {
        // Paths are collected first and removed afterwards, so the map is not changed while it is
        // iterated. Removed bitmaps are recycled and must not be drawn again.
        keepPaths.clear();
        removePaths.clear();
        for (int i = 0; i < windowItems.size(); i++) {
            ThumbnailItem item = windowItems.get(i);
            if (item != null) {
                keepPaths.add(item.path);
            }
        }
        for (Map.Entry<String, Bitmap> entry : bitmapCache.entrySet()) {
            String key = entry.getKey();
            if (!keepPaths.contains(key)) {
                removePaths.add(key);
            }
        }
        for (int i = 0; i < removePaths.size(); i++) {
            String path = removePaths.get(i);
            if (bitmapCache.containsKey(path)) {
                Bitmap bitmap = bitmapCache.get(path);
                bitmapCache.remove(path);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Scale that shows the original at one screen pixel per image pixel: a 4000-px-high original
     * decoded to 1000 px gives 4.
     */
    private float fullSizeScale(Bitmap bitmap, Point size) {
        if (bitmap == null) {
            return 1.0F;
        }
        return (float) size.y / bitmap.getHeight();
    }

    /**
     * Writes the fill scale and its centring offset into result. Like the fit and full-size
     * variants, it leaves result untouched when the item or its bitmap is missing.
     */
    private void computeFillScreen(ThumbnailItem item, boolean allowUpscale, ScaleOffset result) {
        if (item == null) {
            return;
        }
        if (item.getBitmapFromCache(bitmapCache) != null) {
            result.scale = fillScale(item.getBitmapFromCache(bitmapCache), item.sizePoint, allowUpscale);
            computeCenterOffset(item.getBitmapFromCache(bitmapCache), true, true, result.scale, result);
        }
    }

    /**
     * After a brightness drag, saves the custom brightness once more and clears the flag.
     */
    private void saveBrightnessIfChanged() {
        if (brightnessChanged) {
            PreferencesWriter.saveCustomBrightness();
            brightnessChanged = false;
        }
    }

    private void computeFitToScreen(ThumbnailItem item, boolean allowUpscale, ScaleOffset result) {
        if (item == null) {
            return;
        }
        if (item.getBitmapFromCache(bitmapCache) != null) {
            result.scale = fitScale(item.getBitmapFromCache(bitmapCache), item.sizePoint, allowUpscale);
            computeCenterOffset(item.getBitmapFromCache(bitmapCache), true, true, result.scale, result);
        }
    }

    /**
     * The rating is written on the activity's executor unless the path needs a storage permission
     * request, in which case a toast is shown and nothing is stored. The info panel is refreshed
     * right away, before the write finishes.
     */
    private void setRating(int rating) {
        if (currentItem == null) {
            return;
        }
        new ArrayList<ThumbnailItem>().add(currentItem);
        if (SafFileUtils.needsPermissionRequest(currentItem.path)) {
            Toast.makeText(activity, R.string.imageViewer_noSDCardPermissions, Toast.LENGTH_LONG).show();
            return;
        }
        ThumbnailItem item = currentItem;
        if (item != null) {
            activity.executorService.execute(new RatingUpdater(item, rating));
        }
        activity.refreshInfo(true);
    }

    private void computeFullSize(ThumbnailItem item, ScaleOffset result) {
        if (item == null) {
            return;
        }
        if (item.getBitmapFromCache(bitmapCache) != null) {
            result.scale = fullSizeScale(item.getBitmapFromCache(bitmapCache), item.sizePoint);
            computeCenterOffset(item.getBitmapFromCache(bitmapCache), true, true, result.scale, result);
        }
    }

    private Utils.ResolutionType getResolutionType(int index) {
        Utils.ResolutionType lowResolution = Utils.ResolutionType.irtLowResolution;
        return index == currentIndex ? Utils.ResolutionType.irtMediumResolution : lowResolution;
    }

    /**
     * Recomputes fitLocked for the current item. It is locked when the item has a level, when
     * fitToScreen is set, or when zoomModeSetting is not 1, AppState.lockZoom is on and the user
     * has not zoomed yet.
     */
    private void updateFitLock() {
        ThumbnailItem item = currentItem;
        if (item == null) {
            return;
        }
        fitLocked = false;
        if (item.hasLevel()) {
            fitLocked = true;
        }
        if (AppState.zoomModeSetting != 1 && AppState.lockZoom && !userZoomed) {
            fitLocked = true;
        }
        if (fitToScreen) {
            fitLocked = true;
        }
    }

    /**
     * Largest power of two by which the original can be subsampled while staying larger than its
     * on-screen size, found per axis; the smaller of the two is returned. Example: a 4000×3000
     * original with a 1000×750 bitmap at scale 1. 4000/2 > 1000 but 4000/4 is not, giving 2;
     * 3000/2 > 750 but 3000/4 is not, giving 2; so the result is 2. Returns -1 without a bitmap or
     * with a non-positive scale.
     */
    private int computeSampleSize(ThumbnailItem item) {
        Bitmap bitmap = item.getBitmapFromCache(bitmapCache);
        if (bitmap == null) {
            return -1;
        }
        float scale = getMatrixScale(item.imageMatrix);
        if (scale <= 0.0F) {
            return -1;
        }
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        int sampleY = 1;
        int sampleX = 1;
        try {
            while (true) {
                int fullWidth = item.sizePoint.x;
                int next = sampleX * 2;
                // A non-positive original width or height stops the doubling at once, leaving 1
                // for that axis.
                if (!((float) fullWidth / next > width) || fullWidth <= 0) {
                    break;
                }
                sampleX = next;
            }
            while (true) {
                int fullHeight = item.sizePoint.y;
                int next = sampleY * 2;
                if (!((float) fullHeight / next > height) || fullHeight <= 0) {
                    break;
                }
                sampleY = next;
            }
        } catch (Exception e) {
            // The values involved are recorded in AppState.lastSearchText before the wrapped
            // exception is thrown.
            AppState.lastSearchText = "x = " + item.sizePoint.x + ", scaleX= " + sampleX + ", scaleY=" + sampleY
                    + ", width=" + width + "mHeight=" + height + ", scale=" + scale;
            throw Utils.wrapException(e);
        }
        return Math.min(sampleX, sampleY);
    }

    /**
     * When the original fits in the view and upscaling is off, returns the scale that shows it at
     * its own size. Otherwise returns the larger of the two view-to-bitmap ratios, so the image
     * covers the view. Example: a 1080×1920 view and a 1000×750 bitmap of a larger original give
     * max(1.08, 2.56) = 2.56.
     */
    private float fillScale(Bitmap bitmap, Point size, boolean allowUpscale) {
        if (bitmap == null) {
            return 1.0F;
        }
        int width = size.x;
        int screenWidth = viewWidth;
        if (width <= screenWidth && size.y <= viewHeight && !allowUpscale) {
            return Math.max((float) width / bitmap.getWidth(), (float) size.y / bitmap.getHeight());
        }
        return Math.max((float) screenWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
    }

    /**
     * Same as fillScale but with the smaller ratio, so the whole image fits: the same example
     * gives 1.08. getBoundedMatrix uses it without upscaling as the smallest allowed scale.
     */
    private float fitScale(Bitmap bitmap, Point size, boolean allowUpscale) {
        if (bitmap == null) {
            return 1.0F;
        }
        int width = size.x;
        int screenWidth = viewWidth;
        if (width <= screenWidth && size.y <= viewHeight && !allowUpscale) {
            return Math.min((float) width / bitmap.getWidth(), (float) size.y / bitmap.getHeight());
        }
        return Math.min((float) screenWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
    }

    /**
     * A window value at or below 0.01, which includes the negative value meaning the system
     * default, falls back to the system setting divided by 255, with a floor of 0.01.
     */
    private float getScreenBrightness() {
        float screenBrightness = findActivity().getWindow().getAttributes().screenBrightness;
        if (screenBrightness <= 0.01F) {
            try {
                screenBrightness = Settings.System.getInt(findActivity().getContentResolver(), "screen_brightness") / 255.0F;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (screenBrightness <= 0.01F) {
                screenBrightness = 0.01F;
            }
        }
        return screenBrightness;
    }

    /**
     * Distance between the first two pointers, or 0 when fewer than two are down.
     */
    private double getPinchDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0.0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Incrementing the token invalidates any pending drawable load before the drawable is stopped
     * and detached from this view.
     */
    private void releaseDrawable() {
        drawableToken++;
        drawablePath = null;
        DrawableCache.stop(pendingDrawable);
        Drawable drawable = pendingDrawable;
        if (drawable != null) {
            drawable.setCallback(null);
        }
        pendingDrawable = null;
    }

    /**
     * Distance a swipe must exceed, chosen by AppState.swipeSensitivity. Settings 1 to 4 use a
     * half, a third, a fifth and a tenth of the width, each capped at a fixed dp value; any other
     * setting uses a fifth with no cap. On a 1080-px view, setting 2 gives at most 360 px.
     */
    private float getSwipeThreshold() {
        int sensitivity = AppState.swipeSensitivity;
        if (sensitivity != 1) {
            if (sensitivity != 2) {
                if (sensitivity != 3) {
                    if (sensitivity != 4) {
                        return viewWidth / 5;
                    }
                    return Math.min(viewWidth / 10, Utils.dpToPx(50.0F));
                }
                return Math.min(viewWidth / 5, Utils.dpToPx(150.0F));
            }
            return Math.min(viewWidth / 3, Utils.dpToPx(300.0F));
        }
        return Math.min(viewWidth / 2, Utils.dpToPx(500.0F));
    }

    /**
     * During a pinch, sets swipeOffset.x to the part of the midpoint drift that pulls past an
     * image edge. With the left edge at -100 and a drift of +150, the result is +50. With the
     * right edge at 1180 in a 1080-px view and a drift of -150, it is -50. When the edge is
     * already inside the view, the full drift is used.
     */
    private void clampZoomOffset(ThumbnailItem item, Matrix matrix) {
        swipeOffset.set(0.0F, 0.0F);
        if (item != null && item.getBitmapFromCache(bitmapCache) != null) {
            float width = item.getBitmapFromCache(bitmapCache).getWidth() * getMatrixScale(matrix);
            float translateX = getMatrixTranslateX(matrix);
            float deltaX = touchCurrentPoint.x - touchDownPoint.x;
            if (deltaX > 0.0F) {
                swipeOffset.x = deltaX;
                float limit = translateX + deltaX;
                if (deltaX > limit) {
                    swipeOffset.x = limit;
                }
            } else {
                swipeOffset.x = deltaX;
                float right = translateX + width + deltaX;
                if (pageGapPx + right > deltaX + viewWidth + pageGapPx) {
                    swipeOffset.x = right - viewWidth;
                }
            }
        }
    }

    /**
     * Sets window brightness to the start value plus delta, clamped to 0.01..1, copies it to
     * AppState and saves it on every call. brightnessChanged makes the release save once more.
     */
    private void adjustBrightness(float delta) {
        WindowManager.LayoutParams attributes = findActivity().getWindow().getAttributes();
        float brightness = startBrightness + delta;
        attributes.screenBrightness = brightness;
        if (brightness >= 1.0F) {
            attributes.screenBrightness = 1.0F;
        } else if (brightness <= 0.01F) {
            attributes.screenBrightness = 0.01F;
        }
        AppState.customBrightnessValue = attributes.screenBrightness;
        PreferencesWriter.saveCustomBrightness();
        brightnessChanged = true;
        findActivity().getWindow().setAttributes(attributes);
        invalidate();
    }

    // splits the horizontal drag into panning the image and swiping to the neighbour
    private void computeDragOffset(ThumbnailItem item, float scale) {
        // Panning needs the scaled image to be wider than the view, have no level and not be
        // locked. The drag first uses up the hidden part of the image; the rest becomes swipe.
        // Example: a 2000-px image in a 1080-px view at translateX -500 hides 420 px on the right.
        // A -600 drag pans -420 and swipes -180, a +300 drag only pans, and a +700 drag pans 500
        // and swipes 200.
        panOffset.set(0.0F, 0.0F);
        swipeOffset.set(0.0F, 0.0F);
        if (item != null && item.getBitmapFromCache(bitmapCache) != null) {
            float width = item.getBitmapFromCache(bitmapCache).getWidth() * getMatrixScale(item.drawMatrix);
            float translateX = getMatrixTranslateX(item.drawMatrix);
            float deltaX = touchCurrentPoint.x - touchDownPoint.x;
            if (width > viewWidth && !item.hasLevel() && (!fitLocked || !AppState.lockZoom)) {
                if (deltaX < 0.0F) {
                    float excess = width - viewWidth - Math.abs(translateX);
                    if (Math.abs(deltaX) >= Math.abs(excess)) {
                        panOffset.x = -excess;
                        swipeOffset.x = -(Math.abs(deltaX) - Math.abs(excess));
                    } else {
                        panOffset.x = deltaX;
                        swipeOffset.x = 0.0F;
                    }
                } else if (Math.abs(deltaX) <= Math.abs(translateX)) {
                    panOffset.x = deltaX;
                    swipeOffset.x = 0.0F;
                } else {
                    panOffset.x = -translateX;
                    swipeOffset.x = Math.abs(deltaX) - Math.abs(translateX);
                }
            } else {
                panOffset.x = 0.0F;
                swipeOffset.x = deltaX;
            }
        } else {
            panOffset.x = 0.0F;
            swipeOffset.x = touchCurrentPoint.x - touchDownPoint.x;
        }
        // A swipe toward a side with no neighbour is cancelled, so the page cannot be dragged past
        // the ends of the list.
        if (swipeOffset.x < 0.0F && rightItem == null) {
            swipeOffset.x = 0.0F;
        }
        if (swipeOffset.x > 0.0F && leftItem == null) {
            swipeOffset.x = 0.0F;
        }
    }

    /**
     * Creates the fade-in runnable once. Alpha rises by 10 every 10 ms, 26 steps from 0. At 255 it
     * schedules the fade-out after 10 ms, or 500 ms for the full-screen labels, unless a zoom
     * gesture is still running, which keeps the label up.
     */
    private Runnable getZoomIndicatorFadeIn() {
        if (zoomIndicatorFadeIn == null) {
            zoomIndicatorFadeIn = new Runnable() {
                @Override
                public void run() {
                    int delay = 10;
                    zoomIndicatorAlpha = zoomIndicatorAlpha + 10;
                    if (zoomIndicatorAlpha > 255) {
                        zoomIndicatorAlpha = 255;
                    }
                    if (zoomIndicatorAlpha != 255) {
                        delayHandler.postDelayed(getZoomIndicatorFadeIn(), 10L);
                    } else {
                        TouchState state = touchState;
                        if (state != TouchState.ZOOM && state != TouchState.ONE_FINGER_ZOOM) {
                            int hideDelay = zoomMode == ZoomMode.FullScreen || zoomMode == ZoomMode.ExitFromFullScreen
                                    ? 500 : delay;
                            delayHandler.postDelayed(zoomIndicatorFadeOut, hideDelay);
                        }
                    }
                    invalidate();
                }
            };
        }
        return zoomIndicatorFadeIn;
    }

    /**
     * Sets up the gesture helper, both paints with their font metrics, both handlers and the
     * grouped two-decimal number format. infoTitleWidth is measured last because it needs
     * infoPaint's text size.
     */
    private void initView(Context context) {
        activity = (ViewImageActivityOld) context;
        gestureDetector = new GestureHelper(new GestureListener());
        (mainPaint = new Paint()).setAntiAlias(true);
        int textSize = (int) Utils.dpToPx(zoomTextSizeDp);
        mainPaint.setTextSize(textSize);
        fontMetrics = mainPaint.getFontMetrics();
        mainHandler = new Handler();
        delayHandler = new Handler();
        dragThreshold = touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        (infoPaint = new Paint()).setAntiAlias(true);
        int infoTextSize = (int) Utils.dpToPx(infoTextSizeDp);
        infoPaint.setTextSize(infoTextSize);
        infoFontMetrics = infoPaint.getFontMetrics();
        (numberFormat = new DecimalFormat()).setGroupingUsed(true);
        DecimalFormatSymbols decimalFormatSymbols = numberFormat.getDecimalFormatSymbols();
        numberFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        numberFormat.setMaximumFractionDigits(2);
        infoTitleWidth = measureInfoWidth();
    }

    /**
     * Makes index current: rebuilds the window, resets the tile reader on a path change,
     * optionally refits the three visible items, drops bitmaps that left the window, starts
     * metadata loading, picks GIF or WebP playback by extension and requests tiles. Returns early
     * when items is null and the window stays empty.
     */
    public void loadImageAt(int index, boolean resetFit, boolean load) {
        String newPath = null;
        String oldPath;
        if (currentItem != null) {
            oldPath = currentItem.path;
        } else {
            oldPath = null;
        }
        currentIndex = index;
        rebuildWindow(index, load);
        if (windowItems.size() == 0) {
            return;
        }
        // Slot 2 holds offset 0; slots 1 and 3 hold the direct neighbours.
        currentItem = windowItems.get(2);
        leftItem = windowItems.get(1);
        rightItem = windowItems.get(3);
        if (currentItem != null) {
            newPath = currentItem.getDisplayPath();
            activity.setCurrentItem(currentItem);
        }
        // Tiles of the previous image are discarded only when the displayed path changes, so
        // reloading the same index keeps them.
        if (newPath != null && oldPath != null && tileReader != null && !oldPath.equals(newPath)) {
            tileReader.reset();
        }
        if (resetFit) {
            if (currentItem != null) {
                resetImageFit(currentItem, AppState.allowUpscale);
            }
            if (leftItem != null) {
                resetImageFit(leftItem, AppState.allowUpscale);
            }
            if (rightItem != null) {
                resetImageFit(rightItem, AppState.allowUpscale);
            }
        }
        // Runs after the window is rebuilt, so the bitmaps of the new window members are kept.
        clearLoadedWindow();
        if (currentItem != null && currentItem.path != null) {
            if (activity.getSupportActionBar() != null && currentItem != null) {
                updateActionBar();
                loadAdditionalInfo(currentItem.path, currentItem);
                if (currentItem.exists == null) {
                    File file = new File(currentItem.path);
                    currentItem.exists = file.exists();
                }
            }
            String extension = Utils.getExtension(currentItem.path);
            // A rotated GIF is decoded from the path stored in its tag rather than from the
            // display path.
            if (extension != null && ("." + extension.toLowerCase()).equals(".gif")) {
                loadGifDrawable(currentItem.rotation == 0 ? currentItem.getDisplayPath()
                        : Utils.getPathFromTag(currentItem.pathTag));
            } else if (extension != null && ("." + extension.toLowerCase()).equals(".webp")) {
                loadWebpDrawable(currentItem.buildPath());
            } else {
                stopAnimation();
            }
        }
        // The flag is raised and cleared around the direct tile load, so drawTiles does not repeat
        // the load on its next call.
        needsInfoRefresh = true;
        if (currentItem != null && tileReader != null) {
            TileCache cache = tileReader.cache;
            if (cache != null) {
                cache.loadImage(currentItem.buildPath(), currentItem.path, null, null, tileReader,
                        currentItem.getEffectiveType(), computeSampleSize(currentItem), false);
            }
        }
        needsInfoRefresh = false;
        activity.updateViews();
    }

    /**
     * Requests tiles again for the current image at the sample size for its present scale, but
     * only for paths that support tiling. The flag lets the cache skip a load that has already
     * started.
     */
    public void refreshImageInfo(boolean skipIfLoadIsStarted) {
        if (tileReader != null) {
            if (currentItem != null && Utils.supportsTiling(currentItem.path)) {
                TileCache cache = tileReader.cache;
                cache.loadImage(currentItem.buildPath(), currentItem.path, null, null, tileReader,
                        currentItem.getEffectiveType(), computeSampleSize(currentItem), skipIfLoadIsStarted);
            }
        }
    }

    /**
     * Needs a cached bitmap for the current item. It compares the committed size, taken from
     * drawMatrix, with the view.
     */
    public boolean fitsInView() {
        int width = (int) (currentItem.getBitmapFromCache(bitmapCache).getWidth() * getMatrixScale(currentItem.drawMatrix));
        int height = (int) (currentItem.getBitmapFromCache(bitmapCache).getHeight() * getMatrixScale(currentItem.drawMatrix));
        return viewWidth >= width && viewHeight >= height;
    }

    /**
     * Reports the item's cachedBool, which also decides whether the photo-sphere icon is drawn and
     * tappable; null counts as false.
     */
    public boolean isMarked() {
        if (currentItem == null) {
            return false;
        }
        Boolean marked = currentItem.cachedBool;
        if (marked == null) {
            return false;
        }
        return marked;
    }

    public void refreshTiles() {
        tileReader.cache.clearTiles();
    }

    public boolean isHeightOverflow(ThumbnailItem item) {
        Bitmap bitmap = item.getBitmapFromCache(bitmapCache);
        return bitmap != null && viewHeight < getMatrixScale(item.imageMatrix) * bitmap.getHeight();
    }

    /**
     * While a brightness drag runs, draws a centred box 1.5 times the title width, holding the
     * title and the brightness as a percent. The box is two text lines plus six paddings high; a
     * brightness of 0.42 shows as 42%.
     */
    void drawBrightnessOverlay(Canvas canvas) {
        if (touchState != TouchState.SETTING_BRIGHTNESS) {
            return;
        }
        mainPaint.setTextSize(Utils.dpToPx(20.0F));
        int padding = (int) Utils.dpToPx(3.0F);
        String title = AppState.getResourceString(R.string.imageViewer_brightness);
        mainPaint.getTextBounds(title, 0, title.length(), textBounds);
        int textHeight = textBounds.height();
        int frameHeight = textBounds.height() * 2 + padding * 6;
        int titleWidth = textBounds.width();
        int frameWidth = (int) (titleWidth * 1.5);
        String value = Math.round(AppState.customBrightnessValue * 100.0F) + "%";
        mainPaint.getTextBounds(value, 0, value.length(), textBounds);
        int valueWidth = textBounds.width();
        int frameTop = viewHeight / 2 - frameHeight / 2;
        int centerX = viewWidth / 2;
        int halfFrame = frameWidth / 2;
        int frameLeft = centerX - halfFrame;
        int top = frameTop + textHeight;
        mainPaint.setColor(-867941308);
        Paint.Style style = Paint.Style.FILL_AND_STROKE;
        mainPaint.setStyle(style);
        canvas.drawRect(frameLeft, top, frameWidth + frameLeft, frameHeight + top, mainPaint);
        mainPaint.setColor(-1);
        mainPaint.setStyle(style);
        float titleX = halfFrame - titleWidth / 2 + frameLeft;
        int titleY = top + padding + textHeight;
        canvas.drawText(title, titleX, titleY, mainPaint);
        canvas.drawText(value, halfFrame - valueWidth / 2 + frameLeft, titleY + padding * 2 + textHeight, mainPaint);
    }

    public boolean isWidthOverflow(ThumbnailItem item) {
        Bitmap bitmap = item.getBitmapFromCache(bitmapCache);
        return bitmap != null && viewWidth < getMatrixScale(item.imageMatrix) * bitmap.getWidth();
    }

    /**
     * The shader is translated to the image's top-left corner, so the checker squares move with
     * the image instead of staying fixed to the screen.
     */
    public void drawChecker(Paint paint, Canvas canvas, int left, int top, int right, int bottom) {
        if (!AppState.showCheckerboard) {
            return;
        }
        Shader shader = getCheckerShader();
        Matrix matrix = getCheckerMatrix();
        matrix.reset();
        matrix.setTranslate(left, top);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawRect(left + 1, top + 1, right, bottom, paint);
        paint.setShader(null);
    }

    /**
     * Releases the animated drawable, then asks the GIF thread to stop and sleeps in 10 ms steps
     * until the thread reports finished. The wait holds gifLock, so a decoder waiting for the lock
     * sees the stop flag only after its one-second tryLock expires.
     */
    public void stopAnimation() {
        releaseDrawable();
        gifLock.lock();
        try {
            GifDecodeThread thread = gifThread;
            if (thread != null) {
                thread.stopRequested = true;
                while (!gifThread.finished) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                gifThread = null;
            }
        } finally {
            gifLock.unlock();
        }
    }

    /**
     * Derives the image's screen rectangle from the matrix's translation and x scale, and draws
     * the checkerboard there.
     */
    public void drawCheckerForMatrix(Paint paint, Canvas canvas, Matrix matrix, int width, int height) {
        if (!AppState.showCheckerboard) {
            return;
        }
        double left = getMatrixTranslateX(matrix);
        double top = getMatrixTranslateY(matrix);
        double scale = getMatrixScale(matrix);
        drawChecker(paint, canvas, (int) left, (int) top, (int) (left + width * scale), (int) (top + height * scale));
    }

    /**
     * Draws, in order of preference, the animated drawable, the current GIF frame or the cached
     * bitmap, all under gifLock so a frame is not drawn while it is being decoded. Callers pass
     * true for drawWhileTouching during transitions, or while a runnable is pending on
     * delayHandler.
     */
    public void drawCurrentImage(Canvas canvas, ThumbnailItem item, boolean drawWhileTouching) {
        gifLock.lock();
        try {
            if (pendingDrawable != null) {
                drawAnimatedDrawable(canvas, item);
            } else {
                GifDecodeThread thread = gifThread;
                if (thread != null && thread.frameBitmap != null) {
                    gifMatrix.set(item.imageMatrix);
                    float scale = getMatrixScale(item.imageMatrix);
                    int orientation = Utils.getDisplayOrientation(viewWidth, viewHeight, item.orientation,
                            gifThread.frameBitmap.getWidth(), gifThread.frameBitmap.getHeight());
                    Bitmap bitmap = item.getBitmapFromCache(bitmapCache);
                    if (bitmap != null) {
                        float size;
                        int frameWidth;
                        if (orientation != 6 && orientation != 8) {
                            size = bitmap.getWidth();
                            frameWidth = gifThread.frameBitmap.getWidth();
                        } else {
                            size = bitmap.getHeight();
                            frameWidth = gifThread.frameBitmap.getWidth();
                        }
                        // The frame is scaled by bitmap size over frame width so it covers the
                        // same area as the cached bitmap: a 500-px bitmap at scale 2 and a 1000-px
                        // frame give scale 1. For orientation 6 or 8 the bitmap's height is used
                        // as the size.
                        scale *= size / frameWidth;
                    }
                    gifMatrix.setScale(scale, scale);
                    gifMatrix.postTranslate(getMatrixTranslateX(item.imageMatrix), getMatrixTranslateY(item.imageMatrix));
                    // After rotating about the origin, the frame is shifted by its rotated extent,
                    // so it lands back at the image's translation.
                    if (orientation == 6) {
                        gifMatrix.preRotate(90.0F);
                        gifMatrix.postTranslate(gifThread.frameBitmap.getHeight() * scale, 0.0F);
                    } else if (orientation == 8) {
                        gifMatrix.preRotate(-90.0F);
                        gifMatrix.postTranslate(0.0F, gifThread.frameBitmap.getWidth() * scale);
                    }
                    canvas.drawBitmap(gifThread.frameBitmap, gifMatrix, mainPaint);
                } else {
                    Bitmap bitmap = item.getBitmapFromCache(bitmapCache);
                    drawCheckerForMatrix(mainPaint, canvas, item.imageMatrix, bitmap.getWidth(), bitmap.getHeight());
                    Point size = item.sizePoint;
                    boolean allTilesLoaded = isAllTilesLoaded(size.x, size.y);
                    // when all tiles are shown the low resolution bitmap is not needed
                    if (!drawWhileTouching && zoomable && allTilesLoaded) {
                        return;
                    }
                    // applyLoadedBitmap swaps and recycles bitmaps while holding the same lock, so
                    // this draw cannot overlap a swap.
                    synchronized (bitmapCache) {
                        canvas.drawBitmap(bitmap, item.imageMatrix, mainPaint);
                    }
                }
            }
        } finally {
            gifLock.unlock();
        }
    }

    public void drawExtras(Canvas canvas) {}

    /**
     * The loader's fadeIn flag is the inverse of AppState.showLowResFirst.
     */
    public void requestMediumResolution() {
        ThumbnailItem item = currentItem;
        if (item == null) {
            return;
        }
        ImageLoaderThread loader = mediumResLoader;
        if (loader == null) {
            return;
        }
        Utils.ResolutionType mediumResolution = Utils.ResolutionType.irtMediumResolution;
        loader.enqueue(item.path, item.rotation, item.pathTag, null, !AppState.showLowResFirst, mediumResolution,
                item.widthPx, item);
    }

    /**
     * Swipe-down close is offered only when the image fits the view and has no level.
     */
    public boolean canSwipeToClose() {
        return fitsInView() && !currentItem.hasLevel();
    }

    /**
     * Draws full-resolution tiles over the current image. When a refresh flag is set, it first
     * reloads the tile cache at the current sample size. It returns at the first missing tile or
     * source rectangle, leaving later tiles undrawn for this frame.
     */
    public void drawTiles(Canvas canvas, ThumbnailItem item) {
        float scale = getMatrixScale(item.imageMatrix);
        boolean zooming = delayHandler.hasMessages(0);
        debugStep = 50;
        if (needsInfoRefresh || needsTileRefresh) {
            TileCache cache = tileReader.cache;
            cache.loadImage(currentItem.buildPath(), currentItem.path, null, null, tileReader,
                    currentItem.getEffectiveType(), computeSampleSize(item), false);
            needsInfoRefresh = false;
            needsTileRefresh = false;
        }
        debugStep = 51;
        if (!tileReader.cache.isLoaded()) {
            return;
        }
        if (!tileReader.cache.isValid()) {
            return;
        }
        debugStep = 52;
        float translateX = getMatrixTranslateX(item.imageMatrix);
        float translateY = getMatrixTranslateY(item.imageMatrix);
        // Tile bounds are in original pixels; multiplying by the matrix scale and by the
        // bitmap-to-original ratio gives screen pixels.
        float bitmapScale = (float) item.getBitmapFromCache(bitmapCache).getWidth() / item.sizePoint.x;
        debugStep = 53;
        TileCache cache = tileReader.cache;
        int columns = cache.tilesX;
        int rows = cache.tilesY;
        // For orientations 6 and 8 the stored grid is transposed on screen, so the column and row
        // counts swap.
        if (item.getEffectiveType() == 6 || item.getEffectiveType() == 8) {
            columns = tileReader.cache.tilesY;
            rows = tileReader.cache.tilesX;
        }
        float totalScale = scale * bitmapScale;
        debugStep = 54;
        viewRect.set(0.0F, 0.0F, getWidth(), getHeight());
        debugStep = 54;
        TileCache.Tile tile = null;
        float x = 0.0F;
        for (int column = 0; column <= columns - 1; column++) {
            float y = 0.0F;
            for (int row = 0; row <= rows - 1; row++) {
                debugStep = 55;
                int tileY;
                int tileX;
                // map the screen position to the tile index of the rotated image
                if (item.getEffectiveType() == 6) {
                    tileY = tileReader.cache.tilesY - 1 - column;
                    tileX = row;
                } else {
                    tileY = row;
                    tileX = column;
                }
                // Type 8 maps the screen row to a reversed stored column, and type 3 reverses both
                // axes.
                if (item.getEffectiveType() == 8) {
                    tileX = tileReader.cache.tilesX - 1 - row;
                    tileY = column;
                }
                if (item.getEffectiveType() == 3) {
                    tileX = tileReader.cache.tilesX - column - 1;
                    tileY = tileReader.cache.tilesY - row - 1;
                }
                debugStep = 56;
                // Each tile is queried once with false to get its geometry, and again with true
                // only when its screen rectangle meets the view.
                tile = tileReader.cache.getTile(false, tileX, tileY, null, tileReader, item, item.getEffectiveType());
                debugStep = 57;
                if (tile == null) {
                    return;
                }
                Rect sourceRect = tile.sourceRect;
                if (sourceRect == null) {
                    return;
                }
                tileSrcRect.set(sourceRect);
                debugStep = 58;
                float left = x * totalScale + translateX;
                float top = y * totalScale + translateY;
                tileDstRect.set(Math.round(left), Math.round(top),
                        Math.round(left + (tile.bounds.right - tile.bounds.left) * totalScale),
                        Math.round(top + (tile.bounds.bottom - tile.bounds.top) * totalScale));
                debugStep = 59;
                if (RectF.intersects(viewRect, tileDstRect)) {
                    tile = tileReader.cache.getTile(true, tileX, tileY, null, tileReader, item, item.getEffectiveType());
                    if (tile == null || tile.sourceRect == null) {
                        return;
                    }
                    Bitmap tileBitmap = tile.bitmap;
                    // A visible tile is drawn when the image is zoomable and no delayHandler
                    // runnable is pending, or when it was drawn before, so new tiles do not appear
                    // mid-animation. Off-screen tiles holding a bitmap are recycled.
                    if (tileBitmap != null && (zoomable && !zooming || tile.drawn)) {
                        canvas.drawBitmap(tileBitmap, tileSrcRect, tileDstRect, mainPaint);
                        tile.drawn = true;
                    }
                } else if (tile.bitmap != null) {
                    tileReader.cache.recycleTile(tileX, tileY);
                }
                debugStep = 60;
                // Positions accumulate tile sizes: y within a column, and x by the last tile of
                // each column, so tiles in one column are taken to share a width.
                y += (float) (tile.bounds.bottom - tile.bounds.top);
            }
            x += (float) (tile.bounds.right - tile.bounds.left);
        }
    }

    /**
     * Fills five slots with the items at offsets -2 to +2 around index, using slot = offset + 2.
     * When items is null the list stays empty, which loadImageAt checks before reading slots.
     */
    public void rebuildWindow(int index, boolean load) {
        windowItems.clear();
        if (items == null) {
            return;
        }
        for (int i = -2; i <= 2; i++) {
            windowItems.add(null);
        }
        for (int i = 0; i <= 2; i++) {
            if (i == 0) {
                windowItems.set(i + 2, getWrappedImage(i, index, load));
            } else {
                windowItems.set(i + 2, getWrappedImage(i, index, load));
                windowItems.set(-i + 2, getWrappedImage(-i, index, load));
            }
        }
    }

    /**
     * resetFit is passed for both of resetViewState's fit flags.
     */
    public void resetView(boolean changeIndex, boolean resetFit) {
        resetViewState(changeIndex, resetFit, resetFit);
    }

    /**
     * Finishes a page change or a cancelled gesture: clears offsets and transition state, and with
     * changeIndex returns to fit mode and moves currentIndex by -swipeDirection. Afterwards it
     * reloads the window, downgrades the image just left, requests the new current image at medium
     * resolution and commits imageMatrix to drawMatrix.
     */
    public void resetViewState(boolean changeIndex, boolean resetFit, boolean resetNeighbours) {
        isSwiping = false;
        isSnappingBack = false;
        swipeOffset.set(0.0F, 0.0F);
        panOffset.set(0.0F, 0.0F);
        fadeState.reset();
        if (changeIndex) {
            imageFitMode = FitMode.FitToScreen;
        }
        if (changeIndex) {
            currentIndex -= swipeDirection;
        }
        int index = currentIndex;
        // Out-of-range indices wrap when images loop, or when a slideshow loops while running;
        // otherwise they clamp. With 10 items and no looping, -1 becomes 0 and 10 becomes 9; with
        // looping they become 9 and 0.
        if (index < 0) {
            if (!AppState.loopImages && (!fadeActive || !AppState.loopSlideshow)) {
                currentIndex = 0;
            } else {
                currentIndex = items.size() - 1;
            }
        } else if (index >= items.size()) {
            if (!AppState.loopImages && (!activity.slideshowRunning || !AppState.loopSlideshow)) {
                currentIndex = items.size() - 1;
            } else {
                currentIndex = 0;
            }
        }
        setCurrent(currentIndex, resetFit);
        // After moving forward, the previous image is now leftItem (after moving back, rightItem).
        // Its bitmap is recycled here, and a low-resolution load for it is queued below.
        if (changeIndex && swipeDirection == -1) {
            ThumbnailItem left = leftItem;
            if (left != null) {
                recycleCached(left.path);
            }
        }
        if (changeIndex && swipeDirection == 1) {
            ThumbnailItem right = rightItem;
            if (right != null) {
                recycleCached(right.path);
            }
        }
        if (changeIndex && currentItem != null) {
            requestMediumResolution();
        }
        if (changeIndex && swipeDirection == -1) {
            ImageLoaderThread loader = lowResLoader;
            if (loader != null) {
                ThumbnailItem left = leftItem;
                if (left != null) {
                    loader.enqueue(left.path, left.rotation, left.pathTag, null, AppState.showLowResFirst,
                            Utils.ResolutionType.irtLowResolution, left.widthPx, left);
                }
            }
        }
        if (changeIndex && swipeDirection == 1) {
            ImageLoaderThread loader = lowResLoader;
            if (loader != null) {
                ThumbnailItem right = rightItem;
                if (right != null) {
                    loader.enqueue(right.path, right.rotation, right.pathTag, null, AppState.showLowResFirst,
                            Utils.ResolutionType.irtLowResolution, right.widthPx, right);
                }
            }
        }
        touchDownPoint.set(0.0F, 0.0F);
        touchCurrentPoint.set(0.0F, 0.0F);
        ThumbnailItem item = currentItem;
        if (item != null) {
            // The displayed transform becomes the committed one, so the next drag starts from it.
            item.drawMatrix.set(item.imageMatrix);
        }
        if (changeIndex) {
            activity.onIndexChanged(currentIndex);
        }
        updateZoomState();
        userZoomed = false;
    }

    /**
     * Draws the current image with its tiles and overlays, then, while idle or dragging, the
     * neighbour on the side the finger moved toward, and finally the zoom indicator. A missing
     * bitmap is replaced by a loading or file-missing message, and exceptions are rethrown
     * wrapped.
     */
    public void drawImageContent(Canvas canvas) {
        try {
            if (windowItems.size() <= 2) {
                return;
            }
            mainPaint.setFilterBitmap(true);
            getCloseImage().setAlpha(170);
            mainPaint.setColor(-1);
            float fontHeight = fontMetrics.bottom + fontMetrics.top;
            ThumbnailItem current = currentItem;
            if (current != null) {
                if (current.getBitmapFromCache(bitmapCache) != null) {
                    // hasMessages(0) is true while any runnable posted to delayHandler, such as a
                    // snap, fling or indicator fade, is still pending.
                    boolean drawWhileTouching = delayHandler.hasMessages(0);
                    canvas.save();
                    // The image is clipped to its own page when it has a level, or when it is
                    // locked and nothing is pending, so it does not overlap the neighbour.
                    if (currentItem.hasLevel() || fitLocked && !drawWhileTouching) {
                        float x = swipeOffset.x;
                        canvas.clipRect(x, 0.0F, viewWidth + x, viewHeight, Region.Op.INTERSECT);
                    }
                    drawCurrentImage(canvas, currentItem, drawWhileTouching);
                    drawTiles(canvas, currentItem);
                    canvas.restore();
                    if (currentItem.hasLevel() && getCloseImage() != null) {
                        getCloseImage().setBounds(Math.round(viewWidth + swipeOffset.x - Utils.dpToPx(iconSizeDp)), 0,
                                Math.round(viewWidth + swipeOffset.x), Math.round(Utils.dpToPx(iconSizeDp)));
                        getCloseImage().draw(canvas);
                    }
                    // Items whose widthPx is 1 get a play button in the centre; onSingleTapUp
                    // plays them when that area is tapped.
                    if (currentItem != null && currentItem.widthPx == 1) {
                        computePlayButtonRect(playButtonRect);
                        getPlayImage().setBounds(playButtonRect);
                        getPlayImage().setAlpha(200);
                        getPlayImage().draw(canvas);
                    }
                } else {
                    Boolean exists;
                    String text;
                    // The missing message appears only for storageType 0 items whose file check
                    // found no file.
                    if (current.storageType == 0 && (exists = current.exists) != null && !exists) {
                        text = AppState.getResourceString(R.string.imageViewer_imageMissing);
                    } else {
                        text = AppState.getResourceString(R.string.imageViewer_loading);
                    }
                    float textWidth = mainPaint.measureText(text);
                    canvas.drawText(text, swipeOffset.x + (viewWidth - textWidth) / 2.0F, (viewHeight - fontHeight) / 2.0F,
                            mainPaint);
                }
                Boolean marked = currentItem.cachedBool;
                if (marked != null && marked) {
                    int size = (int) Utils.dpToPx(photoSphereIconSizeDp);
                    getCrosshairImage().setBounds(getWidth() / 2 - size / 2, getHeight() / 2 - size / 2,
                            getWidth() / 2 + size / 2, getHeight() / 2 + size / 2);
                    if (AppState.showPhotoSphereIcon) {
                        getCrosshairImage().draw(canvas);
                    }
                }
            }
            TouchState state = touchState;
            if (state == TouchState.MOVE || state == TouchState.NONE || state == TouchState.ZOOM) {
                // next image sliding in from the right
                if (touchCurrentPoint.x - touchDownPoint.x < 0.0F && state != TouchState.ZOOM && snapAnimation == null) {
                    ThumbnailItem right = rightItem;
                    if (right != null) {
                        if (right.getBitmapFromCache(bitmapCache) != null) {
                            rightItem.imageMatrix.set(rightItem.drawMatrix);
                            // The right neighbour is placed one view width plus the gap to the
                            // right, moves with swipeOffset and is clipped to its own page.
                            rightItem.imageMatrix.postTranslate(viewWidth + pageGapPx, 0.0F);
                            rightItem.imageMatrix.postTranslate(swipeOffset.x, 0.0F);
                            canvas.save();
                            float x = swipeOffset.x;
                            canvas.clipRect(viewWidth + x + pageGapPx, 0.0F, viewWidth + x + viewWidth + pageGapPx,
                                    viewHeight, Region.Op.INTERSECT);
                            Bitmap bitmap = rightItem.getBitmapFromCache(bitmapCache);
                            drawCheckerForMatrix(mainPaint, canvas, rightItem.imageMatrix, bitmap.getWidth(),
                                    bitmap.getHeight());
                            canvas.drawBitmap(bitmap, rightItem.imageMatrix, mainPaint);
                            canvas.restore();
                        } else {
                            ThumbnailItem item = rightItem;
                            Boolean exists;
                            String text;
                            if (item.storageType == 0 && (exists = item.exists) != null && !exists) {
                                text = AppState.getResourceString(R.string.imageViewer_imageMissing);
                            } else {
                                text = AppState.getResourceString(R.string.imageViewer_loading);
                            }
                            float textWidth = mainPaint.measureText(text);
                            canvas.drawText(text, pageGapPx + viewWidth + swipeOffset.x + (viewWidth - textWidth) / 2.0F,
                                    (viewHeight - fontHeight) / 2.0F, mainPaint);
                        }
                        if (rightItem.hasLevel() && getCloseImage() != null) {
                            Drawable drawable = getCloseImage();
                            int left = Math.round(viewWidth + swipeOffset.x + viewWidth + pageGapPx
                                    - Utils.dpToPx(iconSizeDp));
                            drawable.setBounds(left, 0, Math.round(viewWidth + swipeOffset.x + viewWidth + pageGapPx),
                                    Math.round(Utils.dpToPx(iconSizeDp)));
                            getCloseImage().draw(canvas);
                        }
                        ThumbnailItem item = rightItem;
                        if (item != null && item.widthPx == 1) {
                            int half = (int) Utils.dpToPx(50.0F);
                            Rect rect = new Rect((int) (viewWidth / 2 + swipeOffset.x + viewWidth + pageGapPx - half),
                                    viewHeight / 2 - half,
                                    (int) (viewWidth / 2 + swipeOffset.x + viewWidth + pageGapPx + half),
                                    viewHeight / 2 + half);
                            getPlayImage().setBounds(rect);
                            getPlayImage().setAlpha(200);
                            getPlayImage().draw(canvas);
                        }
                    }
                }
                // previous image sliding in from the left
                if (touchCurrentPoint.x - touchDownPoint.x > 0.0F && touchState != TouchState.ZOOM && snapAnimation == null) {
                    ThumbnailItem left = leftItem;
                    if (left != null) {
                        if (left.getBitmapFromCache(bitmapCache) != null) {
                            leftItem.imageMatrix.set(leftItem.drawMatrix);
                            // Mirror of the right neighbour: one view width plus the gap to the
                            // left.
                            leftItem.imageMatrix.postTranslate(-(viewWidth + pageGapPx), 0.0F);
                            leftItem.imageMatrix.postTranslate(swipeOffset.x, 0.0F);
                            canvas.save();
                            float x = swipeOffset.x;
                            canvas.clipRect(x - (viewWidth + pageGapPx), 0.0F, viewWidth + x - (viewWidth + pageGapPx),
                                    viewHeight, Region.Op.INTERSECT);
                            Bitmap bitmap = leftItem.getBitmapFromCache(bitmapCache);
                            drawCheckerForMatrix(mainPaint, canvas, leftItem.imageMatrix, bitmap.getWidth(),
                                    bitmap.getHeight());
                            canvas.drawBitmap(bitmap, leftItem.imageMatrix, mainPaint);
                            canvas.restore();
                        } else {
                            ThumbnailItem item = leftItem;
                            Boolean exists;
                            String text;
                            if (item.storageType == 0 && (exists = item.exists) != null && !exists) {
                                text = AppState.getResourceString(R.string.imageViewer_imageMissing);
                            } else {
                                text = AppState.getResourceString(R.string.imageViewer_loading);
                            }
                            float textWidth = mainPaint.measureText(text);
                            canvas.drawText(text, -(pageGapPx + viewWidth) + swipeOffset.x + (viewWidth - textWidth) / 2.0F,
                                    (viewHeight - fontHeight) / 2.0F, mainPaint);
                        }
                        if (leftItem.hasLevel() && getCloseImage() != null) {
                            Drawable drawable = getCloseImage();
                            int leftBound = Math.round(viewWidth + swipeOffset.x - (viewWidth + pageGapPx)
                                    - Utils.dpToPx(iconSizeDp));
                            drawable.setBounds(leftBound, 0, Math.round(viewWidth + swipeOffset.x - (viewWidth + pageGapPx)),
                                    Math.round(Utils.dpToPx(iconSizeDp)));
                            getCloseImage().draw(canvas);
                        }
                        ThumbnailItem item = leftItem;
                        if (item != null && item.widthPx == 1) {
                            int half = (int) Utils.dpToPx(50.0F);
                            Rect rect = new Rect((int) (viewWidth / 2 + swipeOffset.x - (viewWidth + pageGapPx) - half),
                                    viewHeight / 2 - half,
                                    (int) (viewWidth / 2 + swipeOffset.x - (viewWidth + pageGapPx) + half),
                                    viewHeight / 2 + half);
                            getPlayImage().setBounds(rect);
                            getPlayImage().setAlpha(200);
                            getPlayImage().draw(canvas);
                        }
                    }
                }
            }
            drawExtras(canvas);
            drawZoomIndicator(canvas);
            return;
        } catch (Exception e) {
            throw Utils.wrapException(e);
        }
    }

    /**
     * Moves a cached bitmap to a new key without recycling it; nothing happens if oldKey has no
     * bitmap.
     */
    public void renameCacheKey(String oldKey, String newKey) {
        Bitmap bitmap = bitmapCache.get(oldKey);
        if (bitmap != null) {
            bitmapCache.remove(oldKey);
            bitmapCache.put(newKey, bitmap);
        }
    }

    /**
     * Draws a slideshow frame: the current image at oldAlpha shifted by oldOffset, then rightItem
     * as the incoming image at newAlpha shifted by newOffset.
     */
    public void drawTransition(Canvas canvas) {
        ThumbnailItem current = currentItem;
        if (current != null && current.getBitmapFromCache(bitmapCache) != null) {
            mainPaint.setAlpha((int) fadeState.oldAlpha);
            currentItem.imageMatrix.set(currentItem.drawMatrix);
            currentItem.imageMatrix.postTranslate(fadeState.oldOffset, 0.0F);
            drawCurrentImage(canvas, currentItem, true);
        }
        ThumbnailItem right = rightItem;
        if (right != null && right.getBitmapFromCache(bitmapCache) != null) {
            mainPaint.setAlpha((int) fadeState.newAlpha);
            rightItem.imageMatrix.set(rightItem.drawMatrix);
            rightItem.imageMatrix.postTranslate(fadeState.newOffset, 0.0F);
            canvas.drawBitmap(rightItem.getBitmapFromCache(bitmapCache), rightItem.imageMatrix, mainPaint);
        }
        drawExtras(canvas);
    }

    /**
     * Moves both matrices to the bounded, scale-limited version of imageMatrix; an item without a
     * bitmap is skipped.
     */
    public void refreshMatrix(ThumbnailItem item) {
        if (item == null) {
            return;
        }
        if (item.getBitmapFromCache(bitmapCache) == null) {
            return;
        }
        Matrix matrix = getBoundedMatrix(item, true);
        if (matrix != null) {
            item.imageMatrix.set(matrix);
            item.drawMatrix.set(matrix);
        }
    }

    // bitmaps that arrive before the first layout are applied in onSizeChanged
    public void onBitmapLoaded(Bitmap bitmap, String path, Point size, Boolean animated) {
        // viewWidth is still 0 before the first size change, when fit scales cannot be computed.
        // The queue is guarded by synchronizing on the list here and in onSizeChanged.
        if (viewWidth > 0) {
            applyLoadedBitmap(bitmap, path, size, animated);
        } else {
            synchronized (pendingBitmapRunnables) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ImageViewer.this.applyLoadedBitmap(bitmap, path, size, animated);
                    }
                };
                pendingBitmapRunnables.add(runnable);
            }
        }
    }

    /**
     * Removes the current bitmap from the cache without recycling it.
     */
    public void removeCurrentBitmap() {
        ThumbnailItem item = currentItem;
        if (item == null) {
            return;
        }
        bitmapCache.remove(item.path);
        invalidate();
    }

    /**
     * Stores a loaded bitmap for every window slot with that path. A first bitmap gets a fresh
     * fit. A replacement keeps the on-screen size, and the old bitmap is recycled inside the cache
     * lock. For the current item, tiles and zoom state are then refreshed, and playback starts
     * when animated is set.
     */
    public void applyLoadedBitmap(Bitmap bitmap, String path, Point size, Boolean animated) {
        if (activity.isFinishing()) {
            return;
        }
        if (bitmap == null) {
            return;
        }
        for (int i = 0; i < windowItems.size(); i++) {
            ThumbnailItem item = windowItems.get(i);
            if (item != null && item.path.equals(path)) {
                boolean replaced;
                synchronized (bitmapCache) {
                    Bitmap oldBitmap = bitmapCache.get(path);
                    bitmapCache.put(path, bitmap);
                    item.sizePoint.set(size.x, size.y);
                    if (oldBitmap != null) {
                        // keep the displayed size when a bitmap of another resolution replaces the old one
                        float ratio = (float) oldBitmap.getWidth() / bitmap.getWidth();
                        float translateX = getMatrixTranslateX(item.imageMatrix);
                        float translateY = getMatrixTranslateY(item.imageMatrix);
                        float scale = getMatrixScale(item.imageMatrix);
                        item.imageMatrix.reset();
                        // Example: an old 500-px bitmap at scale 4 covers 2000 px. The new 2000-px
                        // bitmap gives ratio 0.25 and scale 1, the same 2000 px at the same
                        // translation.
                        float newScale = scale * ratio;
                        item.imageMatrix.postScale(newScale, newScale);
                        item.imageMatrix.postTranslate(translateX, translateY);
                        // A running snap animation holds its own start and target scales, so those
                        // are rescaled instead of drawMatrix.
                        SnapAnimation animation = snapAnimation;
                        if (animation != null) {
                            animation.scaleBy(ratio);
                        } else {
                            float drawRatio = (float) oldBitmap.getWidth() / bitmap.getWidth();
                            float drawTranslateX = getMatrixTranslateX(item.drawMatrix);
                            float drawTranslateY = getMatrixTranslateY(item.drawMatrix);
                            float drawScale = getMatrixScale(item.drawMatrix);
                            item.drawMatrix.reset();
                            float newDrawScale = drawScale * drawRatio;
                            item.drawMatrix.postScale(newDrawScale, newDrawScale);
                            item.drawMatrix.postTranslate(drawTranslateX, drawTranslateY);
                        }
                        replaced = true;
                    } else {
                        replaced = false;
                    }
                    if (oldBitmap != bitmap && oldBitmap != null) {
                        oldBitmap.recycle();
                    }
                }
                if (!replaced) {
                    resetImageFit(item, AppState.allowUpscale);
                }
                // During a drag the pan is recomputed, so the new bitmap follows the finger at
                // once.
                if (touchState == TouchState.MOVE) {
                    applyPan(true);
                }
                invalidate();
            }
        }
        ThumbnailItem current = currentItem;
        if (current != null && path.equals(current.path)) {
            refreshImageInfo(false);
            updateZoomState();
        }
        // Playback uses the extension and display path of the current item.
        if (animated) {
            String extension = Utils.getExtension(currentItem.getDisplayPath());
            if (extension != null && ("." + extension.toLowerCase()).equals(".gif")) {
                loadGifDrawable(currentItem.getDisplayPath());
            } else if (extension != null && ("." + extension.toLowerCase()).equals(".webp")) {
                loadWebpDrawable(currentItem.getDisplayPath());
            }
        }
    }

    public Bitmap getCurrentBitmap() {
        ThumbnailItem item = currentItem;
        if (item != null && item.getBitmapFromCache(bitmapCache) != null) {
            return currentItem.getBitmapFromCache(bitmapCache);
        }
        return null;
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Built once: a square about 20 dp wide split into four squares, two in each of two colours,
     * which the shader repeats.
     */
    public Bitmap getCheckerBitmap() {
        int size = (int) (Utils.dpToPx(20.0F) / 4.0F * 4.0F);
        if (checkerBitmap == null) {
            checkerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(checkerBitmap);
            Paint paint = new Paint();
            paint.setColor(-1);
            float half = size / 2;
            canvas.drawRect(0.0F, 0.0F, half, half, paint);
            float full = size;
            canvas.drawRect(half, half, full, full, paint);
            paint.setColor(-2105377);
            canvas.drawRect(half, 0.0F, full, half, paint);
            canvas.drawRect(0.0F, half, half, full, paint);
        }
        return checkerBitmap;
    }

    /**
     * Animates the current image to the scale and centred position for imageFitMode, computed with
     * upscaling allowed, and replaces any running snap. Mode None changes nothing but still raises
     * fitModeChanged.
     */
    public void applyFitMode() {
        switch (imageFitMode) {
            case FitToScreen:
                {
                    ScaleOffset result = new ScaleOffset();
                    computeFitToScreen(currentItem, true, result);
                    delayHandler.removeCallbacks(snapAnimation);
                    SnapAnimation animation = snapAnimation = new SnapAnimation(result);
                    delayHandler.post(animation);
                    fitToScreen = true;
                    updateFitLock();
                    break;
                }
            case FillScreen:
                {
                    ScaleOffset result = new ScaleOffset();
                    computeFillScreen(currentItem, true, result);
                    delayHandler.removeCallbacks(snapAnimation);
                    SnapAnimation animation = snapAnimation = new SnapAnimation(result);
                    delayHandler.post(animation);
                    fitToScreen = false;
                    updateFitLock();
                    break;
                }
            case FullSize:
                {
                    ScaleOffset result = new ScaleOffset();
                    computeFullSize(currentItem, result);
                    delayHandler.removeCallbacks(snapAnimation);
                    SnapAnimation animation = snapAnimation = new SnapAnimation(result);
                    delayHandler.post(animation);
                    fitToScreen = false;
                    updateFitLock();
                    break;
                }
            default:
                break;
        }
        fitModeChanged = true;
        invalidate();
    }

    public BitmapShader getCheckerShader() {
        if (checkerShader == null) {
            Shader.TileMode mode;
            checkerShader = new BitmapShader(getCheckerBitmap(), mode = Shader.TileMode.REPEAT, mode);
        }
        return checkerShader;
    }

    public Matrix getCheckerMatrix() {
        if (checkerMatrix == null) {
            checkerMatrix = new Matrix();
        }
        return checkerMatrix;
    }

    /**
     * Both branches come to (view − size) / 2, because fitRect starts at 0: a 1000-px-wide image
     * in a 1080-px view gets 40, and a 2000-px one gets −460. A disabled axis gets 0.
     */
    public void computeCenterOffset(Bitmap bitmap, boolean horizontal, boolean vertical, float scale, ScaleOffset result) {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float offsetX = 0.0F;
        fitRect.set(0.0F, 0.0F, width, height);
        float rectHeight = fitRect.height();
        float rectWidth = fitRect.width();
        float offsetY;
        if (vertical) {
            float viewH = getHeight();
            offsetY = rectHeight < viewH ? (viewH - rectHeight) / 2.0F - fitRect.top : -(rectHeight - viewH) / 2.0F;
        } else {
            offsetY = 0.0F;
        }
        if (horizontal) {
            float viewW = getWidth();
            offsetX = rectWidth < viewW ? (viewW - rectWidth) / 2.0F - fitRect.left : -(rectWidth - viewW) / 2.0F;
        }
        result.offsetX = offsetX;
        result.offsetY = offsetY;
    }

    /**
     * Hides the system bars when the activity allows and wants it, otherwise lets the activity
     * update them.
     */
    public void applyFullScreenChange() {
        if (activity.canHideSystemBars() && activity.shouldHideSystemBars()) {
            ViewImageActivityOld host = activity;
            host.hideSystemBarsPending = true;
            host.hideSystemBars(true);
        } else {
            activity.updateSystemBars(true);
        }
    }

    @Override
    public void onRatingChanged(int rating) {
        setRating(rating);
    }

    /**
     * Removes and recycles under the cache lock, so a draw holding the same lock never sees a
     * recycled bitmap.
     */
    public void recycleCached(String path) {
        synchronized (bitmapCache) {
            Bitmap bitmap = bitmapCache.get(path);
            if (bitmap != null) {
                bitmapCache.remove(path);
                bitmap.recycle();
            }
        }
    }

    @Override
    public void onFavoriteChanged(boolean favorite) {
        setFavorite(favorite);
        activity.refreshInfo(true);
    }

    /**
     * Loaded once; drawn at the top right of items with a level, where a tap clears the level.
     */
    public BitmapDrawable getCloseImage() {
        if (closeImage == null) {
            closeImage = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.position_locked);
        }
        return closeImage;
    }

    /**
     * Removes the item and its cache entry without recycling, clamps currentIndex to the shorter
     * list and resets the view without a page change.
     */
    public void removeItemAt(int index) {
        if (items.size() <= index) {
            return;
        }
        ThumbnailItem item = items.get(index);
        bitmapCache.remove(item.path);
        items.remove(item);
        if (currentIndex >= items.size()) {
            currentIndex = items.size() - 1;
        }
        resetView(false, AppState.allowUpscale);
        invalidate();
    }

    /**
     * Width of the widest of four info labels in infoPaint, stored in infoTitleWidth by initView.
     */
    public float measureInfoWidth() {
        float fullPathWidth = infoPaint.measureText(activity.getString(R.string.infoFullPath));
        float max = Math.max(infoPaint.measureText(activity.getString(R.string.infoRating)), fullPathWidth);
        float max1 = Math.max(infoPaint.measureText(activity.getString(R.string.infoTags)), max);
        return Math.max(infoPaint.measureText(activity.getString(R.string.infoSize)), max1);
    }

    public void removeItems(ArrayList<ThumbnailItem> list) {
        for (ThumbnailItem item : list) {
            bitmapCache.remove(item.path);
            items.remove(item);
        }
        if (currentIndex >= items.size()) {
            currentIndex = items.size() - 1;
        }
        resetView(false, AppState.allowUpscale);
        invalidate();
    }

    public void clearAddressCallback() {
        activity.infoView.addressCallback = null;
    }

    public void updateActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            ThumbnailItem item = currentItem;
            if (item != null) {
                actionBar.setTitle(item.mimeName);
            }
        }
    }

    public BitmapDrawable getCrosshairImage() {
        if (crosshairImage == null) {
            crosshairImage = ThumbnailFactory.createSizedIcon(activity, R.raw.svg_photo_sphere, -3355444,
                    (int) Utils.dpToPx(photoSphereIconSizeDp));
        }
        return crosshairImage;
    }

    /**
     * zoomable gates tile drawing and lets drawCurrentImage skip the bitmap once all tiles are
     * loaded. It is set when the bitmap is shown enlarged (scale above 1), no gesture or page
     * animation runs, and the decoded bitmap is smaller than the original. Example: a 1000-px
     * bitmap of a 4000-px image at scale 2 is zoomable. The medium loader also gets the current
     * path as priority.
     */
    public void updateZoomState() {
        zoomable = false;
        ThumbnailItem item = currentItem;
        if (item == null) {
            return;
        }
        Bitmap bitmap = item.getBitmapFromCache(bitmapCache);
        if (bitmap != null) {
            zoomable = getMatrixScale(currentItem.imageMatrix) > 1.0F && touchState == TouchState.NONE && !isSwiping
                    && !isSnappingBack;
            needsInfoRefresh = true;
            if (currentItem.sizePoint.x <= bitmap.getWidth() && currentItem.sizePoint.y <= bitmap.getHeight()) {
                zoomable = false;
            }
        }
        ImageLoaderThread loader = mediumResLoader;
        if (loader != null) {
            loader.setPriorityPath(currentItem.path);
        }
    }

    public BitmapDrawable getPlayImage() {
        if (playImage == null) {
            playImage = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.media_play_blue);
        }
        return playImage;
    }

    public void setDragZoomFlag(boolean enabled) {
        zoomable = enabled;
    }

    /**
     * Restores a stored position for non-hidden items, then fits them. Without a level, it fills
     * when zoomModeSetting is not 1 and fits otherwise. With a level and a bitmap, the scale is
     * level over bitmap width (level 3000 with a 1000-px bitmap gives 3), offset by the stored
     * zoom position and then bounded.
     */
    public void resetImageFit(ThumbnailItem item, boolean allowUpscale) {
        if (item == null) {
            return;
        }
        if (!item.hidden) {
            AppState.storageHelper.loadImagePosition(item);
        }
        if (!item.hasLevel()) {
            if (AppState.zoomModeSetting != 1) {
                fillImageToScreen(item, allowUpscale);
                updateFitLock();
            } else {
                fitImageToScreen(item, allowUpscale);
            }
        } else if (item.getBitmapFromCache(bitmapCache) != null) {
            float scale = (float) item.getLevel() / item.getBitmapFromCache(bitmapCache).getWidth();
            item.drawMatrix.reset();
            item.drawMatrix.postScale(scale, scale);
            item.drawMatrix.postTranslate(item.getZoomX(), item.getZoomY());
            item.imageMatrix.set(item.drawMatrix);
            refreshMatrix(item);
        }
    }

    /**
     * Starts a new thread on each call.
     */
    public void loadAdditionalInfo(String path, ThumbnailItem item) {
        AdditionalInfoLoader loader = new AdditionalInfoLoader(path, item);
        new Thread(loader).start();
    }

    /**
     * Pushes the current item's info, favourite, rating, remote and linked state to the activity's
     * views. Storage types 0 and 3 count as not remote.
     */
    public void updateInfoUI() {
        ViewImageActivityOld host = activity;
        host.updateInfo(currentItem);
        ThumbnailItem item = currentItem;
        if (item != null) {
            Integer favorite = item.levelValue;
            if (favorite != null) {
                activity.ratingView.setFavorite(favorite.intValue() == 1);
            }
        }
        ThumbnailItem current = currentItem;
        if (current != null) {
            activity.ratingView.setRating((int) current.rating);
            RatingAndFavoriteView view = activity.ratingView;
            int storageType = currentItem.storageType;
            view.setRemote(storageType != 0 && storageType != 3);
            activity.ratingView.setLinked(currentItem.linkedId != 0L);
        }
        activity.ratingView.invalidate();
        activity.infoView.invalidate();
    }

    /**
     * Reads only the x scale entry, which equals the zoom while the matrix has no rotation or
     * skew. It shares the matrixValues array with the translate getters, so calls must stay on one
     * thread.
     */
    public float getMatrixScale(Matrix matrix) {
        matrix.getValues(matrixValues);
        return matrixValues[0];
    }

    /**
     * A square of twice buttonSizePx centred in the view and shifted by swipeOffset.x, so it moves
     * with the page.
     */
    public void computePlayButtonRect(Rect rect) {
        int width = viewWidth;
        float centerX = width / 2;
        float offsetX = swipeOffset.x;
        int half = ImageViewer.buttonSizePx;
        int height = viewHeight;
        rect.set((int) (centerX + offsetX - half), height / 2 - half, (int) (width / 2 + offsetX + half), height / 2 + half);
    }

    /**
     * closeScale reaches its floor of 0.5 after a 510-px drag. Below that distance the close
     * animation runs; at the floor, or with no close drag, the activity finishes at once.
     */
    public void finishOrSlideAway() {
        if (closeScale > 0.5F) {
            new CloseAnimation(this).start();
        } else {
            activity.finish();
        }
    }

    /**
     * Sets a default maximum bitmap size on the first draw. It then draws either the normal view
     * or, during a slideshow, the transition frame, with the brightness box on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (AppState.maxBitmapSize == -1) {
            AppState.maxBitmapSize = 2048;
            PreferencesWriter.initMaxBitmapSize(activity);
        }
        Activity host = activity;
        if (host == null) {
            return;
        }
        if (canvas == null) {
            return;
        }
        if (host.isFinishing()) {
            return;
        }
        if (!activity.slideshowRunning) {
            try {
                drawImageContent(canvas);
            } catch (Exception e) {
                AppState.lastSearchText = AppState.lastSearchText + ", onDraw";
                throw Utils.wrapException(e);
            }
        } else {
            drawTransition(canvas);
        }
        drawBrightnessOverlay(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Most scale calculations read viewWidth and viewHeight rather than getWidth(); they are
        // set here and in onSizeChanged.
        viewWidth = right - left;
        viewHeight = bottom - top;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Re-applies matrices for the new size. With keepZoomOnResize, the current image is refitted
     * only when fitted, otherwise left as is; without it, the image is moved into bounds. Both
     * neighbours are bounded. Bitmap applications queued before layout are then posted.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        boolean keepZoom = keepZoomOnResize;
        if (keepZoom && fitToScreen) {
            fitImageToScreen(currentItem, AppState.allowUpscale);
        } else if (!keepZoom) {
            refreshMatrix(currentItem);
        }
        refreshMatrix(leftItem);
        refreshMatrix(rightItem);
        invalidate();
        synchronized (pendingBitmapRunnables) {
            for (Runnable runnable : pendingBitmapRunnables) {
                mainHandler.post(runnable);
            }
            pendingBitmapRunnables.clear();
        }
    }

    /**
     * Runs a gesture state machine in touchState after the gesture helper has seen the event. DOWN
     * cancels animations and records the start; MOVE chooses brightness, one-finger zoom, close,
     * pan or pinch; UP swipes, snaps back, flings or settles the zoom; POINTER_DOWN starts a
     * pinch. Exceptions are caught and the event is still reported as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction() & 0xff;
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP) {
                    fingerDown = false;
                    // A finger lifting during a double tap runs the pending confirmation at once
                    // instead of after 200 ms.
                    if (doubleTapDown) {
                        mainHandler.removeCallbacks(singleTapRunnable);
                        mainHandler.post(singleTapRunnable);
                    }
                    doubleTapDown = false;
                }
            } else {
                fingerDown = true;
            }
            // Events the gesture helper consumes skip the state machine below.
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
            int actionMasked = event.getAction() & 0xff;
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                event.getActionIndex();
                touchDownPoint.set(0.0F, 0.0F);
                swipeOffset.set(0.0F, 0.0F);
                touchCurrentPoint.set(0.0F, 0.0F);
                // A new touch stops snaps and flings and leaves the image where it was, moved back
                // into bounds.
                SnapAnimation snap = snapAnimation;
                if (snap != null || flingAnimation != null) {
                    if (snap != null) {
                        delayHandler.removeCallbacks(snap);
                    }
                    FlingAnimation fling = flingAnimation;
                    if (fling != null) {
                        delayHandler.removeCallbacks(fling);
                    }
                    snapAnimation = null;
                    flingAnimation = null;
                    ThumbnailItem item = currentItem;
                    if (item != null) {
                        Matrix matrix = getBoundedMatrix(item, true);
                        if (matrix != null) {
                            currentItem.imageMatrix.set(matrix);
                            currentItem.drawMatrix.set(matrix);
                        }
                    }
                }
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                VelocityTracker tracker = velocityTracker;
                if (tracker != null) {
                    tracker.addMovement(event);
                }
                // Touching during a slideshow transition cancels it and completes the page change
                // immediately.
                if (fadeActive) {
                    fadeActive = false;
                    delayHandler.removeCallbacks(crossFadeRunnable);
                    delayHandler.removeCallbacks(slideRunnable);
                    delayHandler.removeCallbacks(slideFadeRunnable);
                    resetView(true, true);
                    invalidate();
                }
                // end() runs the swipe animator's end listener, so a swipe in progress completes
                // its page change before the new touch starts.
                ValueAnimator animator = flingAnimator;
                if (animator != null) {
                    animator.end();
                    flingAnimator = null;
                }
                touchDownPoint.x = event.getX();
                touchDownPoint.y = event.getY();
                touchCurrentPoint.x = event.getX();
                touchCurrentPoint.y = event.getY();
                touchState = TouchState.NONE;
                updateZoomState();
            } else if (actionMasked == MotionEvent.ACTION_UP) {
                if (touchState == TouchState.ONE_FINGER_CLOSING_ACTIVITY) {
                    finishOrSlideAway();
                    return true;
                }
                if (isThreeFingerTap(event)) {
                    activity.finish();
                    return true;
                }
                VelocityTracker tracker = velocityTracker;
                float xVelocity;
                float yVelocity;
                if (tracker != null) {
                    tracker.addMovement(event);
                    // Velocities are in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    xVelocity = velocityTracker.getXVelocity();
                    yVelocity = velocityTracker.getYVelocity();
                } else {
                    xVelocity = 0.0F;
                    yVelocity = 0.0F;
                }
                TouchState state = touchState;
                if (state == TouchState.MOVE) {
                    touchState = TouchState.NONE;
                    // Slot 2 of windowItems is the current item.
                    ThumbnailItem item = windowItems.get(2);
                    if (item != null) {
                        computeDragOffset(item, 1.0F);
                        if (item.getBitmapFromCache(bitmapCache) != null) {
                            item.getBitmapFromCache(bitmapCache).getWidth();
                            getMatrixScale(item.imageMatrix);
                        }
                        float height;
                        if (item.getBitmapFromCache(bitmapCache) != null) {
                            height = item.getBitmapFromCache(bitmapCache).getHeight() * getMatrixScale(item.imageMatrix);
                        } else {
                            height = 0.0F;
                        }
                        // Swipe handling applies when there is a swipe offset and the image is not
                        // taller than the view, the offset passed the threshold, or the item has a
                        // level. A page change needs the threshold plus over 100 px/s, or over
                        // 1000 px/s alone, in the same direction as the drag.
                        if (Math.abs(swipeOffset.x) != 0.0F && (!(height > viewHeight)
                                || !(Math.abs(swipeOffset.x) < getSwipeThreshold()) || currentItem.hasLevel())) {
                            boolean swiped = false;
                            if (Math.abs(swipeOffset.x) > getSwipeThreshold() && Math.abs(xVelocity) > 100.0F
                                    || Math.abs(xVelocity) > 1000.0F) {
                                float deltaX = touchCurrentPoint.x - touchDownPoint.x;
                                if (deltaX < 0.0F && xVelocity < 0.0F || deltaX > 0.0F && xVelocity > 0.0F) {
                                    startSwipe(deltaX < 0.0F);
                                    swiped = true;
                                }
                            }
                            if (!swiped) {
                                // not far or fast enough: move back to the current image
                                animStartTime = System.currentTimeMillis();
                                lastAnimTime = System.currentTimeMillis();
                                swipeDirection = 1;
                                if (touchCurrentPoint.x - touchDownPoint.x < 0.0F) {
                                    swipeDirection = -1;
                                }
                                isSnappingBack = true;
                                snapBack();
                            }
                        } else {
                            // A fling needs over 500 px/s on either axis, an unlocked image and
                            // something to move. Otherwise the image snaps to its bounded
                            // position.
                            if ((Math.abs(xVelocity) > 500.0F || Math.abs(yVelocity) > 500.0F) && !fitLocked
                                    && (height > viewHeight || swipeOffset.x != 0.0F || swipeOffset.y != 0.0F
                                            || panOffset.x != 0.0F || panOffset.y != 0.0F)) {
                                delayHandler.removeCallbacks(flingAnimation);
                                flingAnimation = null;
                                FlingAnimation fling = flingAnimation = new FlingAnimation(xVelocity, yVelocity);
                                delayHandler.post(fling);
                                touchDownPoint.set(0.0F, 0.0F);
                                touchCurrentPoint.set(0.0F, 0.0F);
                            } else {
                                Matrix matrix = getBoundedMatrix(item, true);
                                if (matrix != null) {
                                    ScaleOffset target = new ScaleOffset();
                                    target.scale = getMatrixScale(matrix);
                                    target.offsetX = getMatrixTranslateX(matrix);
                                    target.offsetY = getMatrixTranslateY(matrix);
                                    delayHandler.removeCallbacks(snapAnimation);
                                    SnapAnimation animation = snapAnimation = new SnapAnimation(target);
                                    delayHandler.post(animation);
                                } else {
                                    updateZoomState();
                                }
                            }
                        }
                    }
                    invalidate();
                } else if (state != TouchState.ZOOM && state != TouchState.ONE_FINGER_ZOOM) {
                    if (state == TouchState.SETTING_BRIGHTNESS) {
                        touchState = TouchState.NONE;
                        invalidate();
                        saveBrightnessIfChanged();
                    }
                } else {
                    // End of a pinch or one-finger zoom: the zoom is committed and snapped into
                    // bounds, the indicator starts fading from full alpha, and tiles reload for
                    // the new scale.
                    touchState = TouchState.NONE;
                    fitToScreen = false;
                    if (windowItems.size() <= 0) {
                        return true;
                    }
                    ThumbnailItem item = windowItems.get(2);
                    if (item != null && item.getBitmapFromCache(bitmapCache) != null) {
                        item.drawMatrix.set(item.imageMatrix);
                        Matrix matrix = getBoundedMatrix(item, true);
                        if (matrix != null) {
                            ScaleOffset target = new ScaleOffset();
                            target.scale = getMatrixScale(matrix);
                            target.offsetX = getMatrixTranslateX(matrix);
                            target.offsetY = getMatrixTranslateY(matrix);
                            delayHandler.removeCallbacks(snapAnimation);
                            SnapAnimation animation = snapAnimation = new SnapAnimation(target);
                            delayHandler.post(animation);
                        }
                    }
                    delayHandler.removeCallbacks(getZoomIndicatorFadeIn());
                    delayHandler.removeCallbacks(zoomIndicatorFadeOut);
                    zoomIndicatorAlpha = 255;
                    delayHandler.postDelayed(zoomIndicatorFadeOut, 10L);
                    needsTileRefresh = true;
                    invalidate();
                    updateZoomState();
                    updateFitLock();
                }
                VelocityTracker finishedTracker = velocityTracker;
                if (finishedTracker != null) {
                    finishedTracker.recycle();
                    velocityTracker = null;
                }
            } else if (actionMasked == MotionEvent.ACTION_MOVE) {
                fitModeChanged = false;
                VelocityTracker tracker = velocityTracker;
                if (tracker != null) {
                    tracker.addMovement(event);
                }
                touchCurrentPoint.set(event.getX(), event.getY());
                // A vertical move past the slop that started in the left third of the view, with
                // the setting on, adjusts brightness. The start point is reset, so the value
                // changes from here.
                if (touchState == TouchState.NONE && Math.abs(touchCurrentPoint.y - touchDownPoint.y) > touchSlop
                        && touchDownPoint.x < viewWidth / 3.0F && AppState.brightnessGesture) {
                    // vertical drag on the left third of the screen changes the brightness
                    touchState = TouchState.SETTING_BRIGHTNESS;
                    startBrightness = getScreenBrightness();
                    touchDownPoint.set(event.getX(), event.getY());
                } else if (touchState == TouchState.NONE && doubleTapDown) {
                    if (currentItem != null && currentItem.hasLevel()) {
                        return true;
                    }
                    if (Utils.distance(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY()) > dragThreshold) {
                        touchState = TouchState.ONE_FINGER_ZOOM;
                        fitToScreen = false;
                        touchDownPoint.set(event.getX(), event.getY());
                        zoomMode = ZoomMode.Zooming;
                        delayHandler.removeCallbacks(getZoomIndicatorFadeIn());
                        delayHandler.removeCallbacks(zoomIndicatorFadeOut);
                        delayHandler.postDelayed(getZoomIndicatorFadeIn(), 10L);
                        mainHandler.removeCallbacks(singleTapRunnable);
                        singleTapRunnable = null;
                        updateFitLock();
                        updateZoomState();
                    }
                } else if (touchState == TouchState.NONE && !mainHandler.hasMessages(doubleTapMessage)) {
                    if (Utils.distance(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY()) > touchSlop
                            && snapAnimation == null && flingAnimation == null) {
                        touchCurrentPoint.x = event.getX();
                        touchCurrentPoint.y = event.getY();
                        // A mostly vertical drag, when the image fits and swipe-down close is on,
                        // can only start closing, and only downward. Any other drag becomes MOVE,
                        // restarting from this point so the image does not jump by the slop.
                        if (!(Math.abs(touchCurrentPoint.y - touchDownPoint.y) < Math.abs(touchCurrentPoint.x - touchDownPoint.x))
                                && fitsInView() && AppState.swipeDownToClose) {
                            if (touchCurrentPoint.y > touchDownPoint.y && canSwipeToClose()) {
                                touchState = TouchState.ONE_FINGER_CLOSING_ACTIVITY;
                            }
                        } else {
                            touchDownPoint.x = event.getX();
                            touchDownPoint.y = event.getY();
                            touchState = TouchState.MOVE;
                            updateZoomState();
                        }
                    }
                } else if (touchState == TouchState.SETTING_BRIGHTNESS) {
                    // Dragging up raises brightness: 200 px up adds 0.2 to the start value.
                    adjustBrightness(-((event.getY() - touchDownPoint.y) / 1000.0F));
                } else if (touchState == TouchState.ONE_FINGER_CLOSING_ACTIVITY) {
                    double distance = Utils.distance(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY());
                    // Scale and background alpha both fall as 1 − distance / 1020, floored at 0.5;
                    // a 255-px drag gives 0.75 for both.
                    closeScale = Math.max((float) (1.0 - distance / 4.0 / 255.0), 0.5F);
                    float offset = closeOffset = (float) distance;
                    currentItem.imageMatrix.set(currentItem.drawMatrix);
                    currentItem.imageMatrix.postScale(closeScale, closeScale, viewWidth / 2.0F, viewHeight / 2.0F);
                    currentItem.imageMatrix.postTranslate(0.0F, closeOffset);
                    if ((closeAlpha = (255.0F - offset / 4.0F) / 255.0F) < 0.5) {
                        closeAlpha = 0.5F;
                    }
                    activity.findViewById(R.id.drawer_layout).setAlpha(closeAlpha);
                    invalidate();
                } else if (touchState == TouchState.MOVE) {
                    touchCurrentPoint.x = event.getX();
                    touchCurrentPoint.y = event.getY();
                    applyPan(true);
                    invalidate();
                } else if (touchState == TouchState.ONE_FINGER_ZOOM) {
                    userZoomed = true;
                    fitToScreen = false;
                    zoomMode = ZoomMode.Zooming;
                    ThumbnailItem item = windowItems.get(2);
                    if (item != null && item.getBitmapFromCache(bitmapCache) != null) {
                        float deltaY = event.getY(0) - touchDownPoint.y;
                        pinchCenter.set(touchDownPoint);
                        item.imageMatrix.set(item.drawMatrix);
                        // Dragging down zooms in by 1 + dy/500 and dragging up zooms out by 1 −
                        // |dy|/500, about the original touch point: +250 px gives 1.5 and −250 px
                        // gives 0.5. clampScale replaces results beyond the limits, including
                        // negative factors from long upward drags.
                        double scale = clampScale(clampScale(deltaY <= 0.0F ? (double) (1.0F - Math.abs(deltaY) / 500.0F)
                                : Math.abs(deltaY) / 500.0F + 1.0F, item, true), item, false);
                        float scaleF = (float) scale;
                        item.imageMatrix.postScale(scaleF, scaleF, pinchCenter.x, pinchCenter.y);
                        invalidate();
                    }
                } else if (touchState == TouchState.ZOOM) {
                    userZoomed = true;
                    if (event.getPointerCount() > 1) {
                        ThumbnailItem item = windowItems.get(2);
                        if (item != null && item.getBitmapFromCache(bitmapCache) != null) {
                            double distance = getPinchDistance(event);
                            if (distance > touchSlop) {
                                swipeOffset.set(0.0F, 0.0F);
                                computeMidpoint(pinchMidPoint, event);
                                touchCurrentPoint.set(pinchMidPoint);
                                // Scale is the finger distance over the starting distance,
                                // clamped. The image scales about the starting centre and also
                                // follows the drift of the midpoint.
                                double scale = clampScale(distance / pinchDistance, item, true);
                                zoomMatrix.reset();
                                zoomMatrix.set(item.drawMatrix);
                                float scaleF = (float) scale;
                                zoomMatrix.postScale(scaleF, scaleF, pinchCenter.x, pinchCenter.y);
                                clampZoomOffset(currentItem, zoomMatrix);
                                item.imageMatrix.set(item.drawMatrix);
                                item.imageMatrix.postScale(scaleF, scaleF, pinchCenter.x, pinchCenter.y);
                                item.imageMatrix.postTranslate(touchCurrentPoint.x - touchDownPoint.x,
                                        touchCurrentPoint.y - touchDownPoint.y);
                                invalidate();
                            }
                        }
                    }
                }
            } else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                event.getActionIndex();
                // A pinch can begin only from the idle state, and items with a level decline
                // multi-touch.
                if (touchState != TouchState.NONE) {
                    return true;
                }
                ThumbnailItem current = currentItem;
                if (current != null && current.hasLevel()) {
                    return false;
                }
                // A second finger closer than the slop does not start a pinch.
                if ((pinchDistance = getPinchDistance(event)) > touchSlop) {
                    ThumbnailItem item = windowItems.get(2);
                    if (item != null && item.getBitmapFromCache(bitmapCache) != null) {
                        computeMidpoint(pinchCenter, event);
                        touchDownPoint.set(pinchCenter);
                        touchState = TouchState.ZOOM;
                        zoomMode = ZoomMode.Zooming;
                        fitLocked = false;
                        delayHandler.removeCallbacks(getZoomIndicatorFadeIn());
                        delayHandler.removeCallbacks(zoomIndicatorFadeOut);
                        delayHandler.postDelayed(getZoomIndicatorFadeIn(), 10L);
                    }
                }
                updateZoomState();
            } else if (actionMasked == MotionEvent.ACTION_POINTER_UP && isThreeFingerTap(event)) {
                activity.finish();
                return true;
            }
        } catch (Exception e) {}
        return true;
    }

    // animates the swipe to the neighbouring image
    public void startFlingAnimation() {
        ThumbnailItem item = currentItem;
        if (item == null) {
            return;
        }
        // Distance to travel so the current image leaves the view: the screen width, or more when
        // the panned image extends further. Example: with direction -1, a 2000-px image at
        // translateX -500 has its right edge at 1500, so the finger point animates to downX −
        // (1500 + pageGapPx). Locked or level images travel one view width.
        float width = item.getBitmapFromCache(bitmapCache) != null
                ? currentItem.getBitmapFromCache(bitmapCache).getWidth() * getMatrixScale(currentItem.drawMatrix)
                : viewWidth;
        float translateX = getMatrixTranslateX(currentItem.drawMatrix);
        int distance;
        if (!currentItem.hasLevel() && !fitLocked) {
            int screenWidth = viewWidth;
            float screenWidthF = screenWidth;
            if (swipeDirection == 1) {
                width = -translateX;
                translateX = screenWidth;
            }
            distance = (int) Math.max(screenWidthF, width + translateX);
        } else {
            distance = viewWidth;
        }
        int[] values = new int[2];
        int target = (int) (swipeDirection * (distance + pageGapPx) + touchDownPoint.x);
        values[0] = (int) touchCurrentPoint.x;
        values[1] = target;
        (flingAnimator = ValueAnimator.ofInt(values)).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                touchCurrentPoint.x = target;
                applyPan(true);
                invalidate();
                flingAnimator = null;
                stopAnimation();
                resetView(true, true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                touchCurrentPoint.x = ((Integer) animation.getAnimatedValue()).intValue();
                applyPan(true);
                invalidate();
            }
        });
        flingAnimator.setDuration(AppState.swipeAnimationDuration);
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        flingAnimator.setInterpolator(decelerateInterpolator);
        flingAnimator.start();
    }

    /**
     * Applies AppState.fullScreen, which onLongPress flips beforehand, to the activity's bars,
     * overlays and background.
     */
    public void toggleFullScreen(boolean animate) {
        if (AppState.fullScreen) {
            activity.enterFullScreen(false);
        } else {
            activity.exitFullScreen(false);
        }
        activity.updateOverlays();
        activity.setBottomBarVisible(Boolean.FALSE);
        activity.updateBackground();
        applyFullScreenChange();
        invalidate();
    }

    /**
     * Selected items, sorted by AppState's sort order.
     */
    public ArrayList<ThumbnailItem> getSelectedItems() {
        ArrayList<ThumbnailItem> list = new ArrayList<>();
        for (ThumbnailItem item : items) {
            if (item.isSelected()) {
                list.add(item);
            }
        }
        AppState.sortBySortOrder(list);
        return list;
    }

    // animates the image back to its position after an incomplete swipe
    public void snapBack() {
        // Runs swipeOffset.x back to 0 over 300 ms. applyPan(false) keeps the pan part of the
        // drag, and the final reset keeps the current index.
        ValueAnimator animator = ValueAnimator.ofInt((int) swipeOffset.x, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                swipeOffset.x = 0.0F;
                applyPan(false);
                invalidate();
                flingAnimator = null;
                resetView(false, false);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                swipeOffset.x = ((Integer) animation.getAnimatedValue()).intValue();
                applyPan(false);
                invalidate();
            }
        });
        animator.setDuration(300L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Advances fit to screen, then fill screen, then full size, then back to fit, and sets the
     * matching indicator label; None is left unchanged.
     */
    public void cycleFitMode() {
        switch (imageFitMode) {
            case FitToScreen:
                imageFitMode = FitMode.FillScreen;
                zoomMode = ZoomMode.FillScreen;
                break;
            case FillScreen:
                imageFitMode = FitMode.FullSize;
                zoomMode = ZoomMode.FullSize;
                break;
            case FullSize:
                imageFitMode = FitMode.FitToScreen;
                zoomMode = ZoomMode.FitToScreen;
                break;
            default:
                break;
        }
    }

    /**
     * Low-resolution requests go to the low loader. Other resolutions go to the medium loader,
     * preceded by a low-resolution request when fadeIn and AppState.showLowResFirst are both set.
     */
    public void requestLoad(String path, int rotation, String pathTag, ImageView view, boolean fadeIn,
            Utils.ResolutionType resolutionType, int widthPx, ThumbnailItem item) {
        Utils.ResolutionType lowResolution = Utils.ResolutionType.irtLowResolution;
        if (resolutionType == lowResolution) {
            lowResLoader.enqueue(path, rotation, pathTag, view, fadeIn, resolutionType, widthPx, item);
        } else {
            if (fadeIn && AppState.showLowResFirst) {
                lowResLoader.enqueue(path, rotation, pathTag, view, fadeIn, lowResolution, widthPx, item);
            }
            mediumResLoader.enqueue(path, rotation, pathTag, view, fadeIn, resolutionType, widthPx, item);
        }
    }

    /**
     * Index 2 of Matrix.getValues is the x translation; getMatrixTranslateY reads index 5, the y
     * translation.
     */
    public float getMatrixTranslateX(Matrix matrix) {
        matrix.getValues(matrixValues);
        return matrixValues[2];
    }

    /**
     * swipeLeft means the finger moved left. That gives direction -1, which resetViewState turns
     * into currentIndex + 1.
     */
    public void startSwipe(boolean swipeLeft) {
        animStartTime = System.currentTimeMillis();
        lastAnimTime = System.currentTimeMillis();
        swipeDirection = 1;
        if (swipeLeft) {
            swipeDirection = -1;
        }
        isSwiping = true;
        startFlingAnimation();
    }

    /**
     * Walks the original size in tile-size steps and asks the cache about each tile: 5000×3000
     * with 1024-px tiles checks 5 × 3 tiles.
     */
    public boolean isAllTilesLoaded(int width, int height) {
        int tileX = -1;
        for (int x = 0; x < width; x += tileReader.cache.getTileSize()) {
            tileX++;
            int tileY = -1;
            for (int y = 0; y < height; y += tileReader.cache.getTileSize()) {
                tileY++;
                if (!tileReader.cache.isTileLoaded(tileX, tileY)) {
                    return false;
                }
            }
        }
        return true;
    }

    public float getMatrixTranslateY(Matrix matrix) {
        matrix.getValues(matrixValues);
        return matrixValues[5];
    }

    /**
     * Lets the info view react once the address lookup has finished.
     */
    public void notifyAddressLoaded() {
        AddressCallback callback = activity.infoView.addressCallback;
        if (callback != null) {
            callback.onAddressLoaded();
        }
    }

    // returns a copy of the image matrix moved (and optionally scaled) back into the view
    public Matrix getBoundedMatrix(ThumbnailItem item, boolean limitScale) {
        // Below the smallest fit scale (without upscaling) and with limitScale set, the image is
        // reset to that scale and centred, which also sets fitToScreen. Otherwise an axis smaller
        // than the view is centred, and a larger one loses any gap at its edges. Example: a
        // 2000-px-wide image at translateX -1000 in a 1080-px view ends at 1000, so it moves right
        // by 80.
        if (item == null) {
            return null;
        }
        if (item.getBitmapFromCache(bitmapCache) == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.set(item.imageMatrix);
        float scale = getMatrixScale(matrix);
        float minScale = fitScale(item.getBitmapFromCache(bitmapCache), item.sizePoint, false);
        if (limitScale && scale < minScale) {
            matrix.reset();
            matrix.postScale(minScale, minScale);
            centerMatrix(item.getBitmapFromCache(bitmapCache), true, true, minScale, matrix);
            fitToScreen = true;
            updateFitLock();
        } else {
            float width = item.getBitmapFromCache(bitmapCache).getWidth() * getMatrixScale(matrix);
            float height = item.getBitmapFromCache(bitmapCache).getHeight() * getMatrixScale(matrix);
            if (width < viewWidth) {
                matrix.postTranslate(-getMatrixTranslateX(matrix), 0.0F);
                centerMatrix(item.getBitmapFromCache(bitmapCache), true, false, getMatrixScale(matrix), matrix);
            } else {
                getMatrixTranslateX(matrix);
                if (getMatrixTranslateX(matrix) > 0.0F) {
                    matrix.postTranslate(-getMatrixTranslateX(matrix), 0.0F);
                } else if (width < viewWidth - getMatrixTranslateX(matrix)) {
                    matrix.postTranslate(-(width - (viewWidth - getMatrixTranslateX(matrix))), 0.0F);
                }
            }
            if (height < viewHeight) {
                matrix.postTranslate(0.0F, -getMatrixTranslateY(matrix));
                centerMatrix(item.getBitmapFromCache(bitmapCache), false, true, getMatrixScale(matrix), matrix);
            } else {
                getMatrixTranslateY(matrix);
                if (getMatrixTranslateY(matrix) > 0.0F) {
                    matrix.postTranslate(0.0F, -getMatrixTranslateY(matrix));
                } else if (height < viewHeight - getMatrixTranslateY(matrix)) {
                    matrix.postTranslate(0.0F, -(height - (viewHeight - getMatrixTranslateY(matrix))));
                }
            }
        }
        return matrix;
    }

    /**
     * Scales by 1.5 about the view centre and commits both matrices without clampScale or
     * getBoundedMatrix; zoomOut does the same with 0.7.
     */
    public void zoomIn() {
        ThumbnailItem item = currentItem;
        if (item == null) {
            return;
        }
        float scale = 1.5F;
        currentItem.imageMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
        currentItem.drawMatrix.set(currentItem.imageMatrix);
        invalidate();
    }

    /**
     * Adds the centring offset to whatever translation the matrix already has, so callers first
     * clear the translation on the centred axis.
     */
    public void centerMatrix(Bitmap bitmap, boolean horizontal, boolean vertical, float scale, Matrix matrix) {
        ScaleOffset result = new ScaleOffset();
        computeCenterOffset(bitmap, horizontal, vertical, scale, result);
        matrix.postTranslate(result.offsetX, result.offsetY);
    }

    /**
     * True as soon as any item is selected.
     */
    public boolean hasFavorite() {
        for (ThumbnailItem item : items) {
            if (item.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void zoomOut() {
        ThumbnailItem item = currentItem;
        if (item == null) {
            return;
        }
        float scale = 0.7F;
        currentItem.imageMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
        currentItem.drawMatrix.set(currentItem.imageMatrix);
        invalidate();
    }

    /**
     * Loads with bitmap requests enabled.
     */
    public void setCurrent(int index, boolean resetFit) {
        loadImageAt(index, resetFit, true);
    }

    /**
     * Decodes the frames of a GIF file into one reused bitmap and invalidates the view after each
     * frame, until stopRequested is set. Every exit from run ends by setting finished, which
     * stopAnimation waits for.
     */
    public class GifDecodeThread extends Thread {
        private Bitmap frameBitmap;
        GifDecoder gifDecoder;
        public boolean stopRequested = false;
        public boolean finished = false;
        public String path;

        public GifDecodeThread(String path) {
            this.path = path;
        }

        // sleeps the rest of the frame duration in small steps so a stop request is noticed quickly
        private void waitForNextFrame(int delay, long lastTime) {
            // A non-positive frame duration counts as 100 ms, minus the time since lastTime: a
            // 120-ms frame with 30 ms already spent sleeps 50 ms and then 40 ms. An interrupt ends
            // the wait early.
            long remaining = (delay <= 0 ? 100 : delay) - (System.currentTimeMillis() - lastTime);
            long slept = 0L;
            if (remaining <= 0L) {
                remaining = 0L;
            }
            if (remaining > 0L) {
                while (slept < remaining) {
                    long step = 50;
                    if (slept + step >= remaining) {
                        step = remaining - slept;
                    }
                    try {
                        Thread.sleep(step);
                        slept += step;
                        if (stopRequested) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        @Override
        public void run() {
            long lastTime = System.currentTimeMillis();
            int delay = 0;
            while (!stopRequested) {
                try {
                    if (gifDecoder == null) {
                        try {
                            gifDecoder = new GifDecoder(new InputSource.FileSource(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    int frameCount = gifDecoder.getNumberOfFrames();
                    int width = gifDecoder.getWidth();
                    int height = gifDecoder.getHeight();
                    int frame = 0;
                    while (frameCount > 1) {
                        if (frameBitmap == null) {
                            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        }
                        if (stopRequested) {
                            break;
                        }
                        if (ImageViewer.this.gifLock.tryLock(1L, TimeUnit.SECONDS)) {
                            try {
                                gifDecoder.seekToFrame(frame, frameBitmap);
                                delay = gifDecoder.getFrameDuration(frame);
                            } finally {
                                ImageViewer.this.gifLock.unlock();
                            }
                        }
                        if (stopRequested) {
                            break;
                        }
                        ImageViewer.this.postInvalidate();
                        waitForNextFrame(delay, lastTime);
                        lastTime = System.currentTimeMillis();
                        frame++;
                        if (frame > frameCount - 1) {
                            frame = 0;
                        }
                        if (stopRequested) {
                            break;
                        }
                    }
                    if (frameCount <= 1) {
                        break;
                    }
                    lastTime = 0L;
                } catch (Exception e) {
                    finished = true;
                    break;
                }
            }
            if (gifDecoder != null) {
                gifDecoder.recycle();
                gifDecoder = null;
            }
            // Clearing frameBitmap makes drawCurrentImage fall back to the cached bitmap.
            frameBitmap = null;
            finished = true;
        }
    }

    /**
     * The defaults show only the old image, fully opaque and unshifted; reset restores exactly
     * these values.
     */
    public class FadeState {
        public long oldAlpha = 255L;
        public long newAlpha = 0L;
        public long oldOffset = 0L;
        public long newOffset = 0L;
        public long oldOffsetY = 0L;
        public long newOffsetY = 0L;

        public void reset() {
            oldAlpha = 255L;
            newAlpha = 0L;
            oldOffset = 0L;
            newOffset = 0L;
            oldOffsetY = 0L;
            newOffsetY = 0L;
        }
    }

    /**
     * Selects the text drawZoomIndicator shows: Zooming shows the percentage, the others fixed
     * labels.
     */
    public enum ZoomMode {
        FitToScreen,
        FillScreen,
        FullSize,
        Zooming,
        FullScreen,
        ExitFromFullScreen
    }

    /**
     * Gesture phases of onTouchEvent; NONE means idle, or waiting for a drag to pass the slop.
     */
    public enum TouchState {
        NONE,
        MOVE,
        ZOOM,
        ONE_FINGER_ZOOM,
        ONE_FINGER_CLOSING_ACTIVITY,
        SETTING_BRIGHTNESS
    }

    /**
     * Targets of the double-tap cycle in cycleFitMode; None is not entered by that cycle.
     */
    public enum FitMode {
        FitToScreen,
        FillScreen,
        FullSize,
        None
    }

    // animates the current image to a target scale and offset
    public class SnapAnimation extends AnimationTask {
        ScaleOffset target;

        public SnapAnimation(ScaleOffset target) {
            super();
            init(target);
        }

        /**
         * Captures the start values, the distances to the target and a direction per axis, so run
         * can tell when it passes the target. It also forces touchState to NONE.
         */
        private void init(ScaleOffset target) {
            touchState = TouchState.NONE;
            this.target = target;
            ThumbnailItem item = currentItem;
            if (item == null) {
                return;
            }
            float scale = getMatrixScale(item.imageMatrix);
            float translateX = getMatrixTranslateX(item.imageMatrix);
            float translateY = getMatrixTranslateY(item.imageMatrix);
            if (scale < target.scale) {
                dirScale = 1;
            } else {
                dirScale = -1;
            }
            if (translateX < target.offsetX) {
                dirX = 1;
            } else {
                dirX = -1;
            }
            if (translateY < target.offsetY) {
                dirY = 1;
            } else {
                dirY = -1;
            }
            deltaX = target.offsetX - translateX;
            deltaY = target.offsetY - translateY;
            deltaScale = target.scale - scale;
            startSwipeOffset = swipeOffset.x;
            startX = translateX;
            startY = translateY;
            startScale = scale;
        }

        /**
         * When the bitmap is replaced by one of another resolution, rescales the start, target and
         * distance, so the animation keeps the same on-screen sizes.
         */
        public void scaleBy(float ratio) {
            startScale *= ratio;
            target.scale *= ratio;
            deltaScale *= ratio;
        }

        @Override
        public void run() {
            super.run();
            ThumbnailItem item = currentItem;
            if (item == null) {
                return;
            }
            if (item.getBitmapFromCache(bitmapCache) != null) {
                float progress = (now - startTime) / 1000.0F / durationSeconds;
                float scale = interpolator.getInterpolation(progress) * deltaScale + startScale;
                float x = interpolator.getInterpolation(progress) * deltaX + startX;
                float y = interpolator.getInterpolation(progress) * deltaY + startY;
                if (progress > 1.0F) {
                    doneScale = true;
                    doneX = true;
                    doneY = true;
                }
                if (!doneScale) {
                    if (dirScale > 0 && target.scale <= scale || dirScale < 0 && target.scale >= scale) {
                        scale = target.scale;
                        doneScale = true;
                    }
                } else {
                    scale = target.scale;
                    doneScale = true;
                }
                if (!doneX) {
                    if (dirX > 0 && target.offsetX <= x || dirX < 0 && target.offsetX >= x) {
                        x = target.offsetX;
                        doneX = true;
                    }
                } else {
                    x = target.offsetX;
                    doneX = true;
                }
                if (!doneY) {
                    if (dirY > 0 && target.offsetY <= y || dirY < 0 && target.offsetY >= y) {
                        y = target.offsetY;
                        doneY = true;
                    }
                } else {
                    y = target.offsetY;
                    doneY = true;
                }
                float oldTranslateX = getMatrixTranslateX(item.imageMatrix);
                float oldScale = getMatrixScale(item.imageMatrix);
                item.imageMatrix.reset();
                item.imageMatrix.postScale(scale, scale);
                item.imageMatrix.postTranslate(x, y);
                item.drawMatrix.set(item.imageMatrix);
                float newTranslateX = getMatrixTranslateX(item.imageMatrix);
                float newScale = getMatrixScale(item.imageMatrix);
                int width = item.getBitmapFromCache(bitmapCache).getWidth();
                // keep the neighbour aligned with the edge of the animated image
                if (touchCurrentPoint.x - touchDownPoint.x < 0.0F) {
                    // When the drag went left, the right neighbour is shown, so swipeOffset
                    // follows the image's right edge; otherwise it follows the left edge.
                    float widthF = width;
                    swipeOffset.x = swipeOffset.x + (newTranslateX + newScale * widthF) - (oldTranslateX + oldScale * widthF);
                } else {
                    swipeOffset.x += newTranslateX - oldTranslateX;
                }
                if (doneScale && doneX && doneY) {
                    touchDownPoint.set(0.0F, 0.0F);
                    touchCurrentPoint.set(0.0F, 0.0F);
                    swipeOffset.set(0.0F, 0.0F);
                    snapAnimation = null;
                    updateFitLock();
                    updateZoomState();
                    refreshImageInfo(false);
                } else {
                    delayHandler.postDelayed(this, 16L);
                }
                invalidate();
            }
            lastTime = now;
        }
    }

    // continues a fling with decreasing speed and bounces back at the image edges
    public class FlingAnimation extends AnimationTask {
        /**
         * How long the fling may keep moving past an edge, and how long the return takes, both in
         * seconds.
         */
        float overshootDuration = 0.03F;
        float bounceDuration = 0.2F;
        float durationX = 0.0F;
        float durationY = 0.0F;
        long startTimeX = 0L;
        long startTimeY = 0L;
        AnimationState stateX;
        /**
         * Each axis moves from MOVE to OVERSHOOT when an edge enters the view, then to BOUNCE_BACK
         * when the overshoot time is over.
         */
        AnimationState stateY = stateX = AnimationState.MOVE;
        float velocityX;
        float velocityY;

        /**
         * Velocities arrive in pixels per second and are kept per millisecond. An axis on which
         * the image does not exceed the view gets no velocity.
         */
        public FlingAnimation(float velocityX, float velocityY) {
            super();
            this.velocityX = velocityX / 1000.0F;
            this.velocityY = velocityY / 1000.0F;
            durationSeconds = 0.8F;
            if (!isHeightOverflow(currentItem)) {
                this.velocityY = 0.0F;
            }
            if (!isWidthOverflow(currentItem)) {
                this.velocityX = 0.0F;
            }
            durationY = durationX = durationSeconds;
            startTimeY = startTimeX = startTime;
        }

        @Override
        public void run() {
            super.run();
            ThumbnailItem item = currentItem;
            if (item == null) {
                return;
            }
            if (item.getBitmapFromCache(bitmapCache) != null) {
                float progressX = (now - startTimeX) / 1000.0F / durationX;
                AnimationState currentStateX = stateX;
                AnimationState move = AnimationState.MOVE;
                float stepX;
                if (currentStateX != move && currentStateX != AnimationState.OVERSHOOT) {
                    float eased = dirX * interpolator.getInterpolation(progressX);
                    float distance = deltaX;
                    float start = startX;
                    float newX = progressX > 1.0F ? dirX * distance + start : eased * distance + start;
                    float translateY = getMatrixTranslateY(item.imageMatrix);
                    float scale = getMatrixScale(item.imageMatrix);
                    item.imageMatrix.reset();
                    item.imageMatrix.postScale(scale, scale);
                    item.imageMatrix.postTranslate(newX, translateY);
                    stepX = 0.0F;
                } else {
                    stepX = (1.0F - interpolator.getInterpolation(progressX)) * velocityX;
                    if (progressX > 1.0F) {
                        stepX = 0.0F;
                    }
                    item.imageMatrix.postTranslate(deltaTime * stepX, 0.0F);
                }
                float progressY = (now - startTimeY) / 1000.0F / durationY;
                AnimationState currentStateY = stateY;
                float stepY;
                if (currentStateY != move && currentStateY != AnimationState.OVERSHOOT) {
                    float eased = dirY * interpolator.getInterpolation(progressY);
                    float distance = deltaY;
                    float start = startY;
                    float newY = progressY > 1.0F ? dirY * distance + start : eased * distance + start;
                    float translateX = getMatrixTranslateX(item.imageMatrix);
                    float scale = getMatrixScale(item.imageMatrix);
                    item.imageMatrix.reset();
                    item.imageMatrix.postScale(scale, scale);
                    item.imageMatrix.postTranslate(translateX, newY);
                    stepY = 0.0F;
                } else {
                    stepY = (1.0F - interpolator.getInterpolation(progressY)) * velocityY;
                    if (progressY > 1.0F) {
                        stepY = 0.0F;
                    }
                    item.imageMatrix.postTranslate(0.0F, deltaTime * stepY);
                }
                item.drawMatrix.set(item.imageMatrix);
                float translateX = getMatrixTranslateX(item.imageMatrix);
                float translateY = getMatrixTranslateY(item.imageMatrix);
                float scale = getMatrixScale(item.imageMatrix);
                float width = item.getBitmapFromCache(bitmapCache).getWidth() * scale;
                float height = item.getBitmapFromCache(bitmapCache).getHeight() * scale;
                // An edge entering the view during MOVE starts the overshoot at the current step
                // speed. When the overshoot ends, the bounce lines the edge up with the view. A
                // left edge at +40 gets dirX -1 and deltaX 40 and ends at 0; a right edge short of
                // the view moves right by the gap.
                if (!(translateX > 0.0F) && !(translateX + width < viewWidth) || stateX != move) {
                    if (progressX > 1.0F && stateX == AnimationState.OVERSHOOT) {
                        stateX = AnimationState.BOUNCE_BACK;
                        velocityX = 0.0F;
                        durationX = bounceDuration;
                        startTimeX = now;
                        startX = getMatrixTranslateX(item.imageMatrix);
                        deltaX = 0.0F;
                        if (isWidthOverflow(item)) {
                            int direction;
                            if (translateX > 0.0F) {
                                direction = -1;
                            } else {
                                direction = 1;
                            }
                            dirX = direction;
                            if (direction == -1) {
                                deltaX = startX;
                            } else {
                                deltaX = viewWidth - (width + translateX);
                            }
                        }
                        progressY = 0.0F;
                    }
                } else {
                    stateX = AnimationState.OVERSHOOT;
                    velocityX = stepX;
                    durationX = overshootDuration;
                    startTimeX = now;
                }
                if (!(translateY > 0.0F) && !(translateY + height < viewHeight) || stateY != move) {
                    if (progressY > 1.0F && stateY == AnimationState.OVERSHOOT) {
                        stateY = AnimationState.BOUNCE_BACK;
                        velocityY = 0.0F;
                        durationY = bounceDuration;
                        startTimeY = now;
                        startY = getMatrixTranslateY(item.imageMatrix);
                        deltaY = 0.0F;
                        if (isHeightOverflow(item)) {
                            int direction;
                            if (translateY > 0.0F) {
                                direction = -1;
                            } else {
                                direction = 1;
                            }
                            dirY = direction;
                            if (direction == -1) {
                                deltaY = startY;
                            } else {
                                deltaY = viewHeight - (height + translateY);
                            }
                        }
                        progressY = 0.0F;
                    }
                } else {
                    stateY = AnimationState.OVERSHOOT;
                    velocityY = stepY;
                    durationY = overshootDuration;
                    startTimeY = now;
                }
                // The fling ends when both axes have passed their duration, then refreshes the
                // zoom state.
                if (!(progressX < 1.0F) && !(progressY < 1.0F)) {
                    updateZoomState();
                } else {
                    delayHandler.postDelayed(this, 16L);
                }
                invalidate();
            }
            lastTime = now;
        }
    }

    /**
     * Posted 200 ms after the second tap of a double tap lifts. It cycles the fit mode only if no
     * finger is down again and the double tap completed.
     */
    public class SingleTapRunnable implements Runnable {
        MotionEvent event;

        public SingleTapRunnable(MotionEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (!fingerDown && doubleTapUp) {
                onConfirmedSingleTap(event);
                singleTapRunnable = null;
            }
            doubleTapUp = false;
        }
    }

    class GestureListener extends GestureHelper.SimpleListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            doubleTapDown = true;
            mainHandler.removeCallbacks(uiRunnable);
            mainHandler.removeCallbacks(singleTapRunnable);
            mainHandler.sendEmptyMessageDelayed(ImageViewer.doubleTapMessage, 1000L);
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownPoint.x = event.getX();
                touchDownPoint.y = event.getY();
                swipeOffset.set(0.0F, 0.0F);
                touchCurrentPoint.set(0.0F, 0.0F);
            }
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            doubleTapDown = false;
            doubleTapUp = true;
            if (touchState == TouchState.ONE_FINGER_ZOOM) {
                return false;
            }
            mainHandler.removeCallbacks(uiRunnable);
            mainHandler.removeCallbacks(singleTapRunnable);
            singleTapRunnable = new SingleTapRunnable(event);
            mainHandler.postDelayed(singleTapRunnable, 200L);
            mainHandler.sendEmptyMessageDelayed(ImageViewer.doubleTapMessage, 1000L);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (!mainHandler.hasMessages(ImageViewer.doubleTapMessage)) {
                performHapticFeedback(0);
                AppState.fullScreen ^= true;
                toggleFullScreen(false);
                if (AppState.fullScreen) {
                    zoomMode = ZoomMode.FullScreen;
                } else {
                    zoomMode = ZoomMode.ExitFromFullScreen;
                }
                delayHandler.removeCallbacks(getZoomIndicatorFadeIn());
                delayHandler.removeCallbacks(zoomIndicatorFadeOut);
                delayHandler.postDelayed(getZoomIndicatorFadeIn(), 10L);
                PreferencesWriter.save(AppState.appContext);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            int first = 0;
            if (AppState.tapSidesToNavigate) {
                boolean navigate = true;
                if (event.getX() < getWidth() / 4) {
                    if (--currentIndex < 0) {
                        // Going before the first item wraps to the last only with looping. Going
                        // past the last wraps to the first only with looping, and otherwise stays
                        // on the last.
                        currentIndex = AppState.loopImages ? items.size() - 1 : first;
                    }
                } else if (event.getX() > getWidth() * 0.75) {
                    if (++currentIndex > items.size() - 1) {
                        currentIndex = !AppState.loopImages ? items.size() - 1 : first;
                    }
                } else {
                    navigate = false;
                }
                if (navigate) {
                    activity.scrollToIndex(currentIndex);
                    setCurrent(currentIndex, true);
                    activity.onIndexChanged(currentIndex);
                    invalidate();
                    return true;
                }
            }
            if (isMarked() && isInPhotoSphereIcon((int) event.getX(), (int) event.getY())) {
                ThumbnailItem item = currentItem;
                if (item != null) {
                    activity.openPhotoSphere(item);
                }
            }
            ThumbnailItem item = currentItem;
            if (item != null && item.hasLevel()) {
                int size = Math.round(Utils.dpToPx(ImageViewer.iconSizeDp));
                if (event.getX() > viewWidth - size && event.getX() < viewWidth && event.getY() > 0.0F
                        && event.getY() < size) {
                    // A global locked level is cleared in AppState; otherwise only this item's
                    // level is reset.
                    if (AppState.lockedLevel > 0) {
                        AppState.lockedLevel = -1;
                    } else {
                        currentItem.setLevel(-1);
                    }
                    invalidate();
                    return true;
                }
            }
            ThumbnailItem current = currentItem;
            if (current != null && current.widthPx == 1) {
                computePlayButtonRect(playButtonRect);
                if (event.getX() > playButtonRect.left && event.getX() < playButtonRect.right
                        && event.getY() > playButtonRect.top && event.getY() < playButtonRect.bottom) {
                    Utils.playVideo(activity, currentItem);
                    return true;
                }
            }
            mainHandler.postDelayed(uiRunnable, 200L);
            return false;
        }
    }

    /**
     * Target scale and translation produced by the fit computations and consumed by SnapAnimation.
     */
    private class ScaleOffset {
        float offsetX;
        float offsetY;
        float scale;
    }

    /**
     * On a background thread, reads an item's metadata once, starts the address lookup and
     * overlays rating, tags and labels from the database row with the item's id. It then updates
     * the info UI on the main thread. For items whose info is already loaded, it only updates the
     * UI.
     */
    public class AdditionalInfoLoader implements Runnable {
        public String path;
        public ThumbnailItem item;

        public AdditionalInfoLoader(String path, ThumbnailItem item) {
            this.path = path;
            this.item = item;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("AdditionalInfoLoader Thread");
            if (item != null && !item.infoLoaded) {
                item.metadata = new MediaMetadata();
                String displayPath = item.getDisplayPath();
                Utils.readMetadata(displayPath, item.metadata, item.getDisplayPath(), 0, item.id, item);
                // GpsAddressTask sets starred before geocoding, so a lookup is started only while
                // the flag is still false.
                if (!item.metadata.starred) {
                    new GpsAddressTask().execute(new MediaMetadata[]{item.metadata});
                }
                ImageDatabase database = AppState.storageHelper;
                database.loadImageDetails(item.path, item);
                ArrayList list = AppState.storageHelper.loadImagesFromQuery("select * from Image where _ID=?",
                        new String[]{Integer.toString(item.id)});
                // Only a single matching row replaces the rating and the tag and label lists read
                // from the file.
                if (list.size() == 1) {
                    ThumbnailItem storedItem = (ThumbnailItem) list.get(0);
                    MediaMetadata metadata = item.metadata;
                    metadata.rating = (int) storedItem.rating;
                    metadata.tags.clear();
                    item.metadata.tags.add(storedItem.tagText);
                    item.metadata.labels.clear();
                    item.metadata.labels.add(storedItem.labelText);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                        updateInfoUI();
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateInfoUI();
                    }
                });
            }
        }
    }

    /**
     * Writes the rating on an executor thread, reporting storage errors as messages; the in-memory
     * rating is set after the attempt either way. On the main thread it then updates the film
     * strip. With AppState.nextAfterRating and a non-zero rating, it also swipes to the next
     * image.
     */
    public class RatingUpdater implements Runnable {
        private ThumbnailItem item;
        private int rating;

        public RatingUpdater(ThumbnailItem item, int rating) {
            this.item = item;
            this.rating = rating;
        }

        @Override
        public void run() {
            try {
                AppState.storageHelper.setRating(new ArrayList<>(Arrays.asList(new ThumbnailItem[]{item})), rating, true);
            } catch (BackupException e) {
                Utils.showMessage(activity, e.getMessage());
            } catch (IOException e) {
                Utils.showMessage(activity, e.getMessage());
            } catch (SQLiteException e) {
                Utils.showMessageRes(activity, R.string.general_crashError_storageMayBeFull);
            }
            item.rating = rating;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppState.nextAfterRating && rating != 0) {
                        startSwipe(true);
                    }
                    invalidate();
                    FilmStrip strip = activity.filmStrip;
                    if (strip != null) {
                        strip.setRating(item.path, rating);
                        activity.filmStrip.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Same flow as RatingUpdater for the favourite value, without the automatic swipe and without
     * a SQLite error branch.
     */
    public class FavoriteUpdater implements Runnable {
        private ThumbnailItem item;
        private int favorite;

        public FavoriteUpdater(ThumbnailItem item, int favorite) {
            this.item = item;
            this.favorite = favorite;
        }

        @Override
        public void run() {
            try {
                AppState.storageHelper.setFavorite(new ArrayList<>(Arrays.asList(new ThumbnailItem[]{item})), favorite, true);
            } catch (IOException e) {
                Utils.showMessage(activity, e.getMessage());
                e.printStackTrace();
            } catch (BackupException e) {
                Utils.showMessage(activity, e.getMessage());
                e.printStackTrace();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    FilmStrip strip = activity.filmStrip;
                    if (strip != null) {
                        strip.setFavorite(item.path, favorite);
                        activity.filmStrip.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Marks the metadata as handled. When both coordinates exist, it asks the platform Geocoder
     * for one address and stores the formatted text in metadata.whiteBalance, or null on any
     * failure, then refreshes the info UI. onPostExecute then notifies the info view's callback.
     */
    private class GpsAddressTask extends AsyncTask<MediaMetadata, Void, Void> {
        @Override
        protected Void doInBackground(MediaMetadata... params) {
            Thread.currentThread().setName("GetGpsAddressTask");
            MediaMetadata metadata = params[0];
            metadata.starred = true;
            if (metadata.longitude != null && metadata.latitude != null) {
                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                String address;
                try {
                    List<Address> addresses = geocoder.getFromLocation(metadata.latitude.floatValue(),
                            metadata.longitude.floatValue(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        address = Utils.formatAddress(addresses);
                    } else {
                        address = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    address = null;
                } catch (Exception e) {
                    address = null;
                }
                metadata.whiteBalance = address;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateInfoUI();
                        invalidate();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyAddressLoaded();
            invalidate();
        }
    }

    /**
     * Base class of the frame-driven animations. The constructor stamps the start time. Each run
     * first sets now and deltaTime since lastTime, and subclasses store now as lastTime at the end
     * of their own run.
     */
    public abstract class AnimationTask implements Runnable {
        long startTime = 0L;
        long now = 0L;
        long lastTime = 0L;
        long deltaTime = 0L;
        float deltaX = 0.0F;
        float deltaY = 0.0F;
        float deltaScale = 0.0F;
        float startSwipeOffset = 0.0F;
        float startX = 0.0F;
        float startY = 0.0F;
        float startScale = 0.0F;
        int dirX = 0;
        int dirY = 0;
        int dirScale = 0;
        boolean doneScale = false;
        boolean doneX = false;
        boolean doneY = false;
        float durationSeconds = 0.33333334F;

        public AnimationTask() {
            lastTime = startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            deltaTime = (now = System.currentTimeMillis()) - lastTime;
        }
    }

    /**
     * Per-axis phase of FlingAnimation.
     */
    public enum AnimationState {
        MOVE,
        OVERSHOOT,
        BOUNCE_BACK
    }
}
