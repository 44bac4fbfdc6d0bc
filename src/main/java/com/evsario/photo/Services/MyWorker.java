/*
 * Keeps a one-time job re-enqueued that WorkManager runs when MediaStore image or video content
 * changes. Each run starts a folder scan when auto scan is on and no long task is running
 * (scanDepth at or below zero), then queues itself again for the next change.
 */
package com.evsario.photo.Services;

import android.content.Context;
import android.provider.MediaStore;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.evsario.photo.AppSettings;

import java.time.Duration;

public class MyWorker extends Worker{

	public MyWorker(Context appContext, WorkerParameters workerParams) {
		super(appContext, workerParams);
	}
	
	public static void enqueueWork(String uniqueName)
	{
		// Covers internal and external image and video URIs, including descendants. Both delays
		// are zero, so a change triggers the job without waiting to batch further changes.
		OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MyWorker.class);
		// run again as soon as any image or video content changes
		builder.setConstraints(new Constraints.Builder().addContentUriTrigger(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true)
				.addContentUriTrigger(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true).addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
				.addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true).setTriggerContentUpdateDelay(Duration.ZERO).setTriggerContentMaxDelay(Duration.ZERO)
				.build());
		
		OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();
		
		WorkManager manager = WorkManager.getInstance(AppSettings.appContext);
		
		// REPLACE drops any pending request under the same unique name, so only one request stays
		// queued per name.
		manager.enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, request);
	}
	
	@Override
	public Result doWork() {
		
		if (AppSettings.scanDepth <= 0) {
			if (AppSettings.autoScanEnabled) {
				AppSettings.startFolderScanner(null);
			}
		}
		
		// Re-enqueues under the first tag of this run, because a one-time request ends after it
		// runs and must be queued again for the next change.
		enqueueWork(getTags().iterator().next());

		return Result.success();
	}
}
