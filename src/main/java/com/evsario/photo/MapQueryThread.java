/*
 * Runs the given image query on its own thread and passes the resulting list to the map activity's
 * showResults from that same thread.
 */
package com.evsario.photo;

import com.evsario.photo.activity.MapActivity;

import java.util.ArrayList;

public class MapQueryThread extends Thread {
    MapActivity activity;
    private String query;

    public MapQueryThread(String query, MapActivity act) {
        super();

        this.activity = act;
        this.query = query;
    }

    public void run() {
        ArrayList list = AppGlobals.databaseHelper.queryImages(query, false);
        activity.showResults(list);
    }
}
