package com.evsario.photo;

import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

/**
 * Controls fling and spring-back animation for EditImageView.
 *
 * The fling animation decelerates a fast drag and is cancelled once the image
 * crosses a boundary. The spring animation then moves the image back
 * inside the allowed bounds.
 */
public class ImageFlingController
{
	int viewWidth;
	int viewHeight;
	boolean horizontal;   // true = left/right, false = up/down
	EditImageView editView;

	/**
	 * Scratch buffer shared by getScale, getTranslateX and getTranslateY. Each call overwrites it,
	 * so read the value before making the next call.
	 */
	float[] matrixValues = new float[9];

	// Active animation
	DynamicAnimation activeAnimation = null;

	// The clip area so that we can make adjustments
	Rect clipRect = null;

	// Boundary offsets, assuming that animations can only be done on on x axis or y area
	int minOffset;
	/**
	 * minOffset is the farthest the leading (left or top) edge may sit. maxOffset is the point the
	 * trailing edge must reach. springBack reuses the values set by the last fling.
	 */
	int maxOffset;

	// For holding offset between the event we started following and the actual translation event
	float pendingOffset;

	/**
	 * @param clipRect - The clip area (can be null)
	 */
	public ImageFlingController(EditImageView editView, int viewWidth, int viewHeight, boolean horizontal, Rect clipRect)
	{
		this.editView = editView;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.horizontal = horizontal;

		if (clipRect != null)
		{
			this.clipRect = new Rect();
			this.clipRect.set(clipRect);
		}
	}

	/* Starts a fling with the given velocity. */
	public void flingFromVelocity(float horizontalVelocity)
	{
		fling(horizontalVelocity);
	}

	/**
	 * Launch a fling from the given velocity. Called by
	 * flingFromVelocity(). Attaches listeners and starts the animation.
	 */
	public void fling(float velocity)
	{
		// Only the X scale is read, and it also sizes the height, so uniform scaling is assumed.
		float scale = getScale(editView.currentMatrix);

		if (editView.bitmap == null) return;

		int imageSize;
		if (horizontal)
		{
			// Compute the panning range for this image, the image can be moved left or right so viewWidth ...
			imageSize = (int) (scale * editView.bitmap.getWidth());

			// An image wider than the view must cover it, so the bounds are the view edges 0 and
			// viewWidth.
			if (imageSize > viewWidth)
			{
				this.minOffset = 0;
				this.maxOffset = viewWidth;
			}
			else
			{
				// The image is smaller than the view, so the bounds are centred on the view
				int y = viewWidth / 2;
				// Centred bounds, for example viewWidth 1080 and imageSize 600 give minOffset 240
				// and maxOffset 840. Integer division rounds odd sizes down.
				int x = imageSize / 2;

				this.minOffset = y - x;
				this.maxOffset = viewWidth / 2 + x;
			}
		}
		else
		{
			imageSize = (int) (scale * editView.bitmap.getHeight());

			if (imageSize > viewHeight)
			{
				this.minOffset = 0;
				this.maxOffset = viewHeight;
			}
			else
			{
				int y = viewHeight / 2;
				int x = imageSize / 2;
				this.minOffset = y - x;
				this.maxOffset = viewHeight / 2 + x;
			}
		}

		// Build the fling animation from velocity
		final FloatValueHolder valueHolder = new FloatValueHolder();
		final FlingAnimation fling = new FlingAnimation(valueHolder);
		fling.setStartVelocity(velocity).setFriction(0.6f);
		final int imageSizeF = imageSize;

		fling.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
		{
			@Override
			public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
			{
				android.util.Log.i("BI", "fling value=" + value + ", velocity=" + velocity);

				// The offset is folded into baseMatrix only when the animation ends. Until then it
				// lives here.
				pendingOffset = value;

				float diffX = 0;
				float diffY = 0;
				if (horizontal)
				{
					float translateY = getTranslateY(editView.currentMatrix);

					diffX = value;
					// Keeps the offset currentMatrix already has on the other axis, so only the
					// animated axis is replaced.
					diffY = translateY - getTranslateY(editView.baseMatrix);
				}
				else
				{
					float translateX = getTranslateX(editView.currentMatrix);

					diffX = translateX - getTranslateX(editView.baseMatrix);
					diffY = value;
				}

				// Rebuilding from baseMatrix each frame makes value an absolute offset from the
				// base, not an amount added to the previous frame.
				editView.currentMatrix.set(editView.baseMatrix);
				editView.currentMatrix.postTranslate(diffX, diffY);

				// In vertical mode this variable holds the Y translation despite its name.
				float translateX = 0;
				if (horizontal)
				{
					translateX = getTranslateX(editView.currentMatrix);
				}
				else
				{
					translateX = getTranslateY(editView.currentMatrix);
				}

				// Crossing a boundary means the leading edge is past minOffset or the trailing
				// edge falls short of maxOffset. For an image narrower than the view these bounds
				// are its centred edges, so any movement trips a check.
				if (translateX > minOffset)
				{
					android.util.Log.i("BI", "cAncel1");
					fling.cancel();
				}
				if (translateX + imageSizeF < maxOffset)
				{
					android.util.Log.i("BI", "cAncel2");
					fling.cancel();
				}

				editView.invalidate();
			}
		});

