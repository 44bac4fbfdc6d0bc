/*
 * Callers start the thread and call createHandler once its looper exists; then each search call
 * posts processQueue to that looper. processQueue builds the camera-model and tag lists once. For
 * each queued query it gathers counts from several image-field lookups, plus matching tags and
 * camera models, into the results list. The results and the cached lists are used only by
 * processQueue and its two helpers. pendingQueries is shared with callers and guarded by its own
 * lock.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import app.adapters.ListItem;
import app.adapters.TextValueItem;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.database.ImageDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Runs searches on its own looper. Each processed query ends in one
 * "com.evsario.photo.searchFinished" broadcast carrying the query text and results.
 */
public class SearchThread extends HandlerThread {
    public enum QueryType {qtSingle, qtAND, qtOR}

    /**
     * Built on the first processQueue call and kept for the thread's lifetime; later queries reuse
     * them without reloading.
     */
    ArrayList<SearchFinderItem> photoItems = null;
    ArrayList<SearchFinderItem> folderItems = null;

    /**
     * search clears this before adding, so a query not yet taken is replaced by the newer one and
     * at most one entry waits.
     */
    ArrayList<String> pendingQueries = new ArrayList<String>();
    private Activity activity;
    Handler handler;
    /**
     * Cleared at the start of each query; the order of additions is the order of rows in the
     * broadcast.
     */
    ArrayList<SearchFinderItem> results = new ArrayList<SearchFinderItem>();

    public SearchThread(Activity activity) {
        super("SearchFinder");
        this.activity = activity;
    }

