/*
 * Displays one ThumbnailItem's bitmap from an ImageCache as a View, placed by the item's
 * imageMatrix, and turns touches into pan, pinch zoom and rotate, one-finger zoom,
 * swipe-down-to-close and left-edge brightness gestures. Touches go first to GestureDetector2
 * (double tap, fling, long press, single tap) and otherwise to onTouchEvent, whose touchMode state
 * machine rebuilds imageMatrix from drawMatrix, the snapshot taken at touch down. On release,
 * ImageAnimator or FlingAnimator moves the matrix to a fitted or clamped target. onDraw applies
 * the default zoom, then draws an async-loaded animated drawable, a GifThread frame, or the base
 * bitmap plus TileManager tiles, then the overlays. Work that needs the view size is queued by
 * runWhenSized until onSizeChanged, and loadToken makes stale async loads get dropped.
 */
package com.evsario.photo;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import app.adapters.ThumbnailItem;
import app.data.BitmapCache;
import app.data.BitmapLoader;
import app.data.FloatPoint;
import app.data.ImageCache;
import app.data.TileManager;

import com.evsario.photo.AppSettings.AnimationReason;
import com.evsario.photo.activity.PanoramaActivity;
import com.evsario.photo.activity.ViewImageActivityNew;

import animation.FlingAnimator;
import animation.ImageAnimator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import callbacks.ViewerCallback;
import app.ui.widget.GestureDetector2;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.InputSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements ViewerCallback, whose overrides are requestRedraw, onAnimationEnd,
 * setLastAnimationReason and onIndexChanged; every ImageAnimator and FlingAnimator built here is
 * handed this view.
 */
public class MyImageView extends View implements ViewerCallback {
	/**
	 * Static, so it is shared by every instance of the view; getArrowIcon creates it lazily on
	 * first use.
	 */
	private static BitmapDrawable arrowDrawable;
	private final int indicatorPaddingX = (int) Utils.toPx(15);
	private final int indicatorPaddingY = (int) Utils.toPx(10);
	private static BitmapDrawable photoSphereDrawable;
	/**
	 * The sizes below are in dp, and every use converts them with Utils.toPx; being static and
	 * public, a change affects all instances.
	 */
	public static int zoomTextSize = 15;
	public static int photoSphereSize = 60;
	public static int indicatorSize = 25;
	public static int indicatorTouchPadding = 15;
	public static int indicatorMargin = 10;
	Paint paint = new Paint();
	private Rect tmpRect = new Rect();
	private RectF tmpRectF = new RectF();
	private RectF clipRectF = new RectF();
	public ImageCache imageSource;
	public BitmapCache imageCallback;

	public ThumbnailItem currentImage;
	Paint bitmapPaint = new Paint();
	int viewWidth = 0;
	int viewHeight = 0;
	public enum TouchMode {
		NONE,
		MOVE,
		PAN,
		ZOOM_AND_ROTATE,
		ONE_FINGER_ZOOM,
		ONE_FINGER_CLOSING_ACTIVITY,
		SETTING_BRIGHTNESS
	}
	/**
	 * Reset to NONE on ACTION_DOWN, on ACTION_UP and by startFling; onTouchMove and onPointerDown
	 * raise it to a gesture mode once movement passes the slop thresholds.
	 */
	TouchMode touchMode = TouchMode.NONE;
	private PointF startPoint = new PointF();
	/**
	 * Recomputed on every two-finger move, while pinchMidPoint stays fixed as the scale and
	 * rotation pivot captured when the gesture began.
	 */
	private PointF pinchMid = new PointF();
	private PointF pinchMidPoint = new PointF();
	private PointF currentPoint = new PointF();

	/**
	 * Holds the most recent animation only; onTouchDown cancels it so that a new touch takes over
	 * the matrix immediately.
	 */
	ImageAnimator imageAnimator;
	public AnimationReason lastAnimationReason = AnimationReason.NONE;
	Handler mainHandler = new Handler();
	/**
	 * Finger spacing when ZOOM_AND_ROTATE began; each move divides the current spacing by it to
	 * get the scale factor.
	 */
	double initialPinchDistance;
	float initialRotation;
	/**
	 * rotating and scaleDominant are reset at each pointer down; once either becomes true in a
	 * gesture, it stays true until the next pointer down.
	 */
	boolean rotating = false;
	boolean scaleDominant = false;
	public enum FitMode {
		FitToScreen,
		FillScreen,
		FullSize,
		None
	}
	public enum ScaleMode {
		FitToScreen,
		FillScreen,
		FullSize,
		Zooming,
		FullScreen,
		ExitFromFullScreen
	}
	FitMode fitMode = FitMode.None;
	private ScaleMode scaleMode = ScaleMode.Zooming;
	Runnable exitRunnable = null;

	Rect closeButtonRect = new Rect();
	/**
	 * Serialises gifThread replacement in startGifLoad and cancelGifThread, and guards the GIF
	 * frame bitmap: the decode loop writes a frame only while holding it, and drawGifFrame reads
	 * while holding it.
	 */
	private final ReentrantLock tileLock = new ReentrantLock();
	// Decodes animated GIF frames in the background
	private GifThread gifThread = null;
	Matrix gifMatrix = new Matrix();

	/**
	 * Animated drawable from BitmapLoader; when set, onDraw draws it instead of the GIF thread
	 * frame or the base bitmap.
	 */
	private Drawable loadedDrawable = null;

	private boolean loadingPending = false;


	private String pendingPath = null;

	/**
	 * Incremented by resetImageState; loadLargeImage captures it, and onRegionLoaded discards any
	 * result whose captured token no longer matches.
	 */
	private int loadToken = 0;
	private final Matrix tmpMatrix = new Matrix();

	/**
	 * Runnables waiting for the first non-zero size; runWhenSized adds to it and onSizeChanged
	 * posts and clears them, both inside synchronized blocks on this list.
	 */
	public final ArrayList<Runnable> pendingActions = new ArrayList<>();

	TileReaderNew tileHost;

	FlingAnimator flingAnimatorX;
	FlingAnimator flingAnimatorY = null;
	/**
	 * Platform touch slop in pixels from ViewConfiguration; init copies the same value into
	 * flingSlop, which gates the double-tap drag zoom.
	 */
	int touchSlop;
	int flingSlop;
	/**
	 * Set on each move of the swipe-down gesture; onTouchUp finishes the activity when
	 * closingScale has reached 0.5 or less.
	 */
	float closingScale;
	float closingOffset;
	float closingAlpha;
	StringBuilder zoomText = new StringBuilder(1000);

	private Rect zoomIndicatorRect = new Rect();
	/**
	 * Alpha of the zoom indicator, 0 to 255, driven by the fade animators and read by
	 * drawZoomIndicator.
	 */
	private int indicatorAlpha = 0;
	private ValueAnimator fadeOutAnimator;
	private ValueAnimator fadeInAnimator;
	private Handler handler = new Handler();
	/**
	 * Filled by Utils.computeViewBounds; updatePanLimits compares x against -1 and y against
	 * viewWidth + 1 to decide the two pan flags.
	 */
	FloatPoint viewBounds = new FloatPoint();
	boolean canPanLeft = true;
	boolean canPanRight = true;

	BitmapDrawable mediaPlayDrawable;
	boolean sideTapped;

	private GestureDetector2 gestureHelper;

	boolean doubleTapping;

	BitmapShader checkerShader = null;
	private Bitmap checkerBitmap = null;
	private float startBrightness = -1;
	private boolean brightnessChanged = false;
	Rect textBounds = new Rect();
	/**
	 * Matrix at the start of the swipe-down gesture, used as the target when the gesture is
	 * released without closing.
	 */
	Matrix closingStartMatrix = new Matrix();

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Walks the ContextWrapper chain from the view's context until it finds an Activity; returns
	 * null if none is found, and several callers use the result without a null check.
	 */
	private Activity getActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * resetImageState runs first, so any earlier load is invalidated even when this call returns
	 * early. A new load starts only on API 28 or later, only for an animated GIF, and only when
	 * buildPath gives a path.
	 */
	private void loadLargeImage() {
		resetImageState();

		if (Build.VERSION.SDK_INT < 28 || currentImage == null || !currentImage.isAnimatedGif()) {
			return;
		}

		String path = currentImage.buildPath();
		if (path == null) {
			return;
		}

		pendingPath = path;
		// The token captured here travels with the callback, so a reset made before the result
		// arrives makes onRegionLoaded ignore it.
		int token = loadToken;
		loadingPending = true;

		// The requested size is the longer view side, so this must run after layout;
		// loadLargeImageWhenReady and onSizeChanged make sure of that.
		BitmapLoader.loadDrawableAsync(path, Math.max(viewWidth, viewHeight), drawable -> onRegionLoaded(token, path, drawable));
	}

	/**
	 * Bitmap width over full width gives the fraction the decoded bitmap holds, times the matrix
	 * scale, times 100. Example: a 1000 px bitmap of a 4000 px image at matrix scale 2 gives 0.25
	 * × 2 × 100 = 50.
	 */
	private float getZoomPercent(ThumbnailItem item, Bitmap bitmap) {
		int scale = Math.round((float) bitmap.getWidth() / item.sizePoint.x * Utils.getScale(item.imageMatrix) * 100f);

		return scale;
	}

	private void resetBrightnessOverride() {
		if (brightnessChanged) {
			PreferencesWriter.saveCustomBrightness();
			brightnessChanged = false;
		}
	}

	/**
	 * Finds the power-of-two downsample for tiles at the current zoom, or -1 when tiles are not
	 * needed or inputs are missing. The loops double the factor while the full width divided by
	 * twice the factor still exceeds the on-screen width. Example: 4000 px full width, 1000 px
	 * bitmap, scale 0.5, so 500 on screen: 2000 > 500 gives 2, 1000 > 500 gives 4, 500 is not
	 * greater, so the factor is 4.
	 */
	private int getTileScaleDown(ThumbnailItem item) {
		if (item == null) {
			return -1;
		}

		if (imageSource == null) {
			return -1;
		}
		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return -1;
		}

		float scale = Utils.getScale(item.imageMatrix);
		if (scale <= 0) {
			return -1;
		}

		float totalScale = sourceBitmap.getWidth() * scale;
		float totalScaleY = sourceBitmap.getHeight() * scale;

		int scaleDown = 1;
		int scaleDownY = 1;

