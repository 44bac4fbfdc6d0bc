/*
 * Lets the user reorder the navigation drawer entries by drag and drop, then keep or discard the
 * new order. A DrawerItemAdapter built in onCreate holds the entries, and the drop listener moves
 * items inside it. OK persists the order through saveItems, saves all settings and finishes with
 * RESULT_OK. Cancel finishes with RESULT_CANCELED and writes nothing.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.adapters.DrawerItemAdapter;

import com.evsario.photo.AppState;
import com.evsario.photo.NavigationItem;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;
import com.mobeta.android.dslv.DragSortListView;

public class CustomizeNavigationDrawerActivity extends NavigationDrawerBaseActivity
{
	private DrawerItemAdapter navigationAdapter;

	DragSortListView listView;

	// Moves the dragged item to the position where it was dropped
	private DragSortListView.DropListener dragListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to)
		{
			// A drop onto its own slot is skipped. Otherwise the item is removed and reinserted at
			// index to: dragging 0 to 2 in [A,B,C,D] gives [B,C,D] and then [B,C,A,D].
			if (from != to)
			{
				DragSortListView list = listView;
				NavigationItem item = navigationAdapter.getItem(from);
				navigationAdapter.removeItem(item);
				navigationAdapter.addItem(item, to);
				// Tells the list to redraw from the adapter's new order.
				navigationAdapter.notifyDataSetInvalidated();
			}
		}
	};

	@Override
	public void onPrepareSearchMenu(Menu menu)
	{
		MenuItem item;
		item = menu.findItem(R.id.okMenuItem);
		if (item != null)
			item.setIcon(ThumbnailFactory.createIcon(this, AppState.sessionSettings.okIconRes));
		item = menu.findItem(R.id.cancelMenuItem);
		if (item != null)
			item.setIcon(ThumbnailFactory.createIcon(this, AppState.sessionSettings.cancelIconRes));
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.customize_navigation_drawer_activity;
	}

	public void cancelAndFinish()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void saveAndFinish()
	{
		// The adapter writes its current order before the shared settings are saved and RESULT_OK
		// is returned.
		navigationAdapter.saveItems();

		BrightnessHelper.saveAllSettings(this);
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		navigationAdapter = new DrawerItemAdapter(this);

		listView = (DragSortListView) findViewById(R.id.listView);
		listView.setAdapter(navigationAdapter);
		listView.setDropListener(dragListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.customize_panel_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base class gets first pick of the item, and only items it leaves unhandled reach the
		// switch.
		if (super.onOptionsItemSelected(item))
			return true;

		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.okMenuItem:
			saveAndFinish();
			return true;
		case R.id.cancelMenuItem:
			cancelAndFinish();
			return true;
		case android.R.id.home:
			// Up finishes without setting a result, so the caller gets the default
			// RESULT_CANCELED.
			finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean hasDrawer()
	{
		return false;
	}
}