    /**
     * The lookup result is read as [count, string, integer], and nothing is added when it is null
     * or its count is 0. Otherwise a kind-7 summary row is added, then every cached camera-model
     * item whose label matches a search term. Quoted terms need case-insensitive equality; others
     * need a lowercase substring, e.g. token canon matches label Canon EOS.
     */
    private void searchCameraModel(String query) {
        Object[] returnParamArray = AppState.storageHelper.findFirstImageByKey(query, ImageDatabase.SearchField.stCameraModel);

        if (returnParamArray != null) {
            if ((Integer) returnParamArray[0] > 0) {
                SearchFinderItem item = new SearchFinderItem(7, (Integer) returnParamArray[0], -1, Utils.formatSearchLabel(query),
                        (String) returnParamArray[1], (Integer) returnParamArray[2]);
                item.query = query;
                results.add(item);

                Object[] returnArray = Utils.splitSearchTerms(query);
                if (returnArray != null) {
                    String[] tokenStringArray = (String[]) returnArray[1];
                    for (String token : tokenStringArray) {

                        if ((query == null) || query.equals("")) {
                            continue;
                        }
                        for (SearchFinderItem item1 : photoItems) {
                            if (Utils.isQuotedTerm(token)) {
                                if (item1.label != null && item1.label.equalsIgnoreCase(token))
                                    results.add(item1);
                            } else {
                                if (item1.label != null && item1.label.toLowerCase(Locale.getDefault()).contains(token.toLowerCase(Locale.getDefault())))
                                    results.add(item1);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Follows searchCameraModel over the cached tag items, with a kind-4 summary row. For unquoted
     * terms an escaped underscore in the token becomes a plain one before the substring test, so
     * token my\_trip matches label my_trip.
     */
    private void searchTags(String query) {
        Object[] returnParamArray = AppState.storageHelper.findFirstImageByKey(query, ImageDatabase.SearchField.stTags);
        if (returnParamArray != null) {
            if ((Integer) returnParamArray[0] > 0) {
                SearchFinderItem item = new SearchFinderItem(4, (Integer) returnParamArray[0], -1, Utils.formatSearchLabel(query),
                        (String) returnParamArray[1], (Integer) returnParamArray[2]);
                item.query = query;
                results.add(item);

                Object[] returnArray = Utils.splitSearchTerms(query);
                if (returnArray != null) {
                    String[] tokenStringArray = (String[]) returnArray[1];
                    for (String token : tokenStringArray) {

                        if ((query == null) || query.equals("")) {
                            continue;
                        }

                        for (SearchFinderItem item1 : folderItems) {
                            if (Utils.isQuotedTerm(token)) {
                                if (item1.label != null && item1.label.equalsIgnoreCase(token))
                                    results.add(item1);
                            } else {
                                String modifiedToken2 = token.replace("\\_", "_");
                                if (item1.label != null && item1.label.toLowerCase(Locale.getDefault()).contains(modifiedToken2.toLowerCase(Locale.getDefault())))
                                    results.add(item1);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * The cached lists hold kind 6 for camera models and kind 3 for tag summaries; tag entries are
     * cast to TextValueItem to read their text.
     */
    public void processQueue() {
        String query;

        // First, prepare the photoItems and folderItems arrays
        if (photoItems == null) {
            photoItems = new ArrayList<SearchFinderItem>();
            ArrayList<ListItem> cameraGroupList = AppState.storageHelper.getCameraModels();
            for (ListItem p : cameraGroupList) {
                SearchFinderItem newSearchItem = new SearchFinderItem(6, p.imageCount, -1, p.subtitle, p.getMetadataName(), p.getMetadataValue());
                photoItems.add(newSearchItem);
            }
        }

        if (folderItems == null) {
            folderItems = new ArrayList<SearchFinderItem>();
            ArrayList<ListItem> allTags = (ArrayList<ListItem>) AppState.storageHelper.getTagSummaries(false, false);
            for (ListItem p : allTags) {
                SearchFinderItem folderItem = new SearchFinderItem(3, p.imageCount, p.itemId, ((TextValueItem) p).text, p.getMetadataName(), p.getMetadataValue());
                folderItems.add(folderItem);
            }
        }

        // Takes one query at a time under the lock and stops when the queue is empty. A query
        // added meanwhile is handled in this pass, and the extra runnable that search posted then
        // finds the queue empty.
        while (true) {
            synchronized (pendingQueries) {
                if (pendingQueries.size() > 0) {
                    query = pendingQueries.get(0);
                    pendingQueries.remove(0);
                } else {
                    query = null;
                }
            }
            if (query == null)
                break;

            results.clear();

            Object[] returnParamArray;

            // Four lookups feed the summary rows: the filter over path, tags, title and camera
            // model gives kind 0; tags and title give kind 1; title alone gives kind 5; full path
            // alone gives kind 2. Each row is added only when the result is non-null with a count
            // above 0, in the order 0, 1, 5, 2, before the tag and camera matches.
            returnParamArray = AppState.storageHelper.findFirstImageByKey(query, ImageDatabase.SearchField.stFullPath);
            Object[] returnParamArray1 = (AppState.storageHelper.findFirstImageByFilter(query,
                    new ArrayList<ImageDatabase.SearchField>(Arrays.asList(new ImageDatabase.SearchField[]{ImageDatabase.SearchField.stFullPath,
                            ImageDatabase.SearchField.stTags, ImageDatabase.SearchField.stTitle, ImageDatabase.SearchField.stCameraModel}))));
            Object[] returnParamArray2 = (AppState.storageHelper.findFirstImageByFilter(query,
                    new ArrayList<ImageDatabase.SearchField>(Arrays.asList(new ImageDatabase.SearchField[]{ImageDatabase.SearchField.stTags, ImageDatabase.SearchField.stTitle}))));
            Object[] returnParamArray3 = (AppState.storageHelper.findFirstImageByKey(query, ImageDatabase.SearchField.stTitle));

            Intent intent = new Intent("com.evsario.photo.searchFinished");
            intent.putExtra("searchText", query);

            if (returnParamArray1 != null && (Integer) returnParamArray1[0] > 0)
                results.add(new SearchFinderItem(0, (Integer) returnParamArray1[0], -1, null, (String) returnParamArray1[1], (Integer) returnParamArray1[2]));
            if (returnParamArray2 != null && (Integer) returnParamArray2[0] > 0)
                results.add(new SearchFinderItem(1, (Integer) returnParamArray2[0], -1, null, (String) returnParamArray2[1], (Integer) returnParamArray2[2]));
            if (returnParamArray3 != null && (Integer) returnParamArray3[0] > 0)
                results.add(new SearchFinderItem(5, (Integer) returnParamArray3[0], -1, null, (String) returnParamArray3[1], (Integer) returnParamArray3[2]));
            if (returnParamArray != null && (Integer) returnParamArray[0] > 0)
                results.add(new SearchFinderItem(2, (Integer) returnParamArray[0], -1, null, (String) returnParamArray[1], (Integer) returnParamArray[2]));


            searchTags(query);
            searchCameraModel(query);

            // A copy goes into the intent because results is cleared and refilled by the next
            // query.
            intent.putParcelableArrayListExtra("results", new ArrayList<SearchFinderItem>(results));

            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
        }

    }

    /**
     * HandlerThread.getLooper returns null before the thread starts, so start() must come first;
     * search posts through this handler and needs it set.
     */
    public void createHandler() {
        handler = new Handler(getLooper());
    }

    /**
     * Can be called from any thread; the lookups run later on this thread's looper.
     */
    public void search(String query) {
        synchronized (pendingQueries) {
            pendingQueries.clear();
            pendingQueries.add(query);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
    }

}
