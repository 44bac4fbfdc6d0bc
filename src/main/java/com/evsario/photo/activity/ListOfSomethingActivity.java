/*
 * Shows either a list of folders, albums, tags, ratings or protected folders, driven by a
 * BaseListMode helper, or a media grid for the opened item, and showingImages says which one is
 * up. Loads run off the UI thread and come back through uiHandler to runnables that replace, sort,
 * filter and redraw the list or the grid. Action modes tracked in actionModeType and the grid's
 * context menu all route into onContextItemSelected, where actionType tells a command apart from a
 * second-step choice. ImageTask runs long work behind the numbered progress dialog from
 * onCreateDialog and reports to onTaskFinished by that number, and RetainedState carries state
 * across configuration changes.
 */
package com.evsario.photo.activity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.database.ImageDatabase;
import app.database.ImageDatabaseHelper;
import app.database.PhotoDatabase;
import app.adapters.SerializableItem;
import app.adapters.PhotoSorter;
import app.adapters.ThumbnailItem;
import app.adapters.ItemSorter;
import app.adapters.IntValueItem;
import app.adapters.ListItem;
import com.evsario.photo.*;
import app.zaltedex.AlbumBackup;
import zaltedex.ZalteDex;
import com.evsario.photo.contentProvider.FileProvider;
import app.dialogs.BackupDialog;
import app.dialogs.FolderDetailsDialog;
import app.dialogs.InputTextDialog;
import app.dialogs.NewFolderDialog;
import app.dialogs.NewAlbumDialog;
import app.dialogs.RestoreBackupDialog;
import app.dialogs.MessageDialog;
import app.dialogs.ShortcutViewTypeDialogFragment;

import app.storage.SafFileUtils;
import app.evririo.AlbumListMode;
import app.evririo.BaseListMode;
import app.evririo.FolderListMode;
import app.evririo.ProtectedFolderListMode;
import app.evririo.RatingListMode;
import app.evririo.TagListMode;

