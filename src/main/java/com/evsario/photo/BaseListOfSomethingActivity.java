/*
 * Base for list screens that show a CommonList supplied by the subclass through showUpgradeDialog.
 * onResume registers a local broadcast receiver for the found-images-to-delete and bitmap-loaded
 * actions, refreshes the list and schedules a delayed task; onPause unregisters that receiver. The
 * view-mode menu items set Globals.listViewMode and rebuild the list. Closing a context menu, or
 * regaining focus, returns the list to NORMAL mode. The static currentInstance points at this
 * activity from onCreate until onDestroy.
 */
package com.evsario.photo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.google.android.gms.ads.AdView;

public abstract class BaseListOfSomethingActivity extends NavigationDrawerBaseActivity {
	/**
	 * When this returns true, the four view-mode menu items report themselves unhandled and leave
	 * the mode unchanged; here it always returns false.
	 */
	protected boolean rebuildDrawer() {
		return false;
	}

	/**
	 * Rebuilds the list after a view-mode change in three steps: reset the layout for the new
	 * mode, reload the data, then redraw. It does nothing when no list is available.
	 */
	private void initDrawerLayout() {
		CommonList commonList = showUpgradeDialog();

		if (commonList != null) {
			commonList.resetLayout();
			commonList.refresh();
			commonList.invalidate();
		}
	}

	public abstract CommonList showUpgradeDialog();

	ProgressDialog progressDialog;

	@Override
	public void onContextMenuClosed(Menu menu) {
		CommonList commonList = showUpgradeDialog();

		if (commonList != null) {
			if (commonList.getMode() != ListMode.NORMAL)
				commonList.setMode(ListMode.NORMAL);
		}
	}

	/**
	 * volatile, so a write from one thread is seen by the others without locking.
	 */
	volatile boolean cancelled = false;
	BroadcastReceiver receiver;
	Handler handler2;
	String dialogMessage;
	static Activity currentInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, which is why these calls
		// run ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		currentInstance = this;
		super.onCreate(savedInstanceState);
		handler2 = new Handler();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Ids handled by the superclass win; only when it returns null are ids 15 and 11 built
		// here.
		dialog = super.onCreateDialog(id);
		if (dialog != null)
			return dialog;

		switch (id) {
		case 15: {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.general_pleaseWait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			dialog = progressDialog;
			break;
		}
		case 11:
			// The message is taken from dialogMessage at the moment the dialog is first created.
			dialog = StringJoiner.createMessageDialogBuilder(this, dialogMessage).create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		currentInstance = null;

		if (!protectedModeActive) {
			try {
				// Exceptions from finding or destroying the ad view are caught and ignored, and
				// teardown goes on.
				AdView adView = (AdView) this.findViewById(R.id.adViewId);
				if (adView != null)
					adView.destroy();
			} catch (Exception e) {
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Anything the superclass handles counts as handled. Otherwise the modes map as list 1,
		// enhanced list 2, grid 3 and one big thumb 4; each is saved to preferences after the list
		// is rebuilt.
		if (super.onOptionsItemSelected(item))
			result = true;
		else {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.settingsMenuItem:
				openSettingsScreen();
				break;
			case R.id.viewListMenuItem:
				if (!rebuildDrawer()) {
					Globals.listViewMode = 1;
					initDrawerLayout();
					StringJoiner.savePreferences((Context) this);
					result = true;
				} else
					result = false;
				break;
			case R.id.viewEnhancedListMenuItem:
				if (!rebuildDrawer()) {
					Globals.listViewMode = 2;
					initDrawerLayout();
					StringJoiner.savePreferences((Context) this);
					result = true;
				} else
					result = false;
				break;
			case R.id.viewGridMenuItem:
				if (!rebuildDrawer()) {
					Globals.listViewMode = 3;
					initDrawerLayout();
					StringJoiner.savePreferences((Context) this);
					result = true;
				} else
					result = false;
				break;
			case R.id.viewOneBigThumb:
				if (!rebuildDrawer()) {
					Globals.listViewMode = 4;
					initDrawerLayout();
					StringJoiner.savePreferences((Context) this);
					result = true;
				} else
					result = false;
				break;
			default:
				result = false;
				break;
			}

		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, which creates a new receiver on every resume.
		LocalBroadcastManager.getInstance(
				this).unregisterReceiver(receiver);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		runOnUiThread(new ListActivityPostCreateTask(this));
		setProgress(StringJoiner.currentProgress());
	}

	@Override
	protected void onPrepareDialog(int pId, Dialog dialog) {
		super.onPrepareDialog(pId, dialog);
	}

	@Override
	public void onResume() {
		super.onResume();

		Globals.database.setActivity(this);

		showUpgradeDialog().refresh();
		IntentFilter intentFilter = new IntentFilter("com.evsario.photo.foundimagestodelete");
		intentFilter.addAction("com.evsario.photo.bitmapLoaded");

		receiver = new ImagesBroadcastReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

		// Runs ListActivityDelayedTask two seconds after every resume.
		handler2.postDelayed(new ListActivityDelayedTask(this), 2000);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Passing null works because onContextMenuClosed never reads its menu argument.
		if (hasFocus)
			onContextMenuClosed(null);
	}

}
