/*
 * Flings and then springs an EditImageView's image along one axis, chosen by horizontal, by
 * rewriting the view's currentMatrix as baseMatrix plus an animated offset and invalidating the
 * view on each frame. startFling first works out the edge limits for the current scale and runs a
 * FlingAnimation that stops as soon as an image edge crosses a limit. Its end listener folds the
 * final offset into baseMatrix and calls springBack, which reuses those limits to animate the
 * offset needed to bring the edge back. lastValue, the limits and currentAnimation are shared
 * across both animations and their listeners.
 */
package com.evsario.photo;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class EditImagePanner
{
	/**
	 * Scratch buffer shared by getScale, getTranslateX and getTranslateY; each call overwrites it,
	 * so only the value just returned is valid.
	 */
	float[] matrixValues = new float[9];
	EditImageView view;
	int viewWidth;
	int viewHeight;
	/**
	 * Edge limits on the panned axis, written by startFling and read again by springBack, so
	 * springBack relies on a fling having set them first.
	 */
	int upperBound;
	int lowerBound;
	DynamicAnimation currentAnimation = null;
	Rect bounds = null;
	/**
	 * Offset of the running fling or spring from baseMatrix; each end listener folds it into
	 * baseMatrix and then zeroes it.
	 */
	float lastValue;
	boolean horizontal;

	public EditImagePanner(EditImageView view, int width, int height, boolean horizontal, Rect bounds)
	{
		this.view = view;
		viewWidth = width;
		viewHeight = height;
		this.horizontal = horizontal;
		if (bounds != null)
		{
			this.bounds = new Rect();
			this.bounds.set(bounds);
		}
	}

	public void fling(float velocity)
	{
		startFling(velocity);
	}

	public void startFling(float velocity)
	{
		float mcurrentScale = getScale(view.currentMatrix);
		int bitmapWidth = 0;
		int bitmapHeight = 0;

		if (view.bitmap == null)
			return;

		// Wider than the view, the limits are the view edges; narrower, they centre the image,
		// e.g. viewWidth 1000 and bitmapWidth 600 give lowerBound 200 and upperBound 800.
		if (horizontal)
		{

			bitmapWidth = (int) (mcurrentScale * view.bitmap.getWidth());
			if (bitmapWidth > viewWidth)
			{
				lowerBound = 0;
				upperBound = viewWidth;
			}
			else
			{
				lowerBound = viewWidth / 2 - bitmapWidth / 2;
				upperBound = (viewWidth / 2) + bitmapWidth / 2;
			}
		}
		else
		{
			bitmapHeight = (int) (mcurrentScale * view.bitmap.getHeight());
			if (bitmapHeight > viewHeight)
			{
				lowerBound = 0;
				upperBound = viewHeight;
			}
			else
			{
				lowerBound = viewHeight / 2 - bitmapHeight / 2;
				upperBound = (viewHeight / 2) + bitmapHeight / 2;
			}
		}

		// Create the inertia animation.
		final FlingAnimation fling = new FlingAnimation(new FloatValueHolder());
		fling.setStartVelocity(velocity).setFriction(0.6f);

		// Scaled image extent on the panned axis, added to the near edge's position to find the
		// far edge.
		final int range = horizontal ? bitmapWidth : bitmapHeight;

		fling.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
		{
			@Override
			public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
			{
				Log.i("BI", "fling value=" + value + ", velocity=" + velocity);
				lastValue = value;

				float tx, ty;

				// The panned axis takes the animated value, while the other axis keeps whatever
				// offset currentMatrix already had over baseMatrix.
				if (horizontal)
				{
					tx = value;
					ty = getTranslateY(view.currentMatrix) - getTranslateY(view.baseMatrix);
				}
				else
				{
					ty = value;
					tx = getTranslateX(view.currentMatrix) - getTranslateX(view.baseMatrix);
				}
				view.currentMatrix.set(view.baseMatrix);
				view.currentMatrix.postTranslate(tx, ty);

				float position = horizontal ? getTranslateX(view.currentMatrix) : getTranslateY(view.currentMatrix);

				// A near edge moving past lowerBound (e.g. translation 12 with lowerBound 0) or a
				// far edge falling short of upperBound ends the fling; cancel still runs the end
				// listener, so the spring-back follows.
				if (position > lowerBound)
				{
					Log.i("BI", "cAncel1");
					fling.cancel();
				}

				if (position + range < upperBound)
				{
					Log.i("BI", "cAncel2");
					fling.cancel();
				}

				view.invalidate();
			}
		});
		fling.addEndListener(new DynamicAnimation.OnAnimationEndListener()
		{
			@Override
			public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
			{
				// Folding lastValue into baseMatrix makes currentMatrix and baseMatrix agree on
				// the panned axis, which lets the spring start from offset 0.
				currentAnimation = null;
				if (horizontal)
					view.baseMatrix.postTranslate(lastValue, 0);
				else
					view.baseMatrix.postTranslate(0, lastValue);

				lastValue = 0;
				springBack(velocity);
			}
		});
		currentAnimation = fling;

		// Start the animation.
		fling.start();
	}

	float getScale(Matrix matrix)
	{
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	float getTranslateX(Matrix matrix)
	{
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MTRANS_X];
	}

	float getTranslateY(Matrix matrix)
	{
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MTRANS_Y];
	}

	public void springBack(float velocity)
	{
		// Create the spring animation.
		SpringAnimation spring = new SpringAnimation(new FloatValueHolder());
		SpringForce springForce = new SpringForce();
		springForce.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(SpringForce.STIFFNESS_LOW);
		spring.setSpring(springForce);

		// The spring's offset is relative to the updated baseMatrix, so targetPan below is a
		// change in translation, not an absolute position.
		spring.setStartValue(0);

		// Set the starting velocity of the spring animation from the
		// velocity of the gesture.
		spring.setStartVelocity(velocity);

		spring.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
		{
			@Override
			public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
			{
				Log.i("BI", "spring value=" + value + ", velocity=" + velocity);
				lastValue = value;

				float tx, ty;

				if (horizontal)
				{
					tx = value;
					ty = getTranslateY(view.currentMatrix) - getTranslateY(view.baseMatrix);
				}
				else
				{
					ty = value;
					tx = getTranslateX(view.currentMatrix) - getTranslateX(view.baseMatrix);
				}
				view.currentMatrix.set(view.baseMatrix);
				view.currentMatrix.postTranslate(tx, ty);

				view.invalidate();
			}
		});
		spring.addEndListener(new DynamicAnimation.OnAnimationEndListener()
		{
			@Override
			public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
			{
				if (horizontal)
					view.baseMatrix.postTranslate(lastValue, 0);
				else
					view.baseMatrix.postTranslate(0, lastValue);

				lastValue = 0;

				currentAnimation = null;
			}
		});

		float mcurrentScale = getScale(view.currentMatrix);

		int bitmapWidth = (int) (mcurrentScale * view.bitmap.getWidth());
		int bitmapHeight = (int) (mcurrentScale * view.bitmap.getHeight());

		float currentPanX = getTranslateX(view.currentMatrix);
		float currentPanY = getTranslateY(view.currentMatrix);

		// With view 1000 and image 1500, translation 120 gives targetPan -120; translation -700
		// puts the far edge at 800, giving -(-700 + 500 - 1000) = 200. A narrower image moves to
		// lowerBound, e.g. lowerBound 200 and translation 150 give 50.
		float targetPan = 0;
		if (horizontal)
		{
			if (bitmapWidth > viewWidth)
			{
				if (currentPanX > lowerBound)
					targetPan = -currentPanX;
				if (currentPanX + bitmapWidth < upperBound)
				{
					targetPan = -(currentPanX + (bitmapWidth - upperBound));
				}
			}
			else
			{
				targetPan = lowerBound - currentPanX;
			}

		}
		else
		{
			if (bitmapHeight > viewHeight)
			{
				if (currentPanY > lowerBound)
					targetPan = -currentPanY;
				if (currentPanY + bitmapHeight < upperBound)
					targetPan = -(currentPanY + (bitmapHeight - upperBound));

			}
			else
			{
				targetPan = lowerBound - currentPanY;
			}
		}

		// A zero target starts no spring, so currentAnimation stays as the fling's end listener
		// left it, null.
		if (targetPan != 0)
		{
			Log.i("BI", "movingt to position " + targetPan);
			spring.animateToFinalPosition(targetPan);
			currentAnimation = spring;
		}
	}

}
