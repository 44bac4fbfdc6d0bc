/*
 * A centered strip of five rating stars followed by a favorite icon that edits a 0 to 5 rating and
 * a favorite flag by touch. computeBounds lays out the strip and is shared by measuring, drawing
 * and hit testing, shrinking the icons so the strip fits 80% of the width. A tap on the favorite
 * toggles it, a tap or a drag begun among the stars sets the rating from the x position, and
 * changes go to an optional RatingListener2. While a finger is down, interception on the hosting
 * ViewImageActivityNew's pager is turned off so drags are not taken as page swipes.
 */
package com.evsario.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui.widget.GestureDetector2;
import com.evsario.photo.activity.ViewImageActivityNew;

public class RatingAndFavoriteView extends View
{
	Paint starPaint;
	private Rect starRect = new Rect();
	int rating = 0;
	boolean favorite = false;
	boolean locked = false;
	boolean disabled = false;
	/**
	 * Decided on down: only gestures that began inside the padded star area update the rating on
	 * move.
	 */
	boolean touchInRatingArea = false;

	/**
	 * Strip bounds from the last measure (or setRatingFromX); onDraw and getFavoriteRect read it,
	 * so they rely on a measure having run.
	 */
	private Rect ratingBounds = new Rect();

	private GestureDetector2 gestureHelper;
	private BitmapDrawable ratingFullDrawable = null;
	private BitmapDrawable ratingEmptyDrawable = null;
	private BitmapDrawable favoriteFullDrawable = null;
	private BitmapDrawable favoriteEmptyDrawable = null;

	/**
	 * Static, so it applies to every instance; onDraw reapplies it to all four drawables on each
	 * pass.
	 */
	public static int drawableAlpha = 150;

	public interface RatingListener2
	{
		void onRatingChanged(int rating);

		void onFavoriteChanged(boolean favorite);
	}

	class GestureCallback extends GestureDetector2.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// let the parent view pager intercept touch events again
			setParentPagerEnabled(true);

			if (locked || disabled)
				return true;

