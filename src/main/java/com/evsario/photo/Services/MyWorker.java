package com.evsario.photo.Services;

import android.content.Context;
import android.provider.MediaStore;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import b2.c_2;
import b2.e_2;
import b2.m_2;
import b2.u_2;
import b2.v_2;

import com.evsario.photo.AppSettings;

import java.time.Duration;

public class MyWorker extends Worker{

	public MyWorker(Context appContext, WorkerParameters workerParams) {
		super(appContext, workerParams);
	}
	
	public static void enqueueWork(String uniqueName)
	{
		v_2.a_2 builder = new m_2.a_2(MyWorker.class);
		// run again as soon as any image or video content changes
		builder.e(new c_2.a_2().a(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true)
				.a(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true).a(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
				.a(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true).d(Duration.ZERO).e(Duration.ZERO)
				.b());
		
		m_2 request = (m_2) builder.b();
		
		u_2 manager = u_2.f(AppSettings.appContext);
		
		manager.d(uniqueName, e_2.REPLACE, request);
	}
	
	@Override
	public Result doWork() {
		
		// Skips the scan while a LongTaskService task is running, because that service keeps
		// scanDepth above zero.
		if (AppSettings.scanDepth <= 0) {
			if (AppSettings.scanOnMediaChange) {
				AppSettings.scanFolders(null);
			}
		}
		
		// Re-enqueues itself under its first tag after every run, so the next media change is
		// caught again. getTags must not be empty.
		enqueueWork(getTags().iterator().next());

		return Result.c();
	}
}
