/*
 * Lets the user reorder navigation drawer entries in a drag-sort list backed by FolderListAdapter.
 * OK saves the adapter's order and the preferences, then returns RESULT_OK. Cancel returns
 * RESULT_CANCELED without saving.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evsario.adapters.FolderListAdapter;
import com.mobeta.android.dslv.DragSortListView;

public class CustomizeNavigationDrawerActivity extends Activity {
	DragSortListView listView;
	FolderListAdapter adapter;

	private com.mobeta.android.dslv.n dragListener = new DrawerItemDropListener(this);

	public void onClickCancel(View view) {
		// Nothing is written, so any reordering made in the list is dropped.
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onClickOK(View view) {
		adapter.saveOrder();

		StringJoiner.savePreferences((Context) this);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customize_navigation_drawer_activity);

		adapter = new FolderListAdapter(this);

		listView = (DragSortListView) this.findViewById(R.id.listView);
		listView.setAdapter(adapter);

		listView.a(dragListener);
	}

}