		try {
			while (item.sizePoint.x > 0 && (float) item.sizePoint.x / (scaleDown * 2) > totalScale) {
				scaleDown *= 2;
			}
			while (item.sizePoint.y > 0 && (float) item.sizePoint.y / (scaleDownY * 2) > totalScaleY) {
				scaleDownY *= 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ratio is how many full-size pixels one bitmap pixel covers; when the downsample reaches
		// it, the bitmap already has enough detail. In the example above ratio is 4, so the tiles
		// are reset and -1 is returned; at scale 2 the factor stays 1 and tiles are used.
		float ratio = (float) item.sizePoint.x / sourceBitmap.getWidth();
		int downsample = Math.min(scaleDown, scaleDownY);

		if (ratio <= downsample && tileHost != null) {
			tileHost.cacheManager.reset();

			return -1;
		}

		return downsample;
	}

	/**
	 * Adds the drag delta to the brightness captured at gesture start and clamps the result to
	 * 0.01..1. Example: start 0.5 with a 200 px upward drag gives delta 0.2 and brightness 0.7.
	 * The value is stored in AppSettings and saved on every move, then written to the window
	 * attributes.
	 */
	private void adjustBrightness(float deltaNormalized) {
		Activity activity = getActivity();
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = startBrightness + deltaNormalized;
		if (lp.screenBrightness >= 1) {
			lp.screenBrightness = 1;
		} else {
			if (lp.screenBrightness <= 0.01f) {
				lp.screenBrightness = 0.01f;
			}
		}
		AppSettings.customBrightnessValue = lp.screenBrightness;
		PreferencesWriter.saveCustomBrightness();
		brightnessChanged = true;
		getActivity().getWindow().setAttributes(lp);
		invalidate();
	}

	private float getTileRatio(ThumbnailItem item) {
		return ((float) item.sizePoint.x / getBitmapWidth(item));
	}

	/**
	 * A window value at or below 0.01, which includes the -1 meaning no override, falls back to
	 * the system setting, read on its 0..255 scale and divided by 255; example, 128 gives about
	 * 0.502. The result never goes below 0.01.
	 */
	private float getCurrentBrightness() {
		float brightness = getActivity().getWindow().getAttributes().screenBrightness;
		if (brightness <= 0.01f) {
			try {
				brightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			if (brightness <= 0.01f) {
				brightness = 0.01f;
			}
		}
		return brightness;
	}

	/**
	 * Returns 0 with fewer than two pointers; callers compare it against touchSlop, so a missing
	 * second finger never counts as a pinch.
	 */
	private double getPointerSpacing(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	private ViewImageActivityNew getViewerActivity() {
		Activity activity = getActivity();
		if (activity instanceof ViewImageActivityNew) {
			return (ViewImageActivityNew) activity;
		}

		return null;
	}

	/**
	 * Square of photoSphereSize dp centred in the view, with strict bounds, matching where
	 * drawPhotoSphereIcon places the icon.
	 */
	private boolean isInPhotoSphereArea(int x, int y) {
		int widthPx = (int) Utils.toPx(photoSphereSize);
		return (x > getWidth() / 2 - widthPx / 2 && x < getWidth() / 2 + widthPx / 2 && y > getHeight() / 2 - widthPx / 2 && y < getHeight() / 2 + widthPx / 2);
	}

	/**
	 * Blurs a mutable copy, so the input bitmap is left as is; the RenderScript context is created
	 * and destroyed on each call. ScriptIntrinsicBlur only accepts radii up to 25, which is the
	 * value makeBlurredBackground passes.
	 */
	public static Bitmap blurBitmap(Context context, Bitmap input, int radius) {
		Bitmap out = input.copy(input.getConfig(), true);

		RenderScript rs = RenderScript.create(context);

		Allocation tmpIn = Allocation.createFromBitmap(rs, input, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		Allocation tmpOut = Allocation.createFromBitmap(rs, out);

		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.setRadius(radius);
		theIntrinsic.forEach(tmpOut);
		tmpOut.copyTo(out);
		rs.destroy();

		return out;
	}

	private void onFadeOutUpdate(ValueAnimator animation) {
		// Update the alpha
		indicatorAlpha = (Integer) animation.getAnimatedValue();

		// Request a redraw
		invalidate();
	}

	/**
	 * loadingPending is cleared before any check, so a rejected or null result still ends the
	 * pending state. The drawable is kept only if the token, pending path and current item's path
	 * all still match the request.
	 */
	private void onRegionLoaded(int token, String path, Drawable drawable) {
		loadingPending = false;

		if (drawable == null) {
			return;
		}

		if (token != loadToken) {
			return;
		}

		if (currentImage == null) {
			return;
		}

		if (!path.equals(pendingPath)) {
			return;
		}

		if (!path.equals(currentImage.buildPath())) {
			return;
		}

		loadedDrawable = drawable;
		// With the view as callback the drawable can request redraws for its own frames. The
		// animation started here is stopped in resetImageState.
		loadedDrawable.setCallback(this);
		BitmapLoader.startAnimation(loadedDrawable);
		invalidate();
	}

	/**
	 * Runs on a worker thread started by startTileLoading; holding tileLock here means the old
	 * thread is fully stopped before the new one is created and started.
	 */
	private void startGifLoad(int scaleDown) {
		tileLock.lock();
		try {
			cancelGifThread();
			gifThread = new GifThread(currentImage.buildPath(), scaleDown);
			gifThread.start();
		} finally {
			tileLock.unlock();
		}
	}

	private void onFadeInUpdate(ValueAnimator animation) {
		// Update the alpha
		indicatorAlpha = (Integer) animation.getAnimatedValue();

		// Request a redraw
		invalidate();
	}

	/**
	 * With a single pointer the result keeps its previous value rather than being zeroed.
	 */
	private void computeMidpoint(PointF result, MotionEvent event) {
		if (event.getPointerCount() > 1) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			x /= 2;
			y /= 2;
			result.set(x, y);
		}
	}

	/**
	 * Draws the async-loaded drawable through a copy of the image matrix that
	 * Utils.setScaleFromWidth adjusts from the base bitmap width and the drawable's intrinsic
	 * width; currentImage.imageMatrix itself is left unchanged. The checkerboard is drawn first,
	 * at the base bitmap's size.
	 */
	private void drawOverlay(Canvas canvas) {
		if (loadedDrawable == null) {
			return;
		}

		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return;
		}

		drawCheckerBackground(bitmapPaint, canvas, currentImage.imageMatrix, sourceBitmap.getWidth(), sourceBitmap.getHeight());

		tmpMatrix.set(currentImage.imageMatrix);
		if (loadedDrawable.getIntrinsicWidth() > 0) {
			Utils.setScaleFromWidth(sourceBitmap.getWidth(), loadedDrawable.getIntrinsicWidth(), tmpMatrix);
		}

		loadedDrawable.setBounds(0, 0, loadedDrawable.getIntrinsicWidth(), loadedDrawable.getIntrinsicHeight());
		canvas.save();
		canvas.concat(tmpMatrix);
		loadedDrawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * When the image fits in the view, a small image keeps its current zoom centred if it was
	 * enlarged and enlarging is off, is centred at scale 1 otherwise, or is fitted when enlarging
	 * is on. When it does not fit, the rotation is snapped and the edges clamped. Only the fitting
	 * branch sets scaleMode.
	 */
	public ImageAnimator animateFit(AnimationReason reason) {
		Matrix destMatrix;

		boolean fitsInView = fitsInView(currentImage);

		if (fitsInView) {
			if (!AppSettings.enlargeSmallImages) {
				if (Utils.getScale(currentImage.imageMatrix) > 1) {
					destMatrix = getScaledCenterMatrix(currentImage);
				} else {
					destMatrix = getCenteredFitMatrix(currentImage);
				}
			} else {
				destMatrix = getFitMatrix(currentImage);
			}

			imageAnimator = new ImageAnimator(currentImage.imageMatrix, destMatrix, currentImage, this, -1);
			imageAnimator.start();
			invalidate();

			lastAnimationReason = reason;
			scaleMode = ScaleMode.FitToScreen;
		} else {
			destMatrix = getRotatedFitMatrix(currentImage);
			imageAnimator = new ImageAnimator(currentImage.imageMatrix, destMatrix, currentImage, this, -1);
			imageAnimator.start();
			invalidate();

			lastAnimationReason = reason;
		}

		return imageAnimator;
	}

	public void openPanorama() {
		if (currentImage == null) {
			return;
		}
		// Only items whose thumbLoader has selected set open in PanoramaActivity, given a URI
		// built from the item's path.
		if (isPanorama()) {
			Intent in = new Intent(getActivity(), PanoramaActivity.class);
			in.putExtra("path", Utils.createPanoramaUri(currentImage.buildPath(), currentImage, getActivity()).toString());
			getActivity().startActivity(in);
		}
	}

	/**
	 * Defers loadLargeImage until the view has a width, because the decode size comes from the
	 * view size.
	 */
	public void loadLargeImageWhenReady() {
		runWhenSized(this::loadLargeImage);
	}

	/**
	 * Angle of the line from pointer 1 to pointer 0, in degrees from -180 to 180; 0 unless exactly
	 * two pointers are down.
	 */
	public float getRotationAngle(MotionEvent event) {
		if (event.getPointerCount() != 2) {
			return 0f;
		}
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) (radians * 180 / Math.PI);
	}

	/**
	 * For orientation values 6 and 8 the bitmap's width is returned as the height, matching the
	 * swap done by applyExifRotation; 0 when the bitmap is not in the cache.
	 */
	public int getOrientedDisplayHeight(int orientation) {
		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return 0;
		}
		if (orientation == 6) {
			return sourceBitmap.getWidth();
		} else if (orientation == 8) {
			return sourceBitmap.getWidth();
		} else {
			return sourceBitmap.getHeight();
		}
	}

	public void loadTilesWhenReady() {
		runWhenSized(this::startTileLoading);
	}

	public int getDisplayHeight(ThumbnailItem item) {
		return getOrientedDisplayHeight(item.getRotationOrType());
	}

	/**
	 * Any running GIF thread is stopped first, even when nothing new starts. Only video items
	 * start a decode thread, with a sample size that fits the view. Example: 3840x2160 in a
	 * 1080x1920 view gives max(ceil 3.56, ceil 1.125) = 4. The start happens on a new thread
	 * because startGifLoad can block while cancelGifThread waits.
	 */
	public void startTileLoading() {
		cancelGifThread();

		if (currentImage == null) {
			return;
		}

		if (currentImage.isVideo()) {
			int scaleDown = 1;

			int imgWidth = currentImage.widthValue;
			int imgHeight = currentImage.heightValue;

			if (imgWidth > 0 && imgHeight > 0 && viewWidth > 0 && viewHeight > 0) {
				scaleDown = (int) Math.max(Math.ceil((imgWidth * 1.0f) / viewWidth), Math.ceil((imgHeight * 1.0f) / viewHeight));
			}

			final int finalScaleDown = scaleDown;

			new Thread(() -> {
				startGifLoad(finalScaleDown);
			}).start();
		}
	}

	public int getOrientedDisplayWidth(int orientation) {
		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return 0;
		}
		if (orientation == 6) {
			return sourceBitmap.getHeight();
		} else if (orientation == 8) {
			return sourceBitmap.getHeight();
		} else {
			return sourceBitmap.getWidth();
		}
	}

	/**
	 * Stops both fling axes and any matrix animation, then copies imageMatrix into drawMatrix;
	 * every move handler rebuilds imageMatrix from this snapshot plus the total finger offset.
	 */
	public void onTouchDown(MotionEvent event) {
		if (flingAnimatorX != null) {
			flingAnimatorX.stop();
		}
		if (flingAnimatorY != null) {
			flingAnimatorY.stop();
		}
		if (imageAnimator != null) {
			imageAnimator.cancel();
		}

		startPoint.set(event.getX(), event.getY());
		currentPoint.set(event.getX(), event.getY());
		currentImage.drawMatrix.set(currentImage.imageMatrix);
	}

