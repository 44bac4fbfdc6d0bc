/*
 * Horizontally scrolling breadcrumb bar. For each LabelHolder it adds two TextViews to a
 * horizontal LinearLayout: a ">" separator (titleView) and a clickable label (countView). The
 * items list and the container children stay in step, so items are only popped from the end
 * together with their views. selectedIndex marks the highlighted crumb, which updateItemColors
 * shows at full alpha while every other label is at half alpha. A click selects a crumb and
 * notifies the hosting Context if it implements BreadcrumbListener.
 */
package com.evsario.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BreadcrumbLayout extends HorizontalScrollView {

	LinearLayout crumbContainer;
	Context context;
	/**
	 * Distance kept to the left of the selected label when selectPrevious scrolls it into view, so
	 * earlier crumbs stay partly visible.
	 */
	public final int scrollOffset = (int) AppUtils.dpToPixels(60);
	ArrayList<LabelHolder> items = new ArrayList<LabelHolder>();
	/**
	 * -1 means no crumb is selected; clear does not reset it.
	 */
	int selectedIndex = -1;

	public interface BreadcrumbListener {
		public void onCrumbSelected(Object tag);
	}

	public BreadcrumbLayout(Context _context, AttributeSet attrs) {
		super(_context, attrs);

		context = _context;
		setupLayout();
	}

	/**
	 * The item must be in the list before addItemView runs, because the view builder reads the
	 * item's index to decide whether a separator is attached.
	 */
	public void addItem(final LabelHolder item) {
		items.add(item);
		addItemView(item);
	}

	public void addItemView(final LabelHolder item) {
		int indexOfItem = items.indexOf(item);

		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) AppUtils.dpToPixels(48));
		tv.setLayoutParams(params);

		// separator in front of every item except the first
		{
			tv.setText(">");
			tv.setTextColor(AppGlobals.sessionSettings.lastPath);
			tv.setPadding((int) AppUtils.dpToPixels(3), (int) AppUtils.dpToPixels(5), (int) AppUtils.dpToPixels(3), (int) AppUtils.dpToPixels(5));
			// The first item keeps a separator view too, but it is never attached to the
			// container.
			item.titleView = tv;
			if (indexOfItem >= 1)
				crumbContainer.addView(item.titleView);
		}

		tv = new TextView(context);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) AppUtils.dpToPixels(48));
		tv.setPadding((int) AppUtils.dpToPixels(3), (int) AppUtils.dpToPixels(5), (int) AppUtils.dpToPixels(3), (int) AppUtils.dpToPixels(5));
		tv.setLayoutParams(params);

		tv.setText(item.text);

		item.countView = tv;

		tv.setBackgroundResource(AppGlobals.sessionSettings.selectableBackgroundResource);

		// Appended after the separator, so each item occupies a separator-then-label pair of
		// children.
		crumbContainer.addView(item.countView);

		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// If the hosting Context is not a listener, a click changes neither the selection
				// nor the colours.
				if (context instanceof BreadcrumbListener) {
					selectedIndex = items.indexOf(item);
					updateItemColors();
					((BreadcrumbListener) context).onCrumbSelected(item.tag);
				}

			}
		});

	}

	public void clear() {
		crumbContainer.removeAllViews();
		items.clear();
	}

	public void setupLayout() {
		setBackgroundColor(ThemeHelper.getPrimaryColor());

		crumbContainer = new LinearLayout(context);
		crumbContainer.setBackgroundColor(ThemeHelper.getPrimaryColor());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int) AppUtils.dpToPixels(10), (int) AppUtils.dpToPixels(0), (int) AppUtils.dpToPixels(10), (int) AppUtils.dpToPixels(0));
		crumbContainer.setLayoutParams(params);
		crumbContainer.setOrientation(LinearLayout.HORIZONTAL);
		crumbContainer.setGravity(Gravity.CENTER);

		addView(crumbContainer);
	}

	/**
	 * Pops from the end until the selected crumb is last, then reselects that last crumb. Example:
	 * 5 items with index 2 selected removes indices 4 and 3, leaving 3 items and selectedIndex 2.
	 * With selectedIndex -1, every item is removed.
	 */
	public void removeItemsAfterSelected() {
		while (selectedIndex < items.size() - 1) {
			removeLastItem();
		}
		selectLast();
	}

	/**
	 * Removes the last item and both of its views; an empty list is a no-op.
	 */
	public void removeLastItem() {
		if (items.size() <= 0)
			return;

		LabelHolder itemToRemove = items.get(items.size() - 1);
		items.remove(items.size() - 1);
		crumbContainer.removeView(itemToRemove.countView);
		crumbContainer.removeView(itemToRemove.titleView);
	}

	/**
	 * The counter runs alongside the iteration, so an out-of-range selectedIndex leaves every
	 * label dimmed.
	 */
	public void updateItemColors() {
		int i = 0;
		for (LabelHolder item : items) {
			item.countView.setTextColor(AppGlobals.sessionSettings.lastPath);
			item.countView.setAlpha(0.5f);
			if (i == selectedIndex)
				item.countView.setAlpha(1.0f);

			i++;
		}

	}

	public void selectLast() {
		// Gives -1 on an empty list.
		selectedIndex = items.size() - 1;
		updateItemColors();
	}

	/**
	 * Returns false, changing nothing, when the first crumb is selected or none is. Otherwise it
	 * steps back one crumb, recolours, and scrolls so the label's left edge sits scrollOffset
	 * pixels in. Example: a label at left 400 with an offset of 150 scrolls to x 250.
	 */
	public boolean selectPrevious() {
		if (selectedIndex <= 0) {
			return false;
		}
		selectedIndex--;
		updateItemColors();
		if (selectedIndex < 0 || selectedIndex >= items.size())
			return true;
		this.smoothScrollTo(items.get(selectedIndex).countView.getLeft() - scrollOffset, 0);
		return true;
	}
}
