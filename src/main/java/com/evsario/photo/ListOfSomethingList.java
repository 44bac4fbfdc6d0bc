/*
 * Implements a photo list view's touch handling on top of CommonList: pressing, tapping and
 * long-pressing items, pinch-to-change the column count, and drag-to-reorder with edge
 * auto-scrolling in custom sort mode. Positions in selectedIndex are 1-based, so item n sits at
 * getItems().get(n - 1), and -1 means nothing is pressed. onTouchEvent routes each event to
 * exactly one of these paths: an active pinch consumes everything until the last finger lifts,
 * sort mode goes to handleSortTouch, and otherwise the GestureDetector with GestureListener runs.
 * Selection is kept in each ListItem's visible flag, and drawing of overlays, footers, banners and
 * selection marks is passed to the activity's dialogHelper.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MotionEvent;

import com.evsario.photo.activity.ListOfSomethingActivity;

import java.text.DateFormat;
import java.util.ArrayList;

import app.adapters.ListItem;
import listeners.ItemListListener;

public class ListOfSomethingList extends CommonList implements ItemListListener {

	/**
	 * Item found under the pinch center on the first applied pinch step; it stays fixed for the
	 * rest of the gesture so the view keeps scrolling to that same item.
	 */
	private ListItem pinchedItem;
	/**
	 * Item pressed in onDown, kept so onLongPress can find it again after the list has changed.
	 */
	private ListItem touchedItem;
	private GestureDetector gestureDetector;
	private BitmapDrawable offlineStatusIcon;
	public BitmapDrawable lightBulbIcon;
	public BitmapDrawable starIcons[] = new BitmapDrawable[5];
	public AnimationParams reorderAnimator = null;
	AnimationParams animator;
	ListOfSomethingActivity activity;
	/**
	 * 1-based position of the last long-pressed item, taken from selectedIndex.
	 */
	public int longPressIndex = -1;
	/**
	 * Every item of the list mode as loaded; items holds the ones the search text lets through.
	 */
	public ArrayList allItems = new ArrayList();

	/**
	 * Finger distance at the start of the pinch or at the last step that changed the columns, not
	 * at the previous move event.
	 */
	private double lastPinchDistance;
	/**
	 * True from a two-finger down until UP or CANCEL; while set, every event is consumed by the
	 * pinch path.
	 */
	private boolean multiTouchActive;
	private DateFormat dateTimeFormat;
	public DateFormat dateFormat;
	public DateFormat timeFormat;

	public ListOfSomethingList(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ListOfSomethingList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);

	}

	/**
	 * Ends a press without a click, for example when a pinch starts; the range check also rejects
	 * -1 and stale positions beyond the list.
	 */
	private void commitSelection() {
		if (selectedIndex > 0 && selectedIndex <= (getItems().size())) {
			ListItem listItem = (ListItem) getItems().get(selectedIndex - 1);
			animator = Utils.animateItemRelease(listItem, animator, this, false);
			selectedIndex = -1;
			invalidate();
		}
	}

	// Returns the item whose center lies closest to the given content point
	private ListItem findItemAt(Point location) {
		ListItem result = null;
		float bestDistance = 0;

		// Layout is refreshed first so the bounds compared below match the current column count.
		reload();

		for (ItemBounds entry : (ArrayList<ItemBounds>) getRenderedItems()) {
			float currentDistance = Utils.distance(location.x, location.y, entry.bounds.centerX(),
					entry.bounds.centerY());

			// Strict comparison keeps the first of equally close items; an empty render list
			// returns null.
			if (result == null || currentDistance < bestDistance) {
				bestDistance = currentDistance;
				result = entry.item;
			}
		}

		return result;
	}

	private void handlePinch(MotionEvent event) {
		double currentPinchDistance = Utils.pinchDistance(event);
		// A negative distance is taken as no usable pinch, so the event is ignored.
		if (currentPinchDistance < 0) {
			return;
		}

		// Columns change in steps: only when the distance has moved more than 80dp from
		// lastPinchDistance, which is updated just below, so a slow pinch fires once per 80dp.
		if (Math.abs(currentPinchDistance - lastPinchDistance) <= Utils.dpToPx(80)) {
			return;
		}

		Point currentCenter = Utils.pinchCenter(event);

		// Adds the scroll offset to turn the screen point into content coordinates, the space the
		// item bounds use.
		Point contentCenter = new Point(currentCenter.x, currentCenter.y + getScrollY());

		if (pinchedItem == null)
			pinchedItem = findItemAt(contentCenter);
		boolean applied = adjustColumns(currentPinchDistance, lastPinchDistance);
		lastPinchDistance = currentPinchDistance;
		if (applied) {
			activity.initDrawerLayout();
			reload();

			// keep the item under the pinch center in place
			if (pinchedItem != null) {
				// Scrolls so the item's center sits under the finger again, e.g. center at content
				// y 1200 with the finger at 400 gives scrollY 800; clamped so it never goes above
				// the top.
				int targetScrollY = Math.max(0, pinchedItem.currentRect.centerY() - currentCenter.y);
				scrollTo(0, targetScrollY);
			}
			invalidate();
		}
	}

	/**
	 * -1 scrolls up, 1 scrolls down, 0 stops the autoScroller loop.
	 */
	int autoScrollDirection = 0;
	Runnable autoScroller = new Runnable() {

		@Override
		public void run() {
			// speed grows the closer the touch is to the top or bottom edge
			int offsetY = 0;
			// Speed scales up to 30px per tick toward each edge; with height 900, y 60 gives (1 -
			// 60/300)*30 = 24 up, and y 840 gives (840 - 600)/300*30 = 24 down.
			if (startPoint.y < getHeight() / 3)
				offsetY = (int) ((1 - startPoint.y / ((float) getHeight() / 3)) * 30);
			else
				offsetY = (int) ((startPoint.y - getHeight() * 0.666666f) / ((float) getHeight() / 3) * 30);
			scrollBy(0, autoScrollDirection * offsetY);
			// Reposts itself every 5ms until a move into the middle third or the finger lifting
			// sets the direction to 0.
			if (autoScrollDirection != 0)
				postDelayed(this, 5);
			// Moves the dragged rect along with the scroll so it stays under the finger.
			adjustDragRect();
		}
	};

	@Override
	protected void drawOverlay(Canvas canvas, ListItem listItem, int position, Rect itemRect) {
		activity.dialogHelper.drawOverlay(canvas, listItem, position, itemRect, this);
	}

	@Override
	public void onItemsChanged(ArrayList al) {

	}

	@Override
	public AppState.MenuState getSource() {
		return activity.actionType;
	}

	public void addCustomSortMenu(Activity activity, Menu menu) {
		menu.add(0, R.id.cancelFoldersCustomSortMenuItem, 0, R.string.listOfImagesList_cancel)
				.setIcon(ThumbnailFactory.createIcon(activity, R.raw.svg_clear));
		menu.add(0, R.id.saveFoldersCustomSortOrderMenuItem, 0, R.string.listOfImagesList_saveOrder)
				.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.saveIcon));
	}

	// Moves the dragged item to the slot its anchor point currently lies over
	public boolean reorderDraggedItem() {
		// Returns true only when the list order changed, which the move handler uses to start the
		// reflow animation.
		int itemCount = items.size();
		if (currentDraggedEntry == null) {
			return false;
		}
		int collidingIndex = -1;
		int currentIndex = 0;
		// Guards the counter so the dragged entry takes up its slot once even if it appears twice
		// in the list.
		boolean firstTime = false;
		Rect rect = new Rect();
		for (int i = 0; i < itemCount; i++) {
			ListItem curr = (ListItem) items.get(i);
			if (curr == currentDraggedEntry) {

				if (!firstTime) {
					currentIndex++;
				}
				firstTime = true;
				continue;
			}
			if (isSelectMode() && curr.enabled == false)
				continue;
			// Anchor point of the dragged item; at grab time it works out to the touch point in
			// content coordinates.
			int collideY = currentDraggedEntry.currentRect.top - offsetPoint.y;
			int collideX = currentDraggedEntry.currentRect.left - offsetPoint.x;

			// Items already animating are tested at their destination, not their mid-animation
			// position.
			if (curr.isRunning()) {
				rect.set(curr.targetRect);
			} else {
				rect.set(curr.currentRect);
			}

			if (collideY > rect.top && collideX > rect.left && collideY < rect.bottom && collideX < rect.right) {
				// No break, so when several items contain the anchor the last one wins; edges do
				// not count because the tests are strict.
				collidingIndex = currentIndex;

			}
			currentIndex++;
		}

		if (collidingIndex != -1) {
			// Removing then inserting at the counted slot gives the right order both ways: in
			// [A,B,C], dragging A over C yields [B,C,A], and dragging C over A yields [C,A,B].
			items.remove(currentDraggedEntry);
			items.add(collidingIndex, currentDraggedEntry);
			return true;
		}

		return false;

	}

	public ListItem getSelectedItem() {
		for (ListItem curr : (ArrayList<ListItem>) items) {
			if (curr.visible)
				return curr;
		}
		return null;
	}

	public ArrayList getSelectedItems() {
		ArrayList selected = new ArrayList();
		for (ListItem curr : (ArrayList<ListItem>) items) {
			if (curr.visible)
				selected.add(curr);
		}
		return selected;
	}

	public boolean handleSortTouch(MotionEvent e) {
		if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			int itemCount = items.size();
			for (int i = 0; i < itemCount; i++) {
				ListItem curr = (ListItem) items.get(i);
				// Hit test in content coordinates, and the first item whose clip rect holds the
				// point is grabbed.
				int checkY = (int) e.getY() + this.getScrollY();
				if (curr.clipRect.contains((int) e.getX(), checkY)) {
					currentDraggedEntry = curr;
					// Offset from the touch point to the item's top-left corner, so the item keeps
					// its grip point while following the finger.
					offsetPoint.set(curr.currentRect.left - startPoint.x,
							curr.currentRect.top - startPoint.y - this.getScrollY());
					adjustDragRect();
					return true;
				}
			}
			return false;
		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			// Setting 0 stops the autoScroller loop at its next run.
			autoScrollDirection = 0;
			if (reorderAnimator != null)
				reorderAnimator.cancel();
			currentDraggedEntry = null;

			for (ListItem curr : (ArrayList<ListItem>) items) {
				// Snapshots the on-screen positions, because reload writes the new layout into
				// currentRect.
				curr.startRect.set(curr.currentRect);
			}

			reload();

			// animate every item from its old position to the new layout
			ArrayList itemsToAnimate = new ArrayList();
			for (ListItem curr : (ArrayList<ListItem>) items) {
				// Swaps the rects so each item animates from its old position (current) to the new
				// layout (target) over 300ms.
				curr.targetRect.set(curr.currentRect);
				curr.currentRect.set(curr.startRect);

				curr.rectAnimating = true;
				curr.flagZ = true;

				curr.setDuration(300);

				itemsToAnimate.add(curr);

			}
			reorderAnimator = new AnimationParams(this, itemsToAnimate);
			reorderAnimator.start(300);
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			if (currentDraggedEntry != null) {

				if (reorderDraggedItem()) {

					if (reorderAnimator != null)
						reorderAnimator.cancel();

					for (ListItem curr : (ArrayList<ListItem>) items) {
						curr.startRect.set(curr.currentRect);
					}

					reload();

					ArrayList itemsToAnimate = new ArrayList();
					for (ListItem curr : (ArrayList<ListItem>) items) {
						// The dragged item is left out because it follows the finger, not the
						// layout.
						if (curr != currentDraggedEntry) {
							curr.targetRect.set(curr.currentRect);
							curr.currentRect.set(curr.startRect);

							curr.rectAnimating = true;
							curr.flagZ = true;

							curr.setDuration(300);

							itemsToAnimate.add(curr);
						}
					}
					reorderAnimator = new AnimationParams(this, itemsToAnimate);
					reorderAnimator.start(300);
				}
				reload();

				adjustDragRect();

				// auto scroll when dragging in the top or bottom third
				if (e.getY() > getHeight() * 2 / 3) {
					// Posting only when the direction is 0 keeps a single autoScroller loop
					// running, not one per move event.
					if (autoScrollDirection == 0) {
						postDelayed(autoScroller, 5);
						autoScrollDirection = 1;
					}
				} else if (e.getY() < getHeight() / 3) {
					if (autoScrollDirection == 0) {
						postDelayed(autoScroller, 5);
						autoScrollDirection = -1;
					}
				} else {
					autoScrollDirection = 0;
				}

				invalidate();

				// Moves with nothing dragged fall through to false so the caller passes them on.
				return true;
			}

		}
		return false;
	}

	public void initialize(Context context) {
		// The view must be hosted by a ListOfSomethingActivity; the cast throws for any other
		// context.
		activity = (ListOfSomethingActivity) context;
		gestureDetector = new GestureDetector(context, new GestureListener());
		dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		dateFormat = android.text.format.DateFormat.getDateFormat(AppState.appContext);
		timeFormat = android.text.format.DateFormat.getTimeFormat(AppState.appContext);
		offlineStatusIcon = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.offline_status_icon);
		lightBulbIcon = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.light_bulb);
		// Five star drawables, indexed 0 to 4, loaded once here so drawing does not decode them
		// each frame.
		starIcons[0] = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.star1);
		starIcons[1] = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.star2);
		starIcons[2] = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.star3);
		starIcons[3] = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.star4);
		starIcons[4] = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.star5);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			touchedItem = null;

			// Locked on the item list so the lookup and get see the same list.
			synchronized (getItems()) {
				selectedIndex = getItemIndexAt(e.getX(), e.getY());
				if (selectedIndex != -1) {
					try {
						ListItem selectedItem = (ListItem) getItems().get(selectedIndex - 1);
						touchedItem = selectedItem;
						// Index lookup can be stale when the list changes between the hit test and
						// the get; the catch resets the press rather than crashing.
						name = selectedItem.folderPath;

						animator = Utils.animateItemPress(selectedItem, animator, ListOfSomethingList.this);

					} catch (Exception ex) {
						selectedIndex = -1;
						name = null;
						touchedItem = null;
					}

				}

			}
			if (selectedIndex != -1)
				invalidate();

			// Returning false lets the down event also reach super.onTouchEvent, which then
			// handles scrolling.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			ListItem actualList = null;
			if (activity.actionModeType == ListOfSomethingActivity.ActionModeType.amtCustomSort) {
				return;
			}
			if (((ListOfSomethingActivity) getContext()).copyMode) {
				return;
			}
			if (selectedIndex == -1)
				return;
			ArrayList localItems = getItems();
			synchronized (localItems) {
				// the list may have changed since onDown, so look the item up again
				int listIndex = localItems.indexOf(touchedItem);
				if (listIndex < 0) {
					selectedIndex = -1;
					name = null;
					touchedItem = null;
					invalidate();
					return;
				}
				selectedIndex = listIndex + 1;
				longPressIndex = selectedIndex;

				actualList = touchedItem;
			}

			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			// The haptic pulse fires before these checks, so a refused item still vibrates.
			if (activity.canSelect(actualList) == false) {
				return;
			}

			// Loaded items are never selected by long press; otherwise the item is marked selected
			// through its visible flag and copy mode begins.
			if (actualList.loaded == true) {
				return;
			}

			actualList.visible = true;

			activity.startCopyMode();

			invalidate();

			animator = Utils.animateItemRelease(actualList, animator, ListOfSomethingList.this, true);

			selectedIndex = -1;
			touchedItem = null;
			invalidate();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Once the finger starts scrolling, the press highlight is released so it does not
			// stay lit.
			if (selectedIndex != -1 && selectedIndex <= (getItems().size())) {
				ListItem listItem = (ListItem) getItems().get(selectedIndex - 1);
				animator = Utils.animateItemRelease(listItem, animator, ListOfSomethingList.this, false);

				selectedIndex = -1;
				invalidate();
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (selectedIndex != -1) {
				// Stale positions past the end of the list are ignored.
				if (items.size() >= selectedIndex) {
					ListOfSomethingActivity hostActivity = (ListOfSomethingActivity) getContext();
					ListItem listItem = (ListItem) getItems().get(selectedIndex - 1);

					if (activity.actionMode != null && listItem.loaded) {
						return true;
					}
					invalidate();

					// Checked before onItemClick, since the click may change the activity's mode
					// or selection.
					boolean canSelect = activity.canSelect(listItem);

					activity.onItemClick(listItem);

					if ((activity.actionMode != null || activity.copyMode) && canSelect) {
						animator = Utils.animateItemRelease(listItem, animator, ListOfSomethingList.this, true);

						// Unless long-press is locked, copy mode keeps only this item selected.
						if (activity.copyMode && !activity.isLongPressLocked) {
							activity.clearOtherSelections(listItem, true);
						}
					}

					selectedIndex = -1;
					invalidate();
				}
			}

			// Always consumes the tap, even when nothing was pressed.
			return true;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stored for every event; the autoScroller and sort grab read it as the current finger
		// position.
		startPoint.set((int) event.getX(), (int) event.getY());

		int action = event.getAction() & MotionEvent.ACTION_MASK;

		if (action == MotionEvent.ACTION_CANCEL) {
			selectedIndex = -1;
		}

		// a second finger starts a pinch that changes the column count
		if (!activity.isCustomSortMode() && action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2
				&& shouldPassTouch(event)) {

			multiTouchActive = true;
			lastPinchDistance = Utils.pinchDistance(event);
			pinchedItem = null;
			commitSelection();
			activity.setSwipeEnabled(false);
			activity.setLoading(false);
			return true;

		}
		if (multiTouchActive) {
			if (action == MotionEvent.ACTION_MOVE)
				handlePinch(event);

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				multiTouchActive = false;
				pinchedItem = null;
				// Lets the activity decide whether pull-to-refresh comes back after the pinch.
				activity.updateSwipeRefresh();

			}
			return true;
		}

		if (activity.isCustomSortMode()) {
			if (handleSortTouch(event))
				return true;
		} else {
			if (shouldPassTouch(event)) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					currentDraggedEntry = null;
					if (animator != null) {
						// This local shadows the field, so the field's pressed position is not
						// changed here; only the item under the finger gets its release animation.
						int selectedIndex = getItemIndexAt(event.getX(), event.getY());
						if (selectedIndex != -1) {

							ListItem listItem = (ListItem) getItems().get(selectedIndex - 1);
							animator = Utils.animateItemRelease(listItem, animator, ListOfSomethingList.this, false);
						}
					}
				}

				if (gestureDetector.onTouchEvent(event))
					return true;

			}
		}

		return super.onTouchEvent(event);

	}

	@Override
	public void setSource(AppState.MenuState source) {
		activity.actionType = source;
	}

	@Override
	protected void drawFooter(Canvas canvas, ListItem listItem, int position, Rect itemRect) {
		activity.dialogHelper.drawDetails(canvas, listItem, position, itemRect, this);
	}

	@Override
	protected void drawBanner(Canvas canvas, ListItem listItem, int position, Rect itemRect) {
		activity.dialogHelper.drawBadge(canvas, listItem, position, itemRect, this);

	}

	@Override
	protected void drawForeground(Canvas canvas, ListItem listItem, int position, Rect itemRect) {
		activity.dialogHelper.drawSelection(canvas, listItem, position, itemRect, this);

	}

	@Override
	public void refresh() {
		invalidate();
	}

	/**
	 * The shown items that are checked (selected).
	 */
	public ArrayList getCheckedItems() {
		// Built under the same lock as onDown so a concurrent change to the list cannot break the
		// loop.
		ArrayList checkedItems = new ArrayList();
		synchronized (items) {
			for (ListItem item : (ArrayList<ListItem>) items) {
				if (item.visible)
					checkedItems.add(item);
			}
		}
		return checkedItems;
	}
}