	/**
	 * Returns false only when the bitmap is missing; onTouchEvent then reports the move as not
	 * handled.
	 */
	public boolean onTouchMove(MotionEvent event) {
		Bitmap bitmap;
		double distanceFromStart;

		bitmap = imageSource.getBitmap(currentImage.path);
		if (bitmap == null) {
			return false;
		}

		// After a double tap, dragging further than flingSlop enters one-finger zoom anchored at
		// the current finger, unless the item has a preset level.
		if (touchMode == TouchMode.NONE && doubleTapping) {
			distanceFromStart = Utils.distanceBetween(startPoint.x, startPoint.y, event.getX(), event.getY());

			if (distanceFromStart > flingSlop) {
				if (currentImage.hasLevel()) {
					return true;
				}

				touchMode = TouchMode.ONE_FINGER_ZOOM;
				pinchMidPoint.set(event.getX(), event.getY());
				fadeInIndicator();
			}
		} else if (touchMode == TouchMode.NONE) {
			distanceFromStart = Utils.distanceBetween(startPoint.x, startPoint.y, event.getX(), event.getY());

			currentPoint.x = event.getX();
			currentPoint.y = event.getY();

			// Vertical movement past the slop, starting in the left 1/3.5 of the view (x below
			// about 308 on a 1080 px view), with the swipe enabled, starts brightness mode and
			// blocks paging in both directions.
			if (Math.abs(currentPoint.y - startPoint.y) > touchSlop && startPoint.x < viewWidth / 3.5f && AppSettings.brightnessSwipeEnabled && (isLargerThanViewport() || currentImage.hasLevel())) {
				canPanLeft = false;
				canPanRight = false;
				touchMode = TouchMode.SETTING_BRIGHTNESS;
				startBrightness = getCurrentBrightness();
			} else if (distanceFromStart > touchSlop) {
				// Horizontal-dominant drags, drags on an image that does not fit and is not
				// locked, or drags with swipe-to-close off are taken as pans; otherwise a downward
				// drag may close the viewer.
				if (Math.abs(currentPoint.y - startPoint.y) < Math.abs(currentPoint.x - startPoint.x) || (!fitsInView(currentImage) && !isDisplayLocked()) || !AppSettings.swipeDownToClose) {

					// Moving the start point here keeps the pan from jumping by the slop distance
					// already travelled.
					startPoint.x = event.getX();
					startPoint.y = event.getY();
					if (hasImage() && !fitsInView(currentImage) && !isDisplayLocked()) {
						if (currentImage.hasLevel()) {
							return true;
						}
						touchMode = TouchMode.PAN;
					}
				} else {
					// Only a downward drag on an interactive image starts closing; the matrix is
					// saved so a cancelled close can animate back to it.
					if (currentPoint.y > startPoint.y && isInteractive()) {
						closingStartMatrix.set(currentImage.imageMatrix);
						touchMode = TouchMode.ONE_FINGER_CLOSING_ACTIVITY;
					}
				}
			}
		} else if (touchMode == TouchMode.SETTING_BRIGHTNESS) {
			// 1000 px of vertical travel equals the whole 0..1 range, and moving up raises
			// brightness.
			float delta = -((event.getY() - startPoint.y) / 1000.0f);
			adjustBrightness(delta);
		} else if (touchMode == TouchMode.MOVE || touchMode == TouchMode.PAN) {
			// Pan image
			float translateX;
			float translateY = 0;

			currentPoint.x = event.getX();
			currentPoint.y = event.getY();

			translateX = currentPoint.x - startPoint.x;
			translateY = currentPoint.y - startPoint.y;

			currentImage.imageMatrix.set(currentImage.drawMatrix);
			// MOVE only translates horizontally; PAN follows the finger on both axes.
			currentImage.imageMatrix.postTranslate(translateX, touchMode == TouchMode.PAN ? translateY : 0);

			invalidate();
		} else if (touchMode == TouchMode.ONE_FINGER_CLOSING_ACTIVITY) {
			distanceFromStart = Utils.distanceBetween(startPoint.x, startPoint.y, event.getX(), event.getY());
			// Scale shrinks by 1 per 637.5 px of travel and is floored at 0.49. Example: 255 px
			// gives 0.6. Alpha loses 1/1020 per px and is floored at 0.5, so 255 px gives 0.75 and
			// the floor is reached at 510 px.
			closingScale = (float) (1.0 - distanceFromStart / 2.5 / 255.0);
			if (closingScale < 0.49f) {
				closingScale = 0.49f;
			}
			closingOffset = (float) distanceFromStart;
			currentImage.imageMatrix.set(currentImage.drawMatrix);
			currentImage.imageMatrix.postScale(closingScale, closingScale, viewWidth / 2f, viewHeight / 2f);
			currentImage.imageMatrix.postTranslate(0, closingOffset);
			closingAlpha = (float) (255f - closingOffset / 4f) / 255f;
			if (closingAlpha < 0.5) {
				closingAlpha = 0.5f;
			}
			invalidate();
		} else if (touchMode == TouchMode.ONE_FINGER_ZOOM) {
			scaleMode = ScaleMode.Zooming;

			float deltaY = event.getY(0) - startPoint.y;
			// Scale is 1 ± |dy|/500 around the anchor: 250 px down gives 1.5, 250 px up gives 0.5,
			// and 495 px or more up reaches the 0.01 floor.
			double scale = (deltaY <= 0f) ? 1 - Math.abs(deltaY) / 500f : 1 + Math.abs(deltaY) / 500f;
			scale = Math.max(scale, 0.01);

			currentImage.imageMatrix.reset();
			currentImage.imageMatrix.set(currentImage.drawMatrix);
			currentImage.imageMatrix.postScale((float) scale, (float) scale, pinchMidPoint.x, pinchMidPoint.y);

			invalidate();
		} else if (touchMode == TouchMode.ZOOM_AND_ROTATE) {
			if (event.getPointerCount() <= 1) {
				return true;
			}
			scaleMode = ScaleMode.Zooming;

			double thisPinchDistance = getPointerSpacing(event);
			// Spacings at or below touchSlop leave the matrix unchanged, so the division below
			// never uses a near-zero distance.
			if (thisPinchDistance > touchSlop) {
				computeMidpoint(pinchMid, event);
				currentPoint.set(pinchMid);

				// Scale is measured against the spacing at pointer down and applied to drawMatrix
				// around the fixed pinchMidPoint, so errors do not add up between events.
				double scale = thisPinchDistance / initialPinchDistance;
				float angle = getRotationAngle(event);

				float translateX;
				float translateY;

				translateX = currentPoint.x - startPoint.x;
				translateY = currentPoint.y - startPoint.y;

				// A large change in scale means the gesture is a zoom, not a rotation
				if (scale > 1.3 || scale < 0.7) {
					if (!rotating) {
						scaleDominant = true;
					}
				}

				currentImage.imageMatrix.reset();
				currentImage.imageMatrix.set(currentImage.drawMatrix);

				currentImage.imageMatrix.postScale((float) scale, (float) scale, pinchMidPoint.x, pinchMidPoint.y);
				currentImage.imageMatrix.postTranslate(translateX, translateY);

				// Rotation starts only after a 15 degree twist. Setting initialRotation to the
				// current angle at that moment makes the rotation start from zero instead of
				// jumping by the 15 degrees.
				if ((Math.abs(angle - initialRotation) > 15 && !rotating) && !scaleDominant) {
					initialRotation = angle;
					rotating = true;
				}

				if (rotating) {
					if (AppSettings.rotateGestureEnabled) {
						currentImage.imageMatrix.postRotate(angle - initialRotation, pinchMidPoint.x, pinchMidPoint.y);
					}
				}

				invalidate();
			}
		}
		return true;
	}

	public int getDisplayWidth(ThumbnailItem item) {
		return getOrientedDisplayWidth(item.getRotationOrType());
	}

	/**
	 * A second finger starts a pinch only from NONE, only when the fingers are farther apart than
	 * touchSlop, and only for items without a preset level; the midpoint becomes both the pivot
	 * and the start point for the translation.
	 */
	public boolean onPointerDown(MotionEvent event) {
		if (currentImage.hasLevel()) {
			return true;
		}

		Bitmap bitmap = imageSource.getBitmap(currentImage.path);
		if (bitmap == null) {
			return false;
		}
		if (touchMode != TouchMode.NONE) {
			return true;
		}

		initialPinchDistance = getPointerSpacing(event);
		if (initialPinchDistance > touchSlop) {
			computeMidpoint(pinchMidPoint, event);
			startPoint.set(pinchMidPoint);
			initialRotation = getRotationAngle(event);
			touchMode = TouchMode.ZOOM_AND_ROTATE;
			rotating = false;
			scaleDominant = false;
			fadeInIndicator();
		}
		return true;
	}