		fling.addEndListener(new DynamicAnimation.OnAnimationEndListener()
		{
			@Override
			public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
			{
				activeAnimation = null;

				if (horizontal) {
					// The offset must reach baseMatrix before springBack runs, because the
					// spring's updates rebuild currentMatrix from baseMatrix.
					editView.baseMatrix.postTranslate(pendingOffset, 0);
				} else {
					editView.baseMatrix.postTranslate(0, pendingOffset);
				}

				pendingOffset = 0;

				springBack(velocity);
			}
		});

		activeAnimation = fling;
		fling.start();
	}

	float getScale(Matrix m)
	{
		// Get current scale
		m.getValues(matrixValues);
		float scale = matrixValues[Matrix.MSCALE_X];
		return scale;
	}

	float getTranslateX(Matrix m)
	{
		m.getValues(matrixValues);
		return matrixValues[Matrix.MTRANS_X];
	}

	float getTranslateY(Matrix m)
	{
		m.getValues(matrixValues);
		return matrixValues[Matrix.MTRANS_Y];
	}

	/**
	 * Snap the image back inside the allowed bounds using a spring
	 * animation.
	 *
	 * If the image is already within bounds no animation is started.
	 */
	public void springBack(float velocity)
	{
		final FloatValueHolder valueHolder = new FloatValueHolder();
		final SpringAnimation spring = new SpringAnimation(valueHolder);
		final SpringForce springForce = new SpringForce();
		springForce.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(SpringForce.STIFFNESS_LOW);
		spring.setSpring(springForce);
		spring.setStartValue(0);
		spring.setStartVelocity(velocity);

		spring.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
		{
			@Override
			public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
			{
				android.util.Log.i("BI", "spring value=" + value + ", velocity=" + velocity);

				pendingOffset = value;

				float diffX = 0;
				float diffY = 0;
				if (horizontal)
				{
					float translateY = getTranslateY(editView.currentMatrix);

					diffX = value;
					diffY = translateY - getTranslateY(editView.baseMatrix);
				}
				else
				{
					float translateX = getTranslateX(editView.currentMatrix);

					diffX = translateX - getTranslateX(editView.baseMatrix);
					diffY = value;
				}

				editView.currentMatrix.set(editView.baseMatrix);
				editView.currentMatrix.postTranslate(diffX, diffY);

				editView.invalidate();
			}
		});

		spring.addEndListener(new DynamicAnimation.OnAnimationEndListener()
		{
			@Override
			public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
			{
				if (horizontal)
				{
					editView.baseMatrix.postTranslate(pendingOffset, 0);
				}
				else
				{
					editView.baseMatrix.postTranslate(0, pendingOffset);
				}

				pendingOffset = 0;

				activeAnimation = null;
			}
		});

		// editView.bitmap must be non-null here. fling returns before any of this when it is null.
		float scale = getScale(editView.currentMatrix);

		int imageWidth;
		int imageHeight;
		float actualTranslateX;
		float actualTranslateY;

		// Compute the panning range for this image, the image can be moved left or right so viewWidth ...
		imageWidth = (int) (scale * editView.bitmap.getWidth());

		// Compute the panning range for this image, the image can be moved up or down so viewHeight ...
		imageHeight = (int) (scale * editView.bitmap.getHeight());

		actualTranslateX = getTranslateX(editView.currentMatrix);
		actualTranslateY = getTranslateY(editView.currentMatrix);

		// To move back to this position
		float moveToPosition = 0;

		if (horizontal)
		{
			if (imageWidth > viewWidth)
			{
				// The image can be dragged left or right
				if (actualTranslateX > minOffset)
				{
					// Brings the leading edge back to 0. A translate of 120 gives a move of -120.
					moveToPosition = -actualTranslateX;
				}

				// If both checks hold, this one overrides the first. Example: imageWidth 2000,
				// maxOffset 1080 and translate -1000 leave the right edge at 1000, so the move is
				// +80.
				if (actualTranslateX + imageWidth < maxOffset)
				{
					float diff = imageWidth - maxOffset;
					moveToPosition = -(actualTranslateX + diff);
				}
			}
			else
			{
				// A smaller image is always re-centred. minOffset 240 and translate 300 give -60.
				moveToPosition = minOffset - actualTranslateX;
			}
		}
		else
		{
			if (imageHeight > viewHeight)
			{
				// The image can be dragged up or down
				if (actualTranslateY > minOffset)
				{
					moveToPosition = -actualTranslateY;
				}

				if (actualTranslateY + imageHeight < maxOffset)
				{
					float diff = imageHeight - maxOffset;
					moveToPosition = -(actualTranslateY + diff);
				}
			}
			else
			{
				moveToPosition = minOffset - actualTranslateY;
			}
		}

		// Already in place, so no spring is set up and activeAnimation stays null.
		if (moveToPosition == 0) return;

		android.util.Log.i("BI", "movingt to position " + moveToPosition);
		// moveToPosition is a delta from the current position, matching how the update listener
		// adds the value to baseMatrix.
		spring.animateToFinalPosition(moveToPosition);
		activeAnimation = spring;
	}
}
