/*
 * Draws the dashboard as a scrolling grid of icon-and-label cells and maps touches back to cells.
 * onSizeChanged derives the column count, cell size, gaps and padding from the screen width,
 * Globals.screenInches and the view size. It then asks the owning DashboardActivity to resize its
 * content view. onDraw and indexAt walk the items in the same row-major order through
 * computeCellBounds, so drawn cells and hit cells line up. Indexes are 1-based in both, and
 * selectedIndex uses the same numbering, with -1 meaning no cell is highlighted.
 */
package com.evsario.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

public class DashboardList extends FastScrollView {
	/**
	 * Set in onSizeChanged; zero until the first size change.
	 */
	private int topPadding;
	private int leftPadding;

	private Paint textPaint;
	private BitmapDrawable settingsIcon;
	private BitmapDrawable protectedIcon;
	private BitmapDrawable albumIcon;
	private BitmapDrawable tagIcon;
	private BitmapDrawable folderIcon;
	private BitmapDrawable mostViewedIcon;
	private BitmapDrawable ratingIcon;
	private BitmapDrawable videoIcon;
	private BitmapDrawable allMediaIcon;
	private BitmapDrawable offlineIcon;
	private BitmapDrawable outOfSyncIcon;
	private BitmapDrawable nestedFoldersIcon;
	/**
	 * The Context this view was built with, cast to DashboardActivity, so the view only works
	 * inside that activity.
	 */
	DashboardActivity activity;

	private int horizontalGap;
	private int verticalGap;
	/**
	 * 1-based index of the highlighted cell, which is drawn 6 px larger on each side; -1 clears
	 * it.
	 */
	public int selectedIndex;
	private Rect cellRect;
	private Rect iconRect;
	private int cellWidth;
	private int cellHeight;

	private GestureDetector gestureDetector;

	/**
	 * Holds DashboardItem objects added by the activity, read in insertion order.
	 */
	public ArrayList items = new ArrayList();

	/**
	 * Recomputed in onSizeChanged; 4 applies only until the first layout.
	 */
	private int columns = 4;

	private int viewWidth = 1;
	private int viewHeight = 1;

	/**
	 * Reused for every label in onDraw and cleared before each use.
	 */
	private StringBuilder labelBuilder = new StringBuilder(1000);

	public DashboardList(Context context) {
		super(context);
		initIcons(context);
	}

	public DashboardList(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initIcons(context);
	}

	public DashboardList(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initIcons(context);
	}

	/**
	 * Rows are rounded up, so 11 items in 3 columns give 4 rows; the height is top and bottom
	 * padding, one gap between each pair of rows, and the cell heights.
	 */
	public final int getContentHeight() {
		int numRows = (int) Math.ceil((double) items.size() / columns);
		int result = topPadding * 2 + (numRows - 1) * verticalGap + numRows
				* cellHeight;

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		boolean result = super.onTouchEvent(aEvent);

		// Scrolling is handled by the superclass first; touches on the content go to the
		// DashboardGestureListener, and lifting the finger drops the highlight.
		if (isContentTouch(aEvent)) {
			if (gestureDetector.onTouchEvent(aEvent)) {
				return true;
			}

			switch ((aEvent.getAction() & MotionEvent.ACTION_MASK)) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_POINTER_DOWN:
				break;

			case MotionEvent.ACTION_UP:
				selectedIndex = -1;
				invalidate();

			default:
			}
		}
		return result;

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.viewWidth = w;
		this.viewHeight = h;

		// Number of columns based on icon size etc
		int screenWidth = Globals.appContext.getResources().getDisplayMetrics().widthPixels;
		int iconWidth = getIconSize();
		int cellPadding = getCellPadding();