	/**
	 * Reads the width of currentImage's cached bitmap whatever item is passed; 0 when it is not
	 * cached.
	 */
	public int getBitmapWidth(ThumbnailItem item) {
		int result = 0;
		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return result;
		}
		return sourceBitmap.getWidth();
	}

	/**
	 * Pan release flings with zero velocity, letting FlingAnimator settle the edges; zoom releases
	 * animate back to a fit and refresh tiles. Rotate-zoom first stores the snapped orientation so
	 * the fit uses the new rotation.
	 */
	public void onTouchUp(MotionEvent event) {
		doubleTapping = false;

		if (touchMode == TouchMode.PAN) {
			startFling(0, 0);
		} else if (touchMode == TouchMode.ONE_FINGER_ZOOM) {
			animateFit(AnimationReason.BACK_FROM_ONE_FINGER_ZOOM);
			initializeTileManager(false);
		} else if (touchMode == TouchMode.ONE_FINGER_CLOSING_ACTIVITY) {
			// Scale at or below 0.5 means the drag covered about 319 px or more (1 − d/637.5 ≤
			// 0.5), so the activity closes.
			if (closingScale <= 0.5f) {
				getActivity().finish();
				return;
			}

			Matrix targetMatrix = new Matrix();
			targetMatrix.set(closingStartMatrix);

			imageAnimator = new ImageAnimator(currentImage.imageMatrix, targetMatrix, currentImage, this, -1);
			imageAnimator.setAnimationListener(new ImageAnimator.AnimationListener() {
				@Override
				public void onAnimationUpdate(float progress) {
					float alpha = closingAlpha;
				}
			});
			imageAnimator.start();
			invalidate();
			lastAnimationReason = AnimationReason.BACK_FROM_CLOSING_ACTIVITY;
		} else if (touchMode == TouchMode.ZOOM_AND_ROTATE) {
			// Converts the matrix's current angle to an EXIF orientation bucket and stores it as
			// the item's override, which the display size methods then use.
			int updatedRotation = getOrientationOf(currentImage.imageMatrix);

			currentImage.setOverrideRotation(updatedRotation);

			animateFit(AnimationReason.BACK_FROM_ROTATE_ZOOM);
			initializeTileManager(false);
		}
	}

	/**
	 * Builds a small image whose longer side, matching the view's longer side, is 50 dp,
	 * centre-crops the source into it, then blurs it with radius 25. Example: with 150 px per 50
	 * dp on a 1080x1920 view the output is 84x150; a 4000x3000 source scales by 150/3000 = 0.05 to
	 * 200 wide and shifts left by (200 − 84)/2 = 58.
	 */
	public Bitmap makeBlurredBackground(Bitmap bitmap) {
		if (getWidth() == 0 || getHeight() == 0 || bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return null;
		}
		int blurRadiusPx = (int) Utils.toPx(50);
		Bitmap result = null;

		int output_width = 0, output_height = 0;
		float imageRatio = bitmap.getWidth() / (float) bitmap.getHeight();
		float viewRatio = getWidth() / (float) getHeight();

		if (getWidth() > getHeight()) {
			output_width = (int) blurRadiusPx;
			output_height = (int) (blurRadiusPx / viewRatio);
		} else {
			output_width = (int) (blurRadiusPx * viewRatio);
			output_height = (int) blurRadiusPx;
		}

		Matrix matrix = new Matrix();
		float scale;
		double offset;
		if (viewRatio > imageRatio) {
			scale = (float) output_width / (float) bitmap.getWidth();
			matrix.setScale(scale, scale);
			offset = 0;
		} else {
			scale = (float) output_height / (float) bitmap.getHeight();
			matrix.setScale(scale, scale); // To use for center crop.
			offset = (bitmap.getWidth() * scale - output_width) / 2.0;
		}
		matrix.postTranslate(-(int) offset, 0);

		result = Bitmap.createBitmap(output_width, output_height, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(result);
		tempCanvas.drawBitmap(bitmap, matrix, null);

		result = blurBitmap(getActivity(), result, 25);

		return result;
	}

	/**
	 * Always animates to the fit matrix, without the small-image and rotation cases handled by
	 * animateFit.
	 */
	public ImageAnimator animateToCenter(AnimationReason reason) {
		Matrix destMatrix = getFitMatrix(currentImage);

		imageAnimator = new ImageAnimator(currentImage.imageMatrix, destMatrix, currentImage, this, -1);
		imageAnimator.start();
		invalidate();

		lastAnimationReason = reason;

		return imageAnimator;
	}

	/**
	 * Square of indicatorSize dp at the top-right corner, indicatorMargin dp in from the edges;
	 * with addPadding it grows by indicatorTouchPadding dp on every side, for easier tapping.
	 */
	public void computeIndicatorRect(Rect result, boolean addPadding) {
		result.set(Math.round(viewWidth - Utils.toPx(indicatorSize) - Utils.toPx(indicatorMargin)), (int) Utils.toPx(indicatorMargin), Math.round(viewWidth - Utils.toPx(indicatorMargin)),
				(int) (Math.round(Utils.toPx(indicatorSize)) + Utils.toPx(indicatorMargin)));
		if (addPadding) {
			result.inset(-(int) Utils.toPx(indicatorTouchPadding), -(int) Utils.toPx(indicatorTouchPadding));
		}
	}

	/**
	 * Each rotation is followed by a translation that moves the rotated bitmap back to the
	 * positive quadrant. Example: a 90 degree turn sends x of 0..width to y and y of 0..height to
	 * −height..0 in x, so adding the height puts it at 0..height.
	 */
	public void applyExifRotation(Matrix m) {
		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return;
		}
		if (currentImage.getRotationOrType() == ExifInterface.ORIENTATION_ROTATE_90) {
			m.postRotate(90);
			m.postTranslate(sourceBitmap.getHeight(), 0);
		}
		if (currentImage.getRotationOrType() == ExifInterface.ORIENTATION_ROTATE_270) {
			m.postRotate(-90);
			m.postTranslate(0, sourceBitmap.getWidth());
		}
		if (currentImage.getRotationOrType() == ExifInterface.ORIENTATION_ROTATE_180) {
			m.postRotate(180);
			m.postTranslate(sourceBitmap.getWidth(), sourceBitmap.getHeight());
		}
	}

	public BitmapShader getCheckerShader() {
		if (checkerShader == null) {
			checkerShader = new BitmapShader(createCheckerBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		return checkerShader;
	}

	/**
	 * Same transform as applyExifRotation, but for the given item and bitmap instead of
	 * currentImage.
	 */
	public void applyOrientation(ThumbnailItem item, Matrix matrix, Bitmap sourceBitmap) {
		if (item.getRotationOrType() == ExifInterface.ORIENTATION_ROTATE_90) {
			matrix.postRotate(90);
			matrix.postTranslate(sourceBitmap.getHeight(), 0);
		}
		if (item.getRotationOrType() == ExifInterface.ORIENTATION_ROTATE_270) {
			matrix.postRotate(-90);
			matrix.postTranslate(0, sourceBitmap.getWidth());
		}
		if (item.getRotationOrType() == ExifInterface.ORIENTATION_ROTATE_180) {
			matrix.postRotate(180);
			matrix.postTranslate(sourceBitmap.getWidth(), sourceBitmap.getHeight());
		}
	}

	/**
	 * Maps AppSettings.syncIntervalMinutes of 4, 3 and 2 to 150, 300 and 400 ms; any other value
	 * gives 500 ms.
	 */
	int getAnimationDuration() {
		int duration = 500;
		if (AppSettings.syncIntervalMinutes == 4) {
			duration = 150;
		} else if (AppSettings.syncIntervalMinutes == 3) {
			duration = 300;
		} else if (AppSettings.syncIntervalMinutes == 2) {
			duration = 400;
		}

		return duration;
	}

	public void setImageCallback(BitmapCache source) {
		this.imageCallback = source;
	}

	/**
	 * Buckets an angle in degrees into an EXIF orientation: within ±45 is normal, 45..135 is 90,
	 * −135..−45 is 270, −225..−135 is 180, −305..−225 is 90. All bounds are strict, so an exact
	 * boundary such as 45, and every remaining angle, goes to the final else, which gives 180.
	 */
	public int getOrientationForAngle(float angle) {
		int result;
		if (angle > -45 && angle < 45) {
			result = ExifInterface.ORIENTATION_NORMAL;
		} else if (angle > 45 && angle < 135) {
			result = ExifInterface.ORIENTATION_ROTATE_90;
		} else if (angle < -45 && angle > -135) {
			result = ExifInterface.ORIENTATION_ROTATE_270;
		} else if (angle < -135 && angle > -225) {
			result = ExifInterface.ORIENTATION_ROTATE_180;
		} else if (angle < -225 && angle > -225) {
			result = ExifInterface.ORIENTATION_ROTATE_180;
		} else if (angle < -225 && angle > -305) {
			result = ExifInterface.ORIENTATION_ROTATE_90;
		} else {
			result = ExifInterface.ORIENTATION_ROTATE_180;
		}
		return result;
	}

	/**
	 * Called from every onDraw, so the fit methods only act once per item: they skip when showText
	 * is already set unless forced. Items with a preset level are handled by initializeMatrix
	 * instead. enlargeToFillScreenType 1 fits inside the view; any other value fills it and marks
	 * the item busy, which locks the display when lockFilledImage is on.
	 */
	public void applyDefaultZoom(boolean force) {
		if (currentImage == null) {
			return;
		}

		if (initializeMatrix()) {
			return;
		}
		boolean fillView = false;

		if (!AppSettings.enlargeSmallImages && currentImage.getDisplayHeight() < getWidth() && currentImage.getDisplayWidth() < getHeight()) {
			fillView = true;
		}

		if (!AppSettings.enlargeSmallImages && fillView) {
			fitToScreen(force);
		} else {
			if (AppSettings.enlargeToFillScreenType != 1) {
				if (fillScreen(force)) {
					currentImage.busy = true;
				}
			} else {
				fitCenter(force);
			}
		}
	}

	public int getOrientationOf(Matrix matrix) {
		float r = Utils.getRotationDegrees(matrix);
		return getOrientationForAngle(r);
	}

	/**
	 * Stops any async drawable and GIF thread before the item is switched, so neither can draw
	 * frames from the previous item.
	 */
	public void setImage(ThumbnailItem item) {
		resetImageState();
		cancelGifThread();
		this.currentImage = item;
	}

	public int getOrientationWithOffset(Matrix matrix, int offset) {
		float r = Utils.getRotationDegrees(matrix);
		return getOrientationForAngle(r + offset);
	}

	/**
	 * Places the image at scale 1, centred, and records the matrix in both imageMatrix and
	 * drawMatrix so a following touch starts from it.
	 */
	public void fitToScreen(boolean force) {
		Matrix matrix;

		if (viewHeight == 0 || viewWidth == 0 || currentImage == null) {
			return;
		}

		if (currentImage.showText && !force) {
			return;
		}
		matrix = getCenteredFitMatrix(currentImage);
		if (matrix == null) {
			return;
		}

		currentImage.imageMatrix.set(matrix);
		currentImage.drawMatrix.set(matrix);
		currentImage.showText = true;

		scaleMode = ScaleMode.FitToScreen;
	}

	/**
	 * Keeps the current scale but re-centres the image using the EXIF-rotated display size;
	 * returns null when the item or bitmap is missing.
	 */
	public Matrix getScaledCenterMatrix(ThumbnailItem item) {
		if (item == null) {
			return null;
		}
		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return null;
		}

		Matrix m = new Matrix();
		float scale = Utils.getScale(currentImage.imageMatrix);
		float width = getDisplayWidth(item) * scale;
		float height = getDisplayHeight(item) * scale;
		float translateX = viewWidth / 2 - width / 2f;
		float translateY = viewHeight / 2 - height / 2f;

		m.reset();
		applyExifRotation(m);
		m.postScale(scale, scale);
		m.postTranslate(translateX, translateY);

		return m;
	}

	/**
	 * Returns true only when the fill matrix was applied, which is what applyDefaultZoom uses to
	 * mark the item busy.
	 */
	boolean fillScreen(boolean force) {
		if (viewHeight == 0 || viewWidth == 0 || currentImage == null) {
			return false;
		}
		if (currentImage.showText && !force) {
			return false;
		}

		Matrix matrix = getScaleMatrix(currentImage, true);
		if (matrix == null) {
			return false;
		}

		currentImage.imageMatrix.set(matrix);
		currentImage.drawMatrix.set(matrix);
		currentImage.showText = true;

		scaleMode = ScaleMode.FillScreen;

		return true;
	}

	/**
	 * Rotates the current matrix around the view centre to the angle Utils.getTargetAngle gives
	 * and stores the matching orientation on the item. It then, on each axis, centres a size
	 * smaller than the view; otherwise it closes a gap at the far edge or at the near edge.
	 * Example: width 800 in a 1080 view with left offset 100 gives (280)/2 − 100 = 40, moving the
	 * left edge to 140, the centred position.
	 */
	public Matrix getRotatedFitMatrix(ThumbnailItem item) {
		if (item == null) {
			return null;
		}

		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return null;
		}

		if (fitsInView(item)) {
			return getScaledCenterMatrix(item);
		}

		Matrix m = new Matrix();
		m.set(item.imageMatrix);

		int targetOrientation = getOrientationOf(item.imageMatrix);
		m.postRotate(Utils.getTargetAngle(item.imageMatrix) - Utils.getRotationDegrees(item.imageMatrix), viewWidth / 2, viewHeight / 2);
		item.setOverrideRotation(targetOrientation);
		float scale = Utils.getScale(m);

		float width = getDisplayWidth(item) * scale;
		float height = scale * getDisplayHeight(item);
		float offsetX = Utils.getLeftOffset(item.getRotationOrType(), m, width);
		float offsetY = Utils.getTopOffset(item.getRotationOrType(), m, height);
		float translateX = width < viewWidth ? (viewWidth - width) / 2 - offsetX : width + offsetX < viewWidth ? (viewWidth - width) + (-offsetX) : offsetX > 0 ? -offsetX : 0;
		float translateY = height < viewHeight ? (viewHeight - height) / 2 - offsetY : height + offsetY < viewHeight ? (viewHeight - height) + (-offsetY) : offsetY > 0 ? -offsetY : 0;

		m.postTranslate(translateX, translateY);

		return m;
	}

	public void fitCenter(boolean force) {
		Matrix matrix;

		if (viewHeight == 0 || viewWidth == 0 || currentImage == null) {
			return;
		}
		if (currentImage.showText && !force) {
			return;
		}
		matrix = getFitMatrix(currentImage);
		if (matrix == null) {
			return;
		}

		currentImage.imageMatrix.set(matrix);
		currentImage.drawMatrix.set(matrix);
		currentImage.showText = true;

		scaleMode = ScaleMode.FitToScreen;
	}

	/**
	 * The non-fill variant still uses the covering scale; fillView only changes which edge is
	 * aligned.
	 */
	public Matrix getImageMatrix(ThumbnailItem item) {
		return getScaleMatrix(item, false);
	}

	public void setImageSource(ImageCache x) {
		imageSource = x;
	}

	/**
	 * Picks the larger of the two fit scales so the image covers the view, centred by default.
	 * Example: 1000x2000 (ratio 0.5) in 1080x1920 (0.5625) scales by 1.08 to 2160 tall with
	 * offsetY −120. With fillView, enlargeToFillScreenType 2 aligns the top-left corner and 3
	 * aligns the bottom-right corner by shifting by the whole overflow.
	 */
	public Matrix getScaleMatrix(ThumbnailItem item, boolean fillView) {
		Matrix matrix = new Matrix();
		float ratio;
		float offsetX;
		float offsetY;
		float ix;

		if (item == null) {
			return matrix;
		}
		Bitmap sourceBitmap = imageSource.getBitmap(item.path);
		if (sourceBitmap == null) {
			return null;
		}

		offsetX = 0;
		offsetY = 0;
		int width = getDisplayWidth(item);
		int height = getDisplayHeight(item);
		ix = width / (float) height;
		float scale;

		if (ix < viewWidth / (float) viewHeight) {
			scale = viewWidth / (float) width;
			ratio = viewWidth / (float) ix;
			offsetY = (viewHeight - ratio) / 2;
		} else {
			scale = viewHeight / (float) height;
			ratio = viewHeight * ix;
			offsetX = (viewWidth - ratio) / 2;
		}

		if (fillView) {
			if (AppSettings.enlargeToFillScreenType == 2) {
				offsetX = 0;
				offsetY = 0;
			} else if (AppSettings.enlargeToFillScreenType == 3) {
				offsetX = -(getDisplayWidth(item) * scale - viewWidth);
				offsetY = -(getDisplayHeight(item) * scale - viewHeight);
			}
		}

		applyOrientation(item, matrix, sourceBitmap);

		matrix.postScale(scale, scale);
		matrix.postTranslate(offsetX, offsetY);
		return matrix;
	}

	/**
	 * Returns true when the item has a preset level, telling applyDefaultZoom to skip its own
	 * fitting; the matrix is built once, and showText marks it done even when getInitialMatrix
	 * returns null.
	 */
	public boolean initializeMatrix() {
		// Check if it should have an initial zoom
		if (!currentImage.hasLevel()) {
			return false;
		}

		// Check if it already has been initialized
		if (currentImage.showText) {
			return true;
		}

		// Calculate initial matrix
		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return false;
		}

		Matrix m = getInitialMatrix();
		if (m != null) {
			currentImage.imageMatrix.set(m);
			currentImage.drawMatrix.set(m);
		}

		currentImage.showText = true;

		return true;
	}

	/**
	 * Contain fit: scales by whichever side is the limiting one and centres the other axis.
	 * Example: 4000x3000 (ratio 1.333) in 1080x1920 scales by 0.27, giving 810 px of height and
	 * offsetY (1920 − 810)/2 = 555. A missing imageSource gives an identity matrix, a missing
	 * bitmap gives null.
	 */
	public Matrix getFitMatrix(ThumbnailItem item) {
		Matrix matrix = new Matrix();

		if (imageSource == null) {
			return matrix;
		}
		if (item == null) {
			return null;
		}
		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return null;
		}

		float ratio;
		float scale;
		float offsetX = 0;
		float offsetY = 0;
		int width = getDisplayWidth(item);
		int height = getDisplayHeight(item);
		float ix = width / (float) height;

		if (ix > viewWidth / (float) viewHeight) {
			scale = viewWidth / (float) width;
			ratio = viewWidth / (float) ix;
			offsetY = (viewHeight - ratio) / 2;
		} else {
			scale = viewHeight / (float) height;
			ratio = viewHeight * ix;
			offsetX = (viewWidth - ratio) / 2;
		}

		applyExifRotation(matrix);

		matrix.postScale(scale, scale);
		matrix.postTranslate(offsetX, offsetY);
		return matrix;
	}

	/**
	 * 60 dp square centred in the view; the same rect is used to draw the play icon and to
	 * hit-test taps on it in onSingleTapUp.
	 */
	public void layoutCloseButton() {
		int W = getWidth();
		int H = getHeight();
		int size = (int) Utils.toPx(60);
		Drawable icon = getMediaPlayIcon();

		closeButtonRect.set(W / 2 - size / 2, H / 2 - size / 2, W / 2 - size / 2 + size, H / 2 - size / 2 + size);
		icon.setBounds(closeButtonRect);
	}

	/**
	 * Scale is the full width over the cached bitmap width, so one full-size pixel maps to one
	 * screen pixel (4000 over a 1000 px bitmap gives 4), then the result is centred on the view.
	 */
	public Matrix getFullSizeMatrix(ThumbnailItem item) {

		Matrix m = new Matrix();

		if (item == null) {
			return m;
		}

		Bitmap sourceBitmap = imageSource.getBitmap(item.path);
		if (sourceBitmap == null) {
			return null;
		}

		int sourceBitmapWidth = sourceBitmap.getWidth();
		float scale = (float) item.widthValue / sourceBitmapWidth;

		applyOrientation(item, m, sourceBitmap);
		m.postScale(scale, scale);

		int width = getDisplayWidth(currentImage);
		int height = getDisplayHeight(currentImage);

		m.postTranslate(-(width * scale / 2.0f - getWidth() / 2.0f), -(height * scale / 2.0f - getHeight() / 2.0f));
		return m;
	}

	/**
	 * Forces the default zoom to be applied again only while the film strip animates and the image
	 * is in FitToScreen mode; otherwise the one-shot rule in the fit methods applies.
	 */
	void updateFitMode() {
		Activity activity = getActivity();
		if (!(activity instanceof ViewImageActivityNew)) {
			return;
		}
		ViewImageActivityNew v = (ViewImageActivityNew) activity;
		if (v.isFilmStripAnimating() && scaleMode == ScaleMode.FitToScreen) {
			applyDefaultZoom(true);
		} else {
			applyDefaultZoom(false);
		}
	}

	/**
	 * Places the image at scale 1 and centres it. When the image is wider than the view ratio, the
	 * offsets are computed with the display width and height swapped.
	 */
	public Matrix getCenteredFitMatrix(ThumbnailItem item) {
		float ix;

		Matrix matrix = new Matrix();

		if (imageSource == null) {
			return matrix;
		}
		if (item == null) {
			return null;
		}

		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return null;
		}

		float offsetX = 0;
		float offsetY = 0;
		int width = getDisplayWidth(item);
		int height = getDisplayHeight(item);
		ix = width / (float) height;

		if (ix > viewWidth / (float) viewHeight) {
			int w = getDisplayHeight(item);
			int h = getDisplayWidth(item);

			offsetX = (viewWidth - h) / 2f;
			offsetY = (viewHeight - w) / 2f;
		} else {
			int w = getDisplayWidth(item);
			int h = getDisplayHeight(item);

			offsetX = (viewWidth - w) / 2f;
			offsetY = (viewHeight - h) / 2f;
		}

		applyExifRotation(matrix);

		matrix.postScale(1, 1);
		matrix.postTranslate(offsetX, offsetY);

		return matrix;
	}

	/**
	 * Both constructors call this; touchSlop is read from ViewConfiguration, and flingSlop is set
	 * to the same value.
	 */
	public void init(Context context) {
		gestureHelper = new GestureDetector2(context, new GestureListener());

		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		flingSlop = touchSlop;
	}

	public void setTileHost(TileReaderNew host) {
		this.tileHost = host;
	}

	/**
	 * Scale maps the cached bitmap width to the item's level. With a stored override, the
	 * rotation, scale and zoom offsets are applied as stored. Otherwise, when a default level
	 * exists, the image is centred, with swapped sides for 90/270 override rotations, and
	 * AppSettings' initial offset is added; other rotation values get no translation.
	 */
	public Matrix getInitialMatrix() {
		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return null;
		}
		float scale = (float) currentImage.getLevel() / sourceBitmap.getWidth();

		Matrix matrix = new Matrix();

		if (currentImage.hasOverride()) {
			matrix.postRotate(currentImage.getOverrideRows());
			matrix.postScale(scale, scale);
			matrix.postTranslate(currentImage.getZoomX(), currentImage.getZoomY());
		} else if (ThumbnailItem.hasDefaultLevel()) {
			imageSource.rotateImage(currentImage);
			applyExifRotation(matrix);
			matrix.postScale(scale, scale);

			int width = (int) (sourceBitmap.getWidth() * scale);
			int height = (int) (sourceBitmap.getHeight() * scale);

			if (currentImage.overrideRotation == ExifInterface.ORIENTATION_ROTATE_90 || currentImage.overrideRotation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postTranslate(getWidth() / 2, getHeight() / 2);
				matrix.postTranslate(-height / 2, -width / 2);
				matrix.postTranslate(AppSettings.initialOffsetX, AppSettings.initialOffsetY);
			}

			if (currentImage.overrideRotation == ExifInterface.ORIENTATION_NORMAL) {
				matrix.postTranslate(getWidth() / 2, getHeight() / 2);
				matrix.postTranslate(-width / 2, -height / 2);
				matrix.postTranslate(AppSettings.initialOffsetX, AppSettings.initialOffsetY);
			}
		}

		return matrix;
	}

	/**
	 * Applies the steps in order: scale, move to the image origin, offset the tile within the
	 * image, then rotate around the image origin. Tiles therefore turn with the whole image
	 * instead of each around its own corner.
	 */
	void setMatrixFromValues(Matrix matrix, float scale, float translateX, float translateY, float offsetX, float offsetY, float rotation) {
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate(translateX, translateY);
		matrix.postTranslate(offsetX, offsetY);
		matrix.postRotate(rotation, translateX, translateY);
	}

	public BitmapDrawable getArrowIcon() {
		if (arrowDrawable == null) {
			arrowDrawable = ThumbnailFactory.createPlainIcon(AppSettings.appContext, R.raw.svg_arrow_all, (int) Utils.toPx(50), false);
		}

		return arrowDrawable;
	}

	/**
	 * Clearing every handler callback also cancels a fade-out that fadeOutIndicator scheduled but
	 * has not started. Nothing is done at full alpha; otherwise the fade starts from the current
	 * alpha, so an interrupted fade-out resumes without a jump.
	 */
	void fadeInIndicator() {
		handler.removeCallbacksAndMessages(null);

		if (indicatorAlpha >= 255) {
			return;
		}

		if (fadeOutAnimator != null) {
			fadeOutAnimator.cancel();
		}

		if (fadeInAnimator != null) {
			fadeInAnimator.cancel();
		}

		// Animate alpha from current to 255
		fadeInAnimator = ValueAnimator.ofInt(indicatorAlpha, 255);
		fadeInAnimator.addUpdateListener((ValueAnimator animation) -> onFadeInUpdate(animation));
		fadeInAnimator.setDuration(500);
		fadeInAnimator.start();
	}

	@Override
	public void onIndexChanged(int position) {

	}

	public BitmapDrawable getPhotoSphereIcon() {
		if (photoSphereDrawable == null) {
			photoSphereDrawable = ThumbnailFactory.createSizedIcon(AppSettings.appContext, R.raw.svg_photo_sphere, 0xffcccccc, (int) Utils.toPx(photoSphereSize));
		}

		return photoSphereDrawable;
	}

	void openImageInfo() {
		Activity activity = getActivity();
		if (!(activity instanceof ViewImageActivityNew)) {
			return;
		}

		if (AppSettings.useInternalPlayer) {
			ViewImageActivityNew viewActivity = (ViewImageActivityNew) activity;
			viewActivity.broadcastShowFragmentPanels();
		} else {
			Utils.showImageInfo(activity, currentImage);
		}
	}

	/**
	 * Drops the current item's decoded bitmap from the image cache and recycles it, e.g. before
	 * its file is deleted.
	 */
	public void recycleCurrent() {
		// Removal happens while holding the cache's bitmaps map lock; the bitmap is recycled after
		// the lock is released.
		if (currentImage == null || imageSource == null) {
			return;
		}
		Bitmap bitmap;
		synchronized (imageSource.bitmaps) {
			bitmap = imageSource.bitmaps.remove(currentImage.path);
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		invalidate();
	}

	@Override
	public void requestRedraw() {
		invalidate();
	}

	BitmapDrawable getMediaPlayIcon() {
		if (mediaPlayDrawable == null) {
			mediaPlayDrawable = (BitmapDrawable) AppSettings.appContext.getResources().getDrawable(R.drawable.media_play_blue);
		}

		return mediaPlayDrawable;
	}

	/**
	 * Incrementing the token makes any in-flight loadLargeImage result get dropped, even if it
	 * arrives for the same path.
	 */
	public void resetImageState() {
		loadToken++;
		loadingPending = false;
		pendingPath = null;

		// The animation is stopped before its callback is cleared and the field is nulled.
		BitmapLoader.stopAnimation(loadedDrawable);
		if (loadedDrawable != null) {
			loadedDrawable.setCallback(null);
		}
		loadedDrawable = null;
	}

	@Override
	public void setLastAnimationReason(AnimationReason reason) {
		lastAnimationReason = reason;
	}

	/**
	 * Created once so the same instance can be passed to removeCallbacks. onSingleTapUp posts it
	 * after 200 ms and onDoubleTapEvent removes it, so a double tap does not also toggle
	 * fullscreen.
	 */
	public Runnable getExitRunnable() {
		if (exitRunnable == null) {
			exitRunnable = new Runnable() {
				@Override
				public void run() {
					Activity activity = getActivity();
					if (activity instanceof ViewImageActivityNew) {
						((ViewImageActivityNew) activity).toggleFullscreen();
					}
				}
			};
		}
		return exitRunnable;
	}

	/**
	 * Always fades from 255 to 0, and starts only after a 500 ms delay posted on handler; a
	 * fadeInIndicator call within that window cancels the start.
	 */
	void fadeOutIndicator() {
		if (fadeOutAnimator != null) {
			fadeOutAnimator.cancel();
		}

		if (fadeInAnimator != null) {
			fadeInAnimator.cancel();
		}

		// Animate alpha from 255 to 0
		fadeOutAnimator = ValueAnimator.ofInt(255, 0);
		fadeOutAnimator.addUpdateListener((ValueAnimator animation) -> onFadeOutUpdate(animation));
		fadeOutAnimator.setDuration(500);

		// Delay for 500ms before starting the fade-out
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fadeOutAnimator.start();
			}
		}, 500);
	}

	/**
	 * A result of -1 from getTileScaleDown resets the manager so no stale tiles stay cached;
	 * otherwise the manager is initialised with the item's full size and the downsample factor.
	 */
	public void initializeTileManager(boolean force) {
		if (tileHost == null || tileHost.cacheManager == null) {
			return;
		}

		int scaleDown = getTileScaleDown(currentImage);
		Log.i("BI", "initializeTileManager scaleDown = " + scaleDown);
		if (scaleDown == -1) {
			tileHost.cacheManager.reset();
			return;
		}

		TileManager manager = tileHost.cacheManager;
		ThumbnailItem item = currentImage;
		String sourcePath = item.buildPath();

		manager.initialize(sourcePath, item.path, item.sizePoint.x, item.sizePoint.y, tileHost, scaleDown, force);
	}

	public boolean isLargerThanViewport() {
		int height = imageSource.getScaledHeight(currentImage);
		int width = imageSource.getScaledWidth(currentImage);

		return (viewWidth >= height && viewHeight >= width);
	}

	/**
	 * True only when the item's thumbLoader is present and its selected flag is set.
	 */
	public boolean isPanorama() {
		if (currentImage == null) {
			return false;
		}
		MediaMetadata extras = currentImage.thumbLoader;
		if (extras == null) {
			return false;
		}
		return extras.selected;
	}

	/**
	 * Blocks paging while pinching, and blocks a drag toward a side whose flag updatePanLimits
	 * cleared at touch down.
	 */
	public boolean canSwipeToNext(MotionEvent e) {
		if (touchMode == TouchMode.ZOOM_AND_ROTATE) {
			return false;
		}

		Utils.computeViewBounds(currentImage, viewBounds, imageSource);

		if ((startPoint.x < e.getX()) && (!canPanLeft)) {
			return false;
		}

		if ((startPoint.x > e.getX()) && (!canPanRight)) {
			return false;
		}

		return true;
	}

	/**
	 * Runs on every ACTION_DOWN. Locked or viewport-sized images may page either way; otherwise
	 * paging toward a side is allowed only when the image edge on that side is within 1 px of the
	 * view edge.
	 */
	public void updatePanLimits(MotionEvent event) {
		if (isDisplayLocked()) {
			canPanLeft = true;
			canPanRight = true;
		} else if (isLargerThanViewport()) {
			canPanLeft = true;
			canPanRight = true;
		} else {
			canPanLeft = false;
			canPanRight = false;

			Utils.computeViewBounds(currentImage, viewBounds, imageSource);

			if (viewBounds.x > -1) {
				canPanLeft = true;
			}

			if (viewBounds.y < viewWidth + 1) {
				canPanRight = true;
			}
		}
	}

	/**
	 * Compares the rounded on-screen size of the rotated display size with the view; an image
	 * exactly the view's size counts as fitting.
	 */
	public boolean fitsInView(ThumbnailItem item) {
		Bitmap bitmap = imageSource.getBitmap(currentImage.path);
		double scale = Utils.getScale(currentImage.imageMatrix);

		if (viewWidth < Math.round(getDisplayWidth(item) * scale)) {
			return false;
		}

		if (viewHeight < Math.round(getDisplayHeight(item) * scale)) {
			return false;
		}

		return true;
	}

	/**
	 * The two axis animators are linked so each knows the other, and both start together;
	 * touchMode returns to NONE.
	 */
	public void startFling(float velocityX, float velocityY) {
		flingAnimatorX = null;
		flingAnimatorY = null;

		flingAnimatorX = new FlingAnimator(this, getWidth(), getHeight(), true, currentImage);
		FlingAnimator animatorY = new FlingAnimator(this, getWidth(), getHeight(), false, currentImage);

		flingAnimatorY = animatorY;
		flingAnimatorX.linkWith(animatorY);
		animatorY.linkWith(flingAnimatorX);

		flingAnimatorX.start(velocityX);
		animatorY.start(velocityY);

		touchMode = TouchMode.NONE;
		lastAnimationReason = AnimationReason.BACK_FROM_FLING;
	}

	/**
	 * After any animation ends, the zoom indicator fades out and tiles are recalculated for the
	 * final matrix.
	 */
	@Override
	public void onAnimationEnd() {
		fadeOutIndicator();
		initializeTileManager(false);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (currentImage == null) {
			return;
		}

		if (imageSource == null) {
			return;
		}

		bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		bitmapPaint.setFilterBitmap(AppSettings.smoothImageFiltering);

		// Runs on every frame so the first draw after layout sets up the initial fit; the showText
		// flag keeps later frames from resetting the user's zoom.
		applyDefaultZoom(false);

		// Precedence: the async drawable first, then a decoded GIF frame, then the cached bitmap
		// with tiles; only the last path draws the blurred background and tiles.
		if (loadedDrawable != null) {
			drawOverlay(canvas);
		} else if (gifThread != null && gifThread.frame != null) {
			drawGifFrame(canvas);
		} else {

			Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
			if (sourceBitmap == null) {
				return;
			}

			drawCheckerBackground(bitmapPaint, canvas, currentImage.imageMatrix, sourceBitmap.getWidth(), sourceBitmap.getHeight());

			// With ratingStep 6 a blurred copy is drawn stretched over the whole view under the
			// image; it is cached in imageCallback by path so the blur runs only once per image.
			if (AppSettings.ratingStep == 6) {
				Bitmap bm = null;
				bm = imageCallback.get(currentImage.path);
				if (bm == null) {
					bm = makeBlurredBackground(sourceBitmap);
					if (bm != null) {
						imageCallback.put(currentImage.path, bm);
					}
				}
				if (bm != null) {
					canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);
				}
			}

			// Tiles are drawn after the base bitmap so their sharper pixels cover it where they
			// are loaded.
			canvas.drawBitmap(sourceBitmap, currentImage.imageMatrix, bitmapPaint);
			if (!AppSettings.disableTiles) {
				drawTiles(canvas, currentImage.imageMatrix);
			}
		}

		drawVideoIcon(canvas, currentImage);
		drawPhotoSphereIcon(canvas);
		drawBrightnessOverlay(canvas);
		drawArrowIcon(canvas);

		drawZoomIndicator(canvas);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The new size goes to the cache as well, then the fit is reapplied, before queued actions
		// run.
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		if (imageSource != null) {
			imageSource.screenWidth = w;
			imageSource.screenHeight = h;

			imageSource.rotateImage(currentImage);

			updateFitMode();
		}

		// Queued actions are posted to the main handler rather than run here, so they run after
		// this size change completes.
		synchronized (pendingActions) {
			for (Runnable r : pendingActions) {
				mainHandler.post(r);
			}
			pendingActions.clear();
		}
		ThumbnailItem current = imageSource != null ? imageSource.getCurrentImage() : null;

		// Size-dependent loads restart only when this view still shows the cache's current item,
		// so views for other items do not start decoders.
		if (current != null && currentImage == current) {
			if (currentImage.isVideo()) {
				startTileLoading();
			} else if (currentImage.isAnimatedGif()) {
				loadLargeImage();
			}
		}

		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// The gesture detector gets each event first; an event it consumes skips the touchMode
			// handling below.
			if (gestureHelper.onTouchEvent(event)) {
				return true;
			}

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				updatePanLimits(event);
				touchMode = TouchMode.NONE;
				onTouchDown(event);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUp(event);
				touchMode = TouchMode.NONE;
				requestRedraw();
				resetBrightnessOverride();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				boolean value = onPointerDown(event);
				// Once a gesture mode starts, the item is no longer busy, which releases the
				// display lock that fillScreen can set.
				if (touchMode != TouchMode.NONE) {
					currentImage.busy = false;
				}
				return value;
			case MotionEvent.ACTION_MOVE:
				boolean handled = onTouchMove(event);
				if (touchMode != TouchMode.NONE) {
					currentImage.busy = false;
				}
				if (!handled) {
					return false;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	boolean isDisplayLocked() {
		// && binds tighter than ||, so an item with a preset level locks the display regardless of
		// busy or the lock setting.
		return currentImage.busy && AppSettings.lockFilledImage || imageSource.getCurrentImage().hasLevel();
	}

	/**
	 * Maps the tile's four corners through the same matrix used to draw it, takes their
	 * axis-aligned bounds, and tests them against the view, so rotated tiles are tested correctly.
	 * RectF.intersect overwrites clipRectF with the overlap, which is why it is reset on each
	 * call.
	 */
	boolean intersectTile(TileManager.Tile tile, Matrix tileMatrix, float baseScale, float translateX, float translateY, float xPosition, float yPosition, float rotation, Canvas canvas) {
		Rect sourceTileRect = tile.regionRect;
		clipRectF.set(0, 0, viewWidth, viewHeight);
		float[] cornerPoints = new float[] {
				0, 0, sourceTileRect.width(), sourceTileRect.height(), 0, sourceTileRect.height(), sourceTileRect.width(), 0
		};

		setMatrixFromValues(tileMatrix, baseScale, translateX, translateY, xPosition, yPosition, rotation);
		tileMatrix.mapPoints(cornerPoints);

		float left = Math.min(Math.min(Math.min(cornerPoints[0], cornerPoints[2]), cornerPoints[4]), cornerPoints[6]);
		float right = Math.max(Math.max(Math.max(cornerPoints[0], cornerPoints[2]), cornerPoints[4]), cornerPoints[6]);
		float top = Math.min(Math.min(Math.min(cornerPoints[1], cornerPoints[3]), cornerPoints[5]), cornerPoints[7]);
		float bottom = Math.max(Math.max(Math.max(cornerPoints[1], cornerPoints[3]), cornerPoints[5]), cornerPoints[7]);
		tmpRectF.set(left, top, right, bottom);
		boolean intersect = clipRectF.intersect(tmpRectF);
		return intersect;
	}

	public boolean hasImage() {
		Bitmap bitmap = imageSource.getBitmap(currentImage.path);
		return bitmap != null;
	}

	/**
	 * Decodes frames of the file at path into a single reused bitmap and asks for a redraw after
	 * each frame; stopRequested asks it to end and finished tells cancelGifThread it has ended.
	 */
	public class GifThread extends Thread {
		String path;
		GifDecoder gifDrawable;
		int loopCount = 0;
		private Bitmap frame;
		boolean stopRequested = false;
		boolean finished = false;
		int sampleSize;

		GifThread(String path, int scaleDown) {
			this.path = path;
			this.sampleSize = scaleDown;
		}

		/**
		 * Sleeps for whatever is left of the frame's duration after decoding, in 50 ms steps,
		 * checking stopRequested after each step. Example: an 80 ms frame with 30 ms already spent
		 * sleeps one 50 ms step; a duration of 0 or less is taken as 100 ms.
		 */
		private void sleepFrameDelay(int delay, long start) {
			// Target delay per frame, 100 ms when the frame has none
			int target = (delay <= 0) ? 100 : delay;

			// Step sleep in chunks so we can cancel responsively
			long remaining = target - (System.currentTimeMillis() - start);
			if (remaining <= 0) {
				remaining = 0;
			}

			if (remaining > 0) {
				final long CHUNK = 50L;
				long slept = 0L;
				while (slept < remaining) {
					long toSleep = Math.min(CHUNK, remaining - slept);
					try {
						Thread.sleep(toSleep);
						slept += toSleep;
						if (stopRequested) {
							break;
						}
					} catch (InterruptedException ie) {
						// If interrupted, stop gracefully
						return;
					}
				}
			}
		}

		@Override
		public void run() {
			long frameStart = System.currentTimeMillis();
			int delay = 0;

			while (!stopRequested) {
				try {
					// Create the decoder on first use
					if (gifDrawable == null) {
						try {
							GifOptions options = new GifOptions();
							options.setInSampleSize(sampleSize);
							gifDrawable = new GifDecoder(new InputSource.FileSource(path), options);
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}

					int numFrames = gifDrawable.getNumberOfFrames();
					int width = gifDrawable.getWidth();
					int height = gifDrawable.getHeight();
					int currentFrame = 0;

					// A file with one frame or none skips the loop and the break below ends the
					// thread, so only multi-frame files animate.
					while (numFrames > 1) {
						if (frame == null) {
							frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						}

						if (stopRequested) {
							break;
						}

						// Hold the lock while decoding so drawing never sees a half-written frame
						if (tileLock.tryLock(1, TimeUnit.SECONDS)) {
							try {
								gifDrawable.seekToFrame(currentFrame, frame);
								delay = gifDrawable.getFrameDuration(currentFrame);
							} finally {
								tileLock.unlock();
							}
						}

						if (stopRequested) {
							break;
						}

						// Request redraw on UI thread
						postInvalidate();
						// The 1 ms sleep is a point where an interrupt from cancelGifThread throws
						// and ends the loop.
						Thread.sleep(1);

						sleepFrameDelay(delay, frameStart);
						frameStart = System.currentTimeMillis();
						currentFrame++;

						// Loop back to the first frame
						if (currentFrame > (numFrames - 1)) {
							currentFrame = 0;
						}

						if (stopRequested) {
							break;
						}
					}
					if (numFrames <= 1) {
						break;
					}
					frameStart = 0L;
				} catch (Exception e) {
					finished = true;
					break;
				}
			}
			// The decoder is recycled and the frame dropped before finished is set, so
			// cancelGifThread returns only after the resources are released.
			if (gifDrawable != null) {
				gifDrawable.recycle();
			}
			frame = null;
			finished = true;
		}
	}

	/**
	 * Waits while holding tileLock until the thread sets finished, checking every 10 ms; after 100
	 * checks, about one second, it also interrupts the thread on each further check. The decode
	 * loop's tryLock timeout lets the thread see stopRequested while this method holds the lock.
	 */
	public void cancelGifThread() {
		tileLock.lock();
		try {
			if (gifThread != null) {
				gifThread.stopRequested = true;
				int counter = 0;
				while (!gifThread.finished) {
					counter++;
					// Interrupt the thread if it has not stopped after about a second
					if (counter > 100) {
						gifThread.interrupt();
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				gifThread = null;
			}
		} finally {
			tileLock.unlock();
		}
	}

	/**
	 * Draws a box centred in the view, 1.5 times the label's width and two text heights plus six
	 * paddings tall. The label and the percentage are drawn on two baselines inside it, each
	 * centred by its own measured width.
	 */
	void drawBrightnessOverlay(Canvas canvas) {
		if (touchMode != TouchMode.SETTING_BRIGHTNESS) {
			return;
		}

		bitmapPaint.setTextSize(Utils.toPx(20f));
		final int padding = (int) Utils.toPx(3f);

		String text = AppSettings.getResourceString(R.string.imageViewer_brightness);

		bitmapPaint.getTextBounds(text, 0, text.length(), textBounds);
		int textHeight = textBounds.height();
		int rectHeight = textHeight + textBounds.height() + padding * 6;
		int textWidth = textBounds.width();
		int rectWidth = (int) (textWidth * 1.5);

		int brightness = Math.round(AppSettings.customBrightnessValue * 100);
		String text2 = brightness + "%";

		bitmapPaint.getTextBounds(text2, 0, text2.length(), textBounds);

		int text2Width = textBounds.width();

		int top = viewHeight / 2 - rectHeight / 2;
		int left = viewWidth / 2 - rectWidth / 2;
		int width = rectWidth;
		int height = rectHeight;

		bitmapPaint.setColor(0xcc444444);
		bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(left, top + textHeight, left + width, top + textHeight + height, bitmapPaint);

		bitmapPaint.setColor(0xffffffff);
		bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawText(text, left + rectWidth / 2 - textWidth / 2, top + textHeight + padding + textHeight, bitmapPaint);

		float text2X = left + rectWidth / 2 - text2Width / 2;
		canvas.drawText(text2, text2X, top + textHeight + padding + textHeight + padding * 2 + textHeight, bitmapPaint);
	}

	/**
	 * canvas.setMatrix replaces the canvas's whole matrix rather than adding to it; the shader is
	 * removed afterwards because the same paint then draws the bitmap.
	 */
	public void drawCheckerBackground(Paint paint, Canvas canvas, Matrix matrix, int width, int height) {
		if (!AppSettings.showCheckerboard) {
			return;
		}

		paint.setShader(getCheckerShader());
		canvas.save();
		canvas.setMatrix(matrix);
		canvas.drawRect(0, 0, width, height, paint);
		canvas.restore();
		paint.setShader(null);
	}

	/**
	 * Shows the icon only for items with a preset level and hides it in a slideshow; it occupies
	 * the same corner rect that onSingleTapUp tests to clear the level.
	 */
	public void drawArrowIcon(Canvas canvas) {
		ViewImageActivityNew activity = getViewerActivity();
		if (activity == null) {
			return;
		}

		if (activity.isSlideshow) {
			// Not shown during a slideshow
			return;
		}

		if (currentImage.hasLevel() && getArrowIcon() != null) {
			computeIndicatorRect(textBounds, false);
			getArrowIcon().setBounds(textBounds);
			getArrowIcon().setAlpha(150);
			getArrowIcon().draw(canvas);
		}
	}

	void drawPhotoSphereIcon(Canvas canvas) {
		MediaMetadata extras = currentImage.thumbLoader;
		if (extras != null && extras.selected) {
			int photoSphereSizePx = (int) Utils.toPx(photoSphereSize);
			getPhotoSphereIcon().setBounds(getWidth() / 2 - photoSphereSizePx / 2, getHeight() / 2 - photoSphereSizePx / 2, getWidth() / 2 + photoSphereSizePx / 2,
					getHeight() / 2 + photoSphereSizePx / 2);
			if (AppSettings.showPhotoSphereIcon) {
				getPhotoSphereIcon().draw(canvas);
			}
		}
	}

	/**
	 * Returns early when tileHost is missing, when this view is not showing the cache's current
	 * item, or when the manager is not ready; in the last case it starts initialisation and
	 * returns, so tiles appear on a later draw. A null tile or tile region ends the whole pass.
	 */
	void drawTiles(Canvas canvas, Matrix baseMatrix) {
		if (tileHost == null) {
			return;
		}

		if (imageSource.getCurrentImage() != currentImage) {
			return;
		}

		int tileSize = tileHost.cacheManager.getTileSize();

		if (!tileHost.cacheManager.isReady()) {
			initializeTileManager(true);
			return;
		}

		float translateX = Utils.getTranslateX(baseMatrix);
		float translateY = Utils.getTranslateY(baseMatrix);
		float rotation = Utils.getRotationDegrees(baseMatrix);

		clipRectF.set(0, 0, getWidth(), getHeight());

		// x runs over tileCols and y over tileRows, with positions built up in screen pixels from
		// each tile's visible size.
		int rows = tileHost.cacheManager.tileCols;
		int columns = tileHost.cacheManager.tileRows;

		float xPosition = 0;
		float yPosition = 0;

		Matrix tileMatrix = new Matrix();
		float scale = Utils.getScale(currentImage.imageMatrix);
		float ratio = getTileRatio(currentImage);
		// baseScale / tileSize equals the matrix scale divided by the full-size-to-bitmap ratio,
		// the on-screen size of one full-size pixel. Example: scale 2 and ratio 4 give 0.5, so a
		// 256 px tile region spans 128 screen pixels.
		float baseScale = (scale * tileSize) / ratio;

		TileManager.Tile tile = null;

		for (int x = 0; x <= rows - 1; x++) {
			yPosition = 0;
			for (int y = 0; y <= columns - 1; y++) {
				tile = tileHost.cacheManager.getTile(false, x, y, null, tileHost, currentImage);
				if (tile == null) {
					return;
				}
				if (tile.sourceRect == null) {
					return;
				}

				tmpRect.set(tile.sourceRect);

				boolean intersectsTile = intersectTile(tile, tileMatrix, baseScale, translateX, translateY, xPosition, yPosition, rotation, canvas);

				if (intersectsTile) {
					// The first getTile call is made with false and this one with true; only tiles
					// that intersect the view are drawn and marked in use.
					tile = tileHost.cacheManager.getTile(true, x, y, null, tileHost, currentImage);
					if (tile == null) {
						return;
					} else {
						if (tile.sourceRect == null) {
							return;
						}
					}

					if (tile.bitmap != null) {
						setMatrixFromValues(tileMatrix, baseScale, translateX, translateY, xPosition, yPosition, rotation);

						canvas.drawBitmap(tile.bitmap, tileMatrix, bitmapPaint);
						tile.inUse = true;
					}
				} else {
					// Tiles that hold a bitmap but are off screen are trimmed so the cache can
					// free their memory.
					if (tile.bitmap != null) {
						tileHost.cacheManager.trimTile(x, y);
					}
				}

				// The column advance uses the last tile of the inner loop, so every tile in a
				// column is assumed to share that width.
				yPosition += tile.visibleRect.height() * baseScale / tileSize;
			}

			xPosition += tile.visibleRect.width() * baseScale / tileSize;
		}
	}

	public boolean isInteractive() {
		return isLargerThanViewport() || isDisplayLocked();
	}

	/**
	 * Drawn only for items whose widthPx is 1, in the rect that layoutCloseButton computes.
	 */
	void drawVideoIcon(Canvas canvas, ThumbnailItem item) {
		if (item.widthPx == 1) {
			layoutCloseButton();
			BitmapDrawable mediaPlayIcon = getMediaPlayIcon();
			mediaPlayIcon.setBounds(closeButtonRect);
			mediaPlayIcon.draw(canvas);
		}
	}

	/**
	 * Sits below the toolbar when the toolbar is visible. The rect is moved up by the text height
	 * to draw the box and border, then moved back because drawText places text by its baseline.
	 * The box fill's alpha is capped at 100 while the border and text use the full indicator
	 * alpha.
	 */
	void drawZoomIndicator(Canvas canvas) {
		paint.setAntiAlias(true);
		if (!AppSettings.showZoomIndicator) {
			return;
		}
		ThumbnailItem item = imageSource.getCurrentImage();
		if (item == null) {
			return;
		}

		if (item.isCachedVideo()) {
			return;
		}

		Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
		if (sourceBitmap == null) {
			return;
		}

		int zoom = Math.round(getZoomPercent(item, sourceBitmap));

		ViewImageActivityNew activity = getViewerActivity();
		if (activity == null) {
			return;
		}

		ActionBar actionBar = activity.getSupportActionBar();

		int toolbarHeight = actionBar != null && activity.isToolbarVisible ? actionBar.getHeight() : 0;

		paint.setTextSize(Utils.toPx(zoomTextSize + 5));
		zoomText.setLength(0);
		zoomText.append(zoom);
		zoomText.append(" %");
		String text = zoomText.toString();

		if (text != null) {
			try {
				paint.getTextBounds(text, 0, text.length(), zoomIndicatorRect);
			} catch (Exception e) {
				AppSettings.lastSearchText = "text=" + text + ",mZoomIndicatorRect is null=" + (zoomIndicatorRect == null);
			}
		}

		int w = zoomIndicatorRect.right - zoomIndicatorRect.left;
		int h = zoomIndicatorRect.bottom - zoomIndicatorRect.top;

		zoomIndicatorRect.left = (int) (indicatorPaddingX + Utils.toPx(5));
		zoomIndicatorRect.top = (int) (toolbarHeight + h / 2 + indicatorPaddingY * 2 + Utils.toPx(5));
		zoomIndicatorRect.right = zoomIndicatorRect.left + w;
		zoomIndicatorRect.bottom = zoomIndicatorRect.top + h;

		paint.setARGB(Math.min(indicatorAlpha, 100), 16, 16, 16);

		zoomIndicatorRect.top -= h;
		zoomIndicatorRect.bottom -= h;

		zoomIndicatorRect.inset(-indicatorPaddingX, -indicatorPaddingY);
		canvas.drawRect(zoomIndicatorRect, paint);

		paint.setARGB(indicatorAlpha, 255, 255, 255);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(zoomIndicatorRect, paint);
		zoomIndicatorRect.inset(indicatorPaddingX, indicatorPaddingY);

		zoomIndicatorRect.top += h;
		zoomIndicatorRect.bottom += h;

		paint.setColor(Color.argb(indicatorAlpha, 255, 255, 255));
		paint.setStyle(Paint.Style.FILL);
		if (text != null) {
			canvas.drawText(text, zoomIndicatorRect.left, zoomIndicatorRect.top, paint);
		}
	}

	/**
	 * Runs at once when a width is known; otherwise the action waits in pendingActions until
	 * onSizeChanged posts it.
	 */
	public void runWhenSized(Runnable r) {
		if (viewWidth > 0) {
			r.run();
		} else {
			synchronized (pendingActions) {
				pendingActions.add(r);
			}
		}
	}

	/**
	 * The lock is held across the draw, so the decode thread cannot write into the bitmap
	 * mid-draw. The frame's width is brought to the cached bitmap's width through
	 * Utils.setScaleFromWidth on a copy of the image matrix.
	 */
	protected void drawGifFrame(Canvas canvas) {
		if (gifThread == null) {
			return;
		}

		// Hold the lock so the frame is not being decoded while it is drawn
		tileLock.lock();
		// If no frame yet, dont draw anything
		if (gifThread.frame != null) {
			gifMatrix.set(currentImage.imageMatrix);
			Bitmap sourceBitmap = imageSource.getBitmap(currentImage.path);
			if (sourceBitmap != null) {
				Utils.setScaleFromWidth(sourceBitmap.getWidth(), gifThread.frame.getWidth(), gifMatrix);
			}
			canvas.drawBitmap(gifThread.frame, gifMatrix, bitmapPaint);
		}
		tileLock.unlock();
	}

	/**
	 * Built once as a two-by-two pattern of half-size squares in two colours; the shader from
	 * getCheckerShader repeats it over the image area.
	 */
	public Bitmap createCheckerBitmap() {

		int tileSize = (int) (Utils.toPx(20.0f) / 4 * 4);

		if (checkerBitmap == null) {
			checkerBitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(checkerBitmap);
			Paint paint = new Paint();
			paint.setColor(0xffffffff);

			canvas.drawRect(0, 0, tileSize / 2, tileSize / 2, paint);
			canvas.drawRect(tileSize / 2, tileSize / 2, tileSize, tileSize, paint);

			paint.setColor(0xffdfdfdf);
			canvas.drawRect(tileSize / 2, 0, tileSize, tileSize / 2, paint);

			canvas.drawRect(0, tileSize / 2, tileSize / 2, tileSize, paint);
		}
		return checkerBitmap;
	}

	/**
	 * Routes the gestures that GestureDetector2 recognises; the three zoom helpers share the same
	 * animation setup and return false.
	 */
	class GestureListener extends GestureDetector2.SimpleOnGestureListener {
		/**
		 * Uses the covering matrix, then moves it so the tapped point ends up centred when
		 * possible.
		 */
		boolean zoomToFill(MotionEvent event) {
			if (currentImage == null) {
				return true;
			}
			Matrix m = getImageMatrix(currentImage);
			centerTapPoint(event, currentImage.imageMatrix, m);

			imageAnimator = new ImageAnimator(currentImage.imageMatrix, m, currentImage, MyImageView.this, -1);
			imageAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
			imageAnimator.setDuration(getAnimationDuration());
			imageAnimator.start();
			invalidate();
			fadeInIndicator();

			return false;
		}

		/**
		 * Fit needs no re-centring on the tap, since the fitted image is already centred.
		 */
		boolean zoomToFit(MotionEvent event) {
			if (currentImage == null) {
				return true;
			}
			Matrix m = getFitMatrix(currentImage);

			imageAnimator = new ImageAnimator(currentImage.imageMatrix, m, currentImage, MyImageView.this, -1);
			imageAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
			imageAnimator.setDuration(getAnimationDuration());
			imageAnimator.start();
			invalidate();
			fadeInIndicator();

			return false;
		}

		public boolean zoomToFullSize(MotionEvent event) {
			if (currentImage == null) {
				return true;
			}
			Matrix m = getFullSizeMatrix(currentImage);
			centerTapPoint(event, currentImage.imageMatrix, m);

			imageAnimator = new ImageAnimator(currentImage.imageMatrix, m, currentImage, MyImageView.this, -1);
			imageAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
			imageAnimator.setDuration(getAnimationDuration());
			imageAnimator.start();
			invalidate();
			fadeInIndicator();

			return false;
		}

		/**
		 * Cycles zoom on each double tap: at the fit scale with a different fill scale it goes to
		 * fill; at the fill scale it goes to full size; anything else goes back to fit. Panorama
		 * paths skip full size and go to fit; the 0.01 tolerance absorbs float rounding in the
		 * scales.
		 */
		public boolean handleDoubleTap(MotionEvent event) {
			if (currentImage == null) {
				return true;
			}

			Matrix fitMatrix = getFitMatrix(currentImage);
			Matrix imageMatrix = getImageMatrix(currentImage);
			Matrix fullSizeMatrix = getFullSizeMatrix(currentImage);
			float currentScale = Utils.getScale(currentImage.imageMatrix);
			float scale1 = Utils.getScale(fitMatrix);
			float s2 = Utils.getScale(imageMatrix);
			Utils.getScale(fullSizeMatrix);

			fitMode = FitMode.FitToScreen;
			scaleMode = ScaleMode.FitToScreen;
			if (Math.abs(currentScale - scale1) < 0.01 && Math.abs(scale1 - s2) > 0.01) {
				fitMode = FitMode.FillScreen;
				scaleMode = ScaleMode.FillScreen;
			} else if (Math.abs(currentScale - s2) < 0.01) {
				fitMode = FitMode.FullSize;
				scaleMode = ScaleMode.FullSize;
			}

			if (fitMode == FitMode.FullSize && Utils.isPanoramaPath(currentImage.path)) {
				fitMode = FitMode.FitToScreen;
			}

			switch (fitMode) {
			case FitToScreen:
				return zoomToFit(event);
			case FillScreen:
				return zoomToFill(event);
			case FullSize:
				return zoomToFullSize(event);
			case None:
				break;
			}

			initializeTileManager(false);

			return false;
		}

		/**
		 * Keeps the tapped point under the same relative spot of the image. Example: a 1000 px
		 * wide image with left edge 40 tapped at 540 gives ratio 0.5; at 3000 px the point is
		 * 1500, so in a 1080 view the image moves to left −960, with the tap at the centre. An
		 * image at least as large as the view is then clamped so no gap shows at either edge; a
		 * smaller one is centred.
		 */
		public void centerTapPoint(MotionEvent event, Matrix from, Matrix to) {
			if (currentImage != null && imageSource.getBitmap(currentImage.path) != null) {
				{ // Horizontal
					int fromWidth = (int) (getDisplayWidth(currentImage) * Utils.getScale(from));
					float tapX = event.getX();
					tapX = (int) (tapX - Utils.getLeftOffset(currentImage.getRotationOrType(), from, fromWidth));
					float ratioX = tapX / fromWidth;

					int toWidth = (int) (getDisplayWidth(currentImage) * Utils.getScale(to));
					tapX = toWidth * ratioX;
					int tapX2 = (int) tapX;

					to.postTranslate(-Utils.getLeftOffset(currentImage.getRotationOrType(), to, toWidth), 0);

					if (toWidth <= getWidth()) {
						to.postTranslate(getWidth() / 2 - toWidth / 2, 0);
					} else {
						to.postTranslate(getWidth() / 2 - tapX2, 0);

					}

					if (toWidth > getWidth()) {
						int toXOffset = (int) Utils.getLeftOffset(currentImage.getRotationOrType(), to, toWidth);
						if (toXOffset > 0) {
							to.postTranslate(-toXOffset, 0);
						} else {
							if (toXOffset + toWidth < getWidth()) {
								to.postTranslate(getWidth() - (toXOffset + toWidth), 0);
							}
						}
					}
				}

				{ // Vertical
					int fromHeight = (int) (getDisplayHeight(currentImage) * Utils.getScale(from));
					float tapY = event.getY();
					tapY = (int) (tapY - Utils.getTopOffset(currentImage.getRotationOrType(), from, fromHeight));
					float ratioY = tapY / fromHeight;

					int toHeight = (int) (getDisplayHeight(currentImage) * Utils.getScale(to));
					tapY = toHeight * ratioY;
					int tapY2 = (int) tapY;

					to.postTranslate(0, -Utils.getTopOffset(currentImage.getRotationOrType(), to, toHeight));

					if (toHeight <= getHeight()) {
						to.postTranslate(0, getHeight() / 2 - toHeight / 2);
					} else {
						to.postTranslate(0, getHeight() / 2 - tapY2);
					}

					if (toHeight > getHeight()) {
						int toYOffset = (int) Utils.getTopOffset(currentImage.getRotationOrType(), to, toHeight);
						if (toYOffset > 0) {
							to.postTranslate(0, -toYOffset);
						} else {
							if (toYOffset + toHeight < getHeight()) {
								to.postTranslate(0, getHeight() - (toYOffset + toHeight));
							}
						}
					}
				}
			}
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			// Marks the double tap so a following drag becomes one-finger zoom, and cancels the
			// pending fullscreen toggle from the first tap.
			doubleTapping = true;
			mainHandler.removeCallbacks(getExitRunnable());

			mainHandler.removeCallbacks(getExitRunnable());

			if (currentImage.hasLevel()) {
				return false;
			}

			// Only the second tap's ACTION_UP changes the zoom, and not when the drag already
			// turned into one-finger zoom.
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (touchMode == TouchMode.ONE_FINGER_ZOOM) {
					return false;
				}
				handleDoubleTap(event);
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings apply only while panning; velocities under 1200 are cut to a tenth, so 1000
			// becomes 100 and slow releases barely glide.
			if (touchMode == TouchMode.PAN) {
				if (Math.abs(velocityX) < 1200) {
					velocityX *= 0.1f;
				}

				if (Math.abs(velocityY) < 1200) {
					velocityY *= 0.1f;
				}

				startFling(velocityX, velocityY);
				return true;
			}

			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			// Ignore while a double tap is in progress
			if (doubleTapping) {
				return;
			}

			if (touchMode != TouchMode.NONE) {
				return;
			}

			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			AppSettings.mediaViewerFullScreen = !AppSettings.mediaViewerFullScreen;
			PreferencesWriter.saveMediaViewerFullScreen(AppSettings.appContext);

			Intent intent = new Intent("com.evsario.photo.longPressInImageViewer");
			LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(intent);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			Activity activity = getActivity();
			if (!(activity instanceof ViewImageActivityNew)) {
				return false;
			}
			ViewImageActivityNew viewActivity = (ViewImageActivityNew) activity;
			// Stop slideshow if it is playing
			if (viewActivity.isSlideshow) {
				viewActivity.stopSlideshow(true);
				return true;
			}

			if (currentImage != null && currentImage.widthPx == 1 && imageSource.getBitmap(currentImage.path) != null) {
				// Check if the tap event was on the play icon
				layoutCloseButton();

				if (closeButtonRect.left <= event.getX() && closeButtonRect.right >= event.getX() && closeButtonRect.top <= event.getY() && closeButtonRect.bottom >= event.getY()) {
					openImageInfo();
					return true;
				}
			}

			if (isPanorama() && isInPhotoSphereArea((int) event.getX(), (int) event.getY()) && currentImage != null) {
				openPanorama();
				return true;
			}

			// If the image currently has a level, see if the tap was on the zoom-out button
			if (currentImage != null && currentImage.hasLevel()) {
				computeIndicatorRect(textBounds, true);

				if (textBounds.contains((int) event.getX(), (int) event.getY())) {
					// A global zoom level override is cleared first; only when none is set is the
					// item's own override count reset.
					if (AppSettings.zoomLevelOverride > 0) {
						AppSettings.zoomLevelOverride = -1;
					} else {
						currentImage.setOverrideCount(-1);
					}
					invalidate();

					return true;
				}
			}

			sideTapped = false;
			if (AppSettings.tapSidesToNavigate) {
				// The outer quarters of the width navigate; a tap in the middle half falls through
				// to the delayed fullscreen toggle.
				if (event.getX() < getWidth() / 4.0f) {
					// Go to previous image
					// goToPreviousImageOrEdge also refreshes the new page.
					viewActivity.goToPreviousImageOrEdge();
					sideTapped = true;

					return true;
				} else if (event.getX() > getWidth() * 0.75) {
					// Go to next image
					viewActivity.goToNextImageOrEdge();
					sideTapped = true;

					return true;
				}
			}

			// The 200 ms delay gives onDoubleTapEvent time to remove the runnable when the tap
			// turns out to be the first of a double tap.
			mainHandler.postDelayed(getExitRunnable(), 200);

			return false;
		}
	}
}
