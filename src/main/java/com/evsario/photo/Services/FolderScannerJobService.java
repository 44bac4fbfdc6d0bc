/*
 * Schedules and handles a JobScheduler job that fires when image or video content changes in
 * MediaStore's internal or external collections. scheduleJob builds the content-triggered JobInfo
 * with either slow or fast delays and registers it. onStartJob starts a folder scan unless
 * AppState.scanDepth is above zero or auto scan is off, then re-registers the job in fast mode.
 */
package com.evsario.photo.Services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.MediaStore;

import androidx.work.Configuration;

import com.evsario.photo.AppState;

public class FolderScannerJobService extends JobService {
    /**
     * Fixed id, so each schedule call replaces the earlier job instead of adding another.
     */
    public static int jobId = 777;

    public FolderScannerJobService() {
        new Configuration.Builder().setJobSchedulerJobIdRange(1000, 3000);
    }

    /**
     * A null context gives null, and scheduleJob then does nothing.
     */
    private static JobInfo buildJobInfo(Context context, boolean fastUpdate) {
        if (context == null) {
            return null;
        }
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, FolderScannerJobService.class));
        // Changes below each URI also trigger the job.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.INTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.INTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // Fast mode waits 1000 ms of quiet with a 100 ms cap; slow mode waits 900000 ms (15
        // minutes) with a 7200000 ms (2 hour) cap.
        if (fastUpdate) {
            builder.setTriggerContentUpdateDelay(1000L);
            builder.setTriggerContentMaxDelay(100L);
        } else {
            builder.setTriggerContentUpdateDelay(900000L);
            builder.setTriggerContentMaxDelay(7200000L);
        }
        return builder.build();
    }

    public static void scheduleJob(Context context, boolean fastUpdate) {
        JobInfo info = buildJobInfo(context, fastUpdate);
        if (info == null) {
            return;
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            scheduler.schedule(info);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Returning false marks the job finished at once; neither skip path schedules it again.
        if (AppState.scanDepth > 0) {
            return false;
        }

        if (!AppState.autoScanEnabled) {
            return false;
        }

        AppState.scanFolders(null);

        // Registering again in fast mode lets later media changes trigger the job.
        scheduleJob(AppState.appContext, true);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks for no retry when the system stops the job.
        return false;
    }

}
