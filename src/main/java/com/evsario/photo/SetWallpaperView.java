/*
 * Lets the user choose the wallpaper area of a bitmap. The bitmap is letterboxed into the view,
 * and a crop rectangle with the target aspect ratio is drawn over it with everything outside
 * dimmed. The target size is the wallpaper manager's desired minimum size or, when useScreenSize
 * is set, the real screen size loaded at construction. onSizeChanged and setUseScreenSize reset
 * the crop to the largest centered fit, and touch input drags it with one finger or scales it with
 * a pinch, kept inside the bitmap's displayed bounds. bitmapBounds, cropRect and targetSize are
 * public fields.
 */
package com.evsario.photo;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class SetWallpaperView extends View {

	Paint paint = new Paint();
	/**
	 * Nothing is drawn and the bounds are not computed while this is null.
	 */
	public Bitmap wallpaperBitmap = null;
	public Rect bitmapBounds = new Rect();
	public Rect cropRect = new Rect();
	Point lastTouch = new Point();
	private ScaleGestureDetector scaleDetector;
	/**
	 * Per-event scale ratio from the gesture detector; 1 means no resize.
	 */
	float scaleFactor = 1.f;
	/**
	 * Set when a second pointer goes down and cleared only on ACTION_UP, so one-finger dragging
	 * stays off until every finger has lifted.
	 */
	boolean pinching = false;
	public PointF targetSize = new PointF();
	Point screenSize = null;
	/**
	 * Chooses screenSize over the wallpaper manager's desired minimum as the crop target.
	 */
	boolean useScreenSize = false;

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float span = detector.getCurrentSpan();
			
			scaleFactor = detector.getScaleFactor();
			
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
		}
	}

	
	public SetWallpaperView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	/**
	 * Fits the bitmap inside the view at its own aspect ratio, centered on the other axis.
	 * Example: a 4000x3000 bitmap in a 1080x1920 view has ratio 1.33 > 0.5625, so it spans the
	 * full width with height 1080 / 1.33 = 810 and r = (0, 555, 1080, 1365). Leaves r unchanged
	 * when there is no bitmap.
	 */
	public void computeBitmapBounds(Rect r) {
		if (wallpaperBitmap == null) {
			return;
		}
		
		float ratioBackground = (float) getWidth() / getHeight();
		float ratioBitmap = (float) wallpaperBitmap.getWidth() / wallpaperBitmap.getHeight();

		if (ratioBitmap > ratioBackground) {
			int width = getWidth();
			int height = (int) (getWidth() / ratioBitmap);
			r.set(0, (int) (getHeight() / 2 - height / 2), getWidth(), (int) (getHeight() / 2 + height / 2));
		} else {
			int height = getHeight();
			int width = (int) (getHeight() * ratioBitmap);
			r.set((int) (getWidth() / 2 - width / 2), 0, (int) (getWidth() / 2 + width / 2), getHeight());
		}
	}
	
	public boolean isUsingScreenSize() {
		return useScreenSize;
	}
	
	/**
	 * loadScreenSize must run before updateTargetSize because the screen-size branch reads
	 * screenSize.
	 */
	public void init() {
		scaleDetector = new ScaleGestureDetector(AppGlobals.appContext, new ScaleListener());

		loadScreenSize();
		updateTargetSize();
	}

	/**
	 * Makes the crop the largest centered rectangle of the target's aspect ratio inside the
	 * displayed bitmap. Example: bounds 1080x810 and target 2160x1920 (ratio 1.125) give a crop
	 * 911x810, starting 84 px in from the left edge of the bounds.
	 */
	public void updateCropRect() {
		computeBitmapBounds(bitmapBounds);
		
		float ratioBitmap = (float) bitmapBounds.width() / bitmapBounds.height();		
		float ratioTarget = (float) targetSize.x / targetSize.y;

		if (ratioBitmap > ratioTarget) {
			// we fit vertically
			int height = bitmapBounds.height();
			int width = (int) (height *  (targetSize.x / targetSize.y));
			cropRect.left = bitmapBounds.left + (bitmapBounds.width() - width) / 2;
			cropRect.top = bitmapBounds.top;
			cropRect.right = cropRect.left + width;
			cropRect.bottom = cropRect.top + height;
		} else {
			// we fit horizontally
			int width = bitmapBounds.width();
			int height = (int) (width * (targetSize.y / targetSize.x));
			cropRect.left = bitmapBounds.left;
			cropRect.top = bitmapBounds.top + (bitmapBounds.height() - height) / 2;
			cropRect.right = cropRect.left + width;
			cropRect.bottom = cropRect.top + height;
		}

	}
	
	/**
	 * Reads the real display size and swaps the two dimensions when the configuration is
	 * landscape, so screenSize is expressed as if the device were upright. The view's context must
	 * be an Activity, or the cast fails.
	 */
	public void loadScreenSize() {
		Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		int height;
		DisplayMetrics metrics = new DisplayMetrics();
		display.getRealMetrics(metrics);

		WallpaperManager manager = WallpaperManager.getInstance(AppGlobals.appContext);
		
		try {
			height = manager.getDesiredMinimumHeight();
		} catch (RuntimeException re) {
			re.printStackTrace();
		}

		screenSize = new Point();
		screenSize.x = metrics.widthPixels;
		screenSize.y = metrics.heightPixels;
		
		Configuration config = getResources().getConfiguration();
		int actualOrientation = config.orientation;

		if (actualOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// screen dimension inverse
			int tmp = screenSize.x;
			screenSize.x = screenSize.y;
			screenSize.y = tmp;
		}
	}	
	
	/**
	 * The target is recomputed first because updateCropRect reads targetSize; then the view
	 * redraws.
	 */
	public void setUseScreenSize(boolean s) {
		useScreenSize = s;
		updateTargetSize();
		updateCropRect();
		
		invalidate();
	}
	
	public void updateTargetSize() {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(AppGlobals.appContext);
		int targetWidth = wallpaperManager.getDesiredMinimumWidth();
		int targetHeight = wallpaperManager.getDesiredMinimumHeight();

		if (!useScreenSize) {
			targetSize.set(targetWidth, targetHeight);
		} else {
			targetSize.set(screenSize.x, screenSize.y);
		}
	}
	
	/**
	 * Draws three layers: the scaled bitmap, a translucent black fill over the bitmap area with
	 * the crop clipped out, and a 2 dp white outline of the crop.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (wallpaperBitmap == null) {
			return;
		}
		
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		computeBitmapBounds(bitmapBounds);
		
		paint.setColor(Color.RED);
		
		canvas.drawBitmap(wallpaperBitmap, new Rect(0, 0, wallpaperBitmap.getWidth(), wallpaperBitmap.getHeight()), bitmapBounds, paint);

		paint.setColor(Color.YELLOW);
		
		// dim everything but cropRect
		canvas.save();
        canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
        
        paint.setColor(0x99000000);
        canvas.drawRect(bitmapBounds, paint);
        // Restoring drops the difference clip, so the outline drawn next is not cut away.
        canvas.restore();
		
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(AppUtils.dpToPx(2));
		canvas.drawRect(cropRect, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		updateCropRect();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector sees every event first, so scaleFactor is current before ACTION_MOVE uses
		// it.
		scaleDetector.onTouchEvent(ev);

		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			
			lastTouch.set((int) ev.getX(), (int) ev.getY());			
			
			return true;
		}

		case MotionEvent.ACTION_POINTER_DOWN: {
			pinching = true;
			return true;
		}

		case MotionEvent.ACTION_MOVE: {
			int pointerCount = ev.getPointerCount();
			int dx = 0, dy = 0;
			int x = (int)ev.getX(0);
			int y = (int)ev.getY(0);
			
			// Only a single pointer outside a pinch drags; the delta is measured from lastTouch,
			// which every move event refreshes.
			if (pointerCount == 1 && !pinching) { 
				computeBitmapBounds(bitmapBounds);
				dx = x - lastTouch.x;
				dy = y - lastTouch.y;

				cropRect.offset(dx, dy);
			}
			
			// Resizes around the center at the target ratio, with the limiting dimension capped to
			// the bitmap bounds. Example: a 900-wide crop with scaleFactor 1.1 becomes 990 wide,
			// so dw = (900 - 990) / 2 = -45 and the inset grows it 45 px on each side.
			int newWidth = (int) (cropRect.width() * scaleFactor);
			int newHeight = (int) (newWidth * (targetSize.y / targetSize.x));

			float ratioBitmap = (float) bitmapBounds.width() / bitmapBounds.height();		
			float ratioTarget = (float) targetSize.x / targetSize.y;
			
			if (ratioBitmap > ratioTarget) {
				// bitmap is wider than taller
				if (newHeight > bitmapBounds.height()) {
					newHeight = bitmapBounds.height();
					newWidth = (int) (newHeight *  (targetSize.x / targetSize.y));
				}

			} else {
				// bitmap is taller than wider
				if (newWidth > bitmapBounds.width()) {
					newWidth = bitmapBounds.width();
					newHeight = (int) (newWidth * (targetSize.y / targetSize.x));
				}
				
			}
				
			int dw = (cropRect.width() - newWidth) / 2;
			int dh = (cropRect.height() - newHeight) / 2;
			
			cropRect.inset(dw, dh);
			
			// make sure it doesn't go outside the bounding box
			if (cropRect.top < bitmapBounds.top) {
				// Edges are shifted back, not trimmed, so the size set above is kept.
				cropRect.offset(0, bitmapBounds.top - cropRect.top);
			}
			if (cropRect.bottom > bitmapBounds.bottom) {
				cropRect.offset(0, bitmapBounds.bottom - cropRect.bottom);
			}
			if (cropRect.left < bitmapBounds.left) {
				cropRect.offset(bitmapBounds.left - cropRect.left, 0);
			}
			if (cropRect.right > bitmapBounds.right) {
				cropRect.offset(bitmapBounds.right - cropRect.right, 0);
				
			}
			
			invalidate();

			lastTouch.x = x;
			lastTouch.y = y;
			return true;
		}

		case MotionEvent.ACTION_UP:
			// Reset so the next move does not apply the last pinch ratio again.
			scaleFactor = 1.f;
			invalidate();
			pinching = false;
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger of a pinch also resets the factor, but pinching stays set until
			// ACTION_UP.
			scaleFactor = 1.f;
			return true;
		}

		return super.onTouchEvent(ev);
	}

}
