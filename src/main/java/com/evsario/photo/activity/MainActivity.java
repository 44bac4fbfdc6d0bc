/*
 * Entry activity that routes each launch and, for pick requests, returns the chosen media.
 * onCreate may first show the showcase or the permission screen. Otherwise it handles shortcut
 * extras, works out a pick mode from GET_CONTENT/PICK intents, and opens the configured start
 * screen. onResume gathers picked paths from intent extras or from AppGlobals.pickedImagePath and
 * turns them into the activity result. It then finishes unless this is the first resume of a pick
 * request. justCreated, kept across state saves, tells the first resume after creation apart from
 * a return from a launched screen.
 */
package com.evsario.photo.activity;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.PreferencesWriter;
import com.evsario.photo.contentProvider.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.database.PhotoDatabase;
import app.billing.PurchaseCache;
import app.storage.StorageUtils;
import app.storage2.StorageVolumes;

public class MainActivity extends BaseActivity
{
	/**
	 * Raw list of picked paths, filled from the "pathsForPickIntent" extra or from
	 * pickedImagePath. It is cleared once a result has been built from it.
	 */
	ArrayList pathsForPick = null;
	private String pendingAction;

	/**
	 * True when the URI is a content URI served by a provider of this app.
	 */
	private boolean isOwnProviderUri(Uri uri)
	{
		if (uri == null || !"content".equalsIgnoreCase(uri.getScheme()) || uri.getAuthority() == null)
			return false;
		// A null URI, a non-content scheme, a missing authority or an authority that resolves to
		// no provider all give false. A resolved provider counts only when its package name equals
		// this app's.
		ProviderInfo info = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
		return info != null && getPackageName().equals(info.packageName);
	}

	/**
	 * Canonicalizes the path and each volume root, so ".." segments and symlinks are resolved
	 * before comparison. The path must equal a root or start with the root plus a separator. With
	 * root /storage/emulated/0, "/storage/emulated/0/DCIM/a.jpg" passes but
	 * "/storage/emulated/01/a.jpg" fails. A null volume list or an IOException gives false.
	 */
	private static boolean isOnStorageVolume(String path)
	{
		if (path == null)
			return false;
		try
		{
			String canonical = new File(path).getCanonicalPath();
			ArrayList<String> volumes = StorageVolumes.getVolumePaths();
			if (volumes == null)
				return false;
			for (String volume : volumes)
			{
				if (volume == null || volume.isEmpty())
					continue;
				String base = new File(volume).getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				if (canonical.equals(base) || canonical.startsWith(prefix))
					return true;
			}
		}
		catch (IOException e)
		{
			return false;
		}
		return false;
	}

	/**
	 * Drops entries that are not Strings or that lie outside every storage volume. If none remain,
	 * no result is set. One kept path, or modeFirst, sets a single data URI with its MIME type;
	 * otherwise all URIs go into ClipData.
	 */
	public void setPickResult(ArrayList pickedPaths)
	{
		if (pickedPaths == null)
			return;
		ArrayList<String> paths = new ArrayList<String>();
		for (Object p : pickedPaths)
		{
			if (p instanceof String && isOnStorageVolume((String) p))
				paths.add((String) p);
		}
		if (paths.isEmpty())
			return;
		// In modeFirst (single pick) only the first kept path is returned, even when several were picked.
		if (paths.size() == 1 || pickMode == modeFirst)
		{
			Intent data = new Intent();
			data.setDataAndType(FileProvider.getUriForPath((String) paths.get(0), this), AppUtils.getMimeTypeFromPath((String) paths.get(0)));
			// The grant flags let the calling app read and write the FileProvider URIs it
			// receives.
			data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			setResult(RESULT_OK, data);
		}
		else
		{
			Intent data = new Intent();
			data.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			ArrayList<Uri> uris = new ArrayList<Uri>();
			ClipData clipData = null;
			for (Object path : paths)
			{
				Uri uri = FileProvider.getUriForPath((String) path, this);
				uris.add(uri);
				if (clipData == null)
					clipData = new ClipData("Paths", new String[0], new ClipData.Item(uri));
				else
					clipData.addItem(new ClipData.Item(uri));
			}
			data.setClipData(clipData);
			setResult(RESULT_OK, data);
		}
	}

