/*
 * Trims the cloud download cache. It walks the cloud folder into a list of files, sorts them by
 * modification time, oldest first, and deletes from the front until their total size fits under
 * AppState.scanErrorCount megabytes. startLimiter allows at most one launch every 30 seconds.
 */
package com.evsario.photo.Services;

import android.app.IntentService;
import android.content.Intent;

import com.evsario.photo.AppState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.storage.SafFileUtils;

public class CloudCacheLimiterService extends IntentService {

	ArrayList files = new ArrayList();

	public CloudCacheLimiterService() {
		super("CloudCacheLimiterService");
	}

	private void collecFiles(String rootDirectoryPath) {
		File rootDirectory = new File(rootDirectoryPath);
		collectFiles(rootDirectory.listFiles(), 0);
	}

	public static long lastStartTime = 0;

	public static void startLimiter() {
		// Starts within 30000 ms of the last one are dropped; the first call passes because
		// lastStartTime starts at 0.
		if (System.currentTimeMillis() - lastStartTime < 30000)
			return;
		lastStartTime = System.currentTimeMillis();
		Intent intent = new Intent(AppState.appContext, CloudCacheLimiterService.class);
		try {
			AppState.appContext.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	public void collectFiles(File[] list, int levelCounter) {
		// Depth is capped at 10 nested levels, and a null listing from listFiles ends that branch.
		if (levelCounter > 10 || list == null)
			return;

		for (File file : list) {
			if (file.isDirectory()) {
				collectFiles(file.listFiles(), levelCounter + 1);
			} else {
				// .nomedia markers stay out of the list, so they are neither counted toward the
				// size nor deleted.
				if (!file.getName().equals(".nomedia")) {
					CachedFile cachedFile = new CachedFile(file.getAbsolutePath(), file.lastModified(), file.length());
					files.add(cachedFile);
				}
			}
		}

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A limit of 0 means nothing is trimmed at all.
		if (AppState.scanErrorCount == 0)
			return;

		collecFiles(AppState.getCloudPath());

		// First sort files by date
		try {
			if (files != null)

				Collections.sort(files, new Comparator() {
					public int compareCachedFiles(CachedFile o1, CachedFile o2) {
						return Long.compare(o1.lastModified, o2.lastModified);
					}

					public int compare(Object o1, Object o2) {
						return compareCachedFiles((CachedFile) o1, (CachedFile) o2);
					}
				});
		} catch (IllegalArgumentException ex) {

		}

		// Calculate total cache size
		long totalSize = 0;
		for (Object o : files) {
			CachedFile cachedFile = (CachedFile) o;
			totalSize += cachedFile.size;
		}

		// Delete files, oldest first, until the limit (in megabytes) is reached
		while (totalSize > AppState.scanErrorCount * 1048576) {
			if (files.size() == 0)
				break;

			CachedFile fileToDelete = (CachedFile) files.get(0);
			files.remove(0);
			totalSize -= fileToDelete.size;

			try {
				SafFileUtils.deleteFile(new File(fileToDelete.path));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	static class CachedFile {
		String path;
		long lastModified;
		long size;

		public CachedFile(String path, long lastModified, long size) {
			this.path = path;
			this.lastModified = lastModified;
			this.size = size;
		}

	}
}
