/*
 * Shows the app's home screen as a grid of DashboardItem entries and sends each tap, menu choice
 * or start-up setting to the matching list activity. onCreate fills the DashboardList with
 * numbered items, shows first-run, upgrade or reminder dialogs based on Globals, and may jump
 * straight into a chosen view. onResume registers a receiver for the app's progress and dashboard
 * broadcasts, starts a FolderScannerThread and reads the launching intent to mark pick requests.
 * Dialogs go through the numbered showDialog mechanism: onCreateDialog builds each id the first
 * time it is shown, and onPrepareDialog resets it before every showing. The handler created in
 * onCreate carries the delayed-start, storage-check and refresh runnables.
 */
package com.evsario.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;

import java.util.Date;

public class DashboardActivity extends SherlockActivity implements
		PasswordEnteredListener, UpgradeListener, PasswordSetListener {

	public static long updateInterval = 5000L;

	/**
	 * Returning a non-null value makes getLastNonConfigurationInstance non-null after a
	 * configuration change such as rotation, which onCreate uses to skip the automatic jump to the
	 * start view.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any failure from unregistering, such as for a receiver that is not registered, is
		// ignored so pausing never throws.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Any exception while looking up the ad view is swallowed so teardown continues.
		try {
			AdView adView = (AdView) findViewById(R.id.adViewId);
			if (adView != null)
				adView.a();
		} catch (Exception e) {

		}
	}

	/**
	 * Created on the UI thread in onCreate, so runnables posted to it run there; it must exist
	 * before onResume and onCreateDialog use it.
	 */
	Handler handler;
	FolderScannerThread folderScanner;
	/**
	 * Intent action read in onResume; GET_CONTENT and PICK mark this launch as a pick request.
	 */
	String action;
	String dialogMessage; // needs to be global for re-rendering
	private int retryLimit = 10;
	long lastUpdateTime = 0L;
	int updateCount = 0;

	/**
	 * Grid view looked up in onCreate and again in refreshDashboardLayout.
	 */
	DashboardList dashboardList;
	
	@Override
	public void onResume() {

		super.onResume();

		// A fresh receiver is registered on each resume and unregistered in onPause, so broadcasts
		// are handled only between those two calls.
		IntentFilter filter = new IntentFilter(
				"com.evsario.photo.progressbarupdater");
		filter.addAction("com.evsario.photo.updatedashboard");
		filter.addAction("com.evsario.photo.dashboardfinderworking");
		filter.addAction("com.evsario.photo.folderscannerworking");
		filter.addAction("com.evsario.photo.foundimagestodelete");
		receiver = new DashboardBroadcastReceiver(this);
		registerReceiver(receiver, filter);

		// A new scanner thread is started on every resume.
		startFolderScanner();
		Globals.reloadSettings();

		Intent intent = getIntent();
		action = intent.getAction();
		Globals.requestedMimeType = intent.getType();
		// Reset first so a previous pick launch does not leave the flag set for a normal launch.
		Globals.isPickIntent = false;
		if (Intent.ACTION_GET_CONTENT.equals(action)
				|| Intent.ACTION_PICK.equals(action)) {
			getSupportActionBar().setTitle(getString(R.string.pickFromIntent));
			Globals.isPickIntent = true;
		}
		// Runs synchronously on the UI thread here rather than being posted.
		scanCheckRunnable.run();
		setSupportProgress(StringUtils.getProgress());
		
		// Further start-up work is deferred by 2000 ms through the handler.
		handler.postDelayed(new DelayedStartRunnable(this), 2000);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before anything else so it is bound to the UI thread and ready for onResume.
		handler = new Handler();
		// Window features must be requested before setContentView, so these come before the layout
		// is set.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature((long) Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard_activity);

		getSupportActionBar().setIcon(R.drawable.actionbar_home_icon);
		
		dashboardList = (DashboardList) findViewById(R.id.dashboardGridView);

		// Each item's number is its type, which handleItemClick and DashboardList.onDraw switch
		// on; the order added here is the grid order, filled row by row.
		dashboardList.items.add(new DashboardItem(getResources()
				.getString(R.string.general_folders), 1));
		dashboardList.items.add(new DashboardItem(getResources()
				.getString(R.string.general_nestedFolders), 12));
		dashboardList.items.add(new DashboardItem(getResources().getString(
				R.string.general_albums), 2));
		dashboardList.items.add(new DashboardItem(
				getResources().getString(R.string.general_tags), 3));
		dashboardList.items.add(new DashboardItem(getResources().getString(
				R.string.general_ratings), 4));
		dashboardList.items.add(new DashboardItem(getResources().getString(
				R.string.general_protected), 5));
		dashboardList.items.add(new DashboardItem(getResources().getString(
				R.string.general_videos), 6));
		dashboardList.items.add(new DashboardItem(getResources().getString(
				R.string.general_mostViewed), 7));
		dashboardList.items.add(new DashboardItem(getResources().getString(
				R.string.general_allMedia), 9));
		dashboardList.items.add(new DashboardItem(getResources().getString(
				R.string.general_offlineMedia), 10));
		dashboardList.items.add(new DashboardItem(getResources().getString(
				R.string.general_outOfSync), 11));

		// This view must be the grid's first child, because refreshDashboardLayout reads it back
		// with getChildAt(0) to set the scrollable height.
		ContentHeightView cellView = new ContentHeightView(this, dashboardList
				.getMeasuredHeight());
		dashboardList.addView(cellView);

		refreshDashboardLayout();

		getWindow().setBackgroundDrawableResource(R.drawable.dashboard_backrepeat);

		// On first run the scan explanation is shown and the current column counts are written as
		// strings into the default preferences, then the first-run flag is cleared and saved so
		// this block runs once.
		if (Globals.isFirstRun) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog
					.setTitle(getResources().getString(
							R.string.dashboard_firstTimeScan));
			alertDialog.setMessage(getResources().getString(
					R.string.dashboard_firstTimeScan2));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
					.getString(R.string.general_ok),
					new FirstScanDialogListener(this));
			alertDialog.show();

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putString("portraitNumColumns", Integer.toString(Globals.portraitNumColumns));
			editor.putString("landscapeNumColumns", Integer.toString(Globals.landscapeNumColumns));
			editor.commit();

			Globals.isFirstRun = false;
			StringUtils.savePreferences(this);
		}

		// A lastRunVersion of 0 is excluded from both branches below, so neither the version
		// dialogs nor the reminder run in that case.
		if (Globals.currentVersion != Globals.lastRunVersion && Globals.lastRunVersion != 0) {
			// Upgrading from version 24 or older requires a rescan
			if (Globals.lastRunVersion <= 24 && Globals.currentVersion >= 25) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Rescanning");
				alertDialog
						.setMessage(Globals.getString(R.string.dashboard_rescanNotification));
				alertDialog.setButton("Close",
						new RescanDialogListener(this));
				alertDialog.show();
			}
			// The what's-new dialog (id 7) follows any version change, with or without the rescan
			// notice; going from 24 to 25, for example, shows both.
			showDialog(7);
		} else if (Globals.lastRunVersion != 0) {
			StringUtils.savePreferences(Globals.appContext);

			// Expiry approaching dialog?
			final int RUNS_TO_WARN = 100;
			Date currentDate = new Date();
			Date expiryDate = new Date(Globals.lastReminderTime);

			// Whole days since the last reminder: 8 days is 691,200,000 ms, which divided by
			// 86,400,000 gives 8 and passes the greater-than-7 test.
			long diffDays = (currentDate.getTime() - expiryDate.getTime())
					/ (1000 * 60 * 60 * 24);

			// More than 100 launches or more than 7 days shows dialog 8 unless reminders are
			// disabled; both counters are then reset and saved so the next reminder waits for a
			// new interval.
			if ((Globals.launchesSinceReminder > RUNS_TO_WARN || diffDays > 7)
					&& !Globals.reminderDisabled) {
				showDialog(8);

				currentDate = new Date();
				Globals.launchesSinceReminder = 0;
				Globals.lastReminderTime = currentDate.getTime();
				StringUtils.savePreferences(Globals.appContext);
			}
		}

		// Recorded after the checks above so they compare against the previous run's version.
		if (Globals.lastRunVersion != Globals.currentVersion) {
			Globals.lastRunVersion = Globals.currentVersion;
			StringUtils.savePreferences(this);
		}

		// Null only on a fresh start, since onRetainNonConfigurationInstance returns true, so a
		// rotation does not reopen the start view.
		if (getLastNonConfigurationInstance() == null) {
			if (Globals.isFullVersion) {

				// startViewType has its own numbering, separate from item types: 2 opens folders
				// and 10 nested folders, and values with no case leave the dashboard showing.
				switch (Globals.startViewType) {
				case 2:
					this.onClickFoldersButton(null);
					break;
				case 3:
					this.onClickAlbumsButton(null);
					break;
				case 4:
					this.onClickTagsButton(null);
					break;
				case 5:
					this.onClickRatingsButton(null);
					break;
				case 6:
					this.onClickProtectedFoldersButton(null);
					break;
				case 7:
					this.startVideosList();
					break;
				case 8:
					this.startAllMediaList();
					break;
				case 9:
					this.startOfflineMediaList();
					break;
				case 10:
					this.startNestedFoldersList();
					break;
				}
			}
		}

		// Dialog 13 is a non-cancelable spinner that schedules storageCheckRunnable.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showDialog(13);
		}
	}

	@SuppressWarnings("deprecation")
	public void onClickFoldersButton(View target) {
		startActivity(new Intent(DashboardActivity.this,
				ListOfFoldersActivity.class));

	}

	/**
	 * Without the full version, dialog 10 is shown instead of the list.
	 */
	private void startNestedFoldersList() {
		if (Globals.isFullVersion) {
			Bundle bundle = new Bundle();
			// Each launcher of ListOfImagesActivity in this class passes one flag key plus a Title
			// in the extras.
			bundle.putInt("NestedFolders", 1);
			bundle.putString("Title", Globals.getString(R.string.general_folders));
			Intent intent = new Intent(DashboardActivity.this,
					ListOfImagesActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			showDialog(10);
		}
	}

	@SuppressWarnings("deprecation")
	public void onClickAlbumsButton(View target) {
		startActivity(new Intent(DashboardActivity.this,
				ListOfAlbumsActivity.class));

	}

	@SuppressWarnings("deprecation")
	public void onClickTagsButton(View target) {
		startActivity(new Intent(DashboardActivity.this,
				ListOfTagsActivity.class));
	}

	@SuppressWarnings("deprecation")
	public void onClickRatingsButton(View target) {
		startActivity(new Intent(DashboardActivity.this,
				ListOfRatingsActivity.class));
	}

	@SuppressWarnings("deprecation")
	public void onClickProtectedFoldersButton(View target) {
		// An empty stored password means none is set yet, so the user is offered to set one;
		// otherwise the password prompt, dialog 4, is shown.
		if (Globals.protectedPassword.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DashboardActivity.this);
			builder.setMessage(
					getResources().getString(
							R.string.dashboard_doYouWantToSetPassword))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(
							getResources().getString(
									R.string.dashboard_setPassword))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.general_yes),
							new SetPasswordYesListener(this))
					.setNegativeButton(
							getResources().getString(R.string.general_no),
							new SetPasswordNoListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			showDialog(4);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
			StringUtils.prepareDialog(id, dialog);
			break;
		case 4: // enter password
			EditText et = (EditText) dialog.findViewById(R.id.passwordEditText);
			// Cleared so a previously typed password is not still in the field when the cached
			// dialog is shown again.
			et.setText("");
			break;
		case 7: // whats new dialog
			WhatsNewDialog dlg = (WhatsNewDialog) dialog;
			dlg.setContent(StringUtils.getWhatsNewText(),
					R.string.whatsNewDialog_whatsNew, 600);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Ids without a case, and cases that build nothing, return null.
		Dialog dialog = null;

		switch (id) {
		case 1:
			dialog = StringUtils.createDialog(id, this);
			break;
		case 4: {
			EnterPasswordDialog dlg = new EnterPasswordDialog(this);
			dlg.setOwnerActivity(this);
			dialog = dlg;
			break;
		}
		case 7:
			dialog = new WhatsNewDialog(this);
			break;
		case 8:
			// Full-version status is rechecked here; if it is now true, no dialog is built and
			// null is returned.
			Globals.isFullVersion = StringUtils.checkFullVersion(this);
			
			if (!Globals.isFullVersion) {
				UpgradeDialog dlg = new UpgradeDialog(this);
				dlg.setTitle("Upgrade?");
				dlg.setCancelable(false);
				dlg.setCanceledOnTouchOutside(false);
				dlg.setOwnerActivity(this);
				dialog = dlg;
			}
			break;
		case 10: {
			AlertDialog.Builder builder = StringUtils.createFullVersionRequiredDialog(this);
			if (builder != null)
				dialog = builder.create();
			break;
		}
		case 11: {
			AlertDialog.Builder builder = StringUtils
					.createMessageDialog(this, dialogMessage);
			if (builder != null)
				dialog = builder.create();
			break;
		}
		case 13: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(Globals.getString(R.string.dashboard_externalStorageNotMounted));
			// The storage check is scheduled 3000 ms after the dialog is created.
			handler.postDelayed(storageCheckRunnable, 3000);
			
			dialog = progressDialog;
			break;
		}
		}
		return dialog;
	}

	@Override
	public final void onPasswordAccepted() {
		startProtectedFoldersList();
	}

	private void startProtectedFoldersList() {
		startActivity(new Intent(DashboardActivity.this,
				ListOfProtectedFoldersActivity.class));
	}

	/**
	 * Called from onCreate and from DashboardList.onSizeChanged after the cell geometry changes.
	 * The child view's height is the larger of the grid's content height and its measured height,
	 * so it fills at least the visible area; content of 900 px in a 1200 px view gives 1200.
	 */
	public final void refreshDashboardLayout() {
		dashboardList = (DashboardList) findViewById(R.id.dashboardGridView);
		
		ContentHeightView ligulView = (ContentHeightView) dashboardList
				.getChildAt(0);

		int w = dashboardList.getWidth();
		
		int h = Math.max(dashboardList.getContentHeight(), dashboardList.getMeasuredHeight());
		
		ligulView.setContentHeight(h);
		ligulView.measure(w, h);

		ligulView.setLayoutParams(new FrameLayout.LayoutParams(dashboardList.getMeasuredWidth(), h));
		
		// Scrolls back to the top so the grid shows from the first row after each relayout.
		dashboardList.scrollTo(0, 0);
		
		dashboardList.invalidate();
	}

	/**
	 * Dispatches on the item type numbers set in onCreate; types 7 and 11 build their
	 * ListOfImagesActivity intents inline.
	 */
	public final void handleItemClick(DashboardItem item) {
		switch (item.type) {
		case 1:
			onClickFoldersButton(null);
			break;
		case 2:
			onClickAlbumsButton(null);
			break;
		case 3:
			onClickTagsButton(null);
			break;
		case 4:
			onClickRatingsButton(null);
			break;
		case 5:
			onClickProtectedFoldersButton(null);
			break;
		case 6:
			startVideosList();
			break;
		case 7:
			Bundle bundle = new Bundle();
			bundle.putInt("IsMostViewed", 1);
			bundle.putString("Title", Globals.getString(R.string.general_mostViewed));
			Intent intent = new Intent(DashboardActivity.this,
					ListOfImagesActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);

			break;
		case 8:
			StringUtils.openSettings(this);
			break;
		case 9:
			startAllMediaList();
			break;
		case 10:
			startOfflineMediaList();
			break;
		case 11:
			bundle = new Bundle();
			bundle.putInt("IsOutOfSync", 1);
			bundle.putString("Title", Globals.getString(R.string.general_notUpdated));
			intent = new Intent(DashboardActivity.this,
					ListOfImagesActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case 12:
			startNestedFoldersList();
			break;
		}
	}

	private void startVideosList() {

		Bundle bundle = new Bundle();
		// This flag is a String, unlike the int flags the other launchers pass.
		bundle.putString("IsVideos", "yes");
		bundle.putString("Title", Globals.getString(R.string.general_videos));

		Intent intent = new Intent(DashboardActivity.this,
				ListOfImagesActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void startAllMediaList() {
		Bundle bundle = new Bundle();
		bundle.putInt("IsAllMedia", 1);
		bundle.putString("Title", Globals.getString(R.string.general_allMedia));

		Intent intent = new Intent(DashboardActivity.this,
				ListOfImagesActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void startOfflineMediaList() {
		Bundle bundle = new Bundle();
		bundle.putInt("IsOfflineMedia", 1);
		bundle.putString("Title", Globals.getString(R.string.general_offlineMedia));

		Intent intent = new Intent(DashboardActivity.this,
				ListOfImagesActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	BroadcastReceiver receiver;

	/**
	 * Each call starts a new FolderScannerThread and replaces the reference to any earlier one.
	 */
	final void startFolderScanner() {
		folderScanner = new FolderScannerThread(this);
		folderScanner.start();
	}

	/**
	 * Posts a RefreshRunnable to the UI thread's handler; it does nothing if called before
	 * onCreate has created the handler.
	 */
	public final void scheduleRefresh() {
		if (handler != null) {
			handler.post(new RefreshRunnable(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.dashboard_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two items handled here and leaves the rest to the superclass.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.settingsMenuItem:
			StringUtils.openSettings(this);
			break;
		case R.id.helpMenuItem:
			Intent browserIntent = new Intent("android.intent.action.VIEW",
					Uri.parse(Globals.helpUrl));
			startActivity(browserIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public final void onPasswordSet(String password) {
		StringUtils.savePassword(password, this);
		startProtectedFoldersList();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		String path = extras.getString("path");

		if (path != null) {
			Intent resultIntent = new Intent();
			Uri uri = StringUtils.getUriForPath(path, this);
			resultIntent.setData(uri);

			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	/**
	 * Created when the activity object is built, before onCreate, so both hold this instance from
	 * the start.
	 */
	Runnable scanCheckRunnable = new ScanCheckRunnable(this);
	Runnable storageCheckRunnable = new StorageCheckRunnable(this);

	@Override
	public final void onShowUpgradeDialog() {
		showDialog(8);
	}
}