		// Columns fit into the screen width less a 25, 60 or 70 dp side margin by screen size,
		// with one cell padding added back because n cells need only n-1 paddings, divided by icon
		// width plus padding. For a 1080 px screen where the 25, 20 and 140 dp values convert to
		// 50, 40 and 280 px, that is (1080 - 100 + 40) / 280 = 3.64, truncated to 3.
		columns = (int) ((int) ((int) (screenWidth - StringUtils.dpToPx((float) (Globals.screenInches < 6.5 ? 25
				: (Globals.screenInches < 8.9f ? 60 : 70))) * 2.0F) + StringUtils.dpToPx(cellPadding))
				/ StringUtils.dpToPx((float) (iconWidth + cellPadding)));

		cellWidth = (int) StringUtils.dpToPx((float) getIconSize());

		// Cells are 80 percent as tall as they are wide, so 240 px wide gives 192 px.
		cellHeight = (int) (cellWidth * 0.8);

		topPadding = (int) StringUtils.dpToPx((float) (Globals.screenInches < 6.5 ? 20
				: (Globals.screenInches < 8.9f ? 30 : 50)));
		// Gaps are equal at both edges and between cells: 1080 px with 3 cells of 240 px gives
		// (1080 - 720) / 4 = 90 px each, and the first cell starts one gap in.
		horizontalGap = (viewWidth - cellWidth * columns) / (columns + 1);
		leftPadding = horizontalGap;

		verticalGap = (int) StringUtils.dpToPx(getCellPadding());
		int rows = (int) Math.ceil((double) items.size() / columns);

		// If there is reasonable space then we will zap the vertical gap
		// and use that to space the cells 
		float availableHeight = viewHeight - topPadding * 2;
		// One padding is added back for the same n-1 gaps reason, so the division below counts how
		// many cell-plus-padding rows fit.
		int usableHeight = (int) (availableHeight + StringUtils.dpToPx(getCellPadding()));
		boolean verticalSpaceOk = usableHeight
				/ ((int) StringUtils.dpToPx(getCellPadding()) + cellHeight) >= rows;
		// When all rows fit, spacing spreads the spare height: a single row is centred with no
		// gap, otherwise the leftover height is split into rows + 1 equal gaps, the first serving
		// as top padding. rows was computed before columns is clamped to the item count, which
		// happens only when every item fits in one row.
		if (verticalSpaceOk) {
			columns = items.size() > columns ? columns : items.size();
			horizontalGap = (viewWidth - cellWidth * columns) / (columns + 1);
			leftPadding = horizontalGap;
			verticalGap = (viewHeight - rows * cellHeight);			
			if (rows == 1) {
				topPadding = (viewHeight - cellHeight) / 2;
				verticalGap = 0 ;
			} else {
				verticalGap = verticalGap / (rows + 1) ;
				topPadding = verticalGap;				
			}
		}

