/*
 * Builds a toolbar of icon buttons from a MenuModel, fitting as many as the current size allows
 * and sending the rest to a vertical-dots overflow popup. populate rebuilds every child whenever
 * the size changes and records each button by menu item id in itemViews. Clicks from buttons,
 * submenu popups and the overflow popup all go through dispatchItemClick to the single
 * ItemClickListener. updateItemIcon stores an icon value per item and either applies it at once or
 * queues it in pendingUpdates until populate has run for the first time, and iconValues lets
 * rebuilt buttons keep that icon.
 */
package com.evsario.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;

import app.data.MenuConfig;
import menu.MenuItemModel;
import menu.MenuModel;

import java.util.ArrayList;
import java.util.HashMap;

public class MyAppToolbar extends RelativeLayout {
	MenuModel model;
	ItemClickListener listener;
	boolean evenSpacing = true;
	Context context;
	/**
	 * Button views keyed by menu item id, filled by populate so updateItemIcon can find them.
	 */
	HashMap itemViews = new HashMap();
	// Last value passed to updateItemIcon per item id, reapplied when the views are rebuilt.
	HashMap iconValues = new HashMap();
	/**
	 * Tint for icons chosen through updateItemIcon; default icons are loaded without it.
	 */
	int iconColor = Color.rgb(255, 255, 255);

	public interface ItemClickListener {
		public void onItemClick(int itemId, View view);
	}

	@SuppressLint("AppCompatCustomView")
	static class ImageViewWithMenu extends ImageView {
		public ImageViewWithMenu(Context ctx) {
			super(ctx);
		}

		public ImageViewWithMenu(Context ctx, AttributeSet attrs) {
			super(ctx, attrs);
		}

		public ImageViewWithMenu(Context ctx, AttributeSet attrs, int defStyle) {
			super(ctx, attrs, defStyle);
		}

		MenuItemModel item;

		public void setItem(MenuItemModel item) {
			this.item = item;
		}
	}

