package com.evsario.photo.Services;

import android.app.IntentService;
import android.content.Intent;

import com.evsario.photo.AppSettings;

/**
 * Hands each received intent to the database's media type update on the worker thread, ignoring
 * what the intent contains.
 */
public class SetMediaTypeService extends IntentService {

	public SetMediaTypeService() {
		super("SetMediaTypeService");
	}

	@Override
	protected void onHandleIntent(Intent i) {
		AppSettings.database.updateMediaTypes();
	}
}
