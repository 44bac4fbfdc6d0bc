/*
 * Configures the tag list. Every drawing pass delegates to drawPin. createMenu builds the
 * action-mode menu, and updateActionMode allows slideshow and edit only when one tag is selected.
 * Opening a row stores its id as the activity's tag id. A reload clears the shared list and starts
 * a SelectionThread with the list mode captured before the reload. The sort mode is kept in
 * AppState.tagSortMode, and the sort keys are limited to name and image count.
 */
package app.listmode;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import app.gallery.CommonListAdapterItem;

import com.evsario.photo.AppState;
import com.evsario.photo.AppState.SortMode;
import com.evsario.photo.AppState.ViewCategory;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ListOfSomethingList;
import com.evsario.photo.R;
import com.evsario.photo.SelectionThread;
import com.evsario.photo.SortDialog.SortField;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class TagMode extends ListOverlay {

  @Override
  public void drawBackground(Canvas canvas, CommonListAdapterItem item, int index, Rect bounds,
      ListOfSomethingList list) {
    // All four draw callbacks pass the same item and bounds to drawPin, so each layer gets
    // identical treatment.
    drawPin(canvas, item, bounds);
  }

  @Override
  public void drawForeground(Canvas canvas, CommonListAdapterItem item, int index, Rect bounds,
      ListOfSomethingList list) {
    drawPin(canvas, item, bounds);
  }

  @Override
  public void drawOverlay(Canvas canvas, CommonListAdapterItem item, int index, Rect bounds,
      ListOfSomethingList list) {
    drawPin(canvas, item, bounds);
  }

  @Override
  public void drawSelected(Canvas canvas, CommonListAdapterItem item, int index, Rect bounds,
      ListOfSomethingList list) {
    drawPin(canvas, item, bounds);
  }

  @Override
  public void createMenu(ListOfSomethingActivity activity, Menu menu) {
    // Slideshow, delete and edit appear in the action bar. Quick links, shortcut, revert thumbnail
    // and the on-top pair go to the overflow menu.
    MenuItem item = menu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0, R.string.common_slideshow);
    item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.slideshowIcon));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    item = menu.add(0, R.id.deleteTagMenuItem, 0, R.string.listOfTagsList_delete);
    item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.deleteIcon));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    item = menu.add(0, R.id.editTagMenuItem, 0, R.string.listOfTagsList_edit);
    item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.editIcon));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    item = menu.add(0, R.id.addToQuickLinksMenuItem, 0, R.string.general_add_to_quick_links);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    item = menu.add(0, R.id.createShortcutMenuItem, 0, R.string.general_createShortcut);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    item = menu.add(0, R.id.revertTagThumbnailMenuItem, 0, R.string.common_revertThumbnail);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    item = menu.add(0, R.id.putTagOnTopMenuItem, 0, R.string.listOfTagsList_putTagOnTop);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    item = menu.add(0, R.id.cancelTagOnTopMenuItem, 0, R.string.listOfTagsList_cancelTagOnTop);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
  }

  @Override
  public void updateActionMode(int numSelectedItems, ActionMode actionMode,
                               ArrayList checkedFolderItems) {
    // Without an action mode there is no menu to adjust.
    if (actionMode == null) {
      return;
    }

    Menu menu = actionMode.getMenu();

    if (menu != null) {
      MenuItem slideshowMenuItem = menu.findItem(R.id.listOfSomethingSlideshowMenuItem);
      MenuItem editTagMenuItem = menu.findItem(R.id.editTagMenuItem);

      if (slideshowMenuItem != null) {
        // Slideshow and edit work on a single tag. They are hidden for 0 or 2 or more selections,
        // while delete stays available.
        slideshowMenuItem.setVisible(numSelectedItems == 1);
      }

      if (editTagMenuItem != null) {
        editTagMenuItem.setVisible(numSelectedItems == 1);
      }
    }
  }

  @Override
  public int getMenuResource() {
    return R.menu.list_of_tags_menu;
  }

  @Override
  public int getViewType() {
    return 3;
  }

  @Override
  public int getColumnCount() {
    return 3;
  }

  @Override
  public SortMode getListMode() {
    return AppState.tagSortMode;
  }

  @Override
  public ArrayList getSortKeys() {
    // A new list is built on every call, so the caller owns it.
    return new ArrayList<>(Arrays.asList(SortField.ssName, SortField.ssNumImages));
  }

  @Override
  public int getTitleResource() {
    return R.string.listOfTags_tags;
  }

  @Override
  public void openList(ListOfSomethingActivity activity, int itemId, String text,
                       int flags, CommonListAdapterItem item) {
    activity.currentListType = ViewCategory.TAGS;
    // The item's id becomes the activity's tagId, and the list type is switched to TAGS.
    activity.tagId = itemId;
  }

  @Override
  public void reloadList(ListOfSomethingActivity activity, ArrayList commonList,
                         ArrayList listModeBeforeReload, ArrayList folderList) {
    // Clearing under the list's own monitor empties it before the SelectionThread begins filling
    // it.
    synchronized (commonList) {
      commonList.clear();
    }
    // The list mode captured before the reload is passed on to the thread.
    SelectionThread pt = new SelectionThread(activity, listModeBeforeReload);
    pt.start();
  }

  @Override
  public void updateMenu(Activity activity, Menu menu) {
    MenuItem item = menu.findItem(R.id.sortMenuItem);
    // The menu must contain both sort and change-view items. findItem returns null for a missing
    // id, and setIcon would then throw.
    item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.sortIcon));

    item = menu.findItem(R.id.changeViewMenuItem);
    item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.changeViewIcon));
  }

  @Override
  public void setListMode(SortMode listMode) {
    // Writes AppState.tagSortMode, the same field getListMode reads.
    AppState.tagSortMode = listMode;
  }
}
