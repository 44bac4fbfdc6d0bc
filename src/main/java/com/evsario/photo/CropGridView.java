/*
 * Crop-frame overlay drawn above an EditImageView. cropRect, in view pixels, is the selection. A
 * touch-down picks a drag mode: a corner within 35dp resizes, and one of the four rule-of-thirds
 * grid points moves the frame. Each move delta goes through the resize methods or an offset, then
 * constrain shifts the frame back inside the displayed image (or the view); release normalizes it.
 * Mode 1 is freeform; in other modes the horizontal edges follow the finger and
 * resizeTop/resizeBottom derive the height from getAspectRatio. The constructor needs an
 * EditImageActivity context, and setImageView must be called before drawing.
 */
package com.evsario.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evsario.photo.activity.EditImageActivity;

public class CropGridView extends View {
	// 1 is freeform, other values select a fixed aspect ratio
	public int cropMode = 1;
	/**
	 * In view coordinates; resetCropRect replaces these values with the image bounds once a bitmap
	 * is available.
	 */
	public Rect cropRect = new Rect(0, 0, 200, 400);
	/**
	 * cropRect inset by half the stroke, rewritten in each onDraw; isNearGridPoint also reads it,
	 * so grid hits follow the frame as last drawn.
	 */
	Rect drawRect = new Rect(0, 0, 200, 400);
	Paint paint = new Paint();
	// 0 none, 1 move, 2 top left, 3 bottom left, 4 top right, 5 bottom right
	int dragMode = 0;
	PointF lastTouch = new PointF();
	/**
	 * Cached pixel stroke width, where 0 means not yet computed; onDraw declares a local with the
	 * same name.
	 */
	int strokeWidth = 0;
	EditImageView imageView = null;
	/**
	 * Selects whether size limits and clamping come from the displayed image or from the whole
	 * view.
	 */
	boolean boundToImage = true;
	/**
	 * Read only by getAspectRatio in mode 2.
	 */
	double aspectRatio;
	EditImageActivity activity;

