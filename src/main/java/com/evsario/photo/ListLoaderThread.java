/*
 * Worker thread that gathers the per-rating counts, loads a preview into each entry, then hands
 * the finished list to the activity from this background thread rather than the UI thread.
 */
package com.evsario.photo;

import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.IntValueItem;

import java.util.ArrayList;

public class ListLoaderThread extends Thread {
	private ListOfSomethingActivity activity;

	public ListLoaderThread(ListOfSomethingActivity _activity) {
		activity = _activity;
	}

	@Override
	public void run() {
		ArrayList<IntValueItem> folders = AppState.storageHelper.getRatingCounts();

		for (IntValueItem item : folders) {
			AppState.storageHelper.loadRatingPreview(item);
		}

		activity.applyNewList(folders);
	}
}
