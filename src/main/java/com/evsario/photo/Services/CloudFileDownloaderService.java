/*
 * Downloads cloud files into local storage. Intents queue DownloadRequests in pending, skipping
 * any image id already queued, and one DownloadThread works through them head first, exiting once
 * the queue is empty. Each request goes to the static download method. That method uses activeKeys
 * so each path and id pair is fetched by one caller at a time, picks the Dropbox, Drive or SMB
 * client by storage type, resets the image's metadata flag and broadcasts cloudimagedownloaded.
 */
package com.evsario.photo.Services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.util.ArrayList;

import app.adapters.ThumbnailItem;

import app.cloud.DropboxClient;
import app.drive.DriveApi;
import app.cloud.SmbFileOps;
import app.cloud.SmbSync;

import com.hierynomus.smbj.common.SMBRuntimeException;

public class CloudFileDownloaderService extends Service {

	ArrayList pending = new ArrayList();
	DownloadThread downloadThread = null;
	/**
	 * Keys of downloads in progress, shared by every caller of download; the list also serves as
	 * their lock.
	 */
	static final ArrayList activeKeys = new ArrayList();

	static String makeKey(String path, int id) {
		return path + "_" + id;
	}

	public static void download(int storageType, String path, int id, int folderId, String uniqueCloudId) {
		String myKey = makeKey(path, id);
		synchronized (activeKeys) {
			if (activeKeys.contains(myKey)) {
				// The same file is already being downloaded; wait until that download finishes.
				// wait gives up the lock meanwhile, so other downloads and the finishing one go on.
				do {
					try {
						// Nothing notifies this lock, so the 100 ms timeout is what makes the
						// waiter check the key again.
						activeKeys.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (activeKeys.contains(myKey));

				// The waiter does not download again; it returns once the other caller has
				// finished with the same file.
				return;
			}
			activeKeys.add(myKey);
		}
		try {

			CloudCacheLimiterService.startLimiter();

			// Types 1, 2 and 3 select Dropbox, Drive and SMB. Any other value downloads nothing
			// but still frees the key below, and only the first two start the database updater.
			if (storageType == 1) {
				DropboxClient.downloadFile(path, id, folderId);

				AppState.storageHelper.resetMetadataProcessed(id);
				AppState.startDatabaseUpdater();

				Intent intent = new Intent("com.evsario.photo.cloudimagedownloaded");
				intent.putExtra("id", id);
				LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
			} else if (storageType == 2) {
				DriveApi.downloadMedia(uniqueCloudId, path, id, folderId);

				AppState.storageHelper.resetMetadataProcessed(id);

				AppState.startDatabaseUpdater();
				Intent intent = new Intent("com.evsario.photo.cloudimagedownloaded");
				intent.putExtra("id", id);
				LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
			} else if (storageType == 3) {
				SmbSync.downloadFileForSync(path, id, folderId);

				AppState.storageHelper.resetMetadataProcessed(id);

				Intent intent = new Intent("com.evsario.photo.cloudimagedownloaded");
				intent.putExtra("id", id);
				LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

			}
		} catch (Exception ex) {

		}

		// Reached after success or after any exception, so the key is freed either way and waiters
		// stop polling.
		synchronized (activeKeys) {
			activeKeys.remove(myKey);
		}

	}

	public static void downloadItem(ThumbnailItem item) {
		download(item.storageType, item.path, item.index, item.folderId, item.uniqueCloudId);
	}

	public static void deleteCloudFile(int storageType, String path, int id, int folderId, String uniqueCloudId) {
		// Only SMB (type 3) files are deleted; other storage types are ignored.
		if (storageType == 3) {
			SmbFileOps.deleteFile(path, id, folderId);
		}
	}

	public static void deleteItem(ThumbnailItem item) {
		deleteCloudFile(item.storageType, item.path, item.index, item.folderId, item.uniqueCloudId);
	}

	final public class DownloadThread extends Thread {
		@Override
		public void run() {
			while (true) {

				DownloadRequest downloadRequest = null;

				// The head request is only read here, not removed, so isPending keeps reporting it
				// during the download and a repeat intent for that image is dropped.
				synchronized (pending) {
					if (pending.size() > 0)
						downloadRequest = (DownloadRequest) pending.get(0);
				}

				if (downloadRequest != null) {
					try {
						download(downloadRequest.dataSource, downloadRequest.path, downloadRequest.imageId, downloadRequest.cloudProviderId,
								downloadRequest.uniqueCloudId);
					} catch (SMBRuntimeException e) {
						Utils.showMessage("Error: " + e.getMessage() + ". " + AppState.getResourceString(R.string.samba_maybeV1), CloudFileDownloaderService.this);
						e.printStackTrace();
					}

				}

				// The head is removed and downloadThread cleared under the same lock that
				// onStartCommand holds. A request added meanwhile is therefore either seen here
				// and processed, or finds downloadThread null and starts a new thread.
				synchronized (pending) {

					if (pending.size() > 0)
						pending.remove(0);

					if (pending.size() == 0) {
						downloadThread = null;
						break;
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean isPending(int imageId) {
		synchronized (pending) {
			int c = pending.size();

			for (int i = 0; i < c; i++) {
				DownloadRequest d = (DownloadRequest) pending.get(i);

				if (d.imageId == imageId)
					return true;
			}

			return false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY can bring the service back with a null intent after a restart; that case
		// only returns.
		if (intent != null) {
			DownloadRequest downloadRequest;

			synchronized (pending) {
				String path = intent.getStringExtra("path");
				String uniqueCloudId = intent.getStringExtra("uniqueCloudId");
				int dataSource = intent.getIntExtra("dataSource", 0);
				// Missing extras default to 0, so a request without dataSource reaches download
				// with storage type 0 and fetches nothing.
				int imageId = intent.getIntExtra("imageId", 0);
				int cloudProviderId = intent.getIntExtra("cloudProviderId", 0);

				if (!isPending(imageId)) {
					downloadRequest = new DownloadRequest(path, uniqueCloudId, dataSource, cloudProviderId, imageId);
					pending.add(downloadRequest);
				}

				if (downloadThread == null) {
					downloadThread = new DownloadThread();
					downloadThread.start();
				}
			}
		}

		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
	}

	public final class DownloadRequest {
		String path;
		String uniqueCloudId;
		int dataSource = 0;
		int cloudProviderId;
		int imageId;

		public DownloadRequest(String path, String uniqueCloudId, int dataSource, int cloudProviderId, int imageId) {
			this.path = path;
			this.dataSource = dataSource;
			this.uniqueCloudId = uniqueCloudId;
			this.cloudProviderId = cloudProviderId;
			this.imageId = imageId;
		}

	}
}
