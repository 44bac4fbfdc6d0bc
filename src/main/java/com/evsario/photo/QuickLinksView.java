/*
 * Draws one quick link as a square tile: a grey background, a center-cropped thumbnail and the
 * link's title, either over the image with a dark fade or below it, chosen by
 * AppGlobals.titlesBelowThumbnails. Touches set a pressed state that shrinks the background and
 * are passed to a GestureDetector2, whose callback sends taps to the hosting activity when it
 * implements QuickLinkClickListener and opens the context menu on long press. The ellipsized title
 * is cached in link.tag on the first draw.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import app.ui.widget.GestureDetector2;
import app.listeners.QuickLinkClickListener;

public class QuickLinksView extends View
{
	QuickLinkRequest link;
	Paint textPaint;
	/**
	 * Static, so shared by every instance; built once on the first draw with titles over
	 * thumbnails, using the text size of whichever view builds it.
	 */
	static int fadeHeight;
	static LinearGradient fadeGradient;

	public final int topPadding = (int) Utils.dpToPx(8.0f);

	public final int bottomPadding = (int) Utils.dpToPx(6.0f);

	int textHeight;

	private GestureDetector2 gestureHelper;
	/**
	 * True from down until up or cancel; makes onDraw inset the background by 5 pixels on each
	 * side.
	 */
	private boolean pressed = false;

	Rect bitmapSrcRect = new Rect();
	Rect backgroundRect = new Rect();
	Paint gradientPaint = new Paint();

	class GestureCallback extends GestureDetector2.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			if (link == null)
				return false;
							
			// The context must be an Activity for this cast to succeed; the click is delivered
			// only when that activity implements QuickLinkClickListener.
			Activity parentActivity = (Activity) getContext();
			if (parentActivity instanceof QuickLinkClickListener)
				((QuickLinkClickListener) parentActivity).onQuickLinkSelected(link);

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			showContextMenu();
		}
	}

	public QuickLinksView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	public QuickLinksView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public QuickLinksView(Context context, QuickLinkRequest link)
	{
		super(context);
		this.link = link;
		initView();

	}

	public void initView()
	{
		gestureHelper = new GestureDetector2(new GestureCallback());

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(Utils.dpToPx(12.0f));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu)
	{
		// A view without a link offers no menu.
		if (link == null)
			return;

		super.onCreateContextMenu(menu);

		menu.setHeaderTitle(R.string.quickLinksView_quickLinkMenuHeader);
		// The quick link's own id (loadId) is the group id of every item, the only link identifier
		// the menu carries.
		menu.add(link.loadId, R.id.deleteQuickLinkMenuItem, 0, R.string.quickLinksView_removeQuickLink);
		menu.add(link.loadId, R.id.renameQuickLinkMenuItem, 0, R.string.quickLinksView_renameQuickLink);

		menu.add(link.loadId, R.id.customizeQuickLinksMenuItem, 0, R.string.quickLinksView_customizeQuickLinks);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (link == null)
			return;

		textPaint.setColor(0xFFAAAAAA);
		Typeface tf = Typeface.create("sans-serif", Typeface.NORMAL);
		textPaint.setTypeface(tf);
		// Both sides use the width, so the background and image area is a square of the view's
		// width; any height below it holds the title when titles go under the thumbnail.
		backgroundRect.set(0, 0, getWidth(), getWidth());
		if (pressed)
			backgroundRect.inset(5, 5);
		canvas.drawRect(backgroundRect, textPaint);

		Bitmap bitmap = AppGlobals.sessionHelper.getBitmap(link.getResultHeight(), link.getResultWidth(), null, Utils.getThumbnailOptions());
		// When no bitmap comes back, only the grey square and the title are drawn.
		if (bitmap != null)
		{

			// Takes the central square of the bitmap: a 200x100 image gives left = 100 - 50 = 50
			// and source rect (50,0,150,100), scaled into the background square.
			if (bitmap.getWidth() > bitmap.getHeight())
			{
				int left = (int) (bitmap.getWidth() / 2f - bitmap.getHeight() / 2f);
				bitmapSrcRect.set(left, 0, left + bitmap.getHeight(), bitmap.getHeight());
			}
			else
			{
				int top = (int) (bitmap.getHeight() / 2f - bitmap.getWidth() / 2f);
				bitmapSrcRect.set(0, top, bitmap.getWidth(), top + bitmap.getWidth());
			}

			canvas.drawBitmap(bitmap, bitmapSrcRect, backgroundRect, textPaint);
		}

		textPaint.setColor(AppGlobals.sessionSettings.textColor);

		// The title is ellipsized once, against the width at that time, and reused from link.tag
		// afterwards; a null name becomes an empty title.
		if (link.tag == null)
		{ 
			TextPaint p2 = new TextPaint(textPaint);
			p2.setTextSize(textPaint.getTextSize());

			// ellipsize title if needed and store new result
			if (link.name != null)
				link.tag = (String) TextUtils.ellipsize(link.name, p2, getWidth(), TextUtils.TruncateAt.END);
			else
				link.tag = "";
		}

		float textWidth = textPaint.measureText(link.tag);
		if (!AppGlobals.titlesBelowThumbnails)
		{
			// Height is the bounds of a two-character sample with an accent and a descender, plus
			// the bottom padding; the gradient runs from transparent at the top to black at the
			// bottom.
			if (fadeGradient == null)
			{
				Rect rect = new Rect();
				textPaint.getTextBounds("Šg", 0, 2, rect);
				fadeHeight = rect.height() + bottomPadding;
				fadeGradient = new LinearGradient(0, 0, 0, fadeHeight, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.MIRROR);
			}

			gradientPaint.setDither(true);
			gradientPaint.setShader(fadeGradient);
			canvas.save();
			// The clip limits painting to the bottom fadeHeight pixels and the translate moves the
			// gradient's origin to that strip's top.
			canvas.clipRect(0, getHeight() - fadeHeight, getWidth(), getHeight());
			canvas.translate(0, getHeight() - fadeHeight);
			canvas.drawPaint(gradientPaint);
			canvas.restore();
		}
		// Centered horizontally; the baseline is bottomPadding above the square's bottom when
		// overlaid, or width - ascent + topPadding when below (ascent is negative), e.g. width
		// 100, ascent -11, topPadding 8 gives 119.
		canvas.drawText(link.tag, getWidth() / 2 - textWidth / 2.0f, getWidth() - (AppGlobals.titlesBelowThumbnails ? textPaint.ascent() - topPadding : bottomPadding), textPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Title line height from the paint's ascent and descent, taken on each measure pass.
		textHeight = (int) (Math.abs(textPaint.ascent()) + Math.abs(textPaint.descent()));
		int newHeightSpec = widthMeasureSpec + (AppGlobals.titlesBelowThumbnails ? textHeight + topPadding : 0);
		super.onMeasure(widthMeasureSpec, newHeightSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			invalidate();
			break;			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			pressed = false;
			invalidate();
			break;
		}

		gestureHelper.onTouchEvent(event);
		// Always consumes the event so this view keeps receiving the rest of the gesture the
		// detector needs.
		return true;
	}
}