	public MyAppToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyAppToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Re-measures at the current size and lays out at the same bounds, so the rebuilt children get
	 * laid out at once even though populate runs from onSizeChanged.
	 */
	private static void measureAndLayout(View v) {
		// Measure the view
		int widthSpec = MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), MeasureSpec.EXACTLY);
		v.measure(widthSpec, heightSpec);

		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	public void dispatchItemClick(View v, int menuId) {
		if (listener != null) {
			listener.onItemClick(menuId, v);
		}
	}

	public void populate() {
		removeAllViews();
		// The old views are cleared even when the early returns below build nothing.
		itemViews.clear();

		if (model == null)
			return;

		int menuCount = model.getActionCount();

		if (getHeight() == 0)
			return;

		// Example at density 2 with height 56 and width 360: iconSize 50, padding 3,
		// iconDrawableSize 50, overflowMenuPadding 1, buttonSize 53, and (360 - 3) / 53 gives 6
		// slots.
		int iconSize = Math.min((int) Utils.dpToPx(25), getHeight());
		int padding = (getHeight() - iconSize) / 2;
		int iconDrawableSize = getHeight() - 2 * padding;
		int overflowMenuPadding = padding / 2;
		int buttonSize = iconSize + padding;

		boolean hasOverflowMenu = model.getOverflowCount() > 0;
		int numberOfButtons = (getWidth() - padding) / buttonSize;

		// reserve one slot for the overflow button
		if (hasOverflowMenu || (numberOfButtons < model.getActionCount())) {
			numberOfButtons--;
			menuCount = Math.min(menuCount, numberOfButtons);

			hasOverflowMenu = true;
		}

		// Clamped to at least 1 so the spacing math below always has one icon to place.
		if (menuCount <= 0)
			menuCount = 1;

		RelativeLayout.LayoutParams layoutParams = new LayoutParams(getWidth(), LayoutParams.MATCH_PARENT);

		setClickable(true);

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(layoutParams);
		addView(layout, layoutParams);

		// Continuing the example: 360 - 51 - 250 leaves 59px of free space.
		int availableWidth = getWidth() - (hasOverflowMenu ? iconDrawableSize + overflowMenuPadding : 0)
				- (menuCount * iconSize);

		int spaceBetweenIcons = padding;
		int firstMargin = padding;
		if (evenSpacing) {
			// Even spacing splits the free space into menuCount + 1 equal gaps, 59 / 6 = 9px;
			// otherwise gaps stay at padding and all the remainder goes before the first icon, 59
			// - 15 = 44px, pushing the icons right.
			spaceBetweenIcons = availableWidth / (menuCount + 1);
			firstMargin = spaceBetweenIcons;
		} else {
			firstMargin = availableWidth - (menuCount * spaceBetweenIcons);
		}

		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);

		int currMenu = 0;
		for (int i = 0; i < model.items.size(); i++) {
			final MenuItemModel item = (MenuItemModel) model.items.get(i);
			// Reset for every item, so the flag only marks items that did not fit in this build;
			// skipped types 2 and 3 and hidden items stay false.
			item.inOverflow = false;

			if (item.type == 3)
				continue;

			if (item.visible == false)
				continue;

			if (item.type == 2)
				continue;

			// items that do not fit are shown in the overflow menu
			if (currMenu >= numberOfButtons) {
				item.inOverflow = true;
			} else {
				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(iconSize,
						LinearLayout.LayoutParams.MATCH_PARENT);
				imageParams.setMargins(currMenu == 0 ? firstMargin : 0, 0, spaceBetweenIcons, 0);
				final ImageViewWithMenu imageView = new ImageViewWithMenu(context);
				imageView.setItem(item);
				imageView.setLayoutParams(imageParams);
				// A stored icon value wins over the model's default icon, so rebuilt buttons keep
				// the state set through updateItemIcon.
				if (iconValues.containsKey(item.menuItemId)) {
					imageView.setImageDrawable(DrawableCache.loadDrawable(
							item.getIconFor(iconValues.get(item.menuItemId)), context, iconColor));
				} else {
					imageView.setImageDrawable(DrawableCache.getDrawable(item.icon, context));
				}
				imageView.setPadding(0, padding, 0, padding);
				imageView.setClickable(true);
				imageView.setBackgroundResource(outValue.resourceId);

				if (item.hasSubMenu) {
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Activity activity = Utils.findActivity(MyAppToolbar.this);
							if (activity == null)
								return;

							PopupMenu pm = MenuConfig.showPopupMenu(item.menuItemId, imageView, activity);
							pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem i) {
									// Popup choices are sent with a null view, unlike direct
									// button clicks.
									dispatchItemClick(null, i.getItemId());
									return false;
								}
							});
						}
					});
				} else {
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dispatchItemClick(v, item.menuItemId);
						}
					});
				}

				TooltipCompat.setTooltipText(imageView, AppState.getResourceString(item.title));

				layout.addView(imageView);
				itemViews.put(item.menuItemId, imageView);
				currMenu++;
			}
		}
		if (hasOverflowMenu) {
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(iconDrawableSize,
					LinearLayout.LayoutParams.MATCH_PARENT);
			imageParams.setMargins(0, 0, overflowMenuPadding, 0);
			final ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(imageParams);
			imageView.setPadding(0, padding, 0, padding);
			imageView.setClickable(true);
			imageView.setBackgroundResource(outValue.resourceId);

			layout.addView(imageView);

			imageView.setImageResource(R.drawable.dots_vertical);
			imageView.setColorFilter(Color.argb(255, 255, 255, 255));

			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showOverflowMenu(model, v);
				}
			});
		}

		measureAndLayout(this);
		// Once set, laidOut is never cleared, so later updates apply at once and are not queued.
		laidOut = true;

		// Queued icon updates run after the button views exist, so their itemViews lookups find
		// them.
		runPendingUpdates();
	}

	final ArrayList pendingUpdates = new ArrayList();
	boolean laidOut = false;

	void runPendingUpdates() {
		synchronized (pendingUpdates) {
			for (Runnable r : (ArrayList<Runnable>) pendingUpdates) {
				r.run();
			}
			pendingUpdates.clear();
		}
	}

	// Icon updates requested before the first layout are queued until populate() has run
	public void updateItemIcon(final int id, final Object value) {
		final Runnable run = new Runnable() {

			@Override
			public void run() {
				iconValues.put(id, value);
				ImageViewWithMenu iv = (ImageViewWithMenu) itemViews.get(id);
				// Items in the overflow or hidden have no button, so only the stored value
				// changes.
				if (iv == null) {
					return;
				}
				int iconRes = iv.item.getIconFor(value);
				iv.setImageDrawable(DrawableCache.loadDrawable(iconRes, context, iconColor));
			}
		};
		if (laidOut) {
			run.run();
		} else {
			synchronized (pendingUpdates) {
				pendingUpdates.add(run);
			}
		}
	}

	public void setModel(MenuModel model) {
		this.model = model;
	}

	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public void setEvenSpacing(boolean evenSpacing) {
		this.evenSpacing = evenSpacing;
	}

	/**
	 * The PopupMenu only supplies the Menu that populateMenu fills; MenuPopupHelper displays it so
	 * that item icons are shown.
	 */
	void showOverflowMenu(MenuModel model, View v) {
		PopupMenu pm = new PopupMenu(context, v);
		Menu menu = pm.getMenu();
		MenuConfig.populateMenu(model, menu);

		MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) menu, v);
		menuHelper.setForceShowIcon(true);
		menuHelper.show();

		// Choices are passed on with a null view, and false is returned.
		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem i) {
				dispatchItemClick(null, i.getItemId());
				return false;
			}
		});
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// The button count and icon sizes depend on width and height, so every size change
		// rebuilds the toolbar.
		populate();
	}
}
