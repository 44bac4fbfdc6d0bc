package com.evsario.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The image EditImageActivity crops: the bitmap fitted and centred in the view. imageMatrix holds
 * only that fit (one uniform scale and a translation), which CropGridView and the save read; the
 * flips are applied about the bitmap's centre when drawing, so the crop rectangle lies over the
 * flipped picture the save produces.
 */
public class EditImageView extends View {
	public Bitmap bitmap = null;
	public Matrix imageMatrix = new Matrix();
	CropGridView cropGridView = null;
	boolean flippedHorizontally = false;
	boolean flippedVertically = false;
	Matrix drawMatrix = new Matrix();
	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	float[] matrixValues = new float[9];

	public EditImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCropGridView(CropGridView view) {
		cropGridView = view;
	}

	public void setBitmap(Bitmap b) {
		bitmap = b;
		updateCropGrid(getWidth(), getHeight());
	}

	/**
	 * Fits the bitmap into a w x h view, centred, and resets the crop rectangle to the new image
	 * bounds and the grid's current ratio. Does nothing to the matrix before the view has a size.
	 */
	public void updateCropGrid(int w, int h) {
		if (bitmap != null && w > 0 && h > 0) {
			float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
			imageMatrix.reset();
			imageMatrix.postScale(scale, scale);
			imageMatrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
			if (cropGridView != null) {
				cropGridView.resetCropRect();
			}
		}
		invalidate();
	}

	public void flipHorizontally() {
		flippedHorizontally = !flippedHorizontally;
		invalidate();
	}

	public void flipVertically() {
		flippedVertically = !flippedVertically;
		invalidate();
	}

	public boolean isFlippedHorizontally() {
		return flippedHorizontally;
	}

	public boolean isFlippedVertically() {
		return flippedVertically;
	}

	/**
	 * Each getter overwrites the shared matrixValues array.
	 */
	public float getScale(Matrix matrix) {
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	public float getTranslateX(Matrix matrix) {
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MTRANS_X];
	}

	public float getTranslateY(Matrix matrix) {
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MTRANS_Y];
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateCropGrid(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null)
			return;
		drawMatrix.reset();
		drawMatrix.postScale(flippedHorizontally ? -1 : 1, flippedVertically ? -1 : 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		drawMatrix.postConcat(imageMatrix);
		canvas.drawBitmap(bitmap, drawMatrix, paint);
	}
}