import listeners.OnImagesLoadedListener;
import app.data.MenuConfig;
import app.data.FolderIndex;
import menu.MenuItemModel;
import menu.MenuModel;
import app.listeners.ClickAction;
import app.listeners.FolderCreationListener;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ListOfSomethingActivity extends BaseListOfSomethingActivity implements DialogInterface.OnDismissListener, OnImagesLoadedListener,
    FolderCreationListener, NewAlbumDialog.AlbumSaveListener {

  /**
   * View id given to the EditText of the tag edit dialog (18) and the rename dialog (24), so
   * onPrepareDialog can find that field again with findViewById and fill it before each showing.
   */
  private static int DIALOG_EDIT_ID = 100000;
  /**
   * The grid's multi-select mode (a CustomSortCallback instance, despite the field name). It is
   * built in onCreate before any retained action mode is restarted, and startMultiSelect and
   * switchToMultiSelectMode start it.
   */
  public ActionMode.Callback customSortCallback;
  /**
   * The grid's drag-to-reorder mode with its save and cancel items (a CustomOrderCallback). It is
   * started by the startCustomSort menu item, by switchToCustomSortMode, and by onCreate when
   * amtCustomSort was retained.
   */
  public ActionMode.Callback customOrderCallback;
  /**
   * The action mode over the list's checked rows, which shows the list helper's commands.
   * startCopyMode starts it, and the mode sets actionModeType to amtPickFolder.
   */
  public ActionMode.Callback pickFolderCallback;
  /**
   * Carried across configuration changes through RetainedState.mode and handed back in onCreate.
   */
  public String currentMode;
  /**
   * The top-level list. Its allItems holds every loaded row and items holds only the rows that
   * pass the search text. A row's visible flag serves as its checked state in every checked-row
   * method below.
   */
  public ListOfSomethingList somethingList;
  /**
   * The media grid. allImages holds everything loaded and visibleImages holds what passes the
   * filter, in sorted order. getIndexAt, onImageClick and openImage use 1-based positions into
   * visibleImages.
   */
  public ListOfImagesList imagesList;
  /**
   * Which action mode is running. Each starter sets it after startSupportActionMode, and each
   * callback's onDestroyActionMode puts it back to amtNone, so code that finishes a mode must set
   * the next type afterwards.
   */
  public ActionModeType actionModeType = ActionModeType.amtNone;
  /**
   * The running support action mode, or null when none is running. Every method that uses it
   * checks for null first, and each callback sets it back to null when its mode is destroyed.
   */
  public ActionMode actionMode = null;
  /**
   * Created in onCreate. Worker threads post their results through it, and callers skip the post
   * when it is null.
   */
  public Handler uiHandler;
  /**
   * The folder the grid shows. In nested browsing it is the folder of the current level and null
   * at level 1. In picker mode it is the path handed back. applySearch also stores its text here.
   */
  public String folderPath;
  /**
   * The album whose media the grid shows. It goes into the query, per-folder sorting, new-album
   * parents and the album back walk in onBackPressed.
   */
  public int albumId;
  /**
   * The rating filter used to build the grid query. It comes from a quick link's extras or from
   * RetainedState.rating.
   */
  public int ratingFilter;
  /**
   * The tag whose media the grid shows. It is used in queries and by the set-as-tag-thumbnail
   * command.
   */
  public int tagId;
  /**
   * The protected folder whose media the grid shows. It is restored from RetainedState.itemId in
   * PROTECTED_FOLDERS mode.
   */
  public int protectedFolderId;
  /**
   * Search text from the intent. It is read only when IsFromSearch is set, and it is passed to
   * every grid query.
   */
  String searchText;
  /**
   * The camera model from the intent. getSortKey returns it as the query's extra key in
   * CAMERA_MODEL mode.
   */
  String cameraModel;
  /**
   * A parcelable list from the intent's requestedResults extra. getSortKey falls back to it for
   * list types without a key of their own, and it is null when the extra is missing.
   */
  ArrayList requestedResults;
  /**
   * Path of the one image whose EXIF data dialog 34 shows. It is set right before showDialog(34),
   * and onPrepareDialog reads it.
   */
  String exifImagePath;
  /**
   * The options menu last inflated for the grid, in picker mode or in normal mode.
   */
  Menu pickFolderMenu;
  String extraText;
  /**
   * Shows the folder currently chosen in picker mode. It is brought in front of the lists in
   * onCreate.
   */
  TextView pathTextView;
  /**
   * Selection snapshot taken by commands that open a dialog or another screen first, so that later
   * steps act on the same items.
   */
  ArrayList selectedImages;
  /**
   * Ids of selectedImages joined by the database helper and sent to SetTagsActivity with the
   * images.
   */
  private String selectedImagesXml;
  /**
   * Search type from the intent, read only when fromSearch is true, and passed to the query
   * builder.
   */
  private int searchType;
  /**
   * True when the screen was opened from a search. Such a screen has no drawer, and back closes
   * it.
   */
  private boolean fromSearch;
  /**
   * Set by onPrepareDialog when a progress dialog is prepared. onTaskFinished removes the dialog
   * only when this flag is set.
   */
  private boolean progressDialogShown;
  /**
   * The tag long-pressed for editing. onPrepareDialog fills dialog 18 from it, and EditTagOk
   * renames it.
   */
  ListItem tagBeingEdited;
  /**
   * The step the context menu is at. NORMAL means item ids are command ids. The other values make
   * the next menu list albums, folders, rotations or ratings, and their branches read the id as
   * that choice.
   */
  public AppState.MenuState actionType = AppState.MenuState.NORMAL;
  /**
   * The ImageTask in progress. The task clears this in onPostExecute, and RetainedState hands it
   * to the next instance after a configuration change.
   */
  private ImageTask runningTask = null;
  boolean allowBack = true;
  /**
   * Comma-joined place ids from the PlacesIds extra. getSortKey returns them as the query key in
   * PLACES mode.
   */
  private String placesIds = null;
  /**
   * Cached ordinal of the grid's sort mode. sbNone means it is not resolved yet, and getOpenType
   * then reads the global and per-folder setting. switchToView and saveSortOrder reset it.
   */
  int openType = AppState.SortMode.sbNone.ordinal();
  /**
   * Created and registered on every resume for the five refresh broadcasts, and unregistered in
   * onPause.
   */
  BroadcastReceiver refreshReceiver;
  /**
   * The single ProgressDialog object. createProgressDialog replaces it for each progress dialog
   * id, and onActionComplete writes task progress into it.
   */
  ProgressDialog progressDialog2;
  /**
   * Item count of the task about to run. It is set before showDialog, becomes the dialog's maximum
   * in both onCreateDialog and onPrepareDialog, and survives configuration changes.
   */
  protected int progressMax;
  /**
   * Title shown while the grid is up. It is taken from the opened item, a list-type string, a
   * quick link or a parent album.
   */
  String title;
  /**
   * 0-based position in visibleImages of the last item toggled by a tap. It is -1 after
   * startSorting or a new multi-select, and a background tap selects the range from here.
   */
  int lastClickedIndex = -1;
  /**
   * Direction of the last range selection: 1 forward, -1 backward, 0 when no range is going.
   */
  int lastSelectDirection = 0;
  boolean nestedBackPressed = false;
  /**
   * Scroll offset to return to after a nested back step. restoreScrollPosition applies it once,
   * after the reload lands, and then sets it back to 0.
   */
  int savedScrollY = 0;
  /**
   * Scroll offsets pushed by applySearch each time it goes a level deeper. Back in nested folders
   * pops them in reverse order, and opening NESTED_FOLDERS clears the stack.
   */
  ArrayList navigationStack = new ArrayList<>();
  /**
   * hideActionBarAnimated runs only while this is true and sets it to false.
   */
  boolean menuOpen = false;
  /**
   * True while the grid is up and the list hidden. Many commands pick their source items by this
   * flag: checked list rows or selected grid items.
   */
  public boolean showingImages = false;
  /**
   * Set from the isFromPickFolder extra. The screen then serves as a folder picker: no drawer, the
   * path line is shown, the picker menu is used and the title carries copy/move wording.
   */
  boolean pickFolderMode = false;
  /**
   * True when the picker was opened with request code 9 (copy). Otherwise the picker is for a
   * move.
   */
  public boolean copyMode = false;
  /**
   * Depth in nested folder browsing, where 1 is the top with no folder open. applySearch raises
   * it, and back lowers it until it reaches 1.
   */
  int nestedLevel = 1;
  /**
   * Images queued by queueResults while the grid had not finished its first layout.
   */
  ArrayList pendingResults = null;
  /**
   * Ids of the media selected before a configuration change. onResume reselects them through
   * startSorting, and onPause clears the list so later resumes reload without them.
   */
  ArrayList savedSelectedIds = new ArrayList<>();
  /**
   * Retained checked-folder ids. refreshList hands a copy to dialogHelper.startLoad once and then
   * clears this list.
   */
  private ArrayList savedAddedIds = new ArrayList<>();
  /**
   * Retained checked-folder paths, handed to the loader once together with savedAddedIds.
   */
  private ArrayList savedRemovedIds = new ArrayList<>();
  /**
   * When true, onResume reloads the grid. A viewer or tags result sets it, and onResume always
   * puts it back to false.
   */
  boolean reloadImagesOnResume = true;
  /**
   * When true, the first onResume reloads the list view. It is turned off after that resume, or
   * earlier when retained rows were already applied.
   */
  boolean refreshOnResume = true;
  /**
   * Marks that the list's content changed while the grid was up, so that going back from the grid
   * reloads the list rows.
   */
  boolean foldersChanged = false;
  /**
   * Retained index of the first visible grid item.
   */
  int firstVisibleIndex = -1;
  /**
   * From the ImmediateCloseOnBack extra. Back from the grid then finishes the screen instead of
   * returning to the list.
   */
  boolean closeOnBack = false;
  Point lastTouchPoint = null;
  ThumbnailItem.MediaType itemType = ThumbnailItem.MediaType.IMAGE;
  /**
   * The list helper for ALBUMS, PROTECTED_FOLDERS, TAGS, FOLDERS or RATINGS, chosen in onCreate.
   * It stays null for list types that are only grids, and several list-view paths call it without
   * checking.
   */
  public BaseListMode dialogHelper = null;


  /**
   * Sorts somethingList.allItems in place while holding the list's lock. The helper's sort type
   * starts at 1 because it is used minus 1 as an index. An out-of-range type or any other failure
   * is caught and leaves a note in crashInfo, and an unmapped value leaves the order unchanged.
   */
  final void sortFolderList() {
    // The null check covers calls from loader runnables and the folder custom-order callback
    // arriving before the list view exists.
    if (somethingList != null) {
      ArrayList array = somethingList.allItems;
      try {
        // The lock is on allItems itself, the same object FoldersLoadedRunnable locks while it
        // swaps in new rows, so a sort and a replacement cannot interleave.
        synchronized(array) {
          // the helper's sort type is mapped to the comparator to use
          switch (dialogHelper.getListMode()) {
            // by the name shown (subtitle)
            case sbNameAscending:
              // The subtitle comparators order by the shown name. The full-path modes below use
              // the Name comparators, which order by path.
              Collections.sort(array, new PhotoSorter.TitleAscComparator());
              break;

            case sbNameDescending:
              Collections.sort(array, new PhotoSorter.TitleDescComparator());
              break;

            // by the folder's path
            case sbFullPathAscending:
              Collections.sort(array, new PhotoSorter.NameAscComparator());
              break;

            case sbFullPathDescending:
              Collections.sort(array, new PhotoSorter.NameDescComparator());
              break;

            // a folder carries one date, its modified date
            case sbLastModifiedDateAscending:
            // Both date modes share one comparator here, because the existing comment notes that a
            // folder carries only its modified date.
            case sbExifPhotoTakenDateModifiedDateAscending:
              Collections.sort(array, new PhotoSorter.DateAscComparator());
              break;

            case sbLastModifiedDateDescending:
            case sbExifPhotoTakenDateModifiedDateDescending:
              Collections.sort(array, new PhotoSorter.DateDescComparator());
              break;

            case sbNumImagesDescending:
              Collections.sort(array, new PhotoSorter.SizeDescComparator());
              break;

            case sbNumImagesAscending:
              Collections.sort(array, new PhotoSorter.SizeAscComparator());
              break;

            // the custom order saved in FoldersCustomOrder (FolderIndex), or its reverse
            case sbCustomSortAscending:
              // Ascending custom order uses DefaultComparator and descending uses
              // ReverseNameComparator. This is the order that FoldersCustomOrderCallback saves
              // into FolderIndex.
              Collections.sort(array, new PhotoSorter.DefaultComparator());
              break;

            case sbCustomSortDescending:
              Collections.sort(array, new PhotoSorter.ReverseNameComparator());
              break;

            default:
              break;
          }
        }
      }
      catch (Exception e) {
        // Only the list's null state is recorded. The exception is not rethrown, so the rows keep
        // the order they had before the failed sort.
        AppSettings.crashInfo = "array=" + (array == null);
      }
    }
  }

  /**
   * Chooses the extra value the query builder needs for the current list type: the places ids, the
   * camera model, the drawer selection's kind for cloud services, and otherwise the
   * requestedResults list, which can be null.
   */
  private Object getSortKey() {
    if (listMode == AppState.ViewCategory.PLACES)
      return placesIds;
    else if (listMode == AppState.ViewCategory.CAMERA_MODEL)
      return cameraModel;
    else if (listMode == AppState.ViewCategory.CLOUD_SERVICES)
      return drawerSelection.kind;
    else
      return requestedResults;
  }

  /**
   * Re-sorts allImages by the opened item's sort mode, rebuilds visibleImages through the search
   * filter, and then lays out, resizes and redraws the grid. animateChanges is switched off for
   * this relayout.
   */
  final void applySort() {
    if (imagesList != null) {
      // The list type, the path and the item value together identify the per-folder Sorting row.
      // getOpenType and saveSortOrder use the same triple.
      int itemValue = StringJoiner.getItemValue(listMode, albumId, protectedFolderId, ratingFilter, tagId);
      String currentFolder = StringJoiner.getItemPath(listMode, folderPath);
      // getOpenType returns an ordinal, so indexing SortMode.values() with it gives the mode back.
      ItemSorter.sortList(AppState.SortMode.values()[getOpenType()], imagesList.allImages, currentFolder, itemValue, StringJoiner.getItemType(listMode));

      // Filtering after sorting means visibleImages takes the new order, since it is rebuilt from
      // allImages in sequence.
      updateActionMenuItems2();
      imagesList.animateChanges = false;
      imagesList.updateLayout();
      rebuildImageGrid();
      imagesList.invalidate();
    }
  }

  /**
   * Rebuilds visibleImages from allImages, keeping items whose shown name contains the search
   * view's text, ignoring case. The name is the title for media and the source row's subtitle for
   * albums and folders. An item with a null name is dropped even when the filter is empty, and
   * other kinds are never kept.
   */
  private void updateActionMenuItems2() {
    // Stays empty, which means no filtering, when there is no options menu yet or it has no search
    // item.
    String c = "";

    if (optionsMenu != null) {
      MenuItem searchMenuItem = optionsMenu.findItem(R.id.searchMenuItem);
      if (searchMenuItem != null) {
        SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        c = sv.getQuery().toString().toLowerCase();
      }
    }

    // visibleImages is locked because the selection and sort methods iterate it under the same
    // lock.
    synchronized(imagesList.visibleImages) {
      imagesList.visibleImages.clear();
      for (ThumbnailItem item : (ArrayList<ThumbnailItem>) imagesList.allImages) {
        if (item.kind == ThumbnailItem.MediaType.IMAGE) {
          if (item.title != null) {
            // Both sides are lowercased, so the query "bea" keeps the titles "Beach.jpg" and
            // "BEAR.png" and drops "Sea.jpg".
            if (c == null || c.equals("") || item.title.toLowerCase().contains(c)) {
              imagesList.visibleImages.add(item);
            }
          }
        } else if (item.kind == ThumbnailItem.MediaType.ALBUM) {
          if (item.albumSource.subtitle != null) {
            if (c == null || c.equals("") || item.albumSource.subtitle.toLowerCase().contains(c)) {
              imagesList.visibleImages.add(item);
            }
          }
        } else if (item.kind == ThumbnailItem.MediaType.FOLDER) {
          if (item.folderSource.subtitle != null) {
            if (c == null || c.equals("") || item.folderSource.subtitle.toLowerCase().contains(c)) {
              imagesList.visibleImages.add(item);
            }
          }
        }
      }
    }
  }

  /**
   * Counts only plain media entries (ThumbnailItem.MediaType.IMAGE), so folder and album entries do not add to
   * the title count.
   */
  private int countVisibleFolders() {
    int cnt = 0;

    for (int i = 0; i < imagesList.visibleImages.size(); i++) {
      ThumbnailItem item = (ThumbnailItem) imagesList.visibleImages.get(i);
      // The count is shown as the "(n)" in the grid title by updateTitle.
      if (item.kind == ThumbnailItem.MediaType.IMAGE)
        cnt++;
    }

    return cnt;
  }

  /**
   * Counts selected entries of every kind in visibleImages, under its lock. The result feeds the
   * action mode title, the menu choices and the checks that end the mode when nothing is left
   * selected.
   */
  private int countSelectedImages() {
    int cnt = 0;
    synchronized(imagesList.visibleImages) {
      for (ThumbnailItem i : (ArrayList<ThumbnailItem>) imagesList.visibleImages) {
        if (i.isSelected())
          cnt++;
      }
    }
    return cnt;
  }

  /**
   * Unlike applySort, this first clears the grid's cached positions and computes the layout from
   * scratch. It runs after a change of layout mode or action mode and after a new sort.
   */
  private void refreshImageView() {
    imagesList.clearPositions();
    imagesList.animateChanges = false;
    imagesList.computeLayout();
    imagesList.updateLayout();
    rebuildImageGrid();
    imagesList.invalidate();
  }

  /**
   * Ends multi-select once the last item is deselected. The callback's onDestroyActionMode then
   * resets actionMode and actionModeType.
   */
  final void finishActionIfNoImagesSelected() {
    if (actionMode != null && countSelectedImages() == 0) {
      actionMode.finish();
    }
  }

  /**
   * Same as above for the list: the checked-rows mode ends when no row in items is checked.
   */
  final void finishActionIfNoFoldersSelected() {
    if (actionMode != null && countCheckedFolders() == 0) {
      actionMode.finish();
    }
  }

  /**
   * Acts only on the checked-rows mode. The rows are unchecked here as well as in the callback's
   * onDestroyActionMode.
   */
  private void finishSelectMode() {
    if (actionMode != null && actionModeType == ActionModeType.amtPickFolder) {
      actionMode.finish();
      uncheckAllFolders();
    }
  }

  /**
   * Fits the action mode menu to the selection. The kind of the first selected item decides the
   * path. For media, select-all and deselect-all swap, and single-item commands show only for at
   * most one item. Folders and albums hand the count and selection to a new FolderListMode or
   * AlbumListMode.
   */
  final void updateActionMenuItems() {
    if (actionMode != null) {
      Menu menu = actionMode.getMenu();
      if (menu == null)
        return;

      ThumbnailItem firstItem = imagesList.getFirstSelected();
      if (firstItem != null && firstItem.kind == ThumbnailItem.MediaType.IMAGE) {
        MenuItem selectAllMenuItem = menu.findItem(R.id.selectAllImagesMenuItem);
        MenuItem deselectAllMenuItem = menu.findItem(R.id.deselectAllImagesMenuItem);
        MenuItem renameMenuItem = menu.findItem(R.id.renameImageMenuItem);
        MenuItem setAsAlbumThumbnailMenuItem = menu.findItem(R.id.setAsAlbumThumbnailMenuItem);
        MenuItem setAsFolderThumbnailMenuItem = menu.findItem(R.id.setAsFolderThumbnailMenuItem);
        MenuItem setAsTagThumbnailMenuItem = menu.findItem(R.id.setAsTagThumbnailMenuItem);
        MenuItem exifMenuItem = menu.findItem(R.id.exifDataMenuItem);
        MenuItem editImageMenuItem = menu.findItem(R.id.editImagesMenuItem);
        MenuItem setImagesAsMenuItem = menu.findItem(R.id.setImagesAsMenuItem);
        MenuItem showImagesOnMapMenuItem = menu.findItem(R.id.showOnMapMenuItem);
        // Only selectAllMenuItem is null-checked. The other items are used as found, so a menu
        // that has this item must also have all of them.
        if (selectAllMenuItem != null) {
          selectAllMenuItem.setVisible(false);
          deselectAllMenuItem.setVisible(false);
          int cnt = countSelectedImages();
          // With 5 visible and 5 selected only "deselect all" shows, and with 4 selected only
          // "select all" shows. Both counts include every kind in visibleImages.
          if (cnt == imagesList.visibleImages.size())
            deselectAllMenuItem.setVisible(true);
          else
            selectAllMenuItem.setVisible(true);
          renameMenuItem.setVisible(cnt <= 1 ? true : false);
          exifMenuItem.setVisible(cnt <= 1 ? true : false); // don't allow if more than 1 are selected
          // When the purchase is not unlocked, the map is offered for a single item only. When
          // unlocked it is offered for any count, and showImagesOnMap handles several items.
          if (app.billing.PurchaseCache.isUnlocked() == false) {
            showImagesOnMapMenuItem.setVisible(cnt <= 1 ? true : false);
          }
          else {
            showImagesOnMapMenuItem.setVisible(true);
          }
          editImageMenuItem.setVisible(cnt <= 1 ? true : false);
          setImagesAsMenuItem.setVisible(cnt <= 1 ? true : false);
          // Each set-as-thumbnail item matches its list type. For example, in ALBUMS with one item
          // selected only the album thumbnail item shows.
          setAsAlbumThumbnailMenuItem.setVisible(listMode == AppState.ViewCategory.ALBUMS && cnt <= 1 ? true : false);
          setAsFolderThumbnailMenuItem.setVisible(listMode == AppState.ViewCategory.FOLDERS && cnt <= 1 ? true : false);
          setAsTagThumbnailMenuItem.setVisible(listMode == AppState.ViewCategory.TAGS && cnt <= 1 ? true : false);
        }
      }
      else if (firstItem != null && firstItem.kind == ThumbnailItem.MediaType.FOLDER) {
        FolderListMode helper = new FolderListMode();
        int cnt = countSelectedImages();
        helper.updateActionMenu(cnt, actionMode, imagesList.getSelected());
      }
      else if (firstItem != null && firstItem.kind == ThumbnailItem.MediaType.ALBUM) {
        AlbumListMode helper = new AlbumListMode();
        int cnt = countSelectedImages();
        helper.updateActionMenu(cnt, actionMode, imagesList.getSelected());
      }
    }
  }

  /**
   * The title shows checked rows over the filtered row count, for example "2/10".
   */
  private void updateActionTitle() {
    if (actionMode != null)
      actionMode.setTitle(countCheckedFolders() + "/" + somethingList.items.size());
  }

  /**
   * Switches from the top-level list to the image grid. A null listMode opens the tapped item
   * through the list helper. A non-null one opens that whole list type directly, taking its title
   * from a string resource.
   */
  public void switchToView(ListItem fua, AppState.ViewCategory listMode, boolean doReload) {
    // The sort mode is reset so that getOpenType reads the setting of the item about to open, not
    // the one last shown.
    openType = AppState.SortMode.sbNone.ordinal();

    // Entering nested browsing starts with an empty scroll stack, so back cannot pop offsets left
    // from earlier browsing.
    if (listMode == AppState.ViewCategory.NESTED_FOLDERS) {
      navigationStack.clear();
    }

    // A null listMode means one row was tapped inside the current list type. A non-null one
    // switches the whole screen to that list type.
    if (listMode == null) {
      // In album lists the tapped row's id becomes albumId, which the query, new sub-albums and
      // the album back walk then use.
      if (this.listMode == AppState.ViewCategory.ALBUMS)
        albumId = fua.itemId;

      title = fua.subtitle;

      if (fua != null) {
        // The helper receives the row's id, its path and, for value rows such as ratings, the
        // value. Other rows pass 0.
        dialogHelper.openList(this, fua.itemId, fua.folderPath, fua instanceof IntValueItem ? ((IntValueItem) fua).value : 0, fua);
      }
    }
    else {
      // Only this branch changes the screen's list type. The branch above keeps the current type.
      this.listMode = listMode;

      // List types without a case here keep the title they already had, such as one from a quick
      // link or retained state.
      switch (this.listMode) {
        case FAVORITES:
          title = AppSettings.getString(R.string.general_favorites);
          break;

        case ALL_MEDIA:
          title = AppSettings.getString(R.string.general_allMedia);
          break;

        case OFFLINE_MEDIA:
          title = AppSettings.getString(R.string.general_offlineMedia);
          break;

        case OUT_OF_SYNC:
          title = AppSettings.getString(R.string.general_outOfSync);
          break;

        case VIDEOS:
          title = AppSettings.getString(R.string.general_videos);
          break;

        default:
          break;
      }

    }

    // Hide list from user
    somethingList.setVisibility(View.GONE);

    // Show image grid
    imagesList.setVisibility(View.VISIBLE);

    // A false doReload keeps the grid's contents. onCreate passes false when retained images are
    // being queued instead.
    if (doReload) {
      reloadList2();
    }

    showingImages = true;

    // Rebuilding the options menu makes onCreateOptionsMenu inflate the grid menu, now that
    // showingImages is true.
    invalidateOptionsMenu();
    updateTitle();

    imagesList.requestLayout();
  }

  private void createProgressDialog(String message, int max, boolean isIndeterminate) {

    // Create the ProgressDialog object and set the progress Dialog's style
    progressDialog2 = new ProgressDialog(this);
    // Neither an outside touch nor back can close the dialog. onTaskFinished removes it when the
    // task ends.
    progressDialog2.setCanceledOnTouchOutside(false);
    progressDialog2.setCancelable(false);
    if (isIndeterminate == true)
      progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    else
      progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

    // Set the progress Dialog's maximum value
    progressDialog2.setMax(max);
    // Set the progress Dialog's message
    progressDialog2.setMessage(message);
  }

  /**
   * Takes albums from the checked rows in list view, or from the selected grid entries' album
   * sources. It deletes each from the database and then reloads whichever view is up.
   */
  private void deleteAlbums() {
    ArrayList res;

    // The view decides the source: checked list rows, or grid entries selected while showing
    // sub-albums.
    if (showingImages == false)
      res = somethingList.getCheckedItems();
    else {
      res = new ArrayList<>();
      synchronized(imagesList.visibleImages) {
        for (ThumbnailItem i : (ArrayList<ThumbnailItem>) imagesList.visibleImages) {
          if (i.isSelected() == true) {
            ListItem item = i.albumSource;
            res.add(item);
          }
        }
      }
    }

    for (ListItem item : (ArrayList<ListItem>) res) {
      AppSettings.database.deleteAlbum(item.itemId);
    }

    if (showingImages == false) {
      refreshList();
      somethingList.invalidate();
    }
    else {
      reloadList2();
      imagesList.invalidate();
    }

    startDashboardRefresh();
  }

  /**
   * Clears the stored thumbnail of each chosen album and resets its in-memory source to id 0 with
   * no path, so the row draws without the old picture.
   */
  private void revertAlbumThumbnails() {
    ArrayList res;

    if (showingImages == false)
      res = somethingList.getCheckedItems();
    else {
      res = new ArrayList<>();
      synchronized(imagesList.visibleImages) {
        for (ThumbnailItem i : (ArrayList<ThumbnailItem>) imagesList.visibleImages) {
          if (i.isSelected() == true) {
            ListItem item = i.albumSource;
            res.add(item);
          }
        }
      }
    }

    for (ListItem listItem : (ArrayList<ListItem>) res) {
      SerializableItem albumItem = (SerializableItem) listItem;

      AppSettings.database.setAlbumThumbnail((ThumbnailItem) null, albumItem.itemId);
      albumItem.metadata.setSource(0, null);

      somethingList.invalidate();
    }
  }

  /**
   * Walks the filtered rows and acts on the checked ones. For each, it drops the cached bitmaps,
   * clears the stored tag thumbnail and resets the source, and it reloads the list once per
   * checked tag.
   */
  private void revertTagThumbnails() {
    for (ListItem listItem : (ArrayList<ListItem>) somethingList.items) {
      ListItem tagItem = listItem;
      if (tagItem.visible == true) {
        AppSettings.database.setTagThumbnail((ThumbnailItem) null, tagItem.itemId);
        // Bitmaps are dropped under the old source id, which has to happen before setSource resets
        // that id to 0.
        AppSettings.sessionHelper.removeBitmaps(tagItem.metadata.getSourceId());
        tagItem.metadata.setSource(0, null);

        refreshList();

        somethingList.invalidate();
      }
    }
  }

  /**
   * Opens SetTagsActivity for the selection with the images and their joined ids. Request code 14
   * has no branch in onActivityResult, so its result is passed on to super.
   */
  private void editImageTags() {
    selectedImages = imagesList.getSelected();
    if (selectedImages.size() != 0) {
      selectedImagesXml = AppSettings.database.joinImageIds(selectedImages);

      AppSettings.selectedTags = null;

      Intent intent = new Intent(this, SetTagsActivity.class);
      Bundle b = new Bundle();
      b.putSerializable("images", Utils.toSerializableList(selectedImages));
      b.putString("selectedIds", selectedImagesXml);
      b.putBoolean("showProgressDialog", true);
      intent.putExtras(b);
      startActivityForResult(intent, 14);
    }
  }

  /**
   * Snapshots the selection first, because finishing multi-select runs
   * CustomSortCallback.onDestroyActionMode, which deselects everything and resets actionMode and
   * actionModeType. The new mode and type are therefore set after finish, and the snapshot is
   * reselected.
   */
  private void switchToCustomSortMode() {
    imagesList.animateChanges = false;

    selectedImages = imagesList.getSelected();

    // change action mode
    actionMode.finish();
    actionMode = startSupportActionMode(customOrderCallback);

    // set selection mode
    actionModeType = ActionModeType.amtCustomSort;

    // select all the previously selected images
    for (ThumbnailItem imageItem : (ArrayList<ThumbnailItem>) selectedImages) {
      imageItem.setSelected(true);
    }

    // update the display
    updateCountTitle();

    refreshImageView();
    Toast.makeText(this, R.string.listOfImages_switchedToCustomOrderingMode, Toast.LENGTH_LONG).show();
  }

  /**
   * Same order as switchToCustomSortMode: finishing the custom-order mode clears the selection and
   * the mode fields, so the selection is snapshotted first and restored afterwards.
   */
  private void switchToMultiSelectMode() {
    imagesList.animateChanges = false;

    selectedImages = imagesList.getSelected();
    // change action mode
    actionMode.finish();
    actionMode = startSupportActionMode(customSortCallback);

    // set selection mode
    actionModeType = ActionModeType.amtMultiSelect;

    // select all the previously selected images
    for (ThumbnailItem imageItem : (ArrayList<ThumbnailItem>) selectedImages) {
      imageItem.setSelected(true);
    }

    // update the display
    updateCountTitle();

    refreshImageView();
    // If nothing was selected when switching, the new multi-select mode ends at once.
    finishActionIfNoImagesSelected();
    Toast.makeText(this, R.string.listOfImages_switchedToSelectMode, Toast.LENGTH_LONG).show();
  }

  /**
   * Starts a slideshow of one item's media. In FOLDERS it needs exactly one checked row, and other
   * list types go ahead. In the grid it takes the first selected folder's path or album's id, and
   * it returns when nothing is selected.
   */
  private void startSlideshow() {
    ArrayList selectedItems = somethingList.getCheckedItems();
    if (listMode != AppState.ViewCategory.FOLDERS || selectedItems.size() == 1) {
      String fn = "";
      int albumId = 0;
      int rating = 0;

      if (showingImages == false) {
        ListItem fua = (ListItem) selectedItems.get(0);
        albumId = fua.itemId;
        fn = fua.folderPath;
        if (listMode == AppState.ViewCategory.RATINGS)
          rating = ((IntValueItem) fua).value;
      }
      else {
        ThumbnailItem imageItem = imagesList.getFirstSelected();
        if (imageItem != null) {
          if (imageItem.kind == ThumbnailItem.MediaType.FOLDER) {
            fn = imageItem.folderSource.folderPath;
          }
          else if (imageItem.kind == ThumbnailItem.MediaType.ALBUM) {
            albumId = imageItem.albumSource.itemId;
          }
        }
        else {
          return;
        }
      }

      Bundle b = new Bundle();
      b.putBoolean("Slideshow", true);
      // The one item id fills the album, tag and protected-folder slots, so whichever the list
      // type reads gets it. The rating is filled only for rating rows, and there is no search.
      String sql = StringJoiner.buildImagesQuery(StringJoiner.getImageColumns(), listMode, fn, albumId, rating, albumId, albumId, null, -1, false, null);
      b.putString("NoThumbsSqlQuery", sql);

      Intent i = new Intent(this, ViewImageActivityNew.class);
      i.putExtras(b);
      startActivityWithPickExtra(i);
    }
  }

  /**
   * For each chosen folder: deletes its FolderData row, which holds any chosen thumbnail, resets
   * the in-memory source and drops its mediaIdGenerator entry. It then picks a fresh thumbnail for
   * the list's own row of that path.
   */
  private void revertFolderThumbnails() {
    ArrayList listItems;

    if (showingImages == false)
      listItems = somethingList.getCheckedItems();
    else {
      listItems = new ArrayList<>();
      synchronized(imagesList.visibleImages) {
        for (ThumbnailItem i : (ArrayList<ThumbnailItem>) imagesList.visibleImages) {
          if (i.isSelected() == true) {
            ListItem item = i.folderSource;
            listItems.add(item);
          }
        }
      }
    }

    for (Object obj : listItems) {
      ListItem item = (ListItem) obj;

      ImageDatabase pdb = AppSettings.database;
      String path = item.folderPath;
      if (pdb.ensureDatabaseOpen()) {
        // The path is bound as an argument, so quotes in a folder name need no escaping.
        pdb.database.execSQL("delete from FolderData where FullPath=?", new String[] { path });
      }
      item.metadata.setSource(0, item.metadata.getSourcePath());
      AppSettings.mediaIdGenerator.remove(item.folderPath);

      // In grid view the item is a grid entry's folderSource, so the list's own row for the same
      // path is looked up. That row is what the list draws.
      ListItem li = somethingList.findEntry(item.folderPath);

      if (li != null) {
        ImageDatabase pdb2 = AppSettings.database;
        if (pdb2.ensureDatabaseOpen()) {
          ImageDatabaseHelper.SharingUsageRecord folderRecord = AppSettings.database.getFolderData(li.folderPath);

          // A folder without images ends up with a null thumbnail path.
          if (folderRecord == null || folderRecord.count == 0) {
            li.metadata.setSource(0, li.metadata.getSourcePath());
            // With no stored data, the newest image by LastModifiedDate becomes the thumbnail
            // path, and the source id keeps the value set just above.
            Cursor cursor = pdb2.database.rawQuery("select FullPath, _ID from Image where Folder = ? order by LastModifiedDate desc limit 1",
                new String[] { li.folderPath });
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
              li.metadata.setSource(li.metadata.getSourceId(), cursor.getString(0));
            }
            else {
              li.metadata.setSource(li.metadata.getSourceId(), null);
            }
            cursor.close();
          }
          else {
            // The record's count field is looked up as an Image _ID. When a row is found, it gives
            // the list row both its source id and its path.
            Cursor cursor = pdb2.database.rawQuery("select FullPath, _ID from Image where _ID = ?", new String[] { Integer.toString(folderRecord.count) });
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
              // Two calls are needed: the first sets the id and keeps the old path, the second
              // keeps that new id and sets the path.
              li.metadata.setSource(cursor.getInt(1), li.metadata.getSourcePath());
              li.metadata.setSource(li.metadata.getSourceId(), cursor.getString(0));
            }
            cursor.close();
          }
        }
      }
    }

    somethingList.invalidate();
  }

  /**
   * Adds folders to the excluded list and rescans. In list view the checked rows are used, and
   * then the list reloads and the checked-rows mode ends. In the grid the selected entries'
   * folders are used and the grid reloads. FOLDERS with no checked row returns first, even in the
   * grid.
   */
  private void excludeFolders() {
    ArrayList listItems = somethingList.getCheckedItems();
    if (listMode == AppState.ViewCategory.FOLDERS && listItems.size() == 0)
      return;

    if (showingImages == false) {
      synchronized(somethingList.items) {
        ArrayList paths = new ArrayList<>();
        for (ListItem li : (ArrayList<ListItem>) somethingList.items) {
          if (li.visible) {
            paths.add(li.folderPath);
          }
        }
        AppSettings.database.addExcludedFolders(paths);
      }

      AppSettings.startFolderScanner(null, true);
      refreshList();
      finishSelectMode();
    }
    else {
      ArrayList<ThumbnailItem> selectedImages = imagesList.getSelected();

      ArrayList paths = new ArrayList<>();
      for (ThumbnailItem imageItem : selectedImages) {
        paths.add(imageItem.folderSource.folderPath);
      }

      AppSettings.database.addExcludedFolders(paths);

      AppSettings.startFolderScanner(null, true);
      reloadList2();
    }
  }

  /**
   * Hides the checked folders by putting a .nomedia file in each, or shows them again by deleting
   * it; the scan started then marks their media hidden or not (IsHiddenFile).
   */
  private void setFoldersHidden(boolean hide) {
    for (ListItem li : (ArrayList<ListItem>) somethingList.getCheckedItems()) {
      try {
        if (hide)
          SafFileUtils.createNoMediaFile(new File(li.folderPath));
        else
          SafFileUtils.deleteFile(new File(li.folderPath, ".nomedia"));
      }
      catch (FileNotFoundException e) {
        // A folder whose .nomedia file can't be made or removed is skipped, and the other folders
        // still get their change.
        e.printStackTrace();
      }
    }

    AppSettings.startFolderScanner(null, true);
    refreshList();
  }

  /**
   * Collects the paths of checked rows, or of the folders behind selected grid entries, and hands
   * them to StringJoiner.deleteFolders. This happens only when there is a path and isWriteDenied,
   * asked with an empty path, returns false.
   */
  private void deleteFolders() {

    ArrayList paths = new ArrayList<>();
    if (showingImages == false) {
      for (ListItem li : (ArrayList<ListItem>) somethingList.items) {
        if (li.visible) {
          paths.add(li.folderPath);
        }
      }
    }
    else {
      ArrayList<ThumbnailItem> selectedImages = imagesList.getSelected();
      for (ThumbnailItem imageItem : selectedImages) {
        paths.add(imageItem.folderSource.folderPath);
      }
    }

    if (paths.size() > 0) {
      if (StringJoiner.isWriteDenied(this, "") == false)
        StringJoiner.deleteFolders(paths, this);
    }
  }

  /**
   * Adds quick links in one of three ways. In nested browsing, the selected folders get link type
   * 5 at one level deeper. In other grids, the album ids of the selection are added only when an
   * album is among them. In list view, each checked row's path and its value or id are added.
   */
  private void addToQuickLinks() {
    ArrayList res = new ArrayList<>();
    ArrayList originalIds = new ArrayList<>();

    if (listMode == AppState.ViewCategory.NESTED_FOLDERS) {
      for (ThumbnailItem imageItem : (ArrayList<ThumbnailItem>) imagesList.visibleImages) {
        if (imageItem.isSelected()) {
          res.add(imageItem.folderSource.folderPath);
          // Opening the link later starts nested browsing one level below the level it was added
          // from.
          originalIds.add(nestedLevel + 1);
        }
      }

      StringJoiner.addQuickLinks(this, 5, res, originalIds);
      refreshList();

    }
    else if (showingImages) {
      boolean isAlbums = false;
      for (ThumbnailItem imageItem : (ArrayList<ThumbnailItem>) imagesList.visibleImages) {
        if (imageItem.isSelected()) {
          originalIds.add(imageItem.albumSource.itemId);
          if (imageItem.kind == ThumbnailItem.MediaType.ALBUM)
            isAlbums = true;
        }
      }

      if (isAlbums) {
        StringJoiner.addQuickLinks(this, dialogHelper.getItemType(), null, originalIds);
      }
    }
    else {
      for (ListItem item : (ArrayList<ListItem>) somethingList.items) {
        if (item.visible) {
          res.add(item.folderPath);
          // Value rows, such as ratings, link by their value. Other rows link by their item id.
          originalIds.add(item instanceof IntValueItem ? ((IntValueItem) item).value : item.itemId);
        }
      }

      if (listMode != AppState.ViewCategory.NESTED_FOLDERS) {
        StringJoiner.addQuickLinks(this, dialogHelper.getItemType(), res, originalIds);
      }
    }
  }

  /**
   * Builds one ExportItem per checked row, or per selected grid entry, and lets
   * ShortcutViewTypeDialogFragment create the shortcuts. Nothing opens when the list is empty.
   */
  private void createShortcut() {
    ArrayList res = new ArrayList<>();

    if (showingImages == false) {
      for (ListItem item : (ArrayList<ListItem>) somethingList.items) {
        if (item.visible) {
          ExportItem exportItem = new ExportItem();
          res.add(exportItem);

          exportItem.item = item;
          exportItem.id = item.itemId;
          exportItem.path = item.folderPath;
          exportItem.name = item.subtitle;
          if (item instanceof IntValueItem) {
            exportItem.rating = ((IntValueItem) item).value;
          }
          exportItem.thumbnailPath = item.metadata.getSourcePath();
          exportItem.type = dialogHelper.getViewType();
        }
      }
    }
    else {
      ArrayList<ThumbnailItem> selectedImages = imagesList.getSelected();
      for (ThumbnailItem imageItem : selectedImages) {
        ExportItem exportItem = new ExportItem();
        res.add(exportItem);

        if (imageItem.kind == ThumbnailItem.MediaType.FOLDER) {
          exportItem.item = imageItem.folderSource;
          exportItem.path = imageItem.folderSource.folderPath;
          exportItem.name = imageItem.folderSource.subtitle;
          exportItem.thumbnailPath = imageItem.folderSource.metadata.getSourcePath();
          // A folder taken from the grid opens one level below the current nested level.
          exportItem.nestedLevel = nestedLevel + 1;
        }
        else if (imageItem.kind == ThumbnailItem.MediaType.ALBUM) {
          exportItem.item = imageItem.albumSource;
          exportItem.id = imageItem.albumSource.itemId;
          exportItem.name = imageItem.albumSource.subtitle;
          exportItem.thumbnailPath = imageItem.albumSource.metadata.getSourcePath();
        }

        // Grid entries get type 5 for folders and 2 for everything else, where list rows take
        // their type from the helper.
        exportItem.type = imageItem.kind == ThumbnailItem.MediaType.FOLDER ? 5 : 2;
      }
    }

    if (res.size() > 0) {
      ShortcutViewTypeDialogFragment.newInstance(res).show(getFragmentManager(), "shortcut view type");
    }
  }

  /**
   * Copying asks first when any selected item is out of sync (inSync 0). Dialog 41's Yes then
   * opens the picker. Otherwise the picker opens at once in copy mode.
   */
  private void copyImages() {
    selectedImages = imagesList.getSelected();

    if (selectedImages.size() == 0) {
      return;
    }

    // if we have out of sync images warn the user
    boolean hasOutOfSync = false;
    for (ThumbnailItem imageItem : (ArrayList<ThumbnailItem>) selectedImages) {
      if (imageItem.inSync.intValue() == 0) {
        hasOutOfSync = true;
        break;
      }
    }

    if (hasOutOfSync) {
      showDialog(41);
      return;
    }

    openFolderPicker(true);
  }

  /**
   * Only plain media entries (ThumbnailItem.MediaType.IMAGE) are flipped; folder and album entries keep their
   * state. Only the flipped entries are redrawn.
   */
  private void invertSelection() {
    selectedImages = imagesList.getSelected();
    actionModeType = ActionModeType.amtMultiSelect;

    ArrayList<ThumbnailItem> changedImages = new ArrayList<>();

    synchronized(imagesList.visibleImages) {
      for (ThumbnailItem i : (ArrayList<ThumbnailItem>) imagesList.visibleImages) {
        if (i.kind == ThumbnailItem.MediaType.IMAGE) {
          i.setSelected(!i.isSelected());
          changedImages.add(i);
        }
      }
    }

    updateActionMenuItems();
    updateCountTitle();
    finishActionIfNoImagesSelected();
    imagesList.invalidate();
    // Only the flipped entries are redrawn by invalidateItems, beyond the plain invalidate above.
    StringJoiner.invalidateItems(changedImages, imagesList);
  }

  /**
   * Refreshes the action mode title for the running mode. Both grid modes show selected over
   * visible media, and the checked-rows mode shows checked over filtered rows.
   */
  private void updateActionMode() {
    if (actionModeType == ActionModeType.amtCustomSort) {
      updateCountTitle();
    }
    else if (actionModeType == ActionModeType.amtMultiSelect) {
      updateCountTitle();
    }
    else if (actionModeType == ActionModeType.amtPickFolder) {
      updateActionTitle();
    }
  }

  /**
   * Opens the image at position i. If the image is a video and the video
   * information setting is on, an information dialog is shown first.
   * 
   * @param i
   *          Indicates which image was selected (1 based)
   * @param doStartSlideshow
   *          True starts a slideshow from the image
   */
  private void onImageClick(int i, final boolean doStartSlideshow) {
    // The position i is 1-based, so i - 1 indexes visibleImages.
    ThumbnailItem imageItem = (ThumbnailItem) imagesList.visibleImages.get(i - 1);

    if (imageItem != null) {
      if (imageItem.isVideo()) {
        if (AppSettings.showVideoInfo == true) {
          final int currentIndex = i;
          MessageDialog dlg = (MessageDialog) MessageDialog.newInstance(AppSettings.getString(R.string.general_information), AppSettings.getString(R.string.listOfImages_clickOnVideoThumbPlaysVideo));
          if (dlg != null) {
            // Pressing OK opens the same item with the same slideshow flag through
            // VideoThumbClick.
            dlg.setPositiveButton(R.string.general_ok, new VideoThumbClick(this, currentIndex, doStartSlideshow), true);

            dlg.show(getSupportFragmentManager(), "clickOnVideoThumb");
          }
        }
        else {
          openImage(i, doStartSlideshow);
        }
      }
      else {
        openImage(i, doStartSlideshow);
      }
    }
  }

  /**
   * Favorite 1 marks and favorite 0 unmarks the selection. This runs as ImageTask operation 11
   * behind dialog 46, and onTaskFinished(46) reloads the grid.
   */
  private void setImagesFavorite(int favorite) {
    ArrayList selectedImages = imagesList.getSelected();

    if (selectedImages.size() == 0) {
      return;
    }

    progressMax = selectedImages.size();

    runningTask = new ImageTask(this, 46, 11);
    runningTask.images = selectedImages;
    runningTask.favorite = favorite;
    runningTask.execute();
  }

  /**
   * Before writing metadata into files with sidecars on, it looks through each selected file's
   * folder for two non-XMP files sharing a base name where one of them is selected. If it finds
   * one, dialog 42 asks first. Otherwise the save task starts.
   */
  static void saveMetadataIfNoDuplicates(ListOfSomethingActivity activity) {
    ArrayList<String> parentFolders = new ArrayList<>();
    ArrayList<String> paths = new ArrayList<>();

    activity.selectedImages = activity.imagesList.getSelected();
    for (ThumbnailItem imageItem : (ArrayList<ThumbnailItem>) activity.selectedImages) {

      // Base names of the selected files, without extension. A clash only counts when it involves
      // one of these names.
      paths.add(StringJoiner.getFileNameWithoutExtension(imageItem.path));

      File f = new File(imageItem.path);
      String parentFolder = f.getParent();
      if (parentFolders.indexOf(parentFolder) == -1) {
        parentFolders.add(parentFolder);
      }
    }

    ArrayList<String> folderFileNames = new ArrayList<>();
    boolean doesContainFilesWithSameFileNames = false;
    for (String parentFolder : parentFolders) {
      File f2 = new File(parentFolder);
      File[] files = f2.listFiles();
      // File.listFiles returns null for a missing or unreadable folder, and such folders are
      // skipped.
      if (files == null) {
        continue;
      }
      for (File file : files) {
        if (file.isDirectory()) {
          continue;
        }

        String fn = StringJoiner.getFileNameWithoutExtension(file.getAbsolutePath());
        String extension = StringJoiner.getExtension(file.getAbsolutePath());

        if (extension != null) {
          extension = extension.toUpperCase();

          // With sidecarForJpeg off, JPG, JPEG and TIFF files are left out. For example, IMG1.JPG
          // next to IMG1.CR2 then doesn't count, but with it on the second IMG1 is a clash.
          boolean isImage = (extension.equals("JPG") || extension.equals("JPEG") || extension.equals("TIFF"));

          if (AppSettings.useSidecarFiles) {
            if (AppSettings.sidecarForJpeg || isImage == false) {
              if (extension.toUpperCase().equals("XMP") == false) {
                if (folderFileNames.indexOf(fn) == -1) {
                  folderFileNames.add(fn);
                }
                else {
                  if (paths.indexOf(fn) != -1) {
                    doesContainFilesWithSameFileNames = true;
                    // The break leaves only this folder's file loop. The outer loop still runs,
                    // but the flag stays true.
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }

    if (doesContainFilesWithSameFileNames == true) {
      activity.showDialog(42);
    }
    else {
      activity.startSaveTask(activity.imagesList.getSelected());
    }
  }

  /**
   * With clearLists, both views' lists are emptied and the list's drawing row is resized. Then the
   * helper reloads the rows, the title updates, the drawer closes and the navigation items
   * refresh.
   */
  private void reloadList(boolean clearLists) {
    if (clearLists) {
      imagesList.allImages.clear();
      imagesList.visibleImages.clear();
      somethingList.allItems.clear();
      somethingList.items.clear();
      initDrawerLayout();
    }


    if (dialogHelper != null) {
      dialogHelper.refreshView(true);
      refreshList();
    }

    updateTitle();

    drawerLayout.closeDrawer(leftDrawer);

    refreshNavItems();
  }

  /**
   * Sets only media entries, so folder and album entries keep their state. It is called by the
   * grid callbacks to clear the selection when a mode ends.
   */
  private void setAllImagesSelected(boolean b) {
    synchronized(imagesList.visibleImages) {
      ArrayList<ThumbnailItem> changedImages = new ArrayList<>();
      for (ThumbnailItem i : (ArrayList<ThumbnailItem>) imagesList.visibleImages) {
        if (i.kind == ThumbnailItem.MediaType.IMAGE) {
          if (i.isSelected() != b)
            changedImages.add(i);

          i.setSelected(b);
        }
      }
      StringJoiner.invalidateItems(changedImages, imagesList);
    }
  }

  /**
   * Selecting or deselecting all puts the screen in multi-select state and updates the menus and
   * the title. Deselecting all ends the mode through finishActionIfNoImagesSelected.
   */
  private void selectAllImages(boolean b) {
    selectedImages = imagesList.getSelected();
    actionModeType = ActionModeType.amtMultiSelect;

    setAllImagesSelected(b);

    updateActionMenuItems();
    updateCountTitle();
    finishActionIfNoImagesSelected();

    imagesList.invalidate();
  }

  /**
   * Returns the index of each selected item, the row id that SortTask matches to reselect items
   * after a reload. A null list gives an empty result.
   */
  private static ArrayList getSelectedImageIds(ArrayList array) {
    ArrayList res = new ArrayList<>();

    if (array != null) {
      for (ThumbnailItem item : (ArrayList<ThumbnailItem>) array) {
        if (item.isSelected() == true) {
          res.add(item.index);
        }
      }
    }

    return res;
  }

  /**
   * Lets back through again and always returns true.
   */
  static boolean enableBack(ListOfSomethingActivity activity) {
    activity.allowBack = true;
    return true;
  }

  /**
   * Ids of the rows whose visible (checked) flag is set. A null list gives an empty result.
   */
  static ArrayList getCheckedFolderIds(ArrayList array) {
    ArrayList res = new ArrayList<>();

    if (array != null) {
      for (ListItem item : (ArrayList<ListItem>) array) {
        if (item.visible == true) {
          res.add(item.itemId);
        }
      }
    }

    return res;
  }

  final ArrayList getCheckedFolderPaths(ArrayList array) {
    ArrayList res = new ArrayList<>();

    // Paths are kept only for the folder list, and other list types retain an empty list.
    if (listMode != AppState.ViewCategory.FOLDERS || array == null)
      return res;

    for (ListItem item : (ArrayList<ListItem>) array) {
      if (item.visible == true) {
        res.add(item.folderPath);
      }
    }

    return res;
  }

  /**
   * Without the purchase unlocked it shows the upgrade dialog. Otherwise it joins the ids of items
   * with a GPS coordinate and opens the map with them, flagged when the list is of protected
   * folders. With none, it shows a toast.
   */
  private void showImagesOnMap(ArrayList images) {
    if (app.billing.PurchaseCache.isUnlocked() == false) {
      StringJoiner.showUpgradeDialog(this);
    }
    else {
      StringBuilder imageIds = new StringBuilder(1000);
      String mapIds = null;
      synchronized(imagesList.visibleImages) {
        for (ThumbnailItem i : (ArrayList<ThumbnailItem>) images) {
          // Either coordinate being non-null is enough. For ids 4 and 9 the result is "4,9".
          if (i.scaleY != null || i.scaleX != null) {
            imageIds.append(i.index);
            imageIds.append(",");
          }

          // This is recomputed on each pass, so after the loop it holds every id without the
          // trailing comma, or null if none was added.
          mapIds = imageIds.length() > 0 ? imageIds.substring(0, imageIds.length() - 1) : null;
        }
      }

      if (mapIds == null) {
        Toast.makeText(this, R.string.mapActivity_noImagesWithGPS, Toast.LENGTH_LONG).show();
      }
      else {
        ListOfSomethingLauncher.startMap(this, mapIds, launchMode, listMode == AppState.ViewCategory.PROTECTED_FOLDERS ? true : false);
      }
    }
  }

  /**
   * Removing the child and adding it back at index 0 makes it draw beneath its siblings. A child
   * without a parent is left alone.
   */
  public static void sendViewToBack(final View child) {
    final ViewGroup parent = (ViewGroup) child.getParent();
    if (null != parent) {
      parent.removeView(child);
      parent.addView(child, 0);
    }
  }

  /**
   * No drawer for camera model, search or places lists, or for a screen opened from a search.
   */
  public final boolean isDrawerPermitted() {
    return listMode == AppState.ViewCategory.CAMERA_MODEL || listMode == AppState.ViewCategory.SEARCH || fromSearch || listMode == AppState.ViewCategory.PLACES ? false : true;
  }

  /**
   * Shown only in picker mode. A null path shows the prompt to pick a folder.
   */
  public final void updatePathText() {
    if (pickFolderMode == true) {
      TextView tv = pathTextView;
      if (folderPath != null) {
        tv.setText(folderPath);
      }
      else {
        tv.setText(R.string.listOfImages_selectFolderToCopyTo2);
      }
    }
  }

  /**
   * Redraws whichever view is up and refreshes the action mode title.
   */
  public final void refreshCurrent() {
    if (showingImages)
      imagesList.invalidate();
    else
      somethingList.invalidate();

    updateActionMode();
  }

  /**
   * Starts the checked-rows mode only when no action mode is running, and gives it the helper's
   * menu for the current checked count.
   */
  public final void startCopyMode() {
    if (actionMode == null) {
      actionMode = startSupportActionMode(pickFolderCallback);
      actionModeType = ActionModeType.amtPickFolder;
      updateActionTitle();
      dialogHelper.updateActionMenu(countCheckedFolders(), actionMode, somethingList.getCheckedItems());
    }
  }

  /**
   * Clears the pressed highlight in both views.
   */
  public final void onNavigationReady() {
    somethingList.selectedIndex = -1;
    imagesList.selectedIndex = -1;
    somethingList.invalidate();
    imagesList.invalidate();
  }

  /**
   * Receives task progress from ImageTask.onProgressUpdate, which checks first that the dialog
   * exists.
   */
  public final void onActionComplete(int progress) {
    ProgressDialog pd = progressDialog2;
    pd.setProgress(progress);
  }

  /**
   * Action types 1 and 2 reload the list and the dashboard. Any other type only shows the message,
   * and only when one is given.
   */
  public final void onActionComplete(int actionType, String message) {
    switch (actionType) {
      case 1:
      case 2:
        refreshList();
        startDashboardRefresh();
        break;
    }

    if (message != null) {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * With the external player setting on, a video goes to playVideo: protected videos (storageType
   * 1) by the file path built from pathTag, others by their own path. Everything else opens in the
   * viewer at this item.
   */
  public final void openImage(int i, boolean doStartSlideshow) {
    ThumbnailItem imageItem = (ThumbnailItem) imagesList.visibleImages.get(i - 1);
    if (imageItem.isVideo() && AppSettings.useExternalPlayer == true) {
      if (imageItem.storageType == 1) {
        String fn = StringJoiner.getProtectedFilePath(imageItem.pathTag);
        StringJoiner.playVideo(this, fn);
      }
      else {
        StringJoiner.playVideo(this, imageItem.path);
      }
    }
    else {
      Bundle b = new Bundle();
      b.putString("ImagePath", imageItem.path);
      b.putBoolean("Slideshow", doStartSlideshow);
      startViewer(b, null);
    }
  }

  /**
   * Opens the viewer on the grid's own media (its query, list extras and recycle bin flag), or on
   * those of them whose row ids onlyIds lists when it isn't null.
   */
  private void startViewer(Bundle b, String onlyIds) {
    String sql = StringJoiner.buildImagesQuery(StringJoiner.getImageColumns(), listMode, folderPath, albumId, ratingFilter, tagId, protectedFolderId, searchText, searchType, fromSearch, getSortKey());
    // For example, "... where X order by Date" with ids "3,7" becomes "... where X and _ID in
    // (3,7) order by Date". A query without " order by " is left unchanged.
    if (onlyIds != null)
      sql = sql.replace(" order by ", " and _ID in (" + onlyIds + ") order by ");
    b.putString("NoThumbsSqlQuery", sql);
    StringJoiner.putListExtras(b, listMode, folderPath, albumId, protectedFolderId, ratingFilter, tagId);
    // media of the recycle bin is shown without the viewer's file actions
    b.putBoolean("isRecycleBin", listMode == AppState.ViewCategory.RECYCLE_BIN);

    // Request code 6, where RESULT_OK marks the grid for reloading on resume.
    Intent intent = new Intent(this, ViewImageActivityNew.class);
    intent.putExtras(b);
    startActivityForResult(intent, 6);
  }

  /**
   * In the grid it sets icons from the session settings on whichever of these items the menu has.
   * In list view the helper sets the icons.
   */
  public final void addExtraMenuItems(Menu menu) {
    if (showingImages) {
      MenuItem fmi = menu.findItem(R.id.sortMenuItem);
      if (fmi != null)
        fmi.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.sortIcon));

      MenuItem qlmi = menu.findItem(R.id.multiselectMenuItem);
      if (qlmi != null)
        qlmi.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.multiselectIcon));

      MenuItem mi_newAlbum = menu.findItem(R.id.newAlbumMenuItem);
      if (mi_newAlbum != null)
        mi_newAlbum.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.addIcon));

      MenuItem mi_pickFolderOK = menu.findItem(R.id.pickFolderOKMenuItem);
      if (mi_pickFolderOK != null)
        mi_pickFolderOK.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.okIcon));

      MenuItem mi_pickFolderCancel = menu.findItem(R.id.pickfolderCancelMenuItem);
      if (mi_pickFolderCancel != null)
        mi_pickFolderCancel.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.cancelIcon));

      MenuItem mi_createFolder = menu.findItem(R.id.createFolderMenuItem);
      if (mi_createFolder != null)
        mi_createFolder.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.addIcon));
    }
    else {
      dialogHelper.updateMenuIcons(this, menu);
    }
  }

  /**
   * While rows are being checked, a tap toggles the row and the mode may end when none is left.
   * Otherwise the row opens in the grid. Either way the title and the helper's menu refresh.
   */
  public final void onItemClick(ListItem fua) {
    if (actionModeType == ActionModeType.amtPickFolder) {
      fua.visible = !fua.visible;
      finishActionIfNoFoldersSelected();
      somethingList.invalidate();
    }
    else {
      switchToView(fua, null, true);
    }

    updateActionTitle();
    if (dialogHelper != null)
      dialogHelper.updateActionMenu(countCheckedFolders(), actionMode, somethingList.getCheckedItems());
  }

  public final void openFolder(ListItem fua, AppState.ViewCategory listMode) {
    switchToView(fua, listMode, true);
  }

  /**
   * Tagging runs as ImageTask operation 7 behind dialog 31. The tags arrive as one comma-separated
   * string.
   */
  public final void startTaggingTask(String tags, ArrayList images) {
    runningTask = new ImageTask(this, 31, 7);
    runningTask.tagImages = images;
    runningTask.tags = tags;
    runningTask.execute();
  }

  /**
   * Deletes folders as operation 8 behind dialog 19. onTaskFinished(19) rescans, reloads and ends
   * the checked-rows mode.
   */
  public final void startAsyncTask(ArrayList selectedItems) {
    progressMax = selectedItems.size();

    runningTask = new ImageTask(this, 19, 8);
    runningTask.items = selectedItems;
    runningTask.execute();
  }

  /**
   * Moves media into the given protected folder as operation 1 behind dialog 25.
   */
  public final void protectImages(ArrayList selectedImages, int protectedFolderId) {
    progressMax = selectedImages.size();

    runningTask = new ImageTask(this, 25, 1);
    runningTask.images = selectedImages;
    runningTask.protectedFolderId = protectedFolderId;
    runningTask.execute();
  }

  /**
   * Posted so the refresh runs on the UI thread even when the caller is a worker.
   */
  public final void postRefresh(boolean inBackground) {
    Handler h = uiHandler;
    if (h != null) {
      h.post(new ScrollRunnable(this, inBackground));
    }
  }

  /**
   * Handles a grid tap. With no action mode the item opens, or in a pick launch its path goes back
   * to MainActivity once it matches the requested image or video type. In multi-select or custom
   * sort the tap toggles the item, and a background tap toggles a range. Returns true when a
   * toggle happened.
   */
  public final boolean onTouchSelect(MotionEvent e, boolean inBackground) {
    boolean redrawWholeScreen = false;
    if (actionModeType == ActionModeType.amtNone) {
      // getIndexAt gives a 1-based position, or -1 when the touch misses every item.
      int oi = imagesList.getIndexAt((int) e.getX(), (int) e.getY());
      if (oi != -1) {
        // A normal launch opens the item. Any other launch mode is a pick, where the tapped item
        // is the answer.
        if (launchMode == defaultMode) {
          onImageClick(oi, false);
        }
        else {
          ThumbnailItem selectedItem = (ThumbnailItem) imagesList.visibleImages.get(oi - 1);

          if (selectedItem == null)
            return true;

          Intent i = new Intent(this, MainActivity.class);
          // A picker asking for images refuses videos, and the check below makes one asking for
          // videos refuse images. Both return false and keep the screen open.
          if (selectedItem.isVideo() && AppSettings.requestedMimeType != null && AppSettings.requestedMimeType.equals("image/*")) {
            Toast.makeText(this, R.string.general_errorPleaseSelectImage, Toast.LENGTH_LONG).show();
            return false;
          }

          if (!selectedItem.isVideo() && AppSettings.requestedMimeType != null && AppSettings.requestedMimeType.equals("video/*")) {
            Toast.makeText(this, R.string.general_errorPleaseSelectVideo, Toast.LENGTH_LONG).show();
            return false;
          }

          // The picked path travels through AppSettings.pickedImagePath. The intent brings the
          // existing MainActivity to the top instead of starting a new one.
          AppSettings.pickedImagePath = selectedItem.path;

          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivityWithPickExtra(i);

          // The picker screen closes once it has handed its result on.
          finish();
        }
      }
    }
    else if (actionModeType == ActionModeType.amtMultiSelect || actionModeType == ActionModeType.amtCustomSort) {
      int i = imagesList.getIndexAt((int) e.getX(), (int) e.getY());
      ArrayList selectedImages = new ArrayList<>();
      if (i != -1) {
        ThumbnailItem imageItem = (ThumbnailItem) imagesList.visibleImages.get(i - 1);
        ThumbnailItem selectedItem = imagesList.getFirstSelected();

        // only items of the same type as the current selection can be selected
        if (selectedItem == null || imageItem.kind == selectedItem.kind) {
          // Selection is limited to the kind of the first selected item. The direction compares
          // the last 0-based position with this one, for example last 2 and tap i = 6 gives 1.
          int direction = lastClickedIndex > (i - 1) ? -1 : 1;

          // A range is toggled only for a background tap that keeps the previous direction, or
          // starts one. Continuing the example, positions 3, 4 and 5 flip.
          if (inBackground == true && lastClickedIndex != -1 && (direction == lastSelectDirection || lastSelectDirection == 0)) {
            lastSelectDirection = direction;
            int s = lastClickedIndex + direction;

            while ((direction == 1 && s <= (i - 1)) || (direction == -1 && s >= (i - 1))) {
              // A range end past the list's size is skipped, not indexed.
              if (s < imagesList.visibleImages.size()) {
                ThumbnailItem otherImageItem = (ThumbnailItem) imagesList.visibleImages.get(s);
                otherImageItem.setSelected(!otherImageItem.isSelected());
                selectedImages.add(otherImageItem);
              }

              s += direction;
            }

            StringJoiner.invalidateItems(selectedImages, imagesList);
          }
          else {
            // A plain tap, or one reversing the direction, flips just this item and ends the
            // range.
            imageItem.setSelected(!imageItem.isSelected());
            lastSelectDirection = 0;
          }

          // Stored 0-based, as the range code above expects.
          lastClickedIndex = i - 1;
          redrawWholeScreen = true;
        }
        imagesList.invalidate();
      }
      updateCountTitle();

      if (actionModeType == ActionModeType.amtMultiSelect) {
        finishActionIfNoImagesSelected();
        updateActionMenuItems();
      }
    }
    // Clears the pressed highlight after any tap.
    imagesList.selectedIndex = -1;
    imagesList.invalidate();
    return redrawWholeScreen;
  }

  /**
   * Goes one level deeper with the given text as folderPath. It pushes the scroll offset for back
   * to pop, clears the highlight and reloads the grid.
   */
  public final boolean applySearch(String query) {
    nestedLevel++;
    navigationStack.add(imagesList.getScrollY());
    imagesList.selectedIndex = -1;
    folderPath = query;

    reloadList2();

    updateTitle();
    updatePathText();
    return true;
  }

  /**
   * In list view the mode goes to the helper, the rows are sorted, filtered, scrolled to the top
   * and saved, and a custom mode starts dragging. In the grid, saveSortOrder stores and applies
   * the mode, followed by a full relayout.
   */
  public final void onSortSelected(int sortType) {
    if (showingImages == false) {
      dialogHelper.setListMode(AppState.SortMode.values()[sortType]);
      sortFolderList();
      updateFolderFilter();
      somethingList.scrollTo(0, 0);
      somethingList.invalidate();
      StringJoiner.saveSettings((Context) this);
      // With the custom order the folders are dragged into place, then saved or cancelled from
      // the action mode.
      if (actionMode == null && (sortType == AppState.SortMode.sbCustomSortAscending.ordinal() || sortType == AppState.SortMode.sbCustomSortDescending.ordinal())) {
        // Rows are dragged into place while this mode runs. Saving or cancelling it re-sorts the
        // list.
        actionMode = startSupportActionMode(new FoldersCustomOrderCallback(this));
        actionModeType = ActionModeType.amtCustomSort;
      }
    }
    else {
      saveSortOrder(sortType, null);
      refreshImageView();
    }
  }

  public final void onTaskFinished(int actionType, String message) {
    // Dispatches on the dialog id the task was started with. removeDialog discards each progress
    // dialog, so the next showDialog builds it anew with the current progressMax and message.
    if (actionType == 19) {
      if (progressDialogShown == true) {
        removeDialog(19);
      }

      // A null message means success, which shows the generic finished text. Otherwise the error
      // text is shown.
      Toast.makeText(
          this,
          message == null ? getResources().getString(R.string.listOfFolders_finishedDeletingFolder) : message,
          Toast.LENGTH_LONG).show();

      // The rescan lets deleted folders drop out before the list reloads.
      AppSettings.startFolderScanner(null, true);

      refreshList();
      finishSelectMode();
    }
    else if (actionType == 31) {
      if (progressDialogShown == true) {
        removeDialog(31);
      }

      Toast.makeText(this, getResources().getString(R.string.listOfImages_finishedTaggingMedia), Toast.LENGTH_LONG).show();

      // The refresh runs later, through the handler, once this callback has returned.
      Handler h = uiHandler;
      if (h != null) {
        h.post(new PostTaggingRunnable(this));
      }

      foldersChanged = true;
      startDashboardRefresh();
    }
    else if (actionType == 29) {
      if (progressDialogShown == true) {
        removeDialog(29);
      }

      Toast.makeText(this, getResources().getString(R.string.listOfImages_finishedRatingMedia), Toast.LENGTH_LONG).show();
      reloadList2();
      foldersChanged = true;
      startDashboardRefresh();
    }
    else if (actionType == 26) {
      if (progressDialogShown == true) {
        removeDialog(26);
      }

      Toast.makeText(this, getResources().getString(R.string.listOfImages_finishedRotatingImages), Toast.LENGTH_LONG).show();
      imagesList.invalidate();
    } else if (actionType == 46) {
      if (progressDialogShown == true) {
        removeDialog(46);
      }

      Toast.makeText(this, getResources().getString(R.string.listOfImages_finishedMakingUnmakingFavorite), Toast.LENGTH_LONG).show();
      reloadList2();

    }
    else if (actionType == 27) {
      if (progressDialogShown == true) {
        removeDialog(27);
      }

      Toast.makeText(this, message == null ? getResources().getString(R.string.listOfImages_finishedCopyingMedia) : message, Toast.LENGTH_LONG).show();

      AppSettings.startFolderScanner(null);
      reloadList2();
      imagesList.invalidate();

      foldersChanged = true;
    }
    else if (actionType == 25) {
      if (progressDialogShown == true) {
        removeDialog(25);
      }

      Toast.makeText(this, message == null ? getResources().getString(R.string.listOfImages_finishedProtectingMedia) : message, Toast.LENGTH_LONG).show();
      reloadList2();

      // Protecting always ends with a warning about protected files. commitAllowingStateLoss lets
      // it be added even after the activity's state was saved.
      String m = AppSettings.getString(R.string.general_warning);
      androidx.fragment.app.DialogFragment warningDlg = MessageDialog.newInstance(m, AppSettings.getString(R.string.prefs_warning_you_have_protected_files));
      if (warningDlg != null) {
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(warningDlg, "warning_unprotect");
        ft.commitAllowingStateLoss();
      }
    }
    else if (actionType == 28) {
      if (progressDialogShown == true) {
        removeDialog(28);
      }

      Toast.makeText(this, message == null ? getResources().getString(R.string.listOfImages_finishedUnprotectingMedia) : message, Toast.LENGTH_LONG).show();
      reloadList2();
    }
    else if (actionType == 30) {
      if (progressDialogShown == true) {
        removeDialog(30);
      }

      Toast.makeText(this, message == null ? getResources().getString(R.string.listOfImages_finishedDeletingMedia) : message, Toast.LENGTH_LONG).show();
      reloadList2();
      // The folder list is marked for reload only when deleting reported no error.
      if (message == null) {
        foldersChanged = true;
      }
    }
    else if (actionType == 37) {
      if (progressDialog2 != null) {
        removeDialog(37);
      }

      Toast.makeText(this, message == null ? getResources().getString(R.string.listOfImages_finishedSavingMetadata) : message, Toast.LENGTH_LONG).show();

      // After metadata is written into the files, the grid reloads and a folder scan starts.
      reloadList2();
      AppSettings.startFolderScanner(null);
    }
    else if (actionType == 38) {
      if (progressDialogShown == true) {
        removeDialog(38);
      }

      if (message != null) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
      reloadList2();
    }

  }

  /**
   * Used by onCreate for retained images, which can arrive before the grid's first layout.
   */
  public final void queueResults(ArrayList images) {
    if (imagesList.layoutDone == true) {
      postResults(images);
    }
    else {
      pendingResults = images;
    }
  }

  /**
   * Starts the folder screen as a picker. Request code 9 copies and 10 moves, and onActivityResult
   * runs the copy or move on the folder it returns.
   */
  public final void openFolderPicker(boolean copy) {
    String sourcePath = AppSettings.lastCopyFolder;

    // if a folder was picked before then start the picker at its index
    ListOfSomethingLauncher.startFoldersWithOptions(this, launchMode, true, copy ? 9 : 10, false);
  }

  /**
   * Stores the mode as the global sort type, and with per-folder sorting also in this item's
   * Sorting row, together with any manual order. Then it re-sorts the grid and scrolls to the top.
   */
  public final void saveSortOrder(int sortType, String customOrder) {
    for (ThumbnailItem item : (ArrayList<ThumbnailItem>) imagesList.allImages) {
      item.cacheKeyN = null;
    }

    // The global setting is saved even when a per-folder row is written too, so items without a
    // row of their own follow it.
    AppSettings.sortType = sortType;
    StringJoiner.saveSettings((Context) this);
    // Reset so the next getOpenType call resolves the new sort (and the row written below)
    // instead of the cached value.
    openType = AppState.SortMode.sbNone.ordinal();

    if (AppSettings.perFolderSorting) {
      int itemValue = StringJoiner.getItemValue(listMode, albumId, protectedFolderId, ratingFilter, tagId);
      String currentFolder = StringJoiner.getItemPath(listMode, folderPath);

      final ImageDatabase pdb = AppSettings.database;
      final int itemType = StringJoiner.getItemType(listMode);
      final int dbSortType = StringJoiner.toDbSortType(AppState.SortMode.values()[sortType]);

      if (pdb.ensureDatabaseOpen()) {
        // An existing row for the type, path and value is updated, and otherwise one is inserted,
        // so each item keeps one row.
        ImageDatabaseHelper.ThumbnailRecord sr = pdb.getSortSettings(itemType, currentFolder, itemValue);

        ContentValues values = new ContentValues();
        values.put("ItemType", itemType);
        values.put("FullPath", currentFolder);
        values.put("ItemValue", itemValue);
        values.put("SortType", dbSortType);
        if (customOrder != null) {
          values.put("ManualSortOrder", customOrder);
        }

        if (sr == null) {
          pdb.database.insert("Sorting", null, values);
        }
        else {
          // The row's id is taken from the record's imageId field.
          pdb.database.update("Sorting", values, "_ID=" + sr.imageId, null);
        }
      }
    }

    // applySort runs after openType was reset, so getOpenType resolves the setting just written.
    applySort();

    imagesList.scrollTo(0, 0);
    imagesList.invalidate();
  }

  public final void exportBackup(String path) {
    // Builds the whole backup as XML in memory: each album's id, name, parent and filter flag,
    // then either its smart rules as CDATA or its image paths. Names and paths are HTML-encoded.
    StringBuilder s = new StringBuilder(20000);
    s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    s.append("<backup>");
    s.append("<albums>");

    ArrayList results = AppSettings.database.getAlbums("");
    for (int i = 0; i < results.size(); i++) {
      PhotoDatabase.AlbumInfo row = (PhotoDatabase.AlbumInfo) results.get(i);
      // An album of type 1 is written with isSmart="1", and every other type with "0".
      s.append("<album isSmart=\"" + (row.type == 1 ? "1" : "0") + "\">");
      s.append("<id>" + row.id + "</id>");
      s.append("<name>" + TextUtils.htmlEncode(row.name) + "</name>");
      s.append("<parentId>" + row.parentId + "</parentId>");
      s.append("<filterOnlyParentImages>" + (row.filterFlag == 1 ? "1" : "0") + "</filterOnlyParentImages>");

      if (row.type == 1) {
        // smart album
        ZalteDex zalteDex = new ZalteDex();
        // The stored rules are parsed and written out again through ZalteDex, not copied as raw
        // text.
        zalteDex.fromXml(row.smartXml);

        s.append("<smartAlbumXml><![CDATA[" + zalteDex.toXml() + "]]></smartAlbumXml>");
      }
      else {
        // normal album
        ArrayList paths = AppSettings.database.getAlbumImagePaths(row.id);
        // A normal album lists one path element per image.
        s.append("<paths>");
        for (String path2 : (ArrayList<String>) paths) {
          s.append("<path>" + TextUtils.htmlEncode(path2) + "</path>");
        }
        s.append("</paths>");
      }

      s.append("</album>");
    }
    s.append("</albums>");
    s.append("</backup>");

    String backupXml = s.toString();

    try {
      FileWriter fstream = new FileWriter(path);
      // A failed write shows a failure toast naming the path. Success shows a toast with the path
      // too.
      fstream.write(backupXml);
      fstream.close();

      Toast.makeText(this, String.format(AppSettings.getString(R.string.listOfSomething_backupSaved), path), Toast.LENGTH_LONG).show();

    }
    catch (IOException e) {
      e.printStackTrace();
      Toast.makeText(this, String.format(AppSettings.getString(R.string.listOfSomething_failedToSaveBackup), path), Toast.LENGTH_LONG).show();
    }
  }

  public final void restoreBackup(String path) {
    // Reads the file fully as UTF-8 and has AlbumBackup parse it and save every album. Read or
    // parse failures show a message, and the list reloads in every case.
    StringBuffer content = new StringBuffer("");
    try {
      // The bytes are gathered first and decoded once, so a multi-byte character split across two
      // 1024-byte reads still decodes whole.
      FileInputStream stream = new FileInputStream(new File(path));
      byte[] buffer = new byte[1024];
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      while (true) {
        int read = stream.read(buffer);
        if (read == -1) {
          break;
        }
        bytes.write(buffer, 0, read);
      }
      // On a failed read, content keeps what was appended, which is nothing, since the append
      // follows the loop.
      content.append(bytes.toString("UTF-8"));
      stream.close();
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
      StringJoiner.showMessage(this, String.format(AppSettings.getString(R.string.listOfSomething_failedToRestoreBackup), path));
    }
    catch (IOException e) {
      e.printStackTrace();
      StringJoiner.showMessage(this, String.format(AppSettings.getString(R.string.listOfSomething_failedToRestoreBackup), path));
    }
    catch (Exception e) {
      e.printStackTrace();
      StringJoiner.showMessage(this, String.format(AppSettings.getString(R.string.listOfSomething_failedToRestoreBackup), path));
    }

    // Content of 10 characters or fewer, including an empty file or a failed read, is ignored
    // without a message of its own.
    if (content.length() > 10) {
      AlbumBackup parser = new AlbumBackup();
      try {
        parser.fromXml(content.toString());
        parser.saveAll();
      }
      catch (Exception e) {
        e.printStackTrace();
        StringJoiner.showMessage(this, String.format(AppSettings.getString(R.string.listOfSomething_failedToRestoreBackup), path));
      }
    }
    refreshList();
  }

  /**
   * Called from loaders on worker threads, and from onCreate with retained rows. The rows are
   * applied later, on the UI thread.
   */
  public void applyNewList(ArrayList items) {
    if (uiHandler != null) {
      uiHandler.post(new FoldersLoadedRunnable(this, items));
    }
  }

  /**
   * A chosen file is treated as an album backup to restore.
   */
  public final void processFile(String path) {
    restoreBackup(path);
  }

  /**
   * SortTask calls this from its worker thread, and the images land in the grid through
   * ImagesLoadedRunnable.
   */
  public final void postResults(ArrayList images) {
    if (uiHandler != null) {
      uiHandler.post(new ImagesLoadedRunnable(this, images));
    }
  }

  @Override
  public CommonList getList() {
    return somethingList;
  }

  /**
   * Each change of the text runs applySearch and so goes one nested level deeper.
   */
  public final void onSearchChanged(String newText) {
    applySearch(newText);
  }

  /**
   * Reloads the grid with the viewer's query. Each visible image's sortRank is recorded by id so
   * the task can restore a manual order being dragged, and the given ids are reselected.
   * lastClickedIndex resets because positions change.
   */
  public final void startSorting(ArrayList ids) {
    lastClickedIndex = -1;

    String sqlQuery = StringJoiner.buildImagesQuery(StringJoiner.getImageColumns(), listMode, folderPath, albumId, ratingFilter, tagId, protectedFolderId, searchText, searchType, fromSearch, getSortKey());

    SparseIntArray orderMap = new SparseIntArray();
    synchronized(imagesList.visibleImages) {
      for (int i = 0; i < imagesList.visibleImages.size(); i++) {
        ThumbnailItem imageItem = (ThumbnailItem) imagesList.visibleImages.get(i);
        orderMap.append(imageItem.index, imageItem.sortRank);
      }
    }
    SortTask thread = new SortTask(this.listMode, this, sqlQuery);
    thread.folderPath = folderPath;
    thread.albumId = albumId;
    thread.selectedIds = ids;
    thread.customOrders = orderMap;

    thread.start();
    imagesList.invalidate();
  }

  /**
   * Deletes the selected media as operation 6 behind dialog 30. The task decides between the
   * recycle bin and deleting for good.
   */
  public final void startDeleteTask(ArrayList paths) {
    progressMax = paths.size();

    runningTask = new ImageTask(this, 30, 6);
    runningTask.images = paths;
    runningTask.execute();
  }

  /**
   * The grid counts as the sub view, and the list as the top view.
   */
  protected final boolean isSubView() {
    return showingImages;
  }

  /**
   * The list view filters and resizes its drawing row. The grid filters, rebuilds its content
   * child and relays out.
   */
  public final void onDrawerReady() {
    if (!showingImages) {
      updateFolderFilter();
      initDrawerLayout();
    }
    else {
      updateActionMenuItems2();
      rebuildImageGrid();
      refreshImageView();
    }
  }

  /**
   * Writes the selected media's metadata into the files as operation 9 behind dialog 37.
   */
  public final void startSaveTask(ArrayList paths) {
    progressMax = paths.size();

    runningTask = new ImageTask(this, 37, 9);
    runningTask.images = paths;
    runningTask.execute();
  }

  /**
   * Requires child 0 of somethingList to be the FixedHeightView added in onCreate.
   */
  public final void initDrawerLayout() {
    FixedHeightView row = (FixedHeightView) somethingList.getChildAt(0);
    // The height goes on the view and on its layout params. The width is the list's measured
    // width, which is 0 before the first measure.
    row.setHeight(somethingList.computeContentHeight());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(somethingList.getMeasuredWidth(), somethingList.computeContentHeight());
    row.setLayoutParams(params);

    somethingList.requestLayout();
  }

  /**
   * Reverts metadata as operation 10 behind dialog 38.
   */
  public final void startRevertTask(ArrayList paths) {
    progressMax = paths.size();

    runningTask = new ImageTask(this, 38, 10);
    runningTask.images = paths;
    runningTask.execute();
  }

  /**
   * Rebuilds items from allItems, keeping rows whose subtitle contains the search text, ignoring
   * case. Rows with a null subtitle are dropped even when there is no text.
   */
  public final void updateFolderFilter() {
    String c = "";

    if (optionsMenu != null) {
      MenuItem searchMenuItem = optionsMenu.findItem(R.id.searchMenuItem);
      if (searchMenuItem != null) {
        SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        c = sv.getQuery().toString().toLowerCase();
      }
    }

    somethingList.items.clear();
    for (ListItem item : (ArrayList<ListItem>) somethingList.allItems) {
      if (item.subtitle != null) {
        if (c == null || c.equals("") || item.subtitle.toLowerCase().contains(c)) {
          somethingList.items.add(item);
        }
      }
    }
  }

  /**
   * In list view the helper loads rows into allItems with the retained ids. The ids are copied and
   * cleared first, so they apply to one load only. In the grid the images reload instead.
   */
  public final void refreshList() {
    if (showingImages == false) {
      if (dialogHelper != null) {
        ArrayList addedIds = new ArrayList<>(savedAddedIds);
        ArrayList removedIds = new ArrayList<>(savedRemovedIds);
        savedAddedIds.clear();
        savedRemovedIds.clear();
        dialogHelper.startLoad(this, somethingList.allItems, addedIds, removedIds, nestedLevel);
      }
    }
    else
      reloadList2();
  }

  @Override
  public final int getLayoutResId() {
    return R.layout.list_of_folders_activity;
  }

  /**
   * Reloads the grid and reselects whatever is selected now.
   */
  public final void reloadList2() {
    startSorting(getSelectedImageIds(imagesList.visibleImages));
  }

  /**
   * Resolves the sort mode once per opened item: first the global type, then this item's Sorting
   * row when per-folder sorting is on. Later calls return the cached value until something resets
   * it.
   */
  public final int getOpenType() {
    try {
      if (openType == AppState.SortMode.sbNone.ordinal()) {
        openType = AppSettings.sortType;
        if (AppSettings.perFolderSorting) {
          ImageDatabaseHelper.ThumbnailRecord sr = AppSettings.database.getSortSettings(StringJoiner.getItemType(listMode), StringJoiner.getItemPath(listMode, folderPath),
              StringJoiner.getItemValue(listMode, albumId, protectedFolderId, ratingFilter, tagId));
          if (sr != null) {
            // The row's stored sort type is read from the record's thumbnailId field and mapped
            // back to a mode.
            openType = StringJoiner.fromDbSortType(sr.thumbnailId).ordinal();
          }
        }
      }
    }
    catch (Exception e) {
      // The failure records which item was being resolved and is rethrown to the caller.
      AppSettings.crashInfo = "mOpenType=" + listMode + ", mFolderPath=" + folderPath + ", mAlbumId=" + albumId + ", mProtectedFolderId=" + protectedFolderId + ", mRating" + ratingFilter + ", mTag=" + tagId;
      throw e;
    }

    return openType;
  }

  /**
   * Replaces the grid's single child with a new FixedHeightView sized to the content height. Failures
   * from addView are ignored, and the list mode also forces a layout pass.
   */
  public final void rebuildImageGrid() {
    // Reset and clear the grid as needed
    imagesList.removeAllViews();

    // Mode 1 is the grid layout and mode 2 the list layout, set by onClickGridViewImage and
    // onClickListViewImage.
    if (AppSettings.viewLayoutMode == 1) {
      int height = imagesList.computeContentHeight();
      FixedHeightView grid = new FixedHeightView(this, height);
      try {
        imagesList.addView(grid);
      }
      catch (Exception e) {
      }
      imagesList.invalidate();
    }
    else {
      FixedHeightView grid = new FixedHeightView(this, imagesList.computeContentHeight());
      try {
        imagesList.addView(grid);
      }
      catch (Exception e) {
      }

      imagesList.forceLayout();
      imagesList.invalidate();
    }
  }

  public final void resetView() {
    // Reset folder and image indexes
    somethingList.selectedIndex = -1;
    // Clears the pressed highlight left from before the grid was opened.
    imagesList.selectedIndex = -1;

    // The drawer refreshes only for list types that have one.
    if (isDrawerPermitted()) {
      refreshDrawerContents();
    }

    // Ends any checked-rows mode and unchecks its rows before the list shows again.
    finishSelectMode();

    // Show list and hide the image grid
    somethingList.setVisibility(View.VISIBLE);
    // Alpha is reset in case the list was faded while the grid was up.
    somethingList.setAlpha(1f);
    imagesList.setVisibility(View.GONE);

    // Reset and show the top menu
    toolbar.setVisibility(View.VISIBLE);
    toolbar.setTranslationY(0);

    // The grid goes back to the top and drops its content child, so the next grid starts empty.
    imagesList.setScrollY(0);
    imagesList.removeAllViews();
    showingImages = false;

    invalidateOptionsMenu();

    updateTitle();

    // Returning to the folder list starts a scan to pick up changes on storage.
    if (listMode == AppState.ViewCategory.FOLDERS) {
      AppSettings.startFolderScanner(null);
    }

    imagesList.requestLayout();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handle create new or edit smart album request
    if (requestCode == 12 || requestCode == 13) {
      // Request 12 creates a smart album and 13 edits one, and both reload the rows on RESULT_OK.
      if (resultCode == RESULT_OK) {
        if (dialogHelper != null) {
          refreshList();
        }
      }
    }
    else if (requestCode == 6) {
      if (resultCode == RESULT_OK) {
        // Request 6 is the viewer. RESULT_OK makes the next onResume reload the grid with the
        // saved selection.
        reloadImagesOnResume = true;
      }
    }
    else if (requestCode == 7) {
      if (resultCode == 1000) {
        reloadImagesOnResume = true;
      }
    }
    // Folder picker result for copy or move
    else if (requestCode == 9 || requestCode == 10) {
      // Request 9 is a copy and 10 a move. The picked folder is read from the result's extras, and
      // the current selection is what gets copied or moved.
      if (resultCode == RESULT_OK) {
        Bundle extras = data.getExtras();
        String pickedFolder = extras.getString("folderPath", null);
        ArrayList images = imagesList.getSelected();

        // The task starts only when the target folder may be written.
        if (StringJoiner.isWriteDenied(this, pickedFolder) == false) {
          boolean isMove = requestCode == 10 ? true : false;
          progressMax = images.size();
          runningTask = new ImageTask(this, 27, 3);
          runningTask.images = images;
          runningTask.targetFolder = pickedFolder;
          runningTask.isMove = isMove;
          runningTask.execute();
        }
      }
    }
    else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    // Back unwinds in order: a running action mode, an open search view, the album parent chain,
    // the nested folder level, the opened item back to its list, and then the default back.
    if (actionMode != null) {
      actionMode.finish();
    }
    else if (isSearchViewExpanded()) {
      // The search view collapses before back does anything else.
      toggleSearchView(true);
    }
    else if (showingImages && listMode == AppState.ViewCategory.ALBUMS) {
      // If the active album has a parent album then move up the tree,
      // otherwise do the default back process
      PhotoDatabase.AlbumInfo currentAlbum = AppSettings.database.getAlbum(albumId);

      // A sub-album goes up to its parent: albumId changes before the reload, so the query shows
      // the parent album, and the title becomes the parent's name.
      if (currentAlbum.parentId > 0) {
        albumId = currentAlbum.parentId;
        reloadList2();

        PhotoDatabase.AlbumInfo parentAlbum = AppSettings.database.getAlbum(currentAlbum.parentId);

        if (parentAlbum != null) {
          title = parentAlbum.name;
        }
      }
      else {
        // At a top-level album the grid goes back to the album list, which reloads from scratch.
        if (showingImages) {
          resetView();
          reloadList(true);
        }
        else {
          super.onBackPressed();
        }
      }
    }
    else if (showingImages && listMode == AppState.ViewCategory.NESTED_FOLDERS) {
      // Recorded so other code can tell that back came from nested browsing.
      nestedBackPressed = true;

      if (!isSearchViewExpanded()) {
        // Above level 1, back only goes up a folder. At level 1 allowBack is set to false and the
        // default back runs.
        if (nestedLevel > 1) {
          // Decrease the current level and update the folder path
          nestedLevel--;

          // The scroll offset pushed on the way down is popped and restored after the reload.
          savedScrollY = 0;
          if (navigationStack.size() > 0) {
            savedScrollY = (Integer) navigationStack.get(navigationStack.size() - 1);
            navigationStack.remove(navigationStack.size() - 1);
          }

          imagesList.selectedIndex = -1;

          // For example, level 3 at /sdcard/DCIM/Camera goes to level 2 at /sdcard/DCIM, and
          // reaching level 1 clears the path.
          if (nestedLevel == 1) {
            folderPath = null;
          }
          else {
            File f = new File(folderPath);
            folderPath = f.getParent();
          }

          // Update the title and refresh list
          updateTitle();
          reloadList2();

          updatePathText();
          return;
        }

        allowBack = false;
      }

      super.onBackPressed();
    }
    else if (showingImages && (listMode == AppState.ViewCategory.FOLDERS || listMode == AppState.ViewCategory.ALBUMS || listMode == AppState.ViewCategory.TAGS || listMode == AppState.ViewCategory.RATINGS || listMode == AppState.ViewCategory.PROTECTED_FOLDERS)) {
      // A screen opened straight into an item from a quick link or a search closes instead of
      // showing a list it never had.
      if (closeOnBack == true || fromSearch == true) {
        finish();
      }
      else if (showingImages) {
        // Both image lists are emptied before the list shows, so the next opened item starts
        // blank.
        imagesList.visibleImages.clear();
        imagesList.allImages.clear();
        resetView();
        // The rows reload only when something marked foldersChanged while the grid was up.
        if (foldersChanged && dialogHelper != null) {
          dialogHelper.startLoad(this, somethingList.items, savedAddedIds, savedRemovedIds, nestedLevel);
        }
      }
      else {
        super.onBackPressed();
      }
    }
    else {
      super.onBackPressed();
    }
  }

  public void onClickGridViewImage(View v) {
    // The first visible index is kept so that the grid scrolls back to the same item once its new
    // layout is computed.
    int currentIndex = imagesList.getFirstVisibleIndex();

    // Grid layout. The choice is saved in the settings.
    AppSettings.viewLayoutMode = 1;
    refreshImageView();
    imagesList.scrollToIndex = currentIndex;

    StringJoiner.saveSettings((Context) this);
  }

  public void onClickListViewImage(View v) {
    int currentIndex = imagesList.getFirstVisibleIndex();

    // List layout. It also reloads the media after the relayout.
    AppSettings.viewLayoutMode = 2;
    refreshImageView();
    imagesList.scrollToIndex = currentIndex;

    StringJoiner.saveSettings((Context) this);
    reloadList2();
  }

  /**
   * actionType decides how the item id is read. With NONE it is a menu resource id. With
   * PROTECT or ADD_TO_ALBUM it is the target folder or album id, where -1 means create a new one.
   * With ROTATE it maps to a rotation, and with EDIT_RATING it is the rating itself. Each non-NONE
   * branch resets the action before doing its work.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // The base class gets the first chance, and an item it handles goes no further.
    if (super.onContextItemSelected(item)) {
      return true;
    }

    if (actionType == AppState.MenuState.NORMAL) {
      switch (item.getItemId()) {
        case R.id.selectAllImagesMenuItem:
          selectAllImages(true);
          break;
        case R.id.setAsAlbumThumbnailMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            if (images.size() > 0) {
              ThumbnailItem imageItem = (ThumbnailItem) images.get(0);
              // The first selected image becomes the thumbnail of the open album, and the rows
              // reload.
              AppSettings.database.setAlbumThumbnail(imageItem, albumId);
              refreshList();
            }
          }
          break;
        case R.id.setAsFolderThumbnailMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            if (images.size() > 0) {
              ThumbnailItem imageItem = (ThumbnailItem) images.get(0);

              ImageDatabase pdb = AppSettings.database;
              String currentFolder = folderPath;
              // The folder's FolderData row gets the image's id as ThumbnailImageId. The row is
              // inserted keyed by FullPath when missing, and updated otherwise.
              if (pdb.ensureDatabaseOpen()) {
                ImageDatabaseHelper.SharingUsageRecord folderRecord = pdb.getFolderData(currentFolder);
                ContentValues values = new ContentValues();
                values.put("ThumbnailImageId", imageItem.index);

                if (folderRecord == null) {
                  values.put("FullPath", currentFolder);
                  pdb.database.insert("FolderData", null, values);
                }
                else {
                  pdb.database.update("FolderData", values, "FullPath=?", new String[] { currentFolder });
                }
              }

              // update the in memory folder thumbnails
              AppSettings.mediaIdGenerator.remove(folderPath);

              foldersChanged = true;
              refreshList();
            }
          }
          break;
        case R.id.setAsTagThumbnailMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            if (images.size() > 0) {
              ThumbnailItem imageItem = (ThumbnailItem) images.get(0);
              AppSettings.database.setTagThumbnail(imageItem, tagId);
              foldersChanged = true;
              refreshList();
            }
          }
          break;
        case R.id.deselectAllImagesMenuItem:
          selectAllImages(false);
          break;
        case R.id.listOfSomethingSlideshowMenuItem:
          startSlideshow();
          break;
        case R.id.slideshowMenuItem:
          startSlideshow();
          break;
        case R.id.refreshThumbnailsMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            // Thumbnails are reset in the database, the session cache and the items themselves
            // before the reload draws them again.
            if (images.size() != 0) {
              AppSettings.database.resetThumbnails(images);
              AppSettings.sessionHelper.clearAll();
              StringJoiner.clearThumbnails(images);
              reloadList2();
              imagesList.invalidate();
            }
          }
          break;
        case R.id.renameImageMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            // Rename needs exactly one selected file that may be written. Dialog 24 is then
            // prefilled with its title.
            if (images.size() == 1 && StringJoiner.isWriteDenied(this, ((ThumbnailItem) images.get(0)).path) == false) {
              showDialog(24);
            }
          }
          break;
        case R.id.shareImagesMenuItem:
          try {
            ArrayList images = imagesList.getSelected();
            if (images.size() != 0) {
              // One file goes through the share helper. Several are sent with ACTION_SEND_MULTIPLE
              // as FileProvider URIs, typed with the MIME type of the last file. Any failure shows
              // the sharing error.
              if (images.size() == 1) {
                ThumbnailItem imageItem = (ThumbnailItem) images.get(0);
                StringJoiner.shareImage(imageItem.path, this);
              }
              else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                ArrayList imageUris = new ArrayList<>();
                String mimeType = null;
                for (ThumbnailItem imageItem : (ArrayList<ThumbnailItem>) images) {
                  imageUris.add(FileProvider.getUriForPath(imageItem.path, this));

                  mimeType = StringJoiner.getMimeType(imageItem.path);
                }
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.general_shareUsing)));
              }
            }
          }
          catch (Exception e) {
            Toast.makeText(this, R.string.listOfImages_errorSharing, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.exifDataMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            if (images.size() == 1) {
              ThumbnailItem imageItem = (ThumbnailItem) images.get(0);
              if (imageItem == null)
                break;

              exifImagePath = imageItem.path;
              // onPrepareDialog loads the EXIF data of exifImagePath into dialog 34.
              showDialog(34);
            }
          }
          break;
        case R.id.showOnMapMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            // Without the purchase unlocked, only a single image is shown on the map. When
            // unlocked, one image uses showOnMap and any other count goes to showImagesOnMap.
            if (app.billing.PurchaseCache.isUnlocked() == false || images.size() == 1) {
              if (images.size() == 1) {
                ThumbnailItem image = (ThumbnailItem) images.get(0);
                StringJoiner.showOnMap(image, this);
              }
            }
            else {
              showImagesOnMap(images);
            }
          }
          break;
        // The viewer shows the selected media alone, opened as openImage opens it (so a protected
        // folder's or the recycle bin's media are there), narrowed to their row ids.
        case R.id.slideshowSelectedItemsMenuItem:
        case R.id.openImageViewerForSelectedItemsMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            if (images.size() != 0) {
              Bundle b = new Bundle();
              b.putBoolean("Slideshow", item.getItemId() == R.id.slideshowSelectedItemsMenuItem);
              startViewer(b, AppSettings.database.joinImageIds(images));
            }
          }
          break;
        case R.id.showInFolderMenuItem:
          {
            ThumbnailItem imageItem = imagesList.getFirstSelected();
            // Opens the folder that holds the first selected file, passing the file's path along.
            if (imageItem != null)
              ListOfSomethingLauncher.startFolderQuickLink(this, launchMode, new File(imageItem.path).getParent(), imageItem.path);
          }
          break;
        case R.id.downloadMenuItem:
          for (ThumbnailItem imageItem : (ArrayList<ThumbnailItem>) imagesList.getSelected()) {
            // Entries with storageType 0 are skipped. Each other entry starts the download service
            // with its cloud identifiers.
            if (imageItem.storageType != 0) {
              Intent intent = new Intent(this, com.evsario.photo.Services.CloudFileDownloaderService.class);
              intent.putExtra("path", imageItem.path);
              intent.putExtra("uniqueCloudId", imageItem.uniqueCloudId);
              intent.putExtra("dataSource", imageItem.storageType);
              intent.putExtra("imageId", imageItem.index);
              intent.putExtra("cloudProviderId", imageItem.folderId);
              startService(intent);
            }
          }
          break;
        case R.id.addImagesToAlbumMenuItem:
          selectedImages = imagesList.getSelected();
          if (selectedImages.size() == 0)
            break;

          // A two-step command: actionType changes and the context menu opens again, listing
          // albums. The album picked then arrives in the ALBUMS branch below.
          actionType = AppState.MenuState.ALBUMS;
          imagesList.showContextMenu();
          break;
        case R.id.removeImageFromAlbumMenuItem:
          {
            ArrayList<ThumbnailItem> selectedItems = imagesList.getSelected();

            AppSettings.database.removeImagesFromAlbum(selectedItems, albumId);

            reloadList2();
            imagesList.invalidate();
          }
          break;
        case R.id.deleteAlbumMenuItem:
          {
            // Deleting albums works from either view, through deleteAlbums.
            deleteAlbums();
          }
          break;
        case R.id.editAlbumMenuItem:
          {
            ListItem albumItem = null;
            if (showingImages == false) {
              // longPressIndex is 1-based, as with the other long-press lookups in this method.
              albumItem = (ListItem) somethingList.items.get(somethingList.longPressIndex - 1);
            }
            else {
              ThumbnailItem imageItem = imagesList.getFirstSelected();
              if (imageItem != null)
                albumItem = imageItem.albumSource;
            }
            if (albumItem == null)
              break;
            PhotoDatabase.AlbumInfo albumInfo = AppSettings.database.getAlbum(albumItem.itemId);
            if (albumInfo == null)
              break;

            // smartFlag 0 is a normal album edited in a dialog (mode 2). Smart albums open
            // EditZalteDexActivity, and request code 13 refreshes the list on RESULT_OK.
            if (albumInfo.type == 0) {
              // normal album
              NewAlbumDialog.newInstance(albumInfo.parentId, albumItem, null).show(getFragmentManager(), "edit album");
            }
            else {
              // smart album
              ZalteDex sa = new ZalteDex((int) albumInfo.id, albumInfo.name, albumInfo.filterFlag);
              // The stored rules are loaded into the ZalteDex before it is put in
              // AppSettings.folderHelper for the editor screen.
              sa.fromXml(albumInfo.smartXml);
              AppSettings.folderHelper = sa;

              Intent i2 = new Intent(this, EditZalteDexActivity.class);
              startActivityForResult(i2, 13);
            }
          }
          break;
        case R.id.editTagMenuItem:
          // The long-pressed tag is remembered so that onPrepareDialog can fill dialog 18 with its
          // name.
          tagBeingEdited = (ListItem) somethingList.items.get(somethingList.longPressIndex - 1);
          showDialog(18);
          break;
        case R.id.editImageRatingMenuItem:
          // Rating is a second step: the next context menu lists the star values.
          actionType = AppState.MenuState.RATE_IMAGES;
          imagesList.showContextMenu();
          break;
        case R.id.revertFolderThumbnailMenuItem:
          revertFolderThumbnails();
          break;
        case R.id.revertTagThumbnailMenuItem:
          revertTagThumbnails();
          break;
        case R.id.revertAlbumThumbnailMenuItem:
          revertAlbumThumbnails();
          break;
        case R.id.makeImageAsFavoriteMenuItem:
          setImagesFavorite(1);
          break;
        case R.id.unmakeImageAsFavoriteMenuItem:
          setImagesFavorite(0);
          break;
        case R.id.deleteImagesMenuItem:
          selectedImages = imagesList.getSelected();
          if (selectedImages.size() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Deleting needs a confirmation. Yes starts the delete task on the selection as it is
            // when the button is pressed.
            builder.setMessage(R.string.listOfImages_sureToDeleteMedia)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.listOfImages_confirmDelete)
                .setCancelable(false)
                .setPositiveButton(R.string.general_yes, new DeleteImagesYes(this))
                .setNegativeButton(R.string.general_no,
                    new DeleteImagesNo(this));
            builder.create().show();
          }
          break;
        // LongTaskService task 11 moves the selected media back out of the recycle bin; its
        // finished broadcast reloads the grid (RefreshReceiver).
        case R.id.restoreFromRecycleBinMenuItem:
          selectedImages = imagesList.getSelected();
          if (selectedImages.size() != 0) {
            Utils.restoreFromRecycleBin(selectedImages);
          }
          break;
        case R.id.cancelCustomSortMenuItem:
          // allowBack is turned off, and finishing the mode deselects all and relays the grid.
          // Nothing is written to the Sorting table.
          if (actionMode != null) {
            allowBack = false;
            actionMode.finish();
            Toast.makeText(this, R.string.listOfImages_customOrderCanceled, Toast.LENGTH_LONG).show();
            refreshImageView();
          }
          break;
        case R.id.saveCustomSortOrderMenuItem:
          // Saving a manual order needs the purchase unlocked. Otherwise the upgrade dialog shows.
          if (app.billing.PurchaseCache.isUnlocked()) {
            StringJoiner.getItemValue(listMode, albumId, protectedFolderId, ratingFilter, tagId);
            StringJoiner.getItemPath(listMode, folderPath);

            // if we're not in manual or custom mode then switch to manual mode
            if (AppSettings.sortType != AppState.SortMode.sbCustomSortAscending.ordinal() && AppSettings.sortType != AppState.SortMode.sbCustomSortDescending.ordinal()) {
              AppSettings.sortType = AppState.SortMode.sbCustomSortAscending.ordinal();
            }

            // The ids of visibleImages in their current on-screen order become the ManualSortOrder
            // string.
            String customOrder = AppSettings.database.joinImageIds(imagesList.visibleImages);

            saveSortOrder(AppSettings.sortType, customOrder);

            Toast.makeText(this, R.string.listOfImages_customOrderSaved, Toast.LENGTH_LONG).show();
          }
          else {
            StringJoiner.showUpgradeDialog(this);
          }
          break;
        case R.id.switchToMultiSelectMenuItem:
          switchToMultiSelectMode();
          break;
        case R.id.switchToCustomSortMenuItem:
          switchToCustomSortMode();
          break;
        case R.id.invertSelectionMenuItem:
          invertSelection();
          break;
        case R.id.moveImagesMenuItem:
          selectedImages = imagesList.getSelected();
          if (selectedImages.size() != 0) {
            openFolderPicker(false);
          }
          break;
        case R.id.protectImagesMenuItem:
          actionType = AppState.MenuState.PROTECTED_IMAGES;
          imagesList.showContextMenu();
          break;
        case R.id.unprotectImagesMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            // Unprotecting runs only when every selected file may be written.
            if (!StringJoiner.isAnyWriteDenied(this, images)) {
              progressMax = images.size();
              runningTask = new ImageTask(this, 28, 4);
              runningTask.images = images;
              runningTask.execute();
            }
          }
          break;
        case R.id.rotateImageMenuItem:
          selectedImages = imagesList.getSelected();
          // Rotation needs a selection that may be written. The next context menu then offers the
          // rotate choices.
          if (selectedImages.size() != 0 && !StringJoiner.isAnyWriteDenied(this, selectedImages)) {
            actionType = AppState.MenuState.ROTATE;
            imagesList.showContextMenu();
          }
          break;
        case R.id.saveMetadataMenuItem:
          selectedImages = imagesList.getSelected();

          if (selectedImages.size() == 0) {
            break;
          }

          if (StringJoiner.isAnyWriteDenied(this, selectedImages))
            break;

          // Writing metadata into files is refused inside protected folders.
          if (listMode == AppState.ViewCategory.PROTECTED_FOLDERS) {
            Toast.makeText(this, R.string.general_errorSavingMetadataNotEnabledInProtectedFolders, Toast.LENGTH_LONG).show();
            break;
          }

          if (app.billing.PurchaseCache.isUnlocked()) {
            showDialog(39);
          }
          else {
            StringJoiner.showUpgradeDialog(this);
          }
          break;
        case R.id.revertMetadataMenuItem:
          selectedImages = imagesList.getSelected();
          if (selectedImages.size() != 0) {
            showDialog(40);
          }
          break;
        case R.id.excludeFolderMenuItem:
          excludeFolders();
          break;
        case R.id.deleteFolderMenuItem:
          deleteFolders();
          break;
        case R.id.renameFolderMenuItem:
          {
            // Renames the first checked folder. RenameFolderOk renames it on storage and in the
            // database.
            String path = ((ListItem) somethingList.getCheckedItems().get(0)).folderPath;
            InputTextDialog renameFolder = InputTextDialog.newInstance(new File(path).getName(), 0, R.string.listOfFoldersList_rename,
                R.string.listOfFolders_inputFolderName, false);
            renameFolder.setListener(new RenameFolderOk(this, path));
            renameFolder.show(getFragmentManager(), "rename folder");
          }
          break;
        case R.id.folderDetailsMenuItem:
          FolderDetailsDialog.newInstance(((ListItem) somethingList.getCheckedItems().get(0)).folderPath).show(getFragmentManager(), "folder details");
          break;
        case R.id.hideFolderMenuItem:
          setFoldersHidden(true);
          break;
        case R.id.showFolderMenuItem:
          setFoldersHidden(false);
          break;
        case R.id.addToQuickLinksMenuItem:
          addToQuickLinks();
          break;
        case R.id.createShortcutMenuItem:
          createShortcut();
          break;
        case R.id.setImagesAsMenuItem:
          {
            ArrayList images = imagesList.getSelected();
            if (images.size() > 0) {
              StringJoiner.setImageAs(((ThumbnailItem) images.get(0)).path, this);
            }
          }
          break;
        case R.id.editImagesMenuItem:
          {
            ArrayList images2 = imagesList.getSelected();
            if (images2.size() == 1) {
              ThumbnailItem imageItem = (ThumbnailItem) images2.get(0);
              try {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setDataAndType(FileProvider.getUriForPath(imageItem.path, this), StringJoiner.getMimeType(imageItem.path));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(intent);
              }
              catch (Exception e) {
                Toast.makeText(this, R.string.general_errorCallingActionEditIntent, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case R.id.copyImagesMenuItem:
          copyImages();
          break;
        case R.id.editImageTagsMenuItem:
          editImageTags();
          break;
        case R.id.editProtectedFolderMenuItem:
          {
            ListItem listItem = (ListItem) somethingList.items.get(somethingList.longPressIndex - 1);
            // Mode 2 edits the long-pressed protected folder. Dismissing the dialog reloads the
            // rows through onDismiss, besides the reload right after show.
            NewProtectedFolderDialog dlg_PF = new NewProtectedFolderDialog(this);
            dlg_PF.setOnDismissListener(this);
            dlg_PF.mode = 2;
            dlg_PF.folder = listItem;
            dlg_PF.show();
            refreshList();
          }
          break;
        case R.id.deleteProtectedFolderMenuItem:
          {
            ListItem fua_PF = (ListItem) somethingList.items.get(somethingList.longPressIndex - 1);
            ImageDatabase pdb_PF = AppSettings.database;
            int folderId = fua_PF.itemId;

            Cursor cursor = pdb_PF.database
                .rawQuery("select count(*) as NumImages from ProtectedFolderImage where ProtectedFolderId=" + folderId, null);
            cursor.moveToFirst();
            int numImages = 0;
            if (!cursor.isAfterLast()) {
              numImages = cursor.getInt(cursor.getColumnIndex("NumImages"));
            }

            cursor.close();

            if (numImages > 0) {
              // cannot delete a protected folder that is not empty
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setMessage(R.string.listOfProtectedFolders_cantDeleteProtectedFolder)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.listOfProtectedFolders_cantDeleteProtectedFolder2)
                  .setCancelable(false)
                  .setPositiveButton(R.string.general_ok, new CantDeleteOk(this));
              AlertDialog alert = builder.create();

              alert.show();
            }
            else {
              // Folder image rows go before the folder row itself, and then the list reloads.
              pdb_PF.database.execSQL("delete from ProtectedFolderImage where ProtectedFolderId=" + folderId);
              pdb_PF.database.execSQL("delete from ProtectedFolder where _ID=" + folderId);
              refreshList();
              somethingList.invalidate();
            }
          }
          break;
        case R.id.putTagOnTopMenuItem:
        case R.id.cancelTagOnTopMenuItem:
          {
            ArrayList tagIds = new ArrayList<>();
            for (ListItem li : (ArrayList<ListItem>) somethingList.getCheckedItems()) {
              // The checked tags are pinned to the top of the tag list, or unpinned, by id.
              tagIds.add(li.itemId);
            }
            if (item.getItemId() == R.id.putTagOnTopMenuItem)
              AppSettings.database.pinTags(tagIds);
            else
              AppSettings.database.unpinTags(tagIds);
            refreshList();
          }
          break;
        case R.id.putFolderOnTopMenuItem:
        case R.id.cancelFolderOnTopMenuItem:
          for (ListItem li : (ArrayList<ListItem>) somethingList.getCheckedItems()) {
            if (item.getItemId() == R.id.putFolderOnTopMenuItem) {
              // Pinned folders live in AppSettings.selectedItemIds and in PinnedFoldersStore's
              // order. Both are changed, then the settings are saved and the list reloads.
              AppSettings.selectedItemIds.add(li.folderPath);
              PinnedFoldersStore.addToOrder(li.folderPath);
            }
            else {
              AppSettings.selectedItemIds.remove(li.folderPath);
              PinnedFoldersStore.removeFromOrder(li.folderPath);
            }
          }
          StringJoiner.saveSettings(this);
          refreshList();
          break;
        case R.id.revertProtectedFolderThumbnailMenuItem:
          for (ListItem li : (ArrayList<ListItem>) somethingList.getCheckedItems()) {
            // A null thumbnail resets each checked protected folder to its default picture.
            AppSettings.database.setProtectedFolderThumbnail((ThumbnailItem) null, li.itemId);
          }
          refreshList();
          break;
        case R.id.deleteTagMenuItem:
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Deleting a tag needs a confirmation. DeleteTagYes deletes the long-pressed tag.
            builder.setMessage(R.string.listOfTags_confirmDelete)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.listOfTags_confirmDelete2)
                .setCancelable(false)
                .setPositiveButton(R.string.general_yes, new DeleteTagYes(this))
                .setNegativeButton(R.string.general_no,
                    new DeleteTagNo(this));
            builder.create().show();
          }
          break;
        default:
          break;
      }
    }
    else if (actionType == AppState.MenuState.PROTECTED_IMAGES) {
      actionType = AppState.MenuState.NORMAL;
      ArrayList images2 = imagesList.getSelected();
      progressMax = images2.size();

      int menuItemId = item.getItemId();

      // The item id -1 is the "new protected folder" entry that onCreateContextMenu adds. Any
      // other id is an existing folder's id.
      if (menuItemId == -1) {
        // Add a new protected folder
        NewProtectedFolderDialog dlg_PF = new NewProtectedFolderDialog(this);
        dlg_PF.mode = 1;
        // The selected media go to the new folder dialog through its folders field, so they can be
        // protected into the folder it creates.
        dlg_PF.folders = images2;
        dlg_PF.setOwnerActivity(this);
        dlg_PF.show();
      }
      else {
        // protect into an existing folder
        protectImages(images2, menuItemId);
      }
    }
    else if (actionType == AppState.MenuState.ALBUMS) {
      actionType = AppState.MenuState.NORMAL;
      ArrayList images2 = imagesList.getSelected();

      int menuItemId = item.getItemId();

      if (menuItemId == -1) {
        // Add a new album
        NewAlbumDialog.newInstance(0, null, images2).show(getFragmentManager(), "new album");
      }
      else {
        // add to album
        AppSettings.database.addImagesToAlbum(images2, menuItemId, this);
      }
    }
    else if (actionType == AppState.MenuState.ROTATE) {
      actionType = AppState.MenuState.NORMAL;
      // getRotation turns the rotate menu's item id into degrees, and ImageTask maps -90, 90 and
      // 180 to a rotate mode.
      int rotation = StringJoiner.getRotation(item.getItemId());
      ArrayList images2 = imagesList.getSelected();
      progressMax = images2.size();

      runningTask = new ImageTask(this, 26, 2);
      runningTask.images = images2;
      runningTask.rotation = rotation;
      runningTask.execute();
    }
    else if (actionType == AppState.MenuState.RATE_IMAGES) {
      actionType = AppState.MenuState.NORMAL;
      ArrayList selectedImages = imagesList.getSelected();
      // The item id is the number of stars, 1 to 5, with 0 removing the rating, as set up in
      // onCreateContextMenu.
      int rating = item.getItemId();

      progressMax = selectedImages.size();
      runningTask = new ImageTask(this, 29, 5);
      runningTask.images = selectedImages;
      runningTask.rating = rating;
      runningTask.execute();
    }
    return true;
  }

  /**
   * The grid's menu for the second step of rating, add to album, protect and rotate: its item ids
   * are what onContextItemSelected reads for actionType. Other views keep the drawer's menu.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    if (v != imagesList) {
      super.onCreateContextMenu(menu, v, menuInfo);
    }
    else if (actionType == AppState.MenuState.RATE_IMAGES) {
      // Item ids equal the star count. "Remove rating" uses id 0 and sits last.
      menu.add(0, 1, 1, R.string.general_oneStar);
      menu.add(0, 2, 2, R.string.general_twoStars);
      menu.add(0, 3, 3, R.string.general_threeStars);
      menu.add(0, 4, 4, R.string.general_fourStars);
      menu.add(0, 5, 5, R.string.general_fiveStars);
      menu.add(0, 0, 6, R.string.general_removeRating);
    }
    else if (actionType == AppState.MenuState.ALBUMS) {
      // Only normal albums (IsZalteDex = 0) are listed, alphabetically. Each album's id becomes
      // the item id, cast to int.
      ArrayList albums = AppSettings.database.getAlbums("where IsZalteDex = 0 order by AlbumName");
      for (Object album : albums)
        menu.add(0, (int) ((PhotoDatabase.AlbumInfo) album).id, 0, ((PhotoDatabase.AlbumInfo) album).name);
      menu.add(0, -1, 0, R.string.newAlbumDialog_newAlbum);
    }
    else if (actionType == AppState.MenuState.PROTECTED_IMAGES) {
      // Existing protected folders, listed by their ids, followed by the -1 "new" entry.
      for (ListItem folder : AppSettings.database.getProtectedFolders())
        menu.add(0, folder.itemId, 0, folder.subtitle);
      menu.add(0, -1, 0, R.string.newProtectedFolderDialog_newProtectedFolder);
    }
    else if (actionType == AppState.MenuState.ROTATE) {
      // The rotate menu comes from a resource. Its ids are mapped by getRotation.
      getMenuInflater().inflate(R.menu.rotate_images_menu, menu);
      menu.setHeaderTitle(R.string.listOfImages_rotateImages_menuTitle);
    }
  }

  @Override
  public void onContextMenuClosed(Menu menu) {
    // Any closing of the context menu returns to NORMAL, so a dismissed second step can't turn the
    // next command's id into an album, folder, rotation or rating.
    actionType = AppState.MenuState.NORMAL;
  }

  /**
   * The order of setup matters. Intent extras are read first. Retained state then overrides
   * listMode, folderPath, nestedLevel, title and selection mode. A null listMode falls back to
   * FOLDERS. Only then is it decided whether to open the grid and which list helper to use.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    foldersChanged = false;

    somethingList = (ListOfSomethingList) findViewById(R.id.listView);
    imagesList = (ListOfImagesList) findViewById(R.id.imagesGridView);
    // Registered so that showContextMenu on the grid reaches onCreateContextMenu with v ==
    // imagesList.
    registerForContextMenu(imagesList);

    uiHandler = new Handler();

    Intent i = getIntent();
    Bundle b = i.getExtras();

    // Missing extras give null here, and getSortKey can return that null.
    requestedResults = i.getParcelableArrayListExtra("requestedResults");

    if (b != null) {
      pickFolderMode = b.getBoolean("isFromPickFolder", false);
      // Request code 9 means copy, and any other code means move.
      copyMode = b.getInt("requestCode") == 9 ? true : false;
      placesIds = b.getString("PlacesIds", "");
      cameraModel = b.getString("CameraModel", "");
      fromSearch = b.getBoolean("IsFromSearch", false);

      if (fromSearch) {
        searchType = b.getInt("SearchType");
        searchText = b.getString("SearchText");
      }
    }

    boolean isQuickLinkOrSearch = false;

    if (getIntent() != null) {
      listMode = (AppState.ViewCategory) getIntent().getSerializableExtra("ListType");
      isQuickLinkOrSearch = getIntent().getBooleanExtra("isQuickLink", false);
      closeOnBack = getIntent().getBooleanExtra("ImmediateCloseOnBack", false);

      // A quick link opens one item directly. Its extras fill the path, drawer selection, title,
      // ids and starting level, and foldersChanged makes back load the list.
      if (isQuickLinkOrSearch == true) {
        folderPath = getIntent().getStringExtra("FolderPath");
        // A cloud quick link sends its account as "Id".
        drawerSelection.select(getIntent().getIntExtra("Id", 0));
        title = getIntent().getStringExtra("Title");
        tagId = getIntent().getIntExtra("Tag", -1);
        albumId = getIntent().getIntExtra("AlbumId", 0);
        ratingFilter = getIntent().getIntExtra("Rating", 0);
        foldersChanged = true;
        nestedLevel = getIntent().getIntExtra("NestedLevelStart", 0);
      }
      else if (listMode == AppState.ViewCategory.NESTED_FOLDERS) {
        nestedLevel = getIntent().getIntExtra("NestedLevelStart", 0);
        folderPath = getIntent().getStringExtra("NestedStartFolderPath");
      }
    }

    // The callbacks must exist before retained state restarts an action mode with one of them.
    customSortCallback = new CustomSortCallback(this);
    customOrderCallback = new CustomOrderCallback(this);
    pickFolderCallback = new PickFolderCallback(this);

    boolean restoreScrollY = true;
    Object retainedObj = getLastCustomNonConfigurationInstance();
    if (retainedObj != null) {
      RetainedState retainedState = (RetainedState) retainedObj;
      progressMax = retainedState.progressMax;
      currentMode = retainedState.mode;

      // The retained checked-folder ids go into savedAddedIds and the paths into savedRemovedIds.
      // refreshList and onBackPressed later hand both to dialogHelper.startLoad.
      savedSelectedIds = retainedState.selectedImageIds;
      // The retained ids and paths wait here until refreshList hands them to the helper once.
      savedAddedIds = retainedState.checkedFolderIds;
      savedRemovedIds = retainedState.checkedFolderPaths;
      showingImages = retainedState.showingImages;
      folderPath = retainedState.folderPath;
      firstVisibleIndex = retainedState.firstVisibleIndex;
      nestedLevel = retainedState.nestedLevel;
      title = retainedState.title;
      listMode = retainedState.listMode;
      actionModeType = retainedState.actionModeType;

      // The same action mode type is restarted, so the selection screen survives the rotation.
      if (actionModeType == ActionModeType.amtCustomSort) {
        actionMode = startSupportActionMode(customOrderCallback);
      }
      else if (actionModeType == ActionModeType.amtMultiSelect) {
        actionMode = startSupportActionMode(customSortCallback);
      }
      else if (actionModeType == ActionModeType.amtPickFolder) {
        actionMode = startSupportActionMode(pickFolderCallback);
      }

      updateActionMode();

      // Retained rows are applied directly. refreshOnResume is turned off so onResume doesn't
      // reload them.
      if (retainedState.folderItems != null) {
        applyNewList(retainedState.folderItems);
        refreshOnResume = false;
        updateActionMode();
      }
      if (retainedState.images != null) {
        queueResults(retainedState.images);
        // With retained images, restoreScrollY goes false and is passed to switchToView as
        // doReload, so the queued images are used instead of a reload.
        restoreScrollY = false;
        updateActionMode();
      }

      // The retained item id goes back into the id field of the current list type.
      int folderId = ((RetainedState) retainedObj).itemId;
      ratingFilter = ((RetainedState) retainedObj).rating;
      switch (listMode) {
        case ALBUMS:
          albumId = folderId;
          break;
        case PROTECTED_FOLDERS:
          protectedFolderId = folderId;
          break;
        case TAGS:
          tagId = folderId;
          break;
        default:
          break;
      }

      // set the current indeterminate progress dialog
      if (retainedState.task instanceof ImageTask) {
        // The running task is reattached so its progress and finish reach this instance, not the
        // destroyed one.
        runningTask = retainedState.task;
        runningTask.setActivity(this);
      }

      if (showingImages) {
        foldersChanged = true;
      }

    }

    if (listMode == null) {
      listMode = AppState.ViewCategory.FOLDERS;
    }

    boolean reloadImages = false;

    // The grid opens at once for retained grid state, a quick link or search, or a list type that
    // is only a grid.
    if (showingImages || isQuickLinkOrSearch) {
      reloadImages = true;
    }
    if (reloadImages || listMode == AppState.ViewCategory.ALL_MEDIA || listMode == AppState.ViewCategory.PLACES
        || listMode == AppState.ViewCategory.VIDEOS || listMode == AppState.ViewCategory.FAVORITES || listMode == AppState.ViewCategory.OFFLINE_MEDIA
        || listMode == AppState.ViewCategory.OUT_OF_SYNC || listMode == AppState.ViewCategory.NESTED_FOLDERS || listMode == AppState.ViewCategory.SEARCH
        || listMode == AppState.ViewCategory.CAMERA_MODEL || listMode == AppState.ViewCategory.RECYCLE_BIN) {
      switchToView(null, listMode, restoreScrollY);
      // switchToView has already loaded, or queued retained images, so the first resume doesn't
      // load again.
      reloadImagesOnResume = false;
    }

    // Only these five list types get a helper. For the rest dialogHelper stays null.
    switch (listMode) {
      case ALBUMS:
        dialogHelper = new AlbumListMode();
        break;
      case PROTECTED_FOLDERS:
        dialogHelper = new ProtectedFolderListMode();
        break;
      case TAGS:
        dialogHelper = new TagListMode();
        break;
      case FOLDERS:
        dialogHelper = new FolderListMode();
        break;
      case RATINGS:
        dialogHelper = new RatingListMode();
        break;
      default:
        break;
    }

    if (dialogHelper != null) {
      setTitle(AppSettings.getString(dialogHelper.getTitleResource()));
    }

    // This FixedHeightView becomes child 0 of somethingList, which initDrawerLayout later resizes.
    FixedHeightView drawGrid = new FixedHeightView(this, somethingList.computeContentHeight());
    // This becomes child 0 of somethingList, which initDrawerLayout later resizes.
    somethingList.addView(drawGrid);

    if (isDrawerPermitted() && !pickFolderMode) {
      refreshDrawerContents();
    }

    pathTextView = (TextView) findViewById(R.id.pathTextView);
    adLayout = findViewById(R.id.adLayout);
    // The path line is brought in front so the lists don't cover it.
    pathTextView.bringToFront();
    if (pickFolderMode == true) {
      pathTextView.setVisibility(View.VISIBLE);
      updatePathText();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Ids the base class knows are handled there first.
    Dialog dialog = super.onCreateDialog(id);
    if (dialog != null) {
      return dialog;
    }

    switch (id) {
      // The ids are those passed to showDialog. The progress dialog ids equal the dialogId each
      // ImageTask shows and then hands to onTaskFinished.
      case 18:// EDIT TAG
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.listOfTags_editTag);
        EditText et = new EditText(this);

        et.setId(DIALOG_EDIT_ID);
        builder.setView(et);
        builder.setPositiveButton(R.string.general_ok, new EditTagOk(this, et));
        builder.setNegativeButton(R.string.general_cancel,
            new EditTagCancel(this));
        dialog = builder.create();
        // created here for onPrepareDialog, as the rename dialog (24) is
        dialog.create();

        break;
      case 19:
        createProgressDialog(getResources().getString(R.string.listOfFolders_deletingMedia), progressMax, false);
        dialog = progressDialog2;
        break;
      case 20:
        // Sort dialog for the list, with the helper's sort keys and current mode. It stays null
        // when there is no helper.
        if (this.dialogHelper != null) {
          dialog = new SortDialog(this, dialogHelper.getSortKeys(), dialogHelper.getListMode(), false, false, false);
        }
        break;
      case 24:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.listOfImages_renameFile);
        builder.setMessage(R.string.listOfImages_inputFilename);
        et = new EditText(this);
        ArrayList images = imagesList.getSelected();
        if (images.size() == 1) {
          et.setText(((ThumbnailItem) images.get(0)).title);
          et.selectAll();
        }
        else {
          return null;
        }

        // The field's id lets onPrepareDialog find it later and refill it with the title of the
        // file being renamed.
        et.setId(DIALOG_EDIT_ID);
        builder.setView(et);
        builder.setPositiveButton(R.string.general_ok, new RenameOk(this, et));
        builder.setNegativeButton(R.string.general_cancel,
            new RenameCancel(this));
        dialog = builder.create();
        // The edit field enters the dialog's views only when the dialog is created; showDialog may
        // prepare the dialog before showing creates it, so it is created here for onPrepareDialog.
        dialog.create();

        break;
      case 25:
        createProgressDialog(getResources().getString(R.string.listOfImages_protectingMedia), progressMax, false);
        dialog = progressDialog2;
        break;
      case 26:
        createProgressDialog(getResources().getString(R.string.listOfImages_rotatingImages), progressMax, false);
        dialog = progressDialog2;
        break;
      case 27:
        createProgressDialog(getResources().getString(R.string.listOfImages_copyingMedia), progressMax, false);
        dialog = progressDialog2;
        break;
      case 28:
        createProgressDialog(getResources().getString(R.string.listOfImages_unprotectingMedia), progressMax, false);
        dialog = progressDialog2;
        break;
      case 29:
        createProgressDialog(getResources().getString(R.string.listOfImages_ratingMedia), progressMax, true);
        dialog = progressDialog2;
        break;
      case 30:
        createProgressDialog(getResources().getString(R.string.listOfImages_deletingMedia), progressMax, true);
        dialog = progressDialog2;
        break;
      case 34:
        // The EXIF data itself is loaded in onPrepareDialog from exifImagePath.
        dialog = new ExifDialog(this);

        dialog.setOwnerActivity(this);
        // created here, so that onPrepareDialog finds its list
        dialog.create();

        break;
      case 36:
        // Sort dialog for the grid, with its fixed set of options and the item's current mode from
        // getOpenType.
        dialog = new SortDialog(this,
            new ArrayList<>(Arrays.asList(new SortDialog.SortOption[] { SortDialog.SortOption.ssRating, SortDialog.SortOption.ssName, SortDialog.SortOption.ssDateModified,
                SortDialog.SortOption.ssDateTaken, SortDialog.SortOption.ssDateTakenDateModified, SortDialog.SortOption.ssNumViews, SortDialog.SortOption.ssFileSize,
                SortDialog.SortOption.ssCustomSort })),
            AppState.SortMode.values()[getOpenType()], true, false, false);
        break;
      case 37:
        createProgressDialog(getResources().getString(R.string.listOfImages_savingMetadata), progressMax, false);
        dialog = progressDialog2;
        break;
      case 38:
        createProgressDialog(getResources().getString(R.string.listOfImages_revertingMetadata), progressMax, true);
        dialog = progressDialog2;
        break;
      case 39:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.listOfImages_confirm);
        builder.setMessage(R.string.listOfImages_confirmSave);
        builder.setPositiveButton(R.string.general_yes, new ConfirmSaveYes(this));
        builder.setNegativeButton(R.string.general_no, new ConfirmSaveNo(this));
        dialog = builder.create();

        break;
      case 40:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.listOfImages_confirm);
        builder.setMessage(R.string.listOfImages_confirmRevert);
        builder.setPositiveButton(R.string.general_yes, new ConfirmRevertYes(this));
        builder.setNegativeButton(R.string.general_no, new ConfirmRevertNo(this));
        dialog = builder.create();

        break;
      case 41:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.listOfImages_confirm);
        builder.setMessage(R.string.listOfImages_confirmOutOfSyncCopy);
        builder.setPositiveButton(R.string.general_yes, new CopyOutOfSyncYes(this));
        builder.setNegativeButton(R.string.general_no, new CopyOutOfSyncNo(this));
        dialog = builder.create();
        break;
      case 42:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.listOfImages_confirm);
        builder.setMessage(R.string.listOfImages_confirmSaveMetadataHaveDuplicates);
        builder.setPositiveButton(R.string.general_yes, new DuplicatesYes(this));
        builder.setNegativeButton(R.string.general_no, new DuplicatesNo(this));
        dialog = builder.create();

        break;
      case 46:
        createProgressDialog(getResources().getString(R.string.listOfImages_makingFavorite), progressMax, true);
        dialog = progressDialog2;
        break;
      default:
        dialog = null;
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // List view inflates the helper's menu, so dialogHelper must be set whenever the list is
    // shown.
    if (showingImages == false) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(dialogHelper.getMenuResource(), menu);
    }
    else {
      MenuInflater inflater = getMenuInflater();

      // Picker mode gets its own menu with OK, cancel and create folder.
      if (pickFolderMode == true) {
        inflater.inflate(R.menu.list_of_images_pick_folder_menu, menu);

        pickFolderMenu = menu;
      }
      else {
        // While the search view is expanded, no grid menu is inflated.
        if (!isSearchViewExpanded()) {
          inflater.inflate(R.menu.list_of_images_menu, menu);

          pickFolderMenu = menu;
          // Album creation shows only for albums. Elsewhere the sort item goes on the toolbar.
          if (listMode != AppState.ViewCategory.ALBUMS) {
            menu.findItem(R.id.newAlbumMenuItem).setVisible(false);
            menu.findItem(R.id.newZalteDexMenuItem).setVisible(false);
            menu.findItem(R.id.sortMenuItem).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
          }
          else {
            menu.findItem(R.id.sortMenuItem).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_NEVER);
          }
          // Refresh and new folder belong to nested browsing only.
          if (listMode != AppState.ViewCategory.NESTED_FOLDERS) {
            menu.findItem(R.id.refreshMenuItem).setVisible(false);
            menu.findItem(R.id.newFolderMenuItem).setVisible(false);
          }
          if (listMode == AppState.ViewCategory.OFFLINE_MEDIA || listMode == AppState.ViewCategory.VIDEOS) {
            menu.findItem(R.id.slideshowMenuItem).setVisible(false);
          }
        }
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // Any dialog dismissed with this activity as its listener reloads the rows.
    refreshList();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean b = true;

    // The base class handles its items first.
    if (super.onOptionsItemSelected(item)) {
      return true;
    }

    switch (item.getItemId()) {
      case R.id.showOnMapMenuItem:
        showImagesOnMap(imagesList.visibleImages);
        break;
      case R.id.viewGridMenuItem:
        onClickGridViewImage(null);
        break;
      case R.id.viewListMenuItem:
        onClickListViewImage(null);
        break;
      case R.id.newNormalAlbumMenuItem:
        // With the database closed no album can be created, and the method returns false.
        if (AppSettings.database.ensureDatabaseOpen() == false) {
          Toast.makeText(this, getResources().getString(R.string.listOfAlbums_cantCreateAlbum), Toast.LENGTH_LONG).show();
          b = false;
          break;
        }

        // In the grid the new album becomes a child of the open album, and in list view a
        // top-level one. onAlbumSaved reloads again once it is saved.
        NewAlbumDialog.newInstance(showingImages ? albumId : 0, null, null).show(getFragmentManager(), "new album");

        refreshList();
        break;
      case R.id.newZalteDexMenuItem:
        AppSettings.folderHelper = null;

        Intent i = new Intent(this, EditZalteDexActivity.class);
        if (showingImages) {
          // A smart album created from the grid gets the open album as its parent.
          i.putExtra("ParentAlbumId", albumId);
        }
        startActivityForResult(i, 12);
        break;
      case R.id.sortMenuItem:
        if (showingImages == false) {
          // Dialog 20 sorts the list and dialog 36 sorts the grid.
          showDialog(20);
        }
        else {
          showDialog(36);
        }
        break;
      case R.id.backupAlbums:
        BackupDialog backupDlg = BackupDialog
            .newInstance();
        backupDlg.show(getFragmentManager(), "save as");
        break;
      case R.id.restoreAlbums:
        RestoreBackupDialog restoreDlg = RestoreBackupDialog
            .newInstance();
        restoreDlg.show(getFragmentManager(), "pick file");
        break;
      case R.id.slideshowMenuItem:
        if (imagesList.visibleImages.size() > 0) {
          // The slideshow starts at the first visible item, position 1.
          onImageClick(1, true);
        }
        break;
      case R.id.selectAllMenuItem:
        // Select all enters multi-select with every media entry selected. startMultiSelect only
        // starts the mode if none is running.
        actionModeType = ActionModeType.amtMultiSelect;
        startMultiSelect();
        setAllImagesSelected(true);
        updateActionMenuItems();
        updateCountTitle();
        finishActionIfNoImagesSelected();
        imagesList.invalidate();
        break;
      case R.id.multiselectMenuItem:
        startMultiSelect();
        updateCountTitle();
        break;
      case R.id.startCustomSort:
        imagesList.animateChanges = false;
        actionMode = startSupportActionMode(customOrderCallback);
        actionModeType = ActionModeType.amtCustomSort;
        refreshImageView();

        break;
      case R.id.refreshMenuItem:
        AppSettings.startFolderScanner(null, true);

        refreshList();
        break;
      case R.id.pickFolderOKMenuItem:
        // The picker can't return until a folder has been opened.
        if (folderPath == null) {
          // user hasn't selected a folder - let them know
          Toast.makeText(this, R.string.listOfImages_selectFolderToCopyTo, Toast.LENGTH_LONG).show();
          break;
        }

        // The chosen folder goes back to the caller under "folderPath", the key onActivityResult
        // reads.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("folderPath", folderPath);
        setResult(RESULT_OK, returnIntent);

        // save the users last selected folder path
        AppSettings.lastCopyFolder = folderPath;
        StringJoiner.saveSettings(AppSettings.appContext);

        finish();
        break;
      case R.id.pickfolderCancelMenuItem:
        setResult(RESULT_CANCELED);
        finish();
        break;
      case R.id.createFolderMenuItem:
        android.app.DialogFragment dlg2 = NewFolderDialog
            .newInstance(folderPath);
        dlg2.show(getFragmentManager(), "create folder");
        break;
      // A new folder is created inside the folder shown. onFolderCreated reloads when it reports
      // back.
      case R.id.newFolderMenuItem:
        NewFolderDialog.newInstance(folderPath).show(getFragmentManager(), "new folder");
        break;
      case R.id.newProtectedFolderMenuItem:
        if (AppSettings.database.ensureDatabaseOpen() == false) {
          Toast.makeText(this, R.string.listOfProtectedFolders_cantCreateFolder, Toast.LENGTH_LONG).show();
          b = false;
          break;
        }

        NewProtectedFolderDialog dlg_PF = new NewProtectedFolderDialog(this);
        dlg_PF.setOnDismissListener(this);
        // Mode 1 creates a protected folder. The list reloads now, and again on dismiss.
        dlg_PF.mode = 1;
        dlg_PF.show();

        refreshList();
        break;
      case R.id.editTagsMenuItem:
        i = new Intent(this, EditTagsActivity.class);
        startActivity(i);
        break;
      default:
        b = super.onOptionsItemSelected(item);
    }

    return b;
  }

  @Override
  public void onPause() {
    super.onPause();

    if (savedSelectedIds != null) {
      // Clearing the retained selection means later resumes reload without reselecting stale ids.
      savedSelectedIds.clear();
    }
    try {
      // Any failure to unregister is ignored.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }
    catch (Exception ex)
    {
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 18:
        // The field is found by the id set in onCreateDialog and refilled with the tag's current
        // name on each showing.
        EditText et = (EditText) dialog.findViewById(DIALOG_EDIT_ID);
        if (et != null && tagBeingEdited != null) {
          et.setText(tagBeingEdited.subtitle);
          et.selectAll();
        }
        break;
      case 24:
        // Refilled with the one selected file's title each time the rename dialog shows.
        et = (EditText) dialog.findViewById(DIALOG_EDIT_ID);
        ArrayList images = imagesList.getSelected();
        if (images.size() == 1) {
          et.setText(((ThumbnailItem) images.get(0)).title);
          et.selectAll();
        }
        break;
      case 19:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 37:
      case 38:
      case 46:
        // Each showing starts the bar at 0 with the current item count as maximum, and marks that
        // a progress dialog was shown for onTaskFinished.
        progressDialogShown = true;
        ProgressDialog pd = progressDialog2;
        pd.setProgress(0);
        pd.setMax(progressMax);
        break;
      // The list sort dialog opens on the helper's current mode.
      case 20:
        ((SortDialog) dialog).setSortType(dialogHelper.getListMode());
        break;
      case 34:
        ((ExifDialog) dialog).loadExifData(exifImagePath);
        break;
      // The grid sort dialog opens on the item's current mode.
      case 36:
        ((SortDialog) dialog).setSortType(AppState.SortMode.values()[getOpenType()]);
        break;
      default:
        break;
    }
  }

  /**
   * Registers for the scanner, database, bitmap, loading and long-task broadcasts until onPause.
   * The list reloads only on the first resume and only in list view. Images are re-sorted when
   * flagged, and a scan starts on every resume.
   */
  @Override
  public void onResume() {
    super.onResume();

    // One receiver serves all five actions. RefreshReceiver tells them apart by the intent's
    // action.
    IntentFilter intentFilter = new IntentFilter("com.evsario.photo.folderscannerworking");
    intentFilter.addAction("com.evsario.photo.databaseUpdaterFinished");
    intentFilter.addAction("com.evsario.photo.bitmapLoaded");
    intentFilter.addAction("com.evsario.photo.loadingimages");
    intentFilter.addAction("com.evsario.photo.longtaskservice.finished");

    refreshReceiver = new RefreshReceiver(this);
    LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, intentFilter);

    // Points the shared settings at this screen while it runs. onStop clears it.
    AppSettings.listActivity = this;

    // Reload list if needed
    if (refreshOnResume && !showingImages) {
      // The list reloads on the first resume only, and only in list view.
      reloadList(false);
    }

    refreshOnResume = false;

    if (reloadImagesOnResume) {
      // The grid reloads with the retained selection when a result or onCreate asked for it.
      startSorting(savedSelectedIds);
    }

    reloadImagesOnResume = false;

    // A folder scan starts on every resume.
    AppSettings.startFolderScanner(null);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Gathers what the next instance needs: counts, mode, the selection as ids, the checked rows
    // as ids and paths, the view and level, and either the list rows or the grid images. The
    // running task is detached from this activity.
    RetainedState retainedState = new RetainedState(this);

    // get the current progress
    retainedState.progressMax = progressMax;

    // store the current mode
    retainedState.mode = currentMode;

    // Selected ids
    retainedState.selectedImageIds = getSelectedImageIds(imagesList.getSelected());

    // Folder ids
    retainedState.checkedFolderIds = getCheckedFolderIds(somethingList.getCheckedItems());

    // Folder paths
    retainedState.checkedFolderPaths = getCheckedFolderPaths(somethingList.getCheckedItems());

    // store the current in folder view status
    retainedState.showingImages = showingImages;

    // store the current folder path
    retainedState.folderPath = folderPath;

    // Current nested level
    retainedState.nestedLevel = nestedLevel;

    // selection mode
    retainedState.actionModeType = actionModeType;

    // Folder list
    if (showingImages == false)
      retainedState.folderItems = somethingList.allItems;
    else
      retainedState.images = imagesList.allImages;

    // Folder index
    switch (listMode) {
      // The item id is saved from whichever id field matches the list type. Other types save
      // nothing.
      case ALBUMS:
        retainedState.itemId = albumId;
        break;
      case PROTECTED_FOLDERS:
        retainedState.itemId = protectedFolderId;
        break;
      case TAGS:
        retainedState.itemId = tagId;
        break;
      default:
        break;
    }

    // First image visible on screen
    ListOfImagesList list = imagesList;
    // Finds the first item whose bottom edge lies below the scroll offset. With scroll 600 and
    // bottoms 300, 600 and 900, the third item (index 2) is chosen.
    int scrollY = list.getScrollY();
    Iterator iterator = list.visibleImages.iterator();
    ThumbnailItem firstVisible;
    do {
      if (!iterator.hasNext()) {
        firstVisible = null;
        break;
      }
      firstVisible = (ThumbnailItem) iterator.next();
    } while (firstVisible.drawRect.bottom <= scrollY);

    if (firstVisible != null) {
      retainedState.firstVisibleIndex = imagesList.visibleImages.indexOf(firstVisible);
    }
    else {
      // No item below the scroll offset, or no items at all, saves index 0.
      retainedState.firstVisibleIndex = 0;
    }

    // List type
    retainedState.title = title;
    // The title, list type and rating are restored in onCreate, before the view is chosen.
    retainedState.listMode = listMode;
    retainedState.rating = ratingFilter;

    retainedState.task = runningTask;

    if (retainedState.task != null) {
      // don't retain the activity otherwise it can leak
      retainedState.task.setActivity(null);
    }

    return retainedState;
  }

  @Override
  public void onStop() {
    super.onStop();

    // The shared settings stop pointing here once the screen is no longer visible.
    AppSettings.listActivity = null;
  }

  /**
   * Runs only while menuOpen is set. It slides the toolbar, hides the action bar and, over 250 ms,
   * shrinks the grid's top offset from the toolbar height to 0 through AnimatorUpdate.
   */
  public final void hideActionBarAnimated() {
    if (menuOpen == true) {
      menuOpen = false;
      toolbar.animate().setDuration(250)
          .translationY(0).start();

      getSupportActionBar().hide();

      final ValueAnimator animatorColor = ValueAnimator.ofInt(toolbar.getHeight(), 0);
      animatorColor.setDuration(250);
      animatorColor.addUpdateListener(new AnimatorUpdate(this));
      animatorColor.start();
    }
  }

  /**
   * List view shows the helper's title, with the checked count while rows are checked. The grid
   * shows the item title, or the nested folder's name, with a copy/move prefix in picker mode and
   * the media count. Moving at level 2 in /sdcard/DCIM with 4 media gives the move-to text, ":
   * DCIM" and " (4)".
   */
  public final void updateTitle() {
    String ti = title;

    if (showingImages == false) {
      ti = AppSettings.getString(dialogHelper.getTitleResource());
      if (actionModeType == ActionModeType.amtPickFolder) {
        ti += " (" + countCheckedFolders() + ")";
      }
    }
    else {

      if (listMode == AppState.ViewCategory.NESTED_FOLDERS) {
        if (nestedLevel > 1 && folderPath != null) {
          File f = new File(folderPath);
          ti = f.getName();
        }
        else if (pickFolderMode == true) {
          // The picker's top level shows no folder name, only the copy/move prefix.
          ti = "";
        }
        else {
          ti = AppSettings.getString(R.string.general_folders);
        }
      }

      if (pickFolderMode == true) {
        String copyOrMove = copyMode ? AppSettings.getString(R.string.listOfImages_copyTo) : AppSettings.getString(R.string.listOfImages_moveTo);

        ti = copyOrMove + ": " + ti;
      }
      // the count is not shown at the top level of the folder picker
      if (!pickFolderMode || pickFolderMode && nestedLevel > 1) {
        ti += " (" + countVisibleFolders() + ")";
      }
    }

    setTitle(ti);
  }

  /**
   * Counts checked rows among the filtered rows only.
   */
  public final int countCheckedFolders() {
    int cnt = 0;

    for (int i = 0; i < somethingList.items.size(); i++) {
      ListItem item = (ListItem) somethingList.items.get(i);
      if (item.visible == true)
        cnt++;
    }

    return cnt;
  }

  /**
   * Empties both views before reloading, unlike refreshList.
   */
  public final void refreshAll() {
    // Clears and reloads the lists
    reloadList(true);
  }

  /**
   * Starts multi-select only when no other action mode runs, and clears the range start.
   */
  public final void startMultiSelect() {
    if (actionMode == null) {
      hideActionBarAnimated();
      actionMode = startSupportActionMode(customSortCallback);
      actionModeType = ActionModeType.amtMultiSelect;
      lastClickedIndex = -1;
    }
  }

  /**
   * For example, "3/12" means 3 selected of 12 shown, counting every kind of entry.
   */
  public final void updateCountTitle() {
    if (actionMode != null) {
      actionMode.setTitle(countSelectedImages() + "/" + imagesList.visibleImages.size());
    }
  }

  public final void uncheckAllFolders() {
    // Unchecking means clearing each row's visible flag, which the list uses as its checked mark.
    for (ListItem item : (ArrayList<ListItem>) somethingList.items) {
      item.visible = false;
    }
  }

  @Override
  public final boolean canExitOnBack() {
    // Camera model, search and places lists may not exit on back.
    return listMode == AppState.ViewCategory.CAMERA_MODEL || listMode == AppState.ViewCategory.SEARCH || listMode == AppState.ViewCategory.PLACES ? false : true;
  }

  @Override
  public final boolean hasDrawer() {
    // The picker has no drawer.
    return pickFolderMode ? false : true;
  }

  public final void restoreScrollPosition() {
    // Applied once, after the reload that followed a nested back step.
    if (savedScrollY != 0) {
      imagesList.setScrollY(savedScrollY);
      savedScrollY = 0;
    }
  }

  /**
   * After tagging, the grid reloads only when it shows album entries, and the list is marked to
   * reload on return.
   */
  public final void refreshAfterTagChange() {
    for (ThumbnailItem i : (ArrayList<ThumbnailItem>) imagesList.visibleImages) {
      if (i.kind == ThumbnailItem.MediaType.ALBUM) {
        reloadList2();
        break;
      }
    }

    if (showingImages == true) {
      foldersChanged = true;
    }
  }


  /**
   * The action mode running over the lists: none, multi-select, custom sort (dragging images into
   * a manual order) or picking folders.
   */
  public enum ActionModeType {
    /**
     * amtCustomSort covers both the grid's drag mode and the folder list's drag mode.
     */
    amtNone, amtMultiSelect, amtCustomSort, amtPickFolder
  }

  /**
   * Read by the list when a folder is tapped while copying: unless set, the tapped folder becomes
   * the only checked one.
   */
  public boolean isLongPressLocked = false;

  /**
   * The ad area of the screen; HierarchicalFoldersActivity lays it out beside its image list.
   */
  public View adLayout;

  /**
   * Hides the premium promotion of the screen, if its layout has one.
   */
  public void hidePremiumLayout() {
    // Layouts without the promotion view leave it alone.
    View premiumLayout = findViewById(R.id.premiumRelativeLayout);
    if (premiumLayout != null) {
      premiumLayout.setVisibility(View.GONE);
    }
  }

  public boolean isCustomSortMode() {
    return actionModeType == ActionModeType.amtCustomSort;
  }

  /**
   * Redraws the list from any thread. With reload the list's paints and layout are rebuilt too.
   */
  public void invalidateList(final boolean reload) {
    // Posted so that callers on worker threads still touch the views on the UI thread.
    runOnUiThread(new Runnable() {
      public void run() {
        refreshList(reload);
      }
    });
  }

  /**
   * Top of nested browsing: no folder is open and the level is 1.
   */
  public void resetFolderSelection() {
    folderPath = null;
    nestedLevel = 1;
  }

  /**
   * Any row of the list may be checked. (A row's enabled flag says it is kept on top, not whether
   * it may be checked.)
   */
  public boolean canSelect(ListItem item) {
    return item != null;
  }

  /**
   * Leaves keep as the only checked item of the list, e.g. the one target folder of a copy.
   */
  public void clearOtherSelections(ListItem keep, boolean redraw) {
    // The rows are locked while they are unchecked, as other code iterating them may also lock
    // them.
    synchronized (somethingList.items) {
      for (ListItem item : (ArrayList<ListItem>) somethingList.items) {
        if (item != keep) {
          item.visible = false;
        }
      }
    }
    updateActionTitle();
    if (redraw) {
      somethingList.invalidate();
    }
  }

  /**
   * Pull to refresh is turned off while the list is pinched and back on afterwards.
   */
  public void setSwipeEnabled(boolean enabled) {
    // Does nothing when the layout has no pull-to-refresh view.
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setEnabled(enabled);
    }
  }

  public void setLoading(boolean loading) {
    // Shows or hides the refresh spinner for scanner and image-loading broadcasts.
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(loading);
    }
  }

  public void updateSwipeRefresh() {
    // Pull to refresh is turned back on.
    setSwipeEnabled(true);
  }

  /**
   * SortDialog's choice. AppState.SortMode starts with sbNone, so a mode's position is the 1-based
   * sort type that onSortSelected takes.
   */
  @Override
  public void onSortOrderChanged(AppState.SortMode sortMode, boolean onlyThisFolder) {
    onSortSelected(sortMode.ordinal());
  }

  /**
   * Hands items loaded on a worker thread to the list on the UI thread: they replace allItems, are
   * sorted by the list mode's sort order and filtered by the search text, and the list and title
   * are redrawn.
   */
  static class FoldersLoadedRunnable implements Runnable {
    final ListOfSomethingActivity activity;
    final ArrayList items;

    FoldersLoadedRunnable(ListOfSomethingActivity activity, ArrayList items) {
      this.activity = activity;
      this.items = items;
    }

    public void run() {
      ArrayList allItems = activity.somethingList.allItems;
      synchronized (allItems) {
        // When the loader filled allItems itself, the lists are the same object and clearing it
        // would empty both. So the rows are copied only when they differ.
        if (allItems != items) {
          allItems.clear();
          allItems.addAll(items);
        }
      }
      // Sorting runs before filtering, so items takes the sorted order.
      activity.sortFolderList();
      activity.updateFolderFilter();
      activity.somethingList.invalidate();
      activity.updateTitle();
    }
  }

  /**
   * NewFolderDialog reports the created folder here; the list shows it after a reload.
   */
  @Override
  public void onFolderCreated(String path) {
    refreshList();
  }

  /**
   * NewAlbumDialog reports a created or renamed album here.
   */
  @Override
  public void onAlbumSaved() {
    refreshList();
  }

  /**
   * Loads the grid's images on a worker thread with the query of the open item, keeps the
   * selection of selectedIds and the manual order of customOrders, and hands them to the grid.
   */
  static class SortTask extends Thread {
    final AppState.ViewCategory listMode;
    final ListOfSomethingActivity activity;
    final String sqlQuery;
    String folderPath;
    int albumId;
    ArrayList selectedIds;
    SparseIntArray customOrders;

    SortTask(AppState.ViewCategory listMode, ListOfSomethingActivity activity, String sqlQuery) {
      this.listMode = listMode;
      this.activity = activity;
      this.sqlQuery = sqlQuery;
    }

    @Override
    public void run() {
      // A null result posts nothing, and the grid keeps what it had.
      ArrayList images = AppSettings.database.loadImagesFromQuery(sqlQuery, null);
      if (images == null)
        return;
      for (ThumbnailItem item : (ArrayList<ThumbnailItem>) images) {
        // Items whose id was selected before the reload come back selected.
        if (selectedIds != null && selectedIds.contains(item.index))
          item.setSelected(true);
        if (customOrders != null)
          item.sortRank = customOrders.get(item.index, item.sortRank);
      }
      activity.postResults(images);
    }
  }

  /**
   * Puts loaded images into the grid on the UI thread: they replace allImages, are sorted and
   * filtered, and the grid, title and selection count are redrawn.
   */
  static class ImagesLoadedRunnable implements Runnable {
    final ListOfSomethingActivity activity;
    final ArrayList images;

    ImagesLoadedRunnable(ListOfSomethingActivity activity, ArrayList images) {
      this.activity = activity;
      this.images = images;
    }

    public void run() {
      ArrayList allImages = activity.imagesList.allImages;
      synchronized (allImages) {
        // Copied only when a different list arrives, as in FoldersLoadedRunnable.
        if (allImages != images) {
          allImages.clear();
          allImages.addAll(images);
        }
      }
      // applySort sorts, filters and relays the grid before the saved scroll offset is applied.
      activity.applySort();
      activity.restoreScrollPosition();
      activity.updateTitle();
      activity.updateCountTitle();
    }
  }

  /**
   * Runs refreshList(inBackground) on the UI thread for postRefresh.
   */
  static class ScrollRunnable implements Runnable {
    final ListOfSomethingActivity activity;
    final boolean inBackground;

    ScrollRunnable(ListOfSomethingActivity activity, boolean inBackground) {
      this.activity = activity;
      this.inBackground = inBackground;
    }

    public void run() {
      activity.refreshList(inBackground);
    }
  }

  /**
   * Runs refreshAfterTagChange on the UI thread after tagging ends.
   */
  static class PostTaggingRunnable implements Runnable {
    final ListOfSomethingActivity activity;

    PostTaggingRunnable(ListOfSomethingActivity activity) {
      this.activity = activity;
    }

    public void run() {
      activity.refreshAfterTagChange();
    }
  }

  /**
   * Scanner, database updater, thumbnail, image-loading and finished-task broadcasts while the
   * screen is shown.
   */
  static class RefreshReceiver extends BroadcastReceiver {
    final ListOfSomethingActivity activity;

    RefreshReceiver(ListOfSomethingActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evsario.photo.folderscannerworking".equals(action)) {
        boolean working = intent.getBooleanExtra("folderScannerWorking", false);
        // The spinner follows the scanner. When the scan stops, the rows or the grid reload.
        activity.setLoading(working);
        if (!working)
          activity.refreshList();
      }
      else if ("com.evsario.photo.databaseUpdaterFinished".equals(action)) {
        // The list reloads only when the updater reports a change.
        if (intent.getBooleanExtra("somethingChanged", false))
          activity.refreshList();
      }
      else if ("com.evsario.photo.bitmapLoaded".equals(action)) {
        // A new thumbnail is ready, so the grid redraws.
        activity.imagesList.invalidate();
      }
      else if ("com.evsario.photo.loadingimages".equals(action)) {
        activity.setLoading(intent.getBooleanExtra("loadingImagesWorking", false));
      }
      else if ("com.evsario.photo.longtaskservice.finished".equals(action)) {
        // Task type 11, restoring from the recycle bin, reloads the grid.
        if (intent.getIntExtra("taskType", -1) == 11)
          activity.reloadList2();
        // the folders deleted (task 9) drop out of the list
        else if (intent.getIntExtra("taskType", -1) == 9)
          activity.refreshList();
      }
    }
  }

  /**
   * Moves the grid's content top with the toolbar as it slides away.
   */
  static class AnimatorUpdate implements ValueAnimator.AnimatorUpdateListener {
    final ListOfSomethingActivity activity;

    AnimatorUpdate(ListOfSomethingActivity activity) {
      this.activity = activity;
    }

    public void onAnimationUpdate(ValueAnimator animation) {
      // The grid's content top follows the animated value and relays out on each frame.
      activity.imagesList.topOffset = (Integer) animation.getAnimatedValue();
      activity.imagesList.setRelayoutRequested(true);
      activity.imagesList.invalidate();
    }
  }

  /**
   * OK on the video information message opens the video.
   */
  static class VideoThumbClick implements ClickAction {
    final ListOfSomethingActivity activity;
    final int index;
    final boolean startSlideshow;

    VideoThumbClick(ListOfSomethingActivity activity, int index, boolean startSlideshow) {
      this.activity = activity;
      this.index = index;
      this.startSlideshow = startSlideshow;
    }

    public void perform() {
      // Opens the same position, 1-based, with the slideshow flag the tap carried.
      activity.openImage(index, startSlideshow);
    }
  }

  /**
   * Closes a question without doing anything (the No and Cancel buttons).
   */
  static class DismissButton implements DialogInterface.OnClickListener {
    DismissButton(ListOfSomethingActivity activity) {
    }

    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
    }
  }

  /**
   * Each named subclass belongs to one dialog, and all of them only dismiss it.
   */
  static class DeleteImagesNo extends DismissButton {
    DeleteImagesNo(ListOfSomethingActivity activity) { super(activity); }
  }
  static class DeleteTagNo extends DismissButton {
    DeleteTagNo(ListOfSomethingActivity activity) { super(activity); }
  }
  static class CantDeleteOk extends DismissButton {
    CantDeleteOk(ListOfSomethingActivity activity) { super(activity); }
  }
  static class EditTagCancel extends DismissButton {
    EditTagCancel(ListOfSomethingActivity activity) { super(activity); }
  }
  static class RenameCancel extends DismissButton {
    RenameCancel(ListOfSomethingActivity activity) { super(activity); }
  }
  static class ConfirmSaveNo extends DismissButton {
    ConfirmSaveNo(ListOfSomethingActivity activity) { super(activity); }
  }
  static class ConfirmRevertNo extends DismissButton {
    ConfirmRevertNo(ListOfSomethingActivity activity) { super(activity); }
  }
  static class CopyOutOfSyncNo extends DismissButton {
    CopyOutOfSyncNo(ListOfSomethingActivity activity) { super(activity); }
  }
  static class DuplicatesNo extends DismissButton {
    DuplicatesNo(ListOfSomethingActivity activity) { super(activity); }
  }

  static class DeleteImagesYes implements DialogInterface.OnClickListener {
    final ListOfSomethingActivity activity;
    DeleteImagesYes(ListOfSomethingActivity activity) { this.activity = activity; }

    public void onClick(DialogInterface dialog, int which) {
      // The selection is read when Yes is pressed, not when the dialog opened.
      activity.startDeleteTask(activity.imagesList.getSelected());
    }
  }

  /**
   * Deletes the long-pressed tag and reloads the tag list.
   */
  static class DeleteTagYes implements DialogInterface.OnClickListener {
    final ListOfSomethingActivity activity;
    DeleteTagYes(ListOfSomethingActivity activity) { this.activity = activity; }

    public void onClick(DialogInterface dialog, int which) {
      // longPressIndex is 1-based, hence the minus 1. The tag list and the dashboard then reload.
      ListItem tag = (ListItem) activity.somethingList.items.get(activity.somethingList.longPressIndex - 1);
      AppSettings.database.deleteTag(tag.itemId);
      activity.refreshList();
      activity.startDashboardRefresh();
    }
  }

  /**
   * Renames tagBeingEdited to the dialog's text.
   */
  static class EditTagOk implements DialogInterface.OnClickListener {
    final ListOfSomethingActivity activity;
    final EditText editText;
    EditTagOk(ListOfSomethingActivity activity, EditText editText) { this.activity = activity; this.editText = editText; }

    public void onClick(DialogInterface dialog, int which) {
      // The name is trimmed, and an empty name leaves the tag unchanged.
      String name = editText.getText().toString().trim();
      if (activity.tagBeingEdited != null && name.length() > 0) {
        activity.tagBeingEdited.subtitle = name;
        AppSettings.database.renameTag(activity.tagBeingEdited.itemId, name);
        activity.somethingList.invalidate();
      }
    }
  }

  /**
   * Renames the one selected file to the dialog's text (its extension is kept when none is
   * typed) and points its database row at the new path.
   */
  static class RenameOk implements DialogInterface.OnClickListener {
    final ListOfSomethingActivity activity;
    final EditText editText;
    RenameOk(ListOfSomethingActivity activity, EditText editText) { this.activity = activity; this.editText = editText; }

    public void onClick(DialogInterface dialog, int which) {
      ArrayList images = activity.imagesList.getSelected();
      String name = editText.getText().toString().trim();
      if (images.size() != 1 || name.length() == 0)
        return;
      ThumbnailItem item = (ThumbnailItem) images.get(0);
      File source = new File(item.path);
      String extension = StringJoiner.getExtension(item.path);
      // The extension is kept when the typed name has none. "Beach.jpg" renamed to "Sunset"
      // becomes "Sunset.jpg", while "Sunset.png" stays as typed.
      if (extension != null && extension.length() > 0 && StringJoiner.getExtension(name).length() == 0)
        name = name + "." + extension;
      File target = new File(source.getParent(), name);
      // An existing target or a failed rename shows an error, and the database is left as it was.
      if (!target.exists() && source.renameTo(target)) {
        AppSettings.database.updateImagePath(source.getAbsolutePath(), name, target.getAbsolutePath());
        activity.reloadList2();
      }
      else {
        Toast.makeText(activity, R.string.general_errorUnableToPerformTask, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Renames the folder to the typed name on the storage, then its paths in the database (media,
   * thumbnails, quick links, folder data, custom order) and the folders kept on top, and reloads
   * the list.
   */
  static class RenameFolderOk implements InputTextDialog.InputTextListener {
    final ListOfSomethingActivity activity;
    final String folderPath;
    RenameFolderOk(ListOfSomethingActivity activity, String folderPath) { this.activity = activity; this.folderPath = folderPath; }

    public void onTextEntered(String text, int id) {
      File source = new File(folderPath);
      File target = new File(source.getParent(), text.trim());
      // The name is checked first, and the database is renamed only after the folder was renamed
      // on storage.
      if (!Utils.isFolderNameInvalid(activity, target.getPath()) && SafFileUtils.renameAndRescan(source, target)) {
        AppSettings.database.renameFolder(source.getPath(), target.getPath());
        // remove returns true only for a pinned folder. The new path then takes its place in the
        // pinned set and order, and the settings are saved.
        if (AppSettings.selectedItemIds.remove(folderPath)) {
          AppSettings.selectedItemIds.add(target.getPath());
          PinnedFoldersStore.replaceInOrder(folderPath, target.getPath());
          StringJoiner.saveSettings(activity);
        }
        activity.refreshList();
      }
      else {
        Toast.makeText(activity, R.string.renameDialog_errorRenamingFile, Toast.LENGTH_LONG).show();
      }
    }
  }

  static class ConfirmSaveYes implements DialogInterface.OnClickListener {
    final ListOfSomethingActivity activity;
    ConfirmSaveYes(ListOfSomethingActivity activity) { this.activity = activity; }

    public void onClick(DialogInterface dialog, int which) {
      // Saving goes through the duplicate name check, which may ask dialog 42 before the task
      // starts.
      saveMetadataIfNoDuplicates(activity);
    }
  }

  static class ConfirmRevertYes implements DialogInterface.OnClickListener {
    final ListOfSomethingActivity activity;
    ConfirmRevertYes(ListOfSomethingActivity activity) { this.activity = activity; }

    public void onClick(DialogInterface dialog, int which) {
      activity.startRevertTask(activity.imagesList.getSelected());
    }
  }

  static class CopyOutOfSyncYes implements DialogInterface.OnClickListener {
    final ListOfSomethingActivity activity;
    CopyOutOfSyncYes(ListOfSomethingActivity activity) { this.activity = activity; }

    public void onClick(DialogInterface dialog, int which) {
      // After confirming, the out-of-sync media are copied like any others.
      activity.openFolderPicker(true);
    }
  }

  static class DuplicatesYes implements DialogInterface.OnClickListener {
    final ListOfSomethingActivity activity;
    DuplicatesYes(ListOfSomethingActivity activity) { this.activity = activity; }

    public void onClick(DialogInterface dialog, int which) {
      // After confirming the clash, the save task runs on the current selection.
      activity.startSaveTask(activity.imagesList.getSelected());
    }
  }

  /**
   * Multi-select over the grid: the selected-media menus, the top one (11) and then the bottom one
   * (12) unless its toolbar is hidden, whose items go to onContextItemSelected. Ending it clears
   * the selection.
   */
  static class CustomSortCallback implements ActionMode.Callback {
    final ListOfSomethingActivity activity;
    CustomSortCallback(ListOfSomethingActivity activity) { this.activity = activity; }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // populateMenu adds only the overflow entries (type 2); the toolbar entries (type 1) go
      // on the action bar
      for (MenuModel model : new MenuModel[] {MenuConfig.getSelectedMediaTopMenu(), MenuConfig.getSelectedMediaBottomMenu()}) {
        // A hidden menu model adds nothing at all.
        if (!model.visible)
          continue;
        for (MenuItemModel m : model.items) {
          if (m.type == 1 && m.visible)
            menu.add(0, m.menuItemId, 0, m.title).setIcon(ThumbnailFactory.createIcon(activity, m.icon))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        MenuConfig.populateMenu(model, menu);
      }
      return true;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false leaves the menu as it was built.
      return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // Every item goes to onContextItemSelected, as the context menu's do.
      return activity.onContextItemSelected(item);
    }

    public void onDestroyActionMode(ActionMode mode) {
      activity.actionMode = null;
      activity.actionModeType = ActionModeType.amtNone;
      // Ending the mode deselects every media entry and redraws.
      activity.setAllImagesSelected(false);
      activity.imagesList.invalidate();
    }
  }

  /**
   * Custom ordering of the grid: save or cancel the order.
   */
  static class CustomOrderCallback implements ActionMode.Callback {
    final ListOfSomethingActivity activity;
    CustomOrderCallback(ListOfSomethingActivity activity) { this.activity = activity; }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // OK is wired to saveCustomSortOrderMenuItem and cancel to cancelCustomSortMenuItem, both
      // handled in onContextItemSelected.
      menu.add(0, R.id.saveCustomSortOrderMenuItem, 0, R.string.general_ok)
          .setIcon(ThumbnailFactory.createIcon(activity, AppSettings.sessionSettings.okIcon))
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      menu.add(0, R.id.cancelCustomSortMenuItem, 0, R.string.general_cancel)
          .setIcon(ThumbnailFactory.createIcon(activity, AppSettings.sessionSettings.cancelIcon))
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      return true;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return activity.onContextItemSelected(item);
    }

    public void onDestroyActionMode(ActionMode mode) {
      activity.actionMode = null;
      activity.actionModeType = ActionModeType.amtNone;
      activity.setAllImagesSelected(false);
      // Ending the mode clears the selection and fully relays out the grid.
      activity.refreshImageView();
    }
  }

  /**
   * Custom ordering of the folder list: the list's own save and cancel items. Saving stores the
   * dragged order as the folders' custom order; either way the list is sorted again on closing.
   */
  static class FoldersCustomOrderCallback implements ActionMode.Callback {
    final ListOfSomethingActivity activity;
    FoldersCustomOrderCallback(ListOfSomethingActivity activity) { this.activity = activity; }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      activity.somethingList.addCustomSortMenu(activity, menu);
      // the reorder handles, which a drag starts from
      activity.somethingList.setItemsVisible(true);
      return true;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      if (item.getItemId() == R.id.saveFoldersCustomSortOrderMenuItem) {
        // The filtered rows, in their dragged order, become the saved folder order.
        FolderIndex.setFoldersFromItems(activity.somethingList.items);
        FolderIndex.saveFolders();
      }
      // Both save and cancel finish the mode, whose destroy hides the handles and re-sorts.
      mode.finish();
      return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
      activity.actionMode = null;
      activity.actionModeType = ActionModeType.amtNone;
      activity.somethingList.setItemsVisible(false);
      activity.sortFolderList();
      activity.updateFolderFilter();
      activity.somethingList.invalidate();
    }
  }

  /**
   * The list's checked rows: the list mode's commands for them, whose items go to
   * onContextItemSelected; the bar closes once a command has taken the rows (the list it reloads
   * comes back unchecked). The folder picker shows its own menu in the toolbar.
   */
  static class PickFolderCallback implements ActionMode.Callback {
    final ListOfSomethingActivity activity;
    PickFolderCallback(ListOfSomethingActivity activity) { this.activity = activity; }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // The helper fills the bar with its commands for the list type.
      activity.dialogHelper.createOptionsMenu(activity, menu);
      return true;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // The mode finishes after every command, which unchecks the rows.
      activity.onContextItemSelected(item);
      mode.finish();
      return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
      activity.actionMode = null;
      activity.actionModeType = ActionModeType.amtNone;
      activity.uncheckAllFolders();
      activity.somethingList.invalidate();
      activity.updateTitle();
    }
  }

  /**
   * What onRetainCustomNonConfigurationInstance keeps across a configuration change.
   */
  static class RetainedState {
    int progressMax;
    String mode;
    ArrayList selectedImageIds;
    ArrayList checkedFolderIds;
    ArrayList checkedFolderPaths;
    boolean showingImages;
    String folderPath;
    int firstVisibleIndex;
    int nestedLevel;
    String title;
    AppState.ViewCategory listMode;
    ActionModeType actionModeType;
    ArrayList folderItems;
    ArrayList images;
    int itemId;
    int rating;
    ImageTask task;

    RetainedState(ListOfSomethingActivity activity) {
      // Only the action mode type is copied here. onRetainCustomNonConfigurationInstance fills the
      // rest.
      actionModeType = activity.actionModeType;
    }
  }

  /**
   * One long action on media or folders, run off the UI thread with the progress dialog of
   * dialogId. The operation is one of: 1 protect, 2 rotate, 3 copy or move, 4 unprotect, 5 rate,
   * 6 delete, 7 tag, 8 delete folders, 9 save metadata to the files, 10 revert metadata (read the
   * files again), 11 favourite. The activity is told through onTaskFinished(dialogId, error).
   */
  static class ImageTask extends AsyncTask<Void, Integer, String> {
    /**
     * Set to null while the activity is being recreated, and set again in the new onCreate.
     */
    ListOfSomethingActivity activity;
    final int dialogId;
    final int operation;
    ArrayList images;
    ArrayList items;
    ArrayList tagImages;
    String tags;
    int protectedFolderId;
    int rotation;
    int rating;
    int favorite;
    String targetFolder;
    boolean isMove;

    ImageTask(ListOfSomethingActivity activity, int dialogId, int operation) {
      this.activity = activity;
      this.dialogId = dialogId;
      this.operation = operation;
    }

    void setActivity(ListOfSomethingActivity activity) {
      this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
      // Shows the dialog with the task's id, which onCreateDialog builds and onPrepareDialog
      // resets to zero.
      activity.showDialog(dialogId);
    }

    @Override
    protected String doInBackground(Void... params) {
      ImageDatabase db = AppSettings.database;
      try {
        switch (operation) {
          case 1:
            return db.protectImages(images, protectedFolderId);
          case 2: {
            // -90 maps to left, 90 to right and 180 to half a turn. Any other value means no
            // rotation.
            AppSettings.RotateMode mode = rotation == -90 ? AppSettings.RotateMode.ROTATE_LEFT : rotation == 90 ? AppSettings.RotateMode.ROTATE_RIGHT
                : rotation == 180 ? AppSettings.RotateMode.ROTATE_180 : AppSettings.RotateMode.NO_ROTATE;
            // A failed rotation returns the error text, and success returns null.
            return db.rotateImages(images, mode) ? null : AppSettings.getResourceString(R.string.general_errorWhileRotatingFiles);
          }
          case 3:
            // Copy or move. The result is an error text, or null on success.
            return db.resolveDestinationNames(images, targetFolder, isMove);
          case 4:
            return db.unprotectImages(images);
          case 5:
            db.setRating(images, rating, true);
            return null;
          case 6:
            // as the viewer decides: into the recycle bin when it is on, bought and not the list
            // shown; otherwise deleted for good
            return Utils.isRecycleBinAction(activity.listMode == AppState.ViewCategory.RECYCLE_BIN) ? db.deleteImages(images) : db.deleteItems(images);
          case 7: {
            ArrayList<String> tagList = new ArrayList<>();
            // For example, "a, b ,,c" gives the tags a, b and c, and empty pieces are dropped.
            for (String tag : tags.split(",")) {
              if (tag.trim().length() > 0)
                tagList.add(tag.trim());
            }
            for (int i = 0; i < tagImages.size(); i++) {
              db.updateImageTags((int) ((ThumbnailItem) tagImages.get(i)).id, tagList);
              // Progress counts the tagged images, 1, 2, 3 for three images.
              publishProgress(i + 1);
            }
            return null;
          }
          case 8: {
            String error = null;
            for (int i = 0; i < items.size(); i++) {
              String e = db.deleteFolder(((ListItem) items.get(i)).folderPath);
              // Every folder is tried, and only the first error is kept for the message.
              if (error == null)
                error = e;
              publishProgress(i + 1);
            }
            return error;
          }
          case 9:
            db.saveMetadataList(images);
            return null;
          case 10:
            // Revert marks the selected images for sync by their joined ids.
            db.markImagesForSync(db.joinImageIds(images));
            return null;
          case 11:
            db.setFavorite(images, favorite, true);
            return null;
          default:
            return null;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        // Any exception becomes its message, or the generic error when it has none.
        return e.getMessage() != null ? e.getMessage() : AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      // Progress is skipped while no activity or no dialog is attached.
      if (activity != null && activity.progressDialog2 != null)
        activity.onActionComplete(values[0]);
    }

    @Override
    protected void onPostExecute(String error) {
      if (activity != null) {
        // runningTask is cleared before the result is handled, so the next task can take its
        // place.
        activity.runningTask = null;
        activity.onTaskFinished(dialogId, error);
      }
    }
  }
}
