/*
 * Wraps a View for fluent opacity changes: of() creates the wrapper, alpha() sets opacity at once,
 * and builder() starts a ViewPropertyAnimatorCompat on the same view, with a listener attached in
 * its constructor. Builder setters return the builder for chaining.
 */
package com.evsario.photo.exoVideoPlayer;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

public class ViewAnimator
{

	View view;

	public ViewAnimator(View view)
	{
		this.view = view;
	}

	public static ViewAnimator of(View view)
	{
		return new ViewAnimator(view);
	}

	public ViewAnimator alpha(float a)
	{
		// With a null view this does nothing but still returns this, so chained calls keep
		// working.
		if (view != null)
		{
			ViewCompat.setAlpha(view, a);
		}
		return this;
	}

	public ViewAnimatorBuilder builder()
	{
		return new ViewAnimatorBuilder(this);
	}

	public static class ViewAnimatorBuilder
	{
		final ViewPropertyAnimatorCompat animator;
		final ViewAnimator owner;

		ViewAnimatorBuilder(ViewAnimator owner)
		{
			animator = ViewCompat.animate(owner.view);
			this.owner = owner;

			animator.setListener(new AnimatorListener(this));
		}

		public ViewAnimatorBuilder alphaFromTo(float from, float to)
		{
			// Sets the start value at once, then queues the end value on the animator;
			// alphaFromTo(0f, 1f) shows the view transparent and fades it to opaque.
			owner.alpha(from);
			return alpha(to);
		}

		public ViewAnimatorBuilder alpha(float a)
		{
			animator.alpha(a);
			return this;
		}

		public ViewAnimatorBuilder duration(long d)
		{
			animator.setDuration(d);
			return this;
		}

		public ViewAnimatorBuilder withEndAction(Runnable action)
		{
			return this;
		}
	}

	static class AnimatorListener implements ViewPropertyAnimatorListener
	{
		ViewAnimatorBuilder builder;


		public AnimatorListener(ViewAnimatorBuilder builder)
		{
			this.builder = builder;
		}

		@Override
		public void onAnimationStart(View view)
		{
		}

		@Override
		public void onAnimationEnd(View view)
		{
		}

		@Override
		public void onAnimationCancel(View view)
		{
		}
	}
}
