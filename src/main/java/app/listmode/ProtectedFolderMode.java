/*
 * Configures the protected-folder list. It builds an action-mode menu with slideshow, edit and
 * delete actions plus a revert-thumbnail action. Opening a row records its id on the activity. A
 * reload clears the shared list and starts a ListLoaderThread to refill it. The sort mode is
 * stored in AppState.albumSortMode, and only name and image count are offered as sort keys.
 */
package app.listmode;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import app.gallery.CommonListAdapterItem;

import com.evsario.photo.AppState;
import com.evsario.photo.AppState.SortMode;
import com.evsario.photo.AppState.ViewCategory;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ListLoaderThread;
import com.evsario.photo.R;
import com.evsario.photo.SortDialog.SortField;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class ProtectedFolderMode extends ListOverlay {

  @Override
  public void createMenu(ListOfSomethingActivity activity, Menu menu) {
    // Slideshow, edit and delete are always shown in the action bar, while revert thumbnail goes
    // to the overflow menu.
    MenuItem item = menu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0, R.string.common_slideshow);
    item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.slideshowIcon));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    item = menu.add(0, R.id.editProtectedFolderMenuItem, 0, R.string.listOfProtectedFoldersList_editProtectedFolder);
    item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.editIcon));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    item = menu.add(0, R.id.deleteProtectedFolderMenuItem, 0, R.string.listOfProtectedFoldersList_deleteProtectedFolder);
    item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.deleteIcon));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    item = menu.add(0, R.id.revertProtectedFolderThumbnailMenuItem, 0, R.string.common_revertThumbnail);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
  }

  @Override
  public void updateActionMode(int numSelectedItems, ActionMode actionMode, ArrayList checkedList) {

  }

  @Override
  public int getMenuResource() {
    return R.menu.list_of_protected_folders_menu;
  }

  @Override
  public int getViewType() {
    return -1;
  }

  @Override
  public int getColumnCount() {
    return 0;
  }

  @Override
  public SortMode getListMode() {
    return AppState.albumSortMode;
  }

  @Override
  public ArrayList getSortKeys() {
    // Returns a fresh list on each call, limited to name and image count.
    return new ArrayList<>(Arrays.asList(SortField.ssName, SortField.ssNumImages));
  }

  @Override
  public int getTitleResource() {
    return R.string.general_protected;
  }

  @Override
  public void openList(ListOfSomethingActivity activity, int itemId, String text,
                       int flags, CommonListAdapterItem item) {
    // The item's id becomes protectedFolderId, the value the activity uses for this list type.
    activity.currentListType = ViewCategory.PROTECTED_FOLDERS;
    activity.protectedFolderId = itemId;
  }

  @Override
  public void reloadList(ListOfSomethingActivity activity, ArrayList commonList,
                         ArrayList listModeBeforeReload, ArrayList folderList) {
    // The clear runs while holding the list's own monitor. It therefore excludes only other code
    // that locks the same list object.
    synchronized (commonList) {
      commonList.clear();
    }
    // The list is emptied before the loader starts, so the loader thread begins from an empty
    // list.
    ListLoaderThread ilt = new ListLoaderThread(activity);
    ilt.start();
  }

  @Override
  public void updateMenu(Activity activity, Menu menu) {
    // Each icon is set only when the menu contains the item, so a menu without an add entry stays
    // as it is.
    MenuItem item = menu.findItem(R.id.newProtectedFolderMenuItem);
    if (item != null) {
      item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.addIcon));
    }

    item = menu.findItem(R.id.sortMenuItem);
    if (item != null) {
      item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.sortIcon));
    }

    item = menu.findItem(R.id.changeViewMenuItem);
    if (item != null) {
      item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.changeViewIcon));
    }
  }

  @Override
  public void setListMode(SortMode listMode) {
    // Writes AppState.albumSortMode, the same field getListMode reads.
    AppState.albumSortMode = listMode;
  }
}