		// The content height may have changed, so the activity's content view is resized to match.
		activity.refreshDashboardLayout();
	}

	private void initIcons(Context context) {
		cellRect = new Rect();
		iconRect = new Rect();
		// Throws ClassCastException unless the context is a DashboardActivity.
		activity = (DashboardActivity) context;
		textPaint = new Paint();
		gestureDetector = new GestureDetector(new DashboardGestureListener(this));
		settingsIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_settings);
		protectedIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_protected);
		albumIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_album);
		tagIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_tag);
		folderIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_folder);
		mostViewedIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_most_viewed);
		ratingIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_rating);
		videoIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_video);
		allMediaIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_all);
		offlineIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_offline);
		outOfSyncIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_out_of_sync);
		nestedFoldersIcon = (BitmapDrawable) viewContext.getResources().getDrawable(
				R.drawable.dashboard_nested_folders);
	}

	/**
	 * Label text size in dp by screen size tier (under 6.5, under 8.9, or larger); onDraw scales
	 * it by display density.
	 */
	private static int getLabelTextSize() {
		return (Globals.screenInches < 6.5 ? 15 : (Globals.screenInches < 8.9f ? 16 : 18));
	}

	/**
	 * Icon and cell width in dp, using the same three tiers.
	 */
	private static int getIconSize() {
		int standardIconSize = (Globals.screenInches < 6.5 ? 120 : (Globals.screenInches < 8.9f ? 130 : 230));

		return standardIconSize;
	}

	/**
	 * 20 dp in every tier.
	 */
	private static int getCellPadding() {
		int standard = (Globals.screenInches < 6.5 ? 20 : (Globals.screenInches < 8.9f ? 20 : 20));

		return standard;
	}

	/**
	 * col and row are 1-based; col 2, row 1 gives left = leftPadding + cellWidth + horizontalGap
	 * and top = topPadding.
	 */
	private void computeCellBounds(int col, int row, Rect rect) {
		rect.left = leftPadding + (col - 1) * (cellWidth + horizontalGap);
		rect.right = rect.left + cellWidth;
		rect.top = topPadding + (row - 1) * (cellHeight + verticalGap);
		rect.bottom = rect.top + cellHeight;
	}

	/**
	 * Returns the 1-based index of the cell that contains the point, or -1 when the point falls in
	 * a gap or past the last item. The scroll offset is added first because the point is in view
	 * coordinates while cells are laid out in content coordinates.
	 */
	public final int indexAt(float aX, float aY) {
		aY += getScrollY();

		int result = -1;
		Rect rect = new Rect();
		int col = 1;
		int row = 1;
		int i = 1;

		for (int c = 0; c <= items.size() - 1; c++) {
			computeCellBounds(col, row, rect);

			if ((aX >= rect.left) && (aX <= rect.right) & (aY >= rect.top)
					& (aY <= rect.bottom)) {
				result = i;
				break;
			}
			col++;
			if (col > columns) {
				col = 1;
				row++;
			}
			i++;
		}

		return result;
	}

	@Override
	public void onDraw(Canvas aCanvas) {
		// Cells are visited in item order; col and row advance as in indexAt, and selIndex counts
		// from 1 to match selectedIndex.
		int col = 1;
		int row = 1;
		int selIndex = 1;
		int textSize = (int) (getLabelTextSize() * getResources().getDisplayMetrics().density);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);

		for (int c = 0; c <= items.size() - 1; c++) {
			DashboardItem ci = (DashboardItem) items.get(c);
			computeCellBounds(col, row, cellRect);
			Rect savedCellRect = new Rect(cellRect);

			// The selected cell's bounds grow 6 px on each side, while savedCellRect keeps the
			// normal bounds for the label.
			if (selectedIndex == selIndex) {
				cellRect.left -= 6;
				cellRect.top -= 6;
				cellRect.right += 6;
				cellRect.bottom += 6;
			}

			// Clipping to the cell keeps the icon and label inside it; this save is matched by the
			// restore at the end of the loop.
			aCanvas.save(Canvas.CLIP_SAVE_FLAG);
			aCanvas.clipRect(cellRect.left, cellRect.top, cellRect.right,
					cellRect.bottom, Region.Op.INTERSECT);

			// The icon is a square in the upper part of the cell, centred horizontally
			iconRect.top = cellRect.top;
			// The icon height is 60 percent of the cell height and its width is made equal and
			// centred: a 240 by 192 cell gives an icon 115 px tall with margins of (240 - 115) / 2
			// = 62.
			iconRect.bottom = (int) (cellRect.top + (cellRect.bottom - cellRect.top) * 0.6);

			int shortened = (iconRect.bottom - iconRect.top);
			int margin = ((cellRect.right - cellRect.left) - shortened) / 2;
			iconRect.left = cellRect.left + margin;
			iconRect.right = cellRect.right - margin;

			int topOffset = cellRect.top;
			int bottomOffset = cellRect.bottom;
			int leftOffset = cellRect.top;

			
			// Unknown types draw no icon but still get a label.
			switch (ci.type) {
			case 1:
				folderIcon.setBounds(iconRect);
				folderIcon.setAlpha((int) (255 * 1.0f));
				folderIcon.draw(aCanvas);
				break;
			case 2:
				albumIcon.setBounds(iconRect);
				albumIcon.setAlpha((int) (255 * 1.0f));
				albumIcon.draw(aCanvas);
				break;
			case 3:
				tagIcon.setBounds(iconRect);
				tagIcon.setAlpha((int) (255 * 1.0f));
				tagIcon.draw(aCanvas);
				break;
			case 4:
				ratingIcon.setBounds(iconRect);
				ratingIcon.setAlpha((int) (255 * 1.0f));
				ratingIcon.draw(aCanvas);
				break;
			case 5:
				protectedIcon.setBounds(iconRect);
				protectedIcon.setAlpha((int) (255 * 1.0f));
				protectedIcon.draw(aCanvas);
				break;
			case 6:
				videoIcon.setBounds(iconRect);
				videoIcon.setAlpha((int) (255 * 1.0f));
				videoIcon.draw(aCanvas);
				break;
			case 7:
				mostViewedIcon.setBounds(iconRect);
				mostViewedIcon.setAlpha((int) (255 * 1.0f));
				mostViewedIcon.draw(aCanvas);
				break;
			case 8:
				settingsIcon.setBounds(iconRect);
				settingsIcon.setAlpha((int) (255 * 1.0f));
				settingsIcon.draw(aCanvas);
				break;
			case 9:
				allMediaIcon.setBounds(iconRect);
				allMediaIcon.setAlpha((int) (255 * 1.0f));
				allMediaIcon.draw(aCanvas);
				break;
			case 10:
				offlineIcon.setBounds(iconRect);
				offlineIcon.setAlpha((int) (255 * 1.0f));
				offlineIcon.draw(aCanvas);
				break;
			case 11:
				outOfSyncIcon.setBounds(iconRect);
				outOfSyncIcon.setAlpha((int) (255 * 1.0f));
				outOfSyncIcon.draw(aCanvas);
				break;
			case 12:
				nestedFoldersIcon.setBounds(iconRect);
				nestedFoldersIcon.setAlpha((int) (255 * 1.0f));
				nestedFoldersIcon.draw(aCanvas);
				break;
			}

			col++;
			if (col > columns) {
				col = 1;
				row++;
			}
			selIndex++;

			labelBuilder.setLength(0);
			labelBuilder.append(ci.title);
			// A negative count hides the count; otherwise a title of Albums with count 3 reads
			// Albums (3).
			if (ci.count >= 0) {
				labelBuilder.append(" (");
				labelBuilder.append(ci.count);
				labelBuilder.append(")");
			}

			textSize = (int) (getLabelTextSize() * getResources().getDisplayMetrics().density);
			textPaint.setTextSize(textSize);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setColor(Globals.appContext.getResources().getColor(
					R.color.our_blue));
			textPaint.setStyle(Paint.Style.FILL);

			textPaint.setAlpha(255);

			String str = labelBuilder.toString();

			int width = (int) textPaint.measureText(str);
			
			// The label wraps within the unenlarged cell width, centred, with 0.8 line spacing.
			TextPaint tp = new TextPaint(textPaint);
			// draw a nice centered StaticLayout
			StaticLayout sl = new StaticLayout(str, tp, savedCellRect.right - savedCellRect.left
					, Layout.Alignment.ALIGN_CENTER, 0.8f, 0.0f, false);

			// The layout draws at the origin, so the canvas is moved to 5 dp below the icon and
			// then moved back, leaving the matrix as it was whatever state restore brings back.
			aCanvas.translate(savedCellRect.left, iconRect.bottom + StringUtils.dpToPx(5.0F));
			sl.draw(aCanvas);

			aCanvas.translate(-savedCellRect.left, -(iconRect.bottom + StringUtils.dpToPx(5.0F)));
			aCanvas.restore();
		}
	}
}