			// The favorite is tested first, so a tap inside its rectangle never changes the
			// rating.
			if (isFavoriteHit((int) e.getX(), (int) e.getY()))
			{
				favorite = !favorite;
				if (listener != null)
					listener.onFavoriteChanged(favorite);
				invalidate();
				return false;
			}
			else if (isInRatingArea((int) e.getX(), (int) e.getY()))
			{
				setRatingFromX((int) e.getX(), (int) e.getY());
				if (listener != null)
					listener.onRatingChanged(rating);
				invalidate();
			}
			return true;
		}
	}

	private int getFavoriteWidth()
	{
		return 50;
	}

	/**
	 * Starts at 32 dp per icon; if six icons, five spacings and the favorite gap exceed 80% of the
	 * width, the size is solved to fit. Example: width 400 and 64 px icons need 64*6+50+50 = 484 >
	 * 320, so size = (320-50-50)/6 = 36.
	 */
	private int getStarSize(int width)
	{
		int size = (int) Utils.dpToPx(32.0f);
		float allStarsWidth = size * 6 + getFavoriteWidth() + getStarSpacing() * 5;

		if (allStarsWidth > width * 0.8f)
		{
			size = (int) ((width * 0.8f - getFavoriteWidth() - getStarSpacing() * 5) / 6.0f);
		}

		return size;
	}

	private int getStarSpacing()
	{
		return 10;
	}

	private boolean isFavoriteHit(int x, int y)
	{
		Rect rect = new Rect();
		getFavoriteRect(rect);
		if (rect.contains(x, y))
			return true;
		return false;
	}

	private boolean isInRatingArea(int x, int y)
	{
		Rect rect = new Rect();
		computeBounds(getWidth(), rect, true);
		// Grows the star area by 15 pixels on each side so touches just outside the stars still
		// count.
		rect.inset(-15, -15);

		if (rect.contains(x, y))
			return true;
		return false;
	}

	private void getFavoriteRect(Rect rect)
	{
		computeBounds(getWidth(), rect, false);
		// Keeps only the last icon's square, measured back from ratingBounds' right edge, as the
		// favorite's hit rectangle.
		rect.left = ratingBounds.right - getStarSize(getWidth());

	}

	private void setRatingFromX(int x, int y)
	{
		Rect rect = new Rect();

		computeBounds(getWidth(), ratingBounds, false);

		// Threshold for i is left + i*spacing/2 + i*size and the first one above x gives the
		// rating. Example: left 0, size 36, spacing 10: x = 50 passes i=1 (41) but not i=2 (82),
		// so rating 2; x left of the strip gives 0, past the fifth threshold 5.
		for (int i = 0; i <= 5; i++)
		{
			if (x < ratingBounds.left + getStarSpacing() * i / 2 + getStarSize(getWidth()) * i)
			{
				rating = i;
				return;
			}
		}
		rating = 5;
	}

	/**
	 * Acts only when the context is ViewImageActivityNew, switching its pager's interception on or
	 * off.
	 */
	void setParentPagerEnabled(boolean enabled)
	{
		Context context = getContext();
		if (context instanceof ViewImageActivityNew)
		{
			((ViewImageActivityNew) context).viewPager.setInterceptEnabled(enabled);
		}
	}

	public BitmapDrawable getFavoriteEmptyDrawable()
	{
		// Loaded once from the application resources and cached; the three other drawable getters
		// follow the same lazy pattern.
		if (favoriteEmptyDrawable == null)
		{
			favoriteEmptyDrawable = (BitmapDrawable) AppGlobals.appContext.getResources().getDrawable(R.drawable.favorite_empty);
			if (favoriteEmptyDrawable != null)
			{
				favoriteEmptyDrawable.setAlpha(drawableAlpha);
			}
		}
		return favoriteEmptyDrawable;
	}

	public BitmapDrawable getFavoriteFullDrawable()
	{
		if (favoriteFullDrawable == null)
		{
			favoriteFullDrawable = (BitmapDrawable) AppGlobals.appContext.getResources().getDrawable(R.drawable.favorite_full);
			if (favoriteFullDrawable != null)
			{
				favoriteFullDrawable.setAlpha(drawableAlpha);
			}
		}
		return favoriteFullDrawable;
	}

	public BitmapDrawable getRatingEmptyDrawable()
	{
		if (ratingEmptyDrawable == null)
		{
			ratingEmptyDrawable = (BitmapDrawable) AppGlobals.appContext.getResources().getDrawable(R.drawable.rating_empty);
			if (ratingEmptyDrawable != null)
			{
				ratingEmptyDrawable.setAlpha(drawableAlpha);
			}
		}
		return ratingEmptyDrawable;
	}

	public BitmapDrawable getRatingFullDrawable()
	{
		if (ratingFullDrawable == null)
		{
			ratingFullDrawable = (BitmapDrawable) AppGlobals.appContext.getResources().getDrawable(R.drawable.rating_full);
			if (ratingFullDrawable != null)
			{
				ratingFullDrawable.setAlpha(drawableAlpha);
			}
		}
		return ratingFullDrawable;
	}

	public RatingAndFavoriteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public void initView(Context context)
	{
		gestureHelper = new GestureDetector2(new GestureCallback());

		starPaint = new Paint();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		int starSize = getStarSize(getWidth());
		int starSpacing = getStarSpacing();

		for (int i = 1; i <= 6; i++)
		{
			starRect.top = ratingBounds.top;
			// Icon i starts after i-1 spacings and i-1 icons; the sixth, the favorite, is pushed
			// further right by getFavoriteWidth, matching the extra gap in computeBounds.
			starRect.left = ratingBounds.left + (i - 1) * starSpacing + (i - 1) * starSize;
			if (i >= 6)
			{
				starRect.left += getFavoriteWidth();
			}

			starRect.bottom = starRect.top + starSize;
			starRect.right = starRect.left + starSize;

			getRatingFullDrawable().setAlpha(drawableAlpha);
			getRatingEmptyDrawable().setAlpha(drawableAlpha);
			getFavoriteEmptyDrawable().setAlpha(drawableAlpha);
			getFavoriteFullDrawable().setAlpha(drawableAlpha);

			if (i <= 5)
			{
				// Stars up to the rating are full and the rest empty: rating 3 fills icons 1 to 3.
				if (rating >= i)
				{
					getRatingFullDrawable().setBounds(starRect);
					getRatingFullDrawable().draw(canvas);
				}
				else
				{
					getRatingEmptyDrawable().setBounds(starRect);
					getRatingEmptyDrawable().draw(canvas);
				}
			}
			else if (i == 6)
			{
				if (favorite)
				{
					getFavoriteFullDrawable().setBounds(starRect);
					getFavoriteFullDrawable().draw(canvas);
				}
				else
				{
					getFavoriteEmptyDrawable().setBounds(starRect);
					getFavoriteEmptyDrawable().draw(canvas);
				}
			}

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		computeBounds(width, ratingBounds, false);
		// Height is one icon size, since computeBounds makes the rect exactly that tall; the
		// height spec is ignored.
		setMeasuredDimension(width, ratingBounds.height());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Locked or disabled views still consume every event, without changing anything.
		if (locked || disabled)
			return true;

		// When the detector reports the event handled, the switch below does not run for it.
		if (gestureHelper.onTouchEvent(event))
			return true;

		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			touchInRatingArea = isInRatingArea((int) event.getX(), (int) event.getY());

			setParentPagerEnabled(false);
			break;

		case MotionEvent.ACTION_UP:
			// Reports the rating on every up, even when it did not change or the touch began
			// outside the stars.
			if (listener != null)
				listener.onRatingChanged(rating);

			setParentPagerEnabled(true);
			break;

		case MotionEvent.ACTION_CANCEL:
			setParentPagerEnabled(true);
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchInRatingArea)
			{
				setRatingFromX((int) event.getX(), (int) event.getY());
				invalidate();
			}
			break;
		}

		return true;
	}

	public void setFavorite(boolean favorite)
	{
		this.favorite = favorite;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	public void setListener(RatingListener2 listener)
	{
		this.listener = listener;
	}

	public void setRating(int rating)
	{
		this.rating = rating; 
	}

	private RatingListener2 listener = null;

	public void computeBounds(int width, Rect rect, boolean excludeStar6)
	{
		int totalWidth = getStarSize(width) * 6 + getStarSpacing() * 5 + getFavoriteWidth();
		// Centers the strip of six icons, five spacings and the favorite gap: width 400, size 36
		// gives total 36*6+50+50 = 316 and left (400-316)/2 = 42.
		int left = (int) ((width - totalWidth) / 2);

		rect.set(left, 0, left + totalWidth, getStarSize(width));

		if (excludeStar6)
		{
			// Removing one spacing, the favorite gap and one icon puts the right edge exactly at
			// the fifth star's right, leaving only the stars.
			rect.right = rect.right - getStarSpacing() - getFavoriteWidth() - getStarSize(width);
		}
	}
}
