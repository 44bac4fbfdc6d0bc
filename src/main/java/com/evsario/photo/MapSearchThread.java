/*
 * Runs the map image query off the UI thread and passes the resulting list to the activity's
 * showClusters, which is called on this worker thread.
 */
package com.evsario.photo;

import com.evsario.photo.activity.MapActivity;

import java.util.ArrayList;

public class MapSearchThread extends Thread
{
	private String query;
	MapActivity mapActivity;
	
	public MapSearchThread(String query, MapActivity aMapActivity)
	{
		this.mapActivity = aMapActivity;
		this.query = query;
	}
	
	@Override
	public void run()
	{
		ArrayList images;
		images = AppState.storageHelper.queryImages(query, false);
		mapActivity.showClusters(images);
	}
	
}
