/*
 * Refreshes the app's record of one cloud provider's files. Each intent names a provider id, and
 * that provider's stored record selects a Dropbox, Drive or SMB listing. The listing is converted
 * and synced, and the sync result decides whether cloudscannerchangeddata or
 * cloudscannerdatanotchanged is broadcast before the thumbnail scanner starts. Start and end
 * broadcasts frame every scan, even when the provider is not found.
 */
package com.evsario.photo.Services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.util.ArrayList;

import app.cloud.DropboxClient;
import app.drive.DriveApi;
import app.drive.DriveBase;
import app.cloud.SmbFileOps;
import app.cloud.SmbSync;

import app.database.ImageDatabaseHelper.PhotoInfo;

public class CloudScannerService extends IntentService {
	Handler handler;

	public CloudScannerService() {
		super("FolderScannerService");
	}

	/**
	 * Run through handler, because the toast must be shown on the main thread while onHandleIntent
	 * runs on a worker thread.
	 */
	private void showInvalidCredentials() {
		Toast.makeText(this, R.string.cloud_invalidUsernamePassword, Toast.LENGTH_LONG).show();
	}

	public boolean scanPath(String path, int folderId) {
		boolean changed = false;

		try {
			changed = DropboxClient.syncAccount(path, DriveBase.convertList(DropboxClient.listFolder(path, false, folderId)), folderId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return changed;
	}

	public boolean scanCloudFolder(String id, PhotoInfo photoInfo, String cloudFolderId) {
		ArrayList result = DriveApi.listFolder(cloudFolderId, photoInfo);

		// A null listing skips the sync and reports the scan as unchanged.
		if (result == null) {
			return false;
		}

		boolean available = DriveApi.sync(id, cloudFolderId, DriveBase.convertList(result), photoInfo.rating);

		return available;
	}

	public boolean scanProvider(String id, int providerId) {
		// A null or empty path falls back to the provider's root path; if the provider is unknown,
		// id is passed on to normalizePath as given.
		if (id == null || id.equals("")) {
			PhotoInfo photoInfo = AppState.storageHelper.getCloudProvider(providerId);
			if (photoInfo != null)
				id = SmbFileOps.getRootPath(photoInfo);
		}

		id = Utils.normalizePath(id);

		boolean changed = false;

		try {
			changed = SmbSync.syncFolder(id, DriveBase.convertList(SmbSync.listRemoteFiles(id, providerId)), providerId);

		} catch (Exception ex) {
			ex.printStackTrace();

			// Any listing or sync failure is reported to the user as invalid credentials.
			handler.post(() -> showInvalidCredentials());
		}

		return changed;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created in onCreate, which runs on the main thread, so posts through handler land on the
		// main looper.
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean scanResult = false;
		String fullPath = null;
		String cloudFolderId = null;
		int folderId = 0;

		if (intent != null) {
			fullPath = intent.getStringExtra("fullPath");
			cloudFolderId = intent.getStringExtra("cloudFolderId");
			folderId = intent.getIntExtra("cloudProviderId", 0);
		}

		Intent intent2 = new Intent("com.evsario.photo.cloudscannerstart");
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent2);

		PhotoInfo photoInfo = AppState.storageHelper.getCloudProvider(folderId);

		if (photoInfo != null) {
			// The record's size field holds the provider type: 1 is a Dropbox path scan, 2 a Drive
			// folder scan and 3 an SMB scan. Any other value scans nothing and reports the data as
			// unchanged.
			switch (photoInfo.size) {
			case 1:
				if (fullPath == null)
					fullPath = "";
				scanResult = scanPath(fullPath, folderId);
				break;

			case 2:
				if (fullPath == null)
					fullPath = "";
				// Drive scans start from the folder id "root" when none is given.
				if (cloudFolderId == null)
					cloudFolderId = "root";
				scanResult = scanCloudFolder(fullPath, photoInfo, cloudFolderId);
				break;

			case 3:
				if (fullPath == null)
					fullPath = "";
				scanResult = scanProvider(fullPath, folderId);
				// Only SMB scans start the database updater here.
				AppState.startDatabaseUpdater();
				break;

			default:
				break;
			}

			if (scanResult) {
				Intent intent3 = new Intent("com.evsario.photo.cloudscannerchangeddata");
				LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent3);
			} else
			{
				Intent intent3 = new Intent("com.evsario.photo.cloudscannerdatanotchanged");
				LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent3);
			}

			AppState.startCloudThumbnailScanner();

		}

		Intent intent4 = new Intent("com.evsario.photo.cloudscannerend");
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent4);
	}

}
