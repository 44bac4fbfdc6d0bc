/*
 * Acts as the launcher entry point: it hands off to another screen at once and then closes itself.
 * onCreate reads home-screen shortcut extras. It either opens the image viewer on a folder, album,
 * tag, rating or nested folder, or opens the matching browse list. Without a shortcut it opens the
 * start view chosen in Globals, and it records whether the caller asked to pick content. onResume
 * returns any image left in Globals.pickedImagePath to the caller and finishes, staying alive only
 * across the first resume of a pick request.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsario.model.Album;
import com.evsario.photo.activity.BaseActivity;
import com.evsario.photo.activity.ViewImageActivityNew;
import com.evsario.photo.contentProvider.FileProvider;
import com.evsario.util.AppInit;

public class MainActivity extends BaseActivity
{
    /**
     * Set in onCreate and cleared at the end of every onResume, so it is true only during the
     * first resume after creation.
     */
    private boolean started = false;
    private String action;
	private boolean pickRequested = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        AppInit.init();
        started = true;
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        boolean handledIntent = false;
        if (bundle != null) {
			// Bundle.getInt yields 0 for a missing key, so a bundle without shortcut keys gets
			// viewType 0 and shortcutType 0. It then matches no branch below and falls through to
			// the default start view.
			int shortcutType = bundle.getInt("shortcutType");
			String shortcutPath = bundle.getString("shortcutPath");
			int shortcutId = bundle.getInt("shortcutId");
			Integer rating = bundle.getInt("shortcutValue");
			Integer viewType = bundle.getInt("viewType");
			Integer nestedFolderLevel = bundle.getInt("nestedFolderLevel");
			// View types 2 and 3 open the viewer directly on the shortcut's images, and 3 adds a
			// slideshow; any other view type opens a browse list instead.
			if (viewType == 2 || viewType == 3) {
				Bundle extras = new Bundle();
				extras.putString("ImagePath", shortcutPath);
				extras.putBoolean("IsFromShortcut", true);
				extras.putBoolean("Slideshow", viewType == 3 ? true : false);
				BrowseType type = BrowseType.FOLDERS;
				// Shortcut types outside 1 to 5 keep the FOLDERS default.
				switch (shortcutType) {
				case 1:
					type = BrowseType.FOLDERS;
					break;
				case 2:
					type = BrowseType.ALBUMS;
					break;
				case 3:
					type = BrowseType.TAGS;
					break;
				case 4:
					type = BrowseType.RATINGS;
					break;
				case 5:
					type = BrowseType.NESTED_FOLDERS;
				
				}
				// The finished query reaches the viewer in the NoThumbsSqlQuery extra; shortcutId
				// is passed for each id argument here and in the browse extras.
				String sqlQuery = Utils.buildImageQuery(Utils.getImageColumns(),
						type, shortcutPath, shortcutId, rating,
						shortcutId, shortcutId, null, -1,
						false, null);
				extras.putString("NoThumbsSqlQuery", sqlQuery);
				Utils.putBrowseExtras(extras, type,
						shortcutPath, shortcutId, shortcutId,
						shortcutId, shortcutId);
				
				Intent intent2 = new Intent(this, ViewImageActivityNew.class);
				intent2.putExtras(extras);
			    // Setting handledIntent afterwards stops the default start view from also opening.
			    startActivityForResult(intent2, 6);
				
				handledIntent = true;
			} else
				if (shortcutType == 1) {
					ActivityLauncher.openFolder(this, navigationMode, shortcutPath, null);
					handledIntent = true;
				} else if (shortcutType == 2) {
					Album album = Globals.database.getAlbum(shortcutId);
					// A missing album gives an empty name instead of passing null on; the tag
					// branch below does the same.
					String albumName = album != null ? album.name : "";
					ActivityLauncher.openAlbum(this, navigationMode, shortcutId, albumName, false);
					handledIntent = true;
				} else if (shortcutType == 3) {
					String tagString = Globals.database.getTagName(shortcutId);
					tagString = tagString == null ? "" : tagString;
					ActivityLauncher.openTag(this, navigationMode, shortcutId, tagString);
					handledIntent = true;
				} else if (shortcutType == 4) {
					String ratingString = rating != null ? Utils.getRatingName(rating) : "";
					ActivityLauncher.openRating(this, navigationMode, rating, ratingString);
					handledIntent = true;
				} else if (shortcutType == 5) {
					ActivityLauncher.openNestedFolder(this, shortcutPath, nestedFolderLevel, navigationMode);
					handledIntent = true;
				}
		}
        
		pickRequested = false;
		// Only the GET_CONTENT and PICK actions mark a pick request, which onResume uses to keep
		// this activity open until the chosen image comes back.
		action = intent.getAction();
        if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
			pickRequested = true;
        }
        if (!handledIntent) {
        	// Nothing is launched while a picked path is still pending; onResume delivers it
        	// instead.
        	if (Globals.pickedImagePath == null) {
        		if (Globals.isFullVersion) {
        			// Values 1, 2 and 6, and any value not listed, reach the folder view below, as
        			// does every start in the free version.
        			switch (Globals.startViewType) {
        			case 1:
        			case 2:
        			case 6:
        				ActivityLauncher.showFolders(this, pickRequested);
        				return;
        			case 3:
        				ActivityLauncher.showAlbums(this, pickRequested);
        				return;
        			case 4:
        				ActivityLauncher.showHidden(this, pickRequested);
        				return;
        			case 5:
        				ActivityLauncher.showStarred(this, pickRequested);
        				return;
        			case 7:
        				ActivityLauncher.showGeotagged(this, pickRequested);
        				return;
        			case 8:
        				ActivityLauncher.showNotGeotagged(this, pickRequested);
        				return;
        			case 9:
        				ActivityLauncher.showSelected(this, pickRequested);
        				return;
        			case 10:
        				ActivityLauncher.showTags(this, pickRequested);
        				return;
        			case 11:
        				ActivityLauncher.showAllImages(this, pickRequested);
        				return;
        			}
        		}
				ActivityLauncher.showFolders(this, pickRequested);
        	}
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Read again on every resume from the launching intent; getType returns null when the
        // intent carries no type.
        Globals.requestedMimeType = getIntent().getType();

        if (Globals.pickedImagePath != null) {
            String path = Globals.pickedImagePath;
			if (path != null) {
 				Intent i = new Intent();
 				// The result carries a content URI from FileProvider.a plus the MIME type of the
 				// path; clearing the path afterwards means it is returned only once.
 				i.setDataAndType(FileProvider.a(path, this), Utils.getMimeType(path));
 				setResult(Activity.RESULT_OK, i);
			}
        	Globals.pickedImagePath = null;
        }
        
        // finish the activity
        if (!started || !pickRequested)
            finish();
        // Clearing started makes every later resume finish. For a normal launch the first resume
        // finishes at once. For a pick request the first resume stays open, and the resume after
        // the browser returns finishes with the result set above.
        started = false;
	}
	
}
