/*
 * Draws a scrolling strip of square thumbnails inside a parent ScrollView (vertical) or
 * HorizontalScrollView. Cells are laid out perLine to a line with spacing between them. Positions
 * are computed in a vertical frame and transposed to screen axes for horizontal strips. onMeasure
 * sizes the view from the item count, and onDraw paints only the run of items inside the parent's
 * scrolled window, using per-item cachedRect values built by computeAllRects. The gesture handler
 * maps taps and long presses back to list positions by hit testing and reports them to the hosting
 * activity when it implements ItemSelectionListener. A scroll requested before the first layout is
 * replayed from onSizeChanged.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import app.adapters.ThumbnailItem;
import listeners.ItemSelectionListener;
import app.ui.widget.GestureDetector2;

import java.util.ArrayList;

public class FilmStrip extends View {
	/**
	 * When false, drawCheckMark draws nothing, even for selected items.
	 */
	public boolean showMarks = true;
	/**
	 * When false, the selected item is neither enlarged nor outlined in onDraw.
	 */
	public boolean showSelection = true;

	public static interface SizeChangeListener {
		public void onSizeChanged();
	}
	Activity activity;
	private GestureDetector2 gestureDetector;
	/**
	 * Number of cells side by side across the strip; every further item starts a new line along
	 * the strip's length.
	 */
	public int perLine = 1;
	/**
	 * Holds ThumbnailItem objects. Null means there is nothing to measure or draw. Positions in this
	 * list are the 0-based indexes used by selectedIndex and the listener callbacks.
	 */
	public ArrayList items;
	private int layoutHeight;
	private int layoutWidth;
	private Paint paint;
	private static int spacing = 10;
	/**
	 * Zero means computeCellSize uses AppSettings.previewSampleSize instead.
	 */
	public int sizeLevel = 0;
	/**
	 * Cleared when an item is removed or the cell size changes; onDraw then rebuilds every item's
	 * cachedRect before drawing.
	 */
	public boolean positionsComputed = false;
	public Rect insetRect = new Rect();
	private BitmapDrawable favoriteIcon;
	public int orientation; // 2 and 3 are vertical, anything else horizontal
	/**
	 * Side of each square cell in whole pixels, taken from computeCellSize.
	 */
	float thumbSize;
	int backgroundColor;
	private BitmapDrawable playIcon;
	/**
	 * Moves the favourite icon right by this many icon widths.
	 */
	int favoriteOffset = 0;
	private BitmapDrawable[] starIcons = new BitmapDrawable[5];
	int iconSize = (int) Utils.dpToPixels(24);
	/**
	 * 0-based position in items of the highlighted thumbnail; -1 means none.
	 */
	public int selectedIndex = -1;

	SizeChangeListener sizeListener;
	
	/**
	 * Index saved by scrollToIndex while the view has no width yet, and replayed in onSizeChanged;
	 * -1 means none.
	 */
	int pendingScrollIndex = -1;
	
	public FilmStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FilmStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Only this constructor sets orientation; the others leave it at 0, which gives a horizontal
	 * strip.
	 */
	public FilmStrip(Context context, int orientation) {
		super(context);
		this.orientation = orientation;
		init(context);
	}



	/**
	 * Walks items in order, fills perLine slots per line in the untransposed frame, and stores
	 * each result in a fresh cachedRect that onDraw reuses.
	 */
	public void computeAllRects() {
		if (items == null)
			return;
		
		int line = 1;
		int i = 0;
		int p = 1;
		while (i < items.size()) {
			ThumbnailItem item = (ThumbnailItem) items.get(i);
			item.cachedRect = new Rect();
			Rect r = item.cachedRect;
			computeItemRect(line, p, r);
			p++;
			if (p > perLine) {
				line++;
				p = 1;
			}
			i++;
		}
		
		positionsComputed = true;
	}

	/**
	 * Stores f as the matching item's levelValue, which drawFavoriteIcon checks for 1. Unknown
	 * paths are ignored.
	 */
	public void setFavoriteFlag(String path, int f) {
		ThumbnailItem filmItem = findItemByPath(path);
		if (filmItem!=null)
			filmItem.levelValue = f;
	}
	
	public void setSizeListener(SizeChangeListener sizeListener) {
		this.sizeListener = sizeListener;
	}

	/**
	 * Stores r in the matching item's lastModified, which onDraw reads as the star rating. Unknown
	 * paths are ignored.
	 */
	public void setRating(String path, int r) {
		ThumbnailItem filmItem = findItemByPath(path);
		if (filmItem!=null)
			filmItem.lastModified = r;
	}
	
	/**
	 * Items are matched by ThumbnailItem.index.
	 */
	public void setRatings(ArrayList<ThumbnailItem> selectedItems, int r) {
		// Selected items that have no counterpart in the strip are skipped.
		for (ThumbnailItem item : selectedItems) {
			int id = item.index;
			
			ThumbnailItem filmItem = findItemById(id);
			if (filmItem!=null)
				filmItem.lastModified = r;
		}
		
	}	
	
	/**
	 * Removes only the first item whose index equals id, then marks positions stale so rectangles
	 * are rebuilt on the next draw.
	 */
	public void removeItemById(int id) {
		int n = items.size();
		for (int i=0;i<n;i++) {
			if (((ThumbnailItem) items.get(i)).index == id) {
				items.remove(i);
				positionsComputed = false;
				break;
			}
		}
	}
	
	public void removeItems(ArrayList<ThumbnailItem> removedItems) {
		for (ThumbnailItem item : removedItems)
			removeItemById(item.index);
	}
	
	/**
	 * Returns the first item whose path equals the given one, or null when none matches or there
	 * are no items.
	 */
	public ThumbnailItem findItemByPath(String path) {
		if (items==null)
			return null;

		for (Object item : items) {
			ThumbnailItem fi = (ThumbnailItem)item;
			if (!path.equals(fi.path))
				continue;
			
			return fi;
		}
		
		return null;
	}
	
	public ThumbnailItem findItemById(int id) {
		int n = items.size();
		for (int i=0;i<n;i++) {
			ThumbnailItem fi = (ThumbnailItem) items.get(i);
			if (fi.index!=id)
				continue;
			
			return fi;
		}
		
		return null;
	}
	
	/**
	 * Returns a new rectangle for the 0-based position in the untransposed frame. Returns null
	 * when items is null or the position is past the end.
	 */
	public Rect getItemRect(int index) {
		if (items == null)
			return null;
		
		int line = 1;
		int i = 0;
		int p = 1;
		int count = 0;
		while (i <= items.size() - 1) {
			if (count==index) {
				Rect r = new Rect();
				computeItemRect(line, p, r);
				return r;
			}
			p++;
			if (p > perLine) {
				line++;
				p = 1;
			}
			i++;
			count++;
		}
		
		return null;
	}

	
	/**
	 * Returns a 1-based position (0 is never returned), so callers subtract 1; returns -1 when the
	 * point hits no cell. Each cell is transposed to screen axes before the test.
	 */
	public int hitTestIndex(float x, float y) {
		// The touch y is moved into content coordinates using this view's own scroll offset.
		y += getScrollY();

		int line = 1;
		int i = 0;
		int p = 1;
		int count = 0;
		while (i <= items.size() - 1) {
			Rect r = new Rect();
			computeItemRect(line, p, r);
			transposeRect(r);
			if ((x >= r.left) & (x <= r.right))
				if ((y >= r.top) & (y <= r.bottom))
					return count+1;

			p++;
			if (p > perLine) {
				line++;
				p = 1;
			}
			i++;
			count++;
		}

		return -1;
	}
	
	/**
	 * Reads the itemRect and cellRect that onDraw left for the current item, so it only gives a
	 * meaningful result inside the draw loop.
	 */
	public void drawCheckMark(ThumbnailItem item, Canvas canvas) {
		if (showMarks == false)
			return;
		if (item.isSelected() == true) {
			int savedColor = paint.getColor();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(AppSettings.sessionSettings.checkBackgroundColor);
			canvas.drawRect(itemRect, paint);
			paint.setStyle(Paint.Style.STROKE);
			// Only the colour is restored; the style is left as STROKE.
			paint.setColor(savedColor);

			insetRect.set(cellRect);
			// Insetting by a third on each side leaves the check icon in the middle third; a 90 px
			// square cell gets a 30 px icon.
			int insetFactor = cellRect.width() / 3;
			insetRect.inset(insetFactor, insetFactor);
			checkIcon.setBounds(insetRect);
			checkIcon.draw(canvas);
		}

	}

	/**
	 * Only images with levelValue (the favourite flag) exactly 1 get the icon. It is drawn at cellRect's top-left
	 * corner, shifted right by favoriteOffset icon widths.
	 */
	public void drawFavoriteIcon(Canvas canvas, ThumbnailItem item, Rect r) {
		if (item.kind != ThumbnailItem.MediaType.IMAGE)
			return;

		if (AppSettings.showFavoriteIcons == false)
			return;

		if (item.levelValue == null || item.levelValue != 1)
			return;

		int sz = iconSize;
		int offset = favoriteOffset*sz;
		
		favoriteIcon.setBounds(cellRect.left+offset, cellRect.top, cellRect.left + sz +offset, cellRect.top + sz);
		favoriteIcon.draw(canvas);
	}
	
	public void computeItemRect(int line, int x, Rect r) {
		r.left = spacing / 2 + Math.round(thumbSize + spacing) * (x-1);
		r.top = Math.round(spacing / 2 + (thumbSize + spacing)
				* (line-1));
		r.right = Math.round(r.left+thumbSize);
		r.bottom = Math.round(r.top+thumbSize);
	}

	/**
	 * Size across the strip: perLine cells plus their gaps and one half gap. One 100 px cell with
	 * spacing 10 gives 100 + 10 + 5 = 115.
	 */
	public int getStripLength() {
		return Math.round(perLine*thumbSize + perLine*spacing + (spacing/2));
	}

	/**
	 * True while the scroll view holding the strip has no size across the strip (not laid out
	 * yet, or at the start of the slide-in animation).
	 */
	public boolean isCollapsed() {
		if (!(getParent() instanceof View))
			return true;
		View parent = (View) getParent();
		return isVertical() ? parent.getWidth() == 0 : parent.getHeight() == 0;
	}

	/**
	 * Scratch rectangles reused for each item in onDraw: cellRect holds the cell, itemRect the
	 * drawn image bounds, and srcRect the bitmap region that is drawn.
	 */
	Rect itemRect = new Rect();
	Rect srcRect = new Rect();
	Rect cellRect = new Rect();

	
	/**
	 * Call after changing sizeLevel; the next onDraw then rebuilds every item's rectangle with the
	 * new size.
	 */
	public void refreshCellSize() {
		thumbSize = computeCellSize();
		positionsComputed = false;
	}

	Drawable checkIcon;  
	
	/**
	 * The context must be an Activity, because it is cast to one and its window manager is used
	 * for the cell size.
	 */
	public void init(Context context) {
		activity = (Activity) context;
		this.paint = new Paint();;
		gestureDetector = new GestureDetector2(new GestureHandler());
		
		thumbSize = computeCellSize();
		
		playIcon = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.media_play_blue);
		
		starIcons[0] = (BitmapDrawable) context.getResources().getDrawable(R.drawable.star1);
		starIcons[1] = (BitmapDrawable) context.getResources().getDrawable(R.drawable.star2);
		starIcons[2] = (BitmapDrawable) context.getResources().getDrawable(R.drawable.star3);
		starIcons[3] = (BitmapDrawable) context.getResources().getDrawable(R.drawable.star4);
		starIcons[4] = (BitmapDrawable) context.getResources().getDrawable(R.drawable.star5);

		favoriteIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.favorite_icon);

		// mutate gives this icon its own drawable state, not shared with other drawables from the
		// same source.
		checkIcon = ThumbnailFactory.createSizedIcon(activity, R.raw.svg_done, AppSettings.sessionSettings.iconTint, 48)
				.mutate();
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event goes to the gesture detector, and its result decides whether the event
		// is consumed.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		} else
			return false;
	}

	/**
	 * Maps size levels 1 to 5 to 50, 70, 90, 110 or 130 dp, and any other level to 100 dp,
	 * returned as whole pixels. A sizeLevel of 0 defers to AppSettings.previewSampleSize.
	 */
	private int computeCellSize() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		int dw = display.getWidth();
		int dh = display.getHeight();
		int smallestSize = dw > dh ? dh : dw;

		int sl = sizeLevel;
		if (sl == 0)
			sl = AppSettings.previewSampleSize;

        float cellSize;
		switch (sl) {
		case 1:
			cellSize = Utils.dpToPixels(50);
			break;
		case 2:
			cellSize = Utils.dpToPixels(70);
			break;
		case 3:
			cellSize = Utils.dpToPixels(90);
			break;
		case 4:
			cellSize = Utils.dpToPixels(110);
			break;
		case 5:
			cellSize = Utils.dpToPixels(130);
			break;
		default:
			cellSize = Utils.dpToPixels(100);
			break;
		}
		
		return (int) cellSize;
	}

	// orientations 2 and 3 lay the strip out vertically
	public boolean isVertical() {
		return orientation==3 || orientation==2;
	}
		
	@Override
	public void setBackgroundColor(int c) {
		backgroundColor = c;
	}
	
	public void setSelectedIndex(int p) { selectedIndex = p; invalidate(); }
	
	/**
	 * Grows the rectangle by 2 px on every side; used to enlarge the selected thumbnail.
	 */
	public void expandRect(Rect rect) {
		rect.left-=2;
		rect.top-=2;
		rect.right+=2;
		rect.bottom+=2;
	}
	
	public void scrollToPosition(int position) {
		scrollToIndex(position, true);
	}	

	/**
	 * Centres the item at index in the parent scroll view along the strip and makes it the
	 * selected item.
	 */
	public void scrollToIndex(int index, boolean isAnimated) {
		
		// Before the first layout the index is kept for onSizeChanged, but the scroll below is
		// still attempted.
		if (layoutWidth<=0) {
			pendingScrollIndex = index;
		}
	
		// An index past the end is clamped to the last item.
		if (index > items.size() - 1)
			index = items.size() - 1;

		Rect r = getItemRect(index);
		if (r==null)
			return;

		int scrollPos = r.top-spacing/2;
		
		selectedIndex = index;
		// The parent must be a ScrollView for vertical strips and a HorizontalScrollView
		// otherwise, or these casts fail.
		View scrollView = ((View) getParent());
		if (isVertical()==false)
			scrollView = (HorizontalScrollView) scrollView;
		else
			scrollView = (ScrollView) scrollView;
		
		// The offset centres the cell in the viewport. Index 4 with one item per line, thumbSize
		// 100 and spacing 10 has top 445 and scrollPos 440; with a 600 px viewport it scrolls to
		// 440 - 300 + 50 = 190.
		if (isVertical()) {
			if (isAnimated)
				((ScrollView) scrollView).smoothScrollTo(r.left,scrollPos-scrollView.getHeight()/2+(int)(thumbSize/2));
			else
				((ScrollView) scrollView).scrollTo(r.left,scrollPos-scrollView.getHeight()/2+(int)(thumbSize/2));
		} else {
			if (isAnimated)
				((HorizontalScrollView) scrollView).smoothScrollTo(scrollPos-scrollView.getWidth()/2+(int)(thumbSize/2),r.left);
			else
				((HorizontalScrollView) scrollView).scrollTo(scrollPos-scrollView.getWidth()/2+(int)(thumbSize/2),r.left);
		}
		invalidate();
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// layoutWidth stays 0 until the first layout, and that is what makes scrollToIndex defer.
		layoutWidth = right - left;
		layoutHeight = bottom - top;

		Display display = activity.getWindowManager().getDefaultDisplay();
		int dw = display.getWidth();
		int dh = display.getHeight();		
	}	
	
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Replays a scroll requested before the view had a size, then tells the size listener.
		if (pendingScrollIndex>=0) {
			scrollToPosition(pendingScrollIndex);
			pendingScrollIndex = -1;
		}
		
		if (sizeListener!=null)
			sizeListener.onSizeChanged();
	}

	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	if (items==null) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		return;
    	}
        
        	// The length along the strip covers every line plus one extra gap. Seven items at two
        	// per line, with thumbSize 100 and spacing 10, give 4 lines and 110 * 4 + 10 = 450.
        	int nLines = (int)Math.ceil((float)items.size()/perLine);
        	int stripLength = getStripLength();
        	int length = Math.round((thumbSize+spacing)*nLines+spacing);
        // Horizontal strips put the length in the width and the strip size in the height; vertical
        // strips do the reverse.
        if (orientation!=2 && orientation!=3)
        	setMeasuredDimension(length, stripLength);
        else
        	setMeasuredDimension(stripLength, length);
    }	
	
	// horizontal strips use the vertical layout with x and y swapped
	private void transposeRect(Rect r) {
		if (isVertical())
			return;
		
		int left = r.left;
		r.left = r.top;
		r.top = left;
		
		int right = r.right;
		r.right = r.bottom;
		r.bottom = right;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (items==null)
			return;

		
		paint.setFilterBitmap(true);
		
		// Rectangles are rebuilt here after a removal or a cell-size change marked them stale.
		if (positionsComputed==false)
			computeAllRects();

		paint.setColor(backgroundColor);
		canvas.drawRect(0,0, getWidth(), getHeight(),paint);
		
		paint.setColor(0xff000000);

		// drawCount counts items drawn so far; line and p track the grid slot as in
		// computeAllRects.
		int drawCount = 0;
		int line = 1;
		int i = 0;
		int p = 1;
		
		while (i < items.size()) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			ThumbnailItem item = (ThumbnailItem) items.get(i);
			int visibleTop = 0;
			int visibleBottom = 0;
			
			int scrollY;
			int h;
			// The visible window is measured along the strip. A horizontal strip's untransposed
			// top runs along screen x, so the parent's scrollX and width are used there.
			if (isVertical()) {
				ScrollView view = ((ScrollView) getParent());
				scrollY = view.getScrollY();
				h = view.getHeight();
			} else {
				HorizontalScrollView view = ((HorizontalScrollView) getParent());
				scrollY = view.getScrollX();
				h = view.getWidth();
			}			
			

			visibleTop = scrollY;
			visibleBottom = visibleTop + h;
			
			Rect cachedRect = item.cachedRect;
			// An item without a cachedRect gets its rectangle from the running slot.
			if (cachedRect==null)
				computeItemRect(line, p, cellRect);
			else
				cellRect.set(cachedRect);
			itemRect.set(cellRect.left, cellRect.top, cellRect.right, cellRect.bottom);
			
			p++;
			if (p>perLine) {
				line++;
				p = 1;
			}

			// A selected item is enlarged by 2 px before the visibility test below.
			if (selectedIndex==i && showSelection) {
				expandRect(itemRect);
			}
			
			// An item counts as visible when its top or bottom edge lies inside the window, with
			// both still in untransposed coordinates.
			if ((itemRect.top>=visibleTop && itemRect.top<=visibleBottom) || (itemRect.bottom>=visibleTop && itemRect.bottom<=visibleBottom)) {
				Bitmap bitmap = AppSettings.sessionHelper.getBitmap(item.getPath(),
						item.getIndex(), null, Utils.getThumbnailOptions());
				if (bitmap != null) {
					// Crop mode moves the cell to screen axes, and Utils adjusts the source and
					// destination rectangles before drawing.
					if (AppSettings.cropThumbnails()) {
						transposeRect(itemRect);
						cellRect.set(itemRect);
						
						srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
						Utils.adjustSourceRect(bitmap, srcRect, true);
						Utils.adjustDestinationRect(bitmap, cellRect, itemRect, true);
						
						canvas.drawBitmap(bitmap, srcRect, itemRect, paint);
						drawCheckMark(item, canvas);
					} else {
			    	// Fit mode scales the longer bitmap side to thumbSize and centres the shorter
			    	// side in the cell. A 200x100 bitmap with thumbSize 100 has ratio 2, is drawn
			    	// 100x50, and dtop moves down by (100 - 50) / 2 = 25.
			    	transposeRect(cellRect);
			    	float srcToDstRatio;
			    	int dleft = cellRect.left;
			    	int dtop = cellRect.top;
			    	if (bitmap.getWidth()>bitmap.getHeight()) {
			    		srcToDstRatio = bitmap.getWidth()/thumbSize;
			    		dtop += (thumbSize-bitmap.getHeight()/srcToDstRatio)/2f;
			    	}
			    	else {
			    		srcToDstRatio = bitmap.getHeight()/thumbSize;
			    		dleft += (thumbSize-bitmap.getWidth()/srcToDstRatio)/2f;
			    	}
				
			    	itemRect.left = dleft;
			    	itemRect.top = dtop;
				
			    		itemRect.right = dleft+(int)(bitmap.getWidth()/srcToDstRatio);
			    		itemRect.bottom = dtop+(int)(bitmap.getHeight()/srcToDstRatio);
					
					// itemRect was just overwritten, so the selection enlargement is applied
					// again.
					if (selectedIndex==i && showSelection)
						expandRect(itemRect);					
					
						canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), itemRect, this.paint);
						drawCheckMark(item, canvas);
					}
				}

				if (bitmap != null && AppSettings.showRatings) {
					// Each star is one eighth of the cell height, and the row is centred along the
					// cell's bottom edge. A 96 px square cell with rating 3 gets 12 px stars in a
					// 36 px row starting 30 px from its left edge. Ratings outside 1 to 5 draw no
					// stars.
					int bottom = cellRect.bottom-cellRect.top;
					int size = bottom/8;
					long rating = item.lastModified;
					if (rating>=1 && rating<=5) {
						int totalWidth = size*(int)rating;
						int left = (cellRect.right-cellRect.left-totalWidth)/2;
						starIcons[(int)rating-1].setBounds(cellRect.left+left,cellRect.bottom-size, cellRect.left+left+totalWidth, cellRect.bottom);
						starIcons[(int) (item.lastModified-1)].draw(canvas);
						
					}
				}
				
				// Videos (widthPx 1) get the play icon over the middle half of the image.
				if (item.widthPx == 1) {
					Rect r = new Rect(this.itemRect);
					r.inset((itemRect.right-itemRect.left)/4, (itemRect.bottom-itemRect.top)/4);
					
					playIcon.setBounds(r);
					playIcon.setAlpha(200);
					playIcon.draw(canvas);
				}
				
				// Outlines the item with a 2 dp stroke in the selection colour; the style goes
				// back to fill at the start of the next item.
				if (selectedIndex==i && showSelection) {
					paint.setColor(AppSettings.sessionSettings.selectionColor);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(Utils.dpToPixels(2));
					canvas.drawRect(itemRect, paint);
				}

				drawFavoriteIcon(canvas, item, cellRect);

				drawCount++;
			}
			else {
				// past the visible run of items, nothing further can be on screen
				if (drawCount>0)
					break;
			}
			
			i++;
			
		}
		
	}

	/**
	 * Turns taps and long presses into list positions through hitTestIndex, whose 1-based result
	 * is reduced by 1 before use.
	 */
	class GestureHandler extends GestureDetector2.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press toggles the item's selected mark and reports the new state through
			// setItemSelected with the 0-based index.
			int index = hitTestIndex(e.getX(), e.getY());
			if (index != -1) {
				ThumbnailItem rc = (ThumbnailItem) items.get(index-1);
				rc.setSelected(!rc.isSelected());
				invalidate();
				if (activity instanceof ItemSelectionListener)
					((ItemSelectionListener)activity).setItemSelected(index-1, rc.isSelected());
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The listener is told before selectedIndex changes. The tap counts as handled even
			// when no item is hit.
			int index = hitTestIndex(e.getX(), e.getY());
			if (index != -1) {
				if (activity instanceof ItemSelectionListener)
					((ItemSelectionListener)activity).onFilmStripItemClick(index-1);
				
				selectedIndex = index-1;
				invalidate();
			}

			return true;
		}

	}
}