	public CropGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setActivity(context);
	}

	public void setImageView(EditImageView c) {
		imageView = c;
	}

	public void setCropMode(int m) {
		cropMode = m;
	}

	public void resizeBottomLeft(float dx, float dy, int minSize) {
		resizeLeft(dx, minSize);
		resizeBottom(dy, minSize);
	}

	public void resizeBottomRight(float dx, float dy, int minSize) {
		resizeRight(dx, minSize);
		resizeBottom(dy, minSize);
	}

	/**
	 * The horizontal edge is resized before the vertical one, because in fixed-ratio modes the
	 * vertical step derives the height from the new width. Example: with 16:9 and a width of 320
	 * after resizeRight, resizeBottom sets bottom to top + 180.
	 */
	public void resizeTopLeft(float dx, float dy, int minSize) {
		resizeLeft(dx, minSize);
		resizeTop(dy, minSize);
	}

	public void resizeTopRight(float dx, float dy, int minSize) {
		resizeRight(dx, minSize);
		resizeTop(dy, minSize);
	}

	/**
	 * In freeform mode, dy moves the bottom edge and the height is clamped to maxHeight and then
	 * to minSize, so minSize wins if the two conflict. In fixed modes dy is ignored and the height
	 * is width / ratio, truncated: width 300 at 4:3 gives 225.
	 */
	public void resizeBottom(float dy, int minSize) {
		int maxVerticalSize = maxHeight();

		if (cropMode == 1) {
			cropRect.bottom += dy;

			if (cropRect.height() > maxVerticalSize) {
				cropRect.bottom = cropRect.top + maxVerticalSize;
			}
			if (cropRect.height() < minSize) {
				cropRect.bottom = cropRect.top + minSize;
			}
		} else {
			cropRect.bottom = (int) (cropRect.top + cropRect.width() / getAspectRatio());
		}
	}

	/**
	 * Shifts the frame without resizing it.
	 */
	public void constrain() {
		if (boundToImage)
			clampToImage();
		else
			clampToView();
	}

	/**
	 * Image bounds are the matrix translation plus the bitmap size times one scale used for both
	 * axes. Example: translation (40,100), scale 0.5 and a 2000x1500 bitmap give 40..1040 by
	 * 100..850. The right and bottom checks run after the left and top ones, so a frame larger
	 * than the image ends up flush right and bottom.
	 */
	public void clampToImage() {
		if (imageView.bitmap == null)
			return;
		int imageLeft = (int) imageView.getTranslateX(imageView.imageMatrix);
		int imageTop = (int) imageView.getTranslateY(imageView.imageMatrix);
		float imageWidthRatio = imageView.getScale(imageView.imageMatrix);
		int imageRight = (int) (imageLeft + imageView.bitmap.getWidth() * imageWidthRatio);
		int imageBottom = (int) (imageTop + imageView.bitmap.getHeight() * imageWidthRatio);

		if (cropRect.left < imageLeft)
			cropRect.offset(-(cropRect.left - imageLeft), 0);
		if (cropRect.right > imageRight)
			cropRect.offset(-(cropRect.right - imageRight), 0);

		if (cropRect.top < imageTop)
			cropRect.offset(0, -(cropRect.top - imageTop));
		if (cropRect.bottom > imageBottom)
			cropRect.offset(0, -(cropRect.bottom - imageBottom));
	}

	/**
	 * Same shifting as clampToImage, against the view's own 0..width and 0..height.
	 */
	public void clampToView() {
		if (cropRect.left < 0)
			cropRect.offset(-cropRect.left, 0);
		if (cropRect.right > getWidth())
			cropRect.offset(-(cropRect.right - getWidth()), 0);
		if (cropRect.top < 0)
			cropRect.offset(0, -cropRect.top);
		if (cropRect.bottom > getHeight())
			cropRect.offset(0, -(cropRect.bottom - getHeight()));
	}

	/**
	 * The float delta is added to an int edge, so the result is truncated. There is no cropMode
	 * branch, so in every mode the horizontal edges move with the finger, limited to maxWidth and
	 * then minSize.
	 */
	public void resizeLeft(float dx, int minSize) {
		cropRect.left += dx;

		int maxHorizontalSize = maxWidth();

		if (cropRect.width() > maxHorizontalSize) {
			cropRect.left = cropRect.right - maxHorizontalSize;
		}
		if (cropRect.width() < minSize) {
			cropRect.left = cropRect.right - minSize;
		}
	}

	public void resizeRight(float dx, int minSize) {
		cropRect.right += dx;

		int maxHorizontalSize = maxWidth();

		if (cropRect.width() > maxHorizontalSize) {
			cropRect.right = cropRect.left + maxHorizontalSize;
		}
		if (cropRect.width() < minSize) {
			cropRect.right = cropRect.left + minSize;
		}
	}

	public void resizeTop(float dy, int minSize) {
		int maxVerticalSize = maxHeight();
		Log.i("BI", "Maxvertical size = " + maxVerticalSize);
		if (cropMode == 1) {
			cropRect.top += dy;

			if (cropRect.height() > maxVerticalSize) {
				cropRect.top = cropRect.bottom - maxVerticalSize;
			}
			if (cropRect.height() < minSize) {
				cropRect.top = cropRect.bottom - minSize;
			}
		} else {
			cropRect.top = (int) (cropRect.bottom - cropRect.width() / getAspectRatio());
		}
	}

	/**
	 * Returns the dragMode code of the first corner hit, checked top-left, top-right,
	 * bottom-right, then bottom-left, or 0 for no hit.
	 */
	public int cornerAt(int x, int y) {
		if (isPointNear(x, y, cropRect.left, cropRect.top)) {
			Log.i("BI", "clicked top left");
			return 2;
		}
		if (isPointNear(x, y, cropRect.right, cropRect.top)) {
			Log.i("BI", "clicked top right");
			return 4;
		}
		if (isPointNear(x, y, cropRect.right, cropRect.bottom)) {
			Log.i("BI", "clicked bottom right");
			return 5;
		}
		if (isPointNear(x, y, cropRect.left, cropRect.bottom)) {
			Log.i("BI", "clicked bottom left");
			return 3;
		}
		return 0;
	}

	public int maxWidth() {
		return boundToImage ? maxWidthInImage() : maxWidthInView();
	}

	/**
	 * Without an image the limit falls back to the view width. In fixed modes the frame may span
	 * the full displayed width only if the ratio is wider than the image. Example: a 1000x750
	 * display gives 1000 for 16:9, but 750 * 1.0 = 750 for a square.
	 */
	public int maxWidthInImage() {
		if (imageView == null || imageView.bitmap == null)
			return getWidth();
		float imageWidthRatio = imageView.getScale(imageView.imageMatrix);
		float imgWidth = imageView.bitmap.getWidth() * imageWidthRatio;
		float imgHeight = imageView.bitmap.getHeight() * imageWidthRatio;

		if (cropMode == 1)
			return (int) imgWidth;
		else {
			if (getAspectRatio() > imgWidth / imgHeight)
				return (int) (imgWidth);
			else
				return (int) (imgHeight * getAspectRatio());
		}
	}

	/**
	 * Same choice as maxWidthInImage, using the view's own width and height.
	 */
	public int maxWidthInView() {
		if (cropMode == 1)
			return getWidth();
		else {
			if (getAspectRatio() > (float) getWidth() / getHeight())
				return getWidth();
			else
				return (int) ((float) getHeight() * getAspectRatio());
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// imageView must already be set; without a bitmap nothing is drawn.
		if (imageView.bitmap == null)
			return;

		int strokeWidth = getStrokeWidth();
		paint.setColor(-13859841);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);

		drawRect.set(cropRect);
		// A stroke is centred on its path, so insetting by half the width keeps the whole outline
		// inside cropRect.
		drawRect.inset(strokeWidth / 2, strokeWidth / 2);
		canvas.drawRect(drawRect, paint);

		paint.setStrokeWidth(strokeWidth / 2);
		// Grid lines at thirds, using integer division: left 10 and width 300 give x1 110 and x2
		// 210.
		float x1 = drawRect.left + drawRect.width() / 3;
		float y1 = drawRect.top + drawRect.height() / 3;
		float x2 = drawRect.left + (drawRect.width() * 2) / 3;
		float y2 = drawRect.top + (drawRect.height() * 2) / 3;

		canvas.drawLine(x1, drawRect.top, x1, drawRect.bottom, paint);
		canvas.drawLine(x2, drawRect.top, x2, drawRect.bottom, paint);
		canvas.drawLine(drawRect.left, y1, drawRect.right, y1, paint);
		canvas.drawLine(drawRect.left, y2, drawRect.right, y2, paint);

		paint.setStyle(Paint.Style.FILL);
		// Filled corner triangles with legs of three strokes, so 18px for a 6px stroke.
		Path path = new Path();

		// paint top left corner
		path.moveTo(drawRect.left, drawRect.top);
		path.lineTo(drawRect.left + strokeWidth * 3, drawRect.top);
		path.lineTo(drawRect.left, drawRect.top + strokeWidth * 3);
		path.close();
		canvas.drawPath(path, paint);

		// paint top right corner
		path.reset();
		path.moveTo(drawRect.right, drawRect.top);
		path.lineTo(drawRect.right - strokeWidth * 3, drawRect.top);
		path.lineTo(drawRect.right, drawRect.top + strokeWidth * 3);
		path.close();
		canvas.drawPath(path, paint);

		// paint bottom right corner
		path.reset();
		path.moveTo(drawRect.right, drawRect.bottom);
		path.lineTo(drawRect.right - strokeWidth * 3, drawRect.bottom);
		path.lineTo(drawRect.right, drawRect.bottom - strokeWidth * 3);
		path.close();
		canvas.drawPath(path, paint);

		// paint bottom left corner
		path.moveTo(drawRect.left, drawRect.bottom);
		path.lineTo(drawRect.left + strokeWidth * 3, drawRect.bottom);
		path.lineTo(drawRect.left, drawRect.bottom - strokeWidth * 3);
		path.close();
		canvas.drawPath(path, paint);

		// Each grid-point diamond has a half-diagonal of twice the stroke width.
		strokeWidth = strokeWidth * 2;
		// paint top left grid point
		path.moveTo(x1, y1 - strokeWidth);
		path.lineTo(x1 + strokeWidth, y1);
		path.lineTo(x1, y1 + strokeWidth);
		path.lineTo(x1 - strokeWidth, y1);
		path.close();
		canvas.drawPath(path, paint);

		// paint bottom left grid point
		path.moveTo(x1, y2 - strokeWidth);
		path.lineTo(x1 + strokeWidth, y2);
		path.lineTo(x1, y2 + strokeWidth);
		path.lineTo(x1 - strokeWidth, y2);
		path.close();
		canvas.drawPath(path, paint);

		// paint bottom right grid point
		path.moveTo(x2, y2 - strokeWidth);
		path.lineTo(x2 + strokeWidth, y2);
		path.lineTo(x2, y2 + strokeWidth);
		path.lineTo(x2 - strokeWidth, y2);
		path.close();
		canvas.drawPath(path, paint);

		// paint top right grid point
		path.moveTo(x2, y1 - strokeWidth);
		path.lineTo(x2 + strokeWidth, y1);
		path.lineTo(x2, y1 + strokeWidth);
		path.lineTo(x2 - strokeWidth, y1);
		path.close();
		canvas.drawPath(path, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		int action = event.getAction();

		// Masking removes the pointer index bits, so secondary-pointer actions match no case and
		// are still consumed.
		action &= MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			int ix = (int) x;
			int iy = (int) y;
			// A corner takes priority over a grid point. Returning false on a miss declines the
			// gesture, so the rest of its events never reach this view.
			dragMode = cornerAt(ix, iy);
			if (dragMode == 0 && isNearGridPoint(ix, iy))
				dragMode = 1;
			if (dragMode == 0)
				// Nothing found, let container pass event
				return false;
			lastTouch.set(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// Deltas are truncated to whole pixels, and lastTouch advances by the same truncated
			// amount, so the fractions carry over. Example: 10.0 to 12.7 gives 2 and lastTouch
			// 12.0; a next move to 13.4 gives 1.
			float dx = (int) (x - lastTouch.x);
			float dy = (int) (y - lastTouch.y);

			int minSize = (int) AppUtils.dpToPixelsInContext(100, getContext());
			if (dragMode == 1) {
				cropRect.offset((int) dx, (int) dy);
			} else if (dragMode == 5) {
				resizeBottomRight(dx, dy, minSize);
			} else if (dragMode == 3) {
				resizeBottomLeft(dx, dy, minSize);
			} else if (dragMode == 2) {
				resizeTopLeft(dx, dy, minSize);
			} else if (dragMode == 4) {
				resizeTopRight(dx, dy, minSize);
			}

			// Runs after every move. A drag pushing past an edge is shifted back, but lastTouch
			// still advances.
			constrain();
			invalidate();
			lastTouch.offset(dx, dy);
			break;
		case MotionEvent.ACTION_UP:
			// Swaps inverted edges so the frame has non-negative width and height after release.
			normalizeRect();
			dragMode = 0;
			break;
		}
		return true;
	}

	public int maxHeight() {
		return boundToImage ? maxHeightInImage() : maxHeightInView();
	}

	/**
	 * Mirrors maxWidthInImage: a 1000x750 display with a 16:9 ratio allows 1000 / 1.78, about
	 * 562px of height.
	 */
	public int maxHeightInImage() {
		if (imageView == null || imageView.bitmap == null)
			return getHeight();
		float imageWidthRatio = imageView.getScale(imageView.imageMatrix);
		float imgWidth = imageView.bitmap.getWidth() * imageWidthRatio;
		float imgHeight = imageView.bitmap.getHeight() * imageWidthRatio;
		if (cropMode == 1)
			return (int) imgHeight;
		else {
			if (getAspectRatio() > imgWidth / imgHeight)
				return (int) (imgWidth / getAspectRatio());
			else
				return (int) imgHeight;
		}
	}

	public int maxHeightInView() {
		if (cropMode == 1)
			return getHeight();
		else {
			if (getAspectRatio() > (float) getWidth() / getHeight())
				return (int) ((float) getWidth() / getAspectRatio());
			else
				return getHeight();
		}
	}

	/**
	 * Returns width divided by height. Mode 2 uses the value from setAspectRatio, and unlisted
	 * codes, 5 among them, fall back to 1.0.
	 */
	public double getAspectRatio() {
		switch (cropMode) {
		// custom ratio
		case 2:
			return aspectRatio;
		// 16 x 9
		case 3:
			return 16.0 / 9.0;
		// 9 x 16
		case 4:
			return 9.0 / 16.0;
		// 2 x 3
		case 6:
			return 2.0 / 3.0;
		// 3 x 2
		case 7:
			return 3.0 / 2.0;
		// 3 x 4
		case 8:
			return 3.0 / 4.0;
		// 4 x 3
		case 9:
			return 4.0 / 3.0;
		// 3 x 5
		case 10:
			return 3.0 / 5.0;
		// 5 x 3
		case 11:
			return 5.0 / 3.0;
		// 4 x 3
		case 12:
			return 4.0 / 3.0;
		// 3 x 4
		case 13:
			return 3.0 / 4.0;
		// 9 x 16
		case 14:
			return 9.0 / 16.0;
		// 16 x 9
		case 15:
			return 16.0 / 9.0;
		// 5 x 8
		case 16:
			return 5.0 / 8.0;
		// 8 x 5
		case 17:
			return 8.0 / 5.0;
		// 4 x 5
		case 18:
			return 4.0 / 5.0;
		// 5 x 4
		case 19:
			return 5.0 / 4.0;
		default:
			return 1.0;
		}
	}

	/**
	 * Computed as 3dp on first use and cached afterwards.
	 */
	public int getStrokeWidth() {
		if (strokeWidth == 0) {
			strokeWidth = (int) AppUtils.dpToPixelsInContext(3, getContext());
		}
		return strokeWidth;
	}

	public void setActivity(Context context) {
		// Throws ClassCastException for any other Context type.
		activity = (EditImageActivity) context;
	}

	/**
	 * Tests a square box reaching 35dp on each side of the point, edges inclusive, rather than a
	 * circle.
	 */
	public boolean isPointNear(int x, int y, int px, int py) {
		int distance = (int) AppUtils.dpToPixelsInContext(35, getContext());
		return x >= px - distance && x <= px + distance && y >= py - distance && y <= py + distance;
	}

	public boolean isNearGridPoint(int x, int y) {
		int x1 = drawRect.left + drawRect.width() / 3;
		int x2 = drawRect.left + (drawRect.width() * 2) / 3;
		int y1 = drawRect.top + drawRect.height() / 3;
		int y2 = drawRect.top + (drawRect.height() * 2) / 3;

		if (isPointNear(x, y, x1, y1))
			return true;
		if (isPointNear(x, y, x2, y1))
			return true;
		if (isPointNear(x, y, x1, y2))
			return true;
		if (isPointNear(x, y, x2, y2))
			return true;

		return false;
	}

	/**
	 * Freeform mode takes the whole displayed image. A fixed ratio at least as wide as the bitmap
	 * spans the full width and is centred vertically; otherwise it spans the full height, centred
	 * horizontally. Example: 40..1040 by 100..850 at 16:9 gives height 562.5 about centre 475, so
	 * top 193 and bottom 756.
	 */
	public void resetCropRect() {
		if (imageView == null)
			return;
		Bitmap bitmap = imageView.bitmap;
		if (bitmap == null)
			return;

		int imageLeft = (int) imageView.getTranslateX(imageView.imageMatrix);
		int imageTop = (int) imageView.getTranslateY(imageView.imageMatrix);
		float imageWidthRatio = imageView.getScale(imageView.imageMatrix);
		int imageRight = (int) (imageLeft + imageWidthRatio * bitmap.getWidth());
		int imageBottom = (int) (imageTop + imageWidthRatio * bitmap.getHeight());
		int imageHorizontalSize = imageRight - imageLeft;
		int imageVerticalSize = imageBottom - imageTop;

		if (cropMode == 1) {
			cropRect.set(imageLeft, imageTop, imageRight, imageBottom);
		} else if ((float) getAspectRatio() >= (float) bitmap.getWidth() / (float) bitmap.getHeight()) {
			double cropRectHeight = imageHorizontalSize / getAspectRatio();
			cropRect.set(imageLeft, (int) ((imageTop + imageBottom) / 2.0f - cropRectHeight / 2.0), imageRight,
					(int) ((imageTop + imageBottom) / 2.0f + cropRectHeight / 2.0));
		} else {
			double cropRectWidth = imageVerticalSize * getAspectRatio();
			cropRect.set((int) ((imageLeft + imageRight) / 2.0f - cropRectWidth / 2.0), imageTop,
					(int) ((imageLeft + imageRight) / 2.0f + cropRectWidth / 2.0), imageBottom);
		}
		invalidate();
	}

	public void normalizeRect() {
		if (cropRect.left > cropRect.right) {
			int temp = cropRect.left;
			cropRect.left = cropRect.right;
			cropRect.right = temp;
		}

		if (cropRect.top > cropRect.bottom) {
			int temp = cropRect.top;
			cropRect.top = cropRect.bottom;
			cropRect.bottom = temp;
		}
	}

	/**
	 * Stores the ratio for mode 2 only; cropRect is neither recomputed nor redrawn.
	 */
	public void setAspectRatio(double ratio) {
		aspectRatio = ratio;
	}
}