	/**
	 * Returns true only when a screen was started. View types 2 and 3 build a query and open the
	 * viewer. Otherwise shortcutType 1 to 5 picks a list launcher, and any other value, such as 0
	 * from missing extras, returns false so that onCreate opens the start screen instead.
	 */
	public boolean handleShortcut(int shortcutType, String shortcutPath, int shortcutId, Integer shortcutValue, int nestedFolderLevel, int viewType)
	{
		boolean handled = false;
		// view types 2 and 3 open the image viewer, 3 as a slideshow
		if (viewType == 2 || viewType == 3)
		{
			Bundle extras = new Bundle();
			extras.putString("ImagePath", shortcutPath);
			extras.putBoolean("IsFromShortcut", true);
			extras.putBoolean("Slideshow", viewType == 3 ? true : false);

			String whereQuery;

			// shortcutType 1 and any unlisted value keep the FOLDERS category.
			AppGlobals.ViewCategory viewType1 = AppGlobals.ViewCategory.FOLDERS;
			switch (shortcutType)
			{
			case 2:
				viewType1 = AppGlobals.ViewCategory.ALBUMS;
				break;

			case 3:
				viewType1 = AppGlobals.ViewCategory.TAGS;
				break;

			case 4:
				viewType1 = AppGlobals.ViewCategory.RATINGS;
				break;

			case 5:
				viewType1 = AppGlobals.ViewCategory.NESTED_FOLDERS;
				break;
			}

			// shortcutId is passed into several id slots of the query and of the view extras, so a
			// single id serves whichever category was chosen.
			whereQuery = AppUtils.buildQuery(AppUtils.getImageColumns(), viewType1, shortcutPath, null, shortcutId, shortcutValue, shortcutId, shortcutId, null, -1, false, false, null);
			extras.putString("NoThumbsSqlQuery", whereQuery);
			AppUtils.putViewExtras(extras, viewType1, shortcutPath, shortcutId, shortcutId, shortcutId, shortcutId);

			Intent intent = new Intent(this, ViewImageActivityNew.class);

			intent.putExtras(extras);
			startActivityForResult(intent, 6);
			handled = true;
		}
		else
		{
			if (shortcutType == 1)
			{
				ListOfSomethingLauncher.startFolderQuickLink(this, launchMode, shortcutPath, null);
				handled = true;
			}
			else if (shortcutType == 2)
			{
				PhotoDatabase.AlbumInfo albumInfo = AppGlobals.databaseHelper.getAlbum(shortcutId);
				// A missing album or tag, or a null rating value, falls back to an empty display
				// name instead of failing.
				String albumName = albumInfo != null ? albumInfo.name : "";
				ListOfSomethingLauncher.startAlbumQuickLink(this, launchMode, shortcutId, albumName, false);
				handled = true;
			}
			else if (shortcutType == 3)
			{
				String tagName = AppGlobals.databaseHelper.getTagName(shortcutId);
				if (tagName == null)
					tagName = "";
				ListOfSomethingLauncher.startTagQuickLink(this, launchMode, shortcutId, tagName);
				handled = true;
			}
			else if (shortcutType == 4)
			{
				String ratingName = shortcutValue != null ? AppUtils.getRatingName(shortcutValue) : "";
				ListOfSomethingLauncher.startRatingQuickLink(this, launchMode, shortcutValue, ratingName);
				handled = true;
			}
			else if (shortcutType == 5)
			{
				ListOfSomethingLauncher.startNestedFolders(this, shortcutPath, nestedFolderLevel, launchMode, false, 0);
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Without an unlock, the folders screen always opens and false is returned. Known
	 * startViewType values 1 to 12 return true; any other value opens folders and returns false.
	 * Types 1, 2 and 6 all open folders, and type 12 falls back to folders when no start folder
	 * path is set.
	 */
	public boolean launchViewAction()
	{
		if (!PurchaseCache.isUnlocked())
		{
			ListOfSomethingLauncher.startFolders(this, pickMode);
			return false;
		}

		boolean isShortAnimation = true;
		switch (AppGlobals.startViewType)
		{
		case 1:
		case 2:
		case 6:
			ListOfSomethingLauncher.startFolders(this, pickMode);
			break;

		case 3:
			ListOfSomethingLauncher.startAlbums(this, pickMode);
			break;

		case 4:
			ListOfSomethingLauncher.startTags(this, pickMode);
			break;

		case 5:
			ListOfSomethingLauncher.startRatings(this, pickMode);
			break;

		case 7:
			ListOfSomethingLauncher.startVideos(this, pickMode);
			break;

		case 8:
			ListOfSomethingLauncher.startAllMedia(this, pickMode);
			break;

		case 9:
			ListOfSomethingLauncher.startOfflineMedia(this, pickMode);
			break;

		case 10:
			ListOfSomethingLauncher.startNestedFoldersDefault(this, null, 1, pickMode, false, 0);
			break;

		case 11:
			ListOfSomethingLauncher.startFavorites(this, pickMode);
			break;

		case 12:
			if (AppGlobals.startFolderPath != null && !AppGlobals.startFolderPath.equals(""))
				ListOfSomethingLauncher.startFolderQuickLink(this, pickMode, AppGlobals.startFolderPath, null);
			else
				ListOfSomethingLauncher.startFolders(this, pickMode);
			break;

		default:
			isShortAnimation = false;
			ListOfSomethingLauncher.startFolders(this, pickMode);
			break;
		}

		return isShortAnimation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before anything else, so the first onResume after a fresh creation knows it follows
		// onCreate. A saved state may override it below.
		justCreated = true;

		// On first run, the showcase opens and is marked as displayed before returning. pickMode
		// then stays defaultMode, so the following onResume finishes this activity.
		if (!AppGlobals.showcaseScreenDisplayed && AppGlobals.showcaseEnabled)
		{
			if (AppGlobals.analytics != null)
				AppGlobals.analytics.logEvent("FSTOP_showcaseStart", null);

			Intent intent = new Intent(MainActivity.this, ShowcaseActivity.class);
			startActivity(intent);
			AppGlobals.showcaseScreenDisplayed = true;
			PreferencesWriter.saveShowcaseDisplayed(this);
			return;
		}
		Intent intent = getIntent();

		if (savedInstanceState != null)
			justCreated = savedInstanceState.getBoolean("justCreated");

		// A recreation whose saved flag is false returns here, so the start screen or shortcut is
		// not launched a second time.
		if (justCreated == false)
			return;
		// On scoped storage, nothing is routed until all-files access is granted; the permission
		// screen is opened instead.
		if (StorageUtils.isScopedStorage() && !Environment.isExternalStorageManager())
		{

			if (AppGlobals.analytics != null)
				AppGlobals.analytics.logEvent("FSTOP_permissionsDialogShowed", null);

			final Intent startActivityIntent = new Intent(this, GrantPermissionsActivity.class);
			startActivity(startActivityIntent);
			return;
		}
		boolean startedActivity = false;
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// The EXTRA_OUTPUT URI is kept globally so that onResume can return it as the result.
			AppGlobals.lastUri = (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			int shortcutType = extras.getInt("shortcutType");
			String shortcutPath = extras.getString("shortcutPath");
			int shortcutId = extras.getInt("shortcutId");
			// Bundle.getInt yields 0 for a missing key, so shortcutValue is never null on this
			// path.
			Integer shortcutValue = extras.getInt("shortcutValue");
			int viewType = extras.getInt("viewType");
			int nestedFolderLevel = extras.getInt("nestedFolderLevel");
			pathsForPick = extras.getStringArrayList("pathsForPickIntent");

			startedActivity = handleShortcut(shortcutType, shortcutPath, shortcutId, shortcutValue, nestedFolderLevel, viewType);
		}

		// GET_CONTENT or PICK selects modeSecond when multiple selection is allowed and modeFirst
		// otherwise. Any other action keeps defaultMode.
		pickMode = BaseActivity.defaultMode;
		pendingAction = intent.getAction();
		if (Intent.ACTION_GET_CONTENT.equals(pendingAction) || Intent.ACTION_PICK.equals(pendingAction))
			pickMode = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) ? BaseActivity.modeSecond : BaseActivity.modeFirst;

		if (startedActivity == false)
		{
			// When paths came with the intent, no screen is launched; onResume turns them directly
			// into the result.
			if (pathsForPick != null)
				return;

			launchViewAction();
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replacing the intent lets the next onResume read the new extras and type.
		setIntent(intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Intent intent = getIntent();

		// The requested MIME type is published globally and may be null when the intent carries no
		// type.
		AppGlobals.requestedMimeType = intent.getType();

		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			pathsForPick = extras.getStringArrayList("pathsForPickIntent");
		}
		// A tap in the list screen's pick mode leaves its one path in pickedImagePath.
		if (pathsForPick == null && AppGlobals.pickedImagePath != null)
		{
			pathsForPick = new ArrayList();
			pathsForPick.add(AppGlobals.pickedImagePath);
			AppGlobals.pickedImagePath = null;
		}
		if (pathsForPick != null)
		{
			// An EXTRA_OUTPUT URI not served by this app takes precedence over picked paths. Both
			// are cleared afterwards, so the result is built only once.
			if (AppGlobals.lastUri != null && !isOwnProviderUri(AppGlobals.lastUri))
			{
				Intent data = new Intent();
				String mime = AppUtils.getMimeTypeFromUri(AppGlobals.lastUri);
				data.setDataAndType(AppGlobals.lastUri, mime);
				data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				setResult(RESULT_OK, data);
			}
			else
				setPickResult(pathsForPick);

			pathsForPick = null;
			AppGlobals.lastUri = null;
		}

		// Trace for GET_CONTENT: the first resume keeps the activity alive while the list screen
		// is open. After the user picks, the next resume builds the result and, with justCreated
		// now false, finishes. Non-pick launches finish on their first resume.
		if (justCreated == false || pickMode == defaultMode)
			finish();
		justCreated = false;
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Saved so that a recreated instance knows whether its first resume has already happened.
		state.putBoolean("justCreated", justCreated);
		super.onSaveInstanceState(state);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Field initializers run before the constructor body, so both fields are set before onCreate
	 * even though they are declared last.
	 */
	private boolean justCreated = false;
	private int pickMode = defaultMode;
}
