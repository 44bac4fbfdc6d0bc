/*
 * Draws and configures the folder list: each row shows a folder path with a cached modification
 * date and time underneath, followed by a drawPin call. createMenu builds the action-mode menu,
 * and updateActionMode later shows or hides its items based on the current selection. The sort
 * mode is read from and written to the shared AppState.exifSortMode. Opening a row changes the
 * activity's list type and hands the path to the quick-link adapter. A reload runs a FolderFinder
 * with the caller's folder list and flags.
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
import com.evsario.photo.FolderFinder;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ListOfSomethingList;
import com.evsario.photo.R;
import com.evsario.photo.SortDialog.SortField;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class FolderMode extends ListOverlay {

  @Override
  public void drawBackground(Canvas canvas, CommonListAdapterItem item, int index, Rect bounds,
      ListOfSomethingList list) {
    // With no item there is nothing to draw, and drawPin is not reached either.
    if (item == null) {
      return;
    }

    // Scales the 7 dp gap to the right of the thumbnail and the 11 dp text size to device pixels.
    // For example, at density 2.0 they become 14 px and 22 px.
    int itemHeight = (int) (7 * list.getResources().getDisplayMetrics().density);
    int textSize = (int) (11 * list.getResources().getDisplayMetrics().density);

    // The highlight is offset by one. The row at index is drawn in the selected color when
    // list.selectedIndex equals index - 1, so selectedIndex 3 highlights index 4.
    if (list.selectedIndex != index - 1) {
      list.mainPaint.setColor(AppState.sessionSettings.listTextColor);
    } else {
      list.mainPaint.setColor(AppState.sessionSettings.listSelectedTextColor);
    }

    list.mainPaint.setTextSize(textSize);
    String text = item.folderPath == null ? "" : item.folderPath;
    // The baseline sits one descent above the bottom edge, so descenders end exactly at
    // bounds.bottom. The x position is bounds.right plus the gap.
    canvas.drawText(text, bounds.right + itemHeight,
        bounds.bottom - list.mainPaint.descent(),
        list.mainPaint);

    // The date and time label is built once and cached on the item. Later draws reuse it, so a
    // change to dateModified only shows after customKey is reset to null.
    if (item.customKey == null) {
      try {
        item.customKey = list.dateFormat.format(item.dateModified) + " "
            + list.timeFormat.format(item.dateModified);
      } catch (Exception e) {
        // A formatting failure is only logged. customKey stays null here and is replaced by an
        // empty string below.
        e.printStackTrace();
      }
    }

    // Guarantees drawText receives a non-null string, whether formatting threw or was never
    // attempted.
    if (item.customKey == null) {
      item.customKey = "";
    }
    // The second line sits one full text height (-ascent + descent) above the path line. For
    // example, with ascent -10 and descent 3, the path baseline is bottom - 3 and the date
    // baseline is bottom - 16.
    canvas.drawText(item.customKey, bounds.right + itemHeight,
        bounds.bottom - list.mainPaint.descent() - (-list.mainPaint.ascent() + list.mainPaint.descent()),
        list.mainPaint);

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
    // All items use order 0, so they appear in the order they are added.
    MenuItem item = menu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0, R.string.common_slideshow);
    item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.slideshowIcon));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // Exclude and delete are added only for lists other than cloud services.
    if (activity.currentListType != ViewCategory.CLOUD_SERVICES) {
      item = menu.add(0, R.id.excludeFolderMenuItem, 0, R.string.listOfFoldersList_exclude);
      item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.excludeIcon));
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      item = menu.add(0, R.id.deleteFolderMenuItem, 0, R.string.listOfFoldersList_delete);
      item.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.deleteIcon));
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    item = menu.add(0, R.id.addToQuickLinksMenuItem, 0, R.string.general_add_to_quick_links);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    menu.add(0, R.id.ungroupFolderGroupMenuItem, 0, R.string.listOfFoldersMenu_ungroupFolderGroup)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    menu.add(0, R.id.deleteFolderGroupMenuItem, 0, R.string.listOfFoldersMenu_deleteFolderGroup).setShowAsAction(
        MenuItem.SHOW_AS_ACTION_NEVER);

    // Folder management actions are also limited to lists other than cloud services. The
    // put-on-top pair is further left out of nested-folder lists.
    if (activity.currentListType != ViewCategory.CLOUD_SERVICES) {
      item = menu.add(0, R.id.createShortcutMenuItem, 0, R.string.general_createShortcut);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      item = menu.add(0, R.id.revertFolderThumbnailMenuItem, 0, R.string.listOfFoldersList_revertThumbnail);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

      if (activity.currentListType != ViewCategory.NESTED_FOLDERS) {
        item = menu.add(0, R.id.putFolderOnTopMenuItem, 0, R.string.listOfFoldersList_putFolderOnTop);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item = menu.add(0, R.id.cancelFolderOnTopMenuItem, 0, R.string.listOfFoldersList_cancelFolderOnTop);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      }
      item = menu.add(0, R.id.renameFolderMenuItem, 0, R.string.listOfFoldersList_rename);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

      item = menu.add(0, R.id.hideFolderMenuItem, 0, R.string.listOfFoldersList_hideFolders);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

      item = menu.add(0, R.id.showFolderMenuItem, 0, R.string.listOfFoldersList_showFolders);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

      item = menu.add(0, R.id.folderDetailsMenuItem, 0, R.string.listOfFoldersList_details);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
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
      // Each checked entry is cast to CommonListAdapterItem, so the list must hold only that type.
      for (int i = 0; i < checkedFolderItems.size(); i++) {
        CommonListAdapterItem listItem = (CommonListAdapterItem) checkedFolderItems.get(i);

        // a selected folder group only allows the group actions
        if (listItem.virtual) {
          for (int j = 0; j < menu.size(); j++) {
            MenuItem item = menu.getItem(j);

            if (item.getItemId() == R.id.ungroupFolderGroupMenuItem
                || item.getItemId() == R.id.deleteFolderGroupMenuItem) {
              item.setVisible(true);
            } else {
              item.setVisible(false);
            }
          }

          // Returning here skips the single-selection rules below. That branch sets visibility on
          // every item, while the code below touches only five items and leaves the rest as they
          // are.
          return;
        }
      }

      MenuItem slideshowMenuItem = menu.findItem(R.id.listOfSomethingSlideshowMenuItem);
      if (slideshowMenuItem != null) {
        // Slideshow, rename and details need exactly one folder. With 0 or 2 or more selected they
        // are hidden.
        slideshowMenuItem.setVisible(numSelectedItems == 1);
      }

      MenuItem renameFolderMenuItem = menu.findItem(R.id.renameFolderMenuItem);
      if (renameFolderMenuItem != null) {
        renameFolderMenuItem.setVisible(numSelectedItems == 1);
      }

      MenuItem folderDetailsMenuItem = menu.findItem(R.id.folderDetailsMenuItem);
      if (folderDetailsMenuItem != null) {
        folderDetailsMenuItem.setVisible(numSelectedItems == 1);
      }

      MenuItem ungroupFolderGroupMenuItem = menu.findItem(R.id.ungroupFolderGroupMenuItem);
      if (ungroupFolderGroupMenuItem != null) {
        // When no virtual group is selected, the group-only actions are hidden.
        ungroupFolderGroupMenuItem.setVisible(false);
      }

      MenuItem deleteFolderGroupMenuItem = menu.findItem(R.id.deleteFolderGroupMenuItem);
      if (deleteFolderGroupMenuItem != null) {
        deleteFolderGroupMenuItem.setVisible(false);
      }
    }
  }

  @Override
  public int getMenuResource() {
    return R.menu.list_of_folders_menu;
  }

  @Override
  public int getViewType() {
    return 1;
  }

  @Override
  public int getColumnCount() {
    return 1;
  }

  @Override
  public SortMode getListMode() {
    return AppState.exifSortMode;
  }

  @Override
  public ArrayList getSortKeys() {
    // A new list is built on each call, so callers may modify it without affecting later calls.
    return new ArrayList<>(Arrays.asList(SortField.ssName, SortField.ssNumImages, SortField.ssDateModified,
        SortField.ssFullPathSort, SortField.ssCustomSort));
  }

  @Override
  public int getTitleResource() {
    return R.string.general_folders;
  }

  @Override
  public void openList(ListOfSomethingActivity activity, int itemId, String text,
                       int flags, CommonListAdapterItem item) {
    // The list type is set before the folder is opened, with text used as the folder path.
    activity.currentListType = ViewCategory.FOLDERS;
    activity.quickLinkAdapter.openFolder(text, null);
  }

  @Override
  public void reloadListWithFlag(ListOfSomethingActivity activity, ArrayList commonList,
                                 ArrayList listModeBeforeReload, ArrayList folderList,
                                 int flags) {
    // The caller's folderList and flags are handed to FolderFinder, which is then started.
    // commonList is not cleared here.
    FolderFinder pt = new FolderFinder(activity, folderList, flags);
    pt.start();
  }

  @Override
  public void setSelectionMode(boolean selectionMode) {
    // Every call, for either value of selectionMode, runs AppState.scanFolders with a null
    // argument.
    AppState.scanFolders(null);
  }

  @Override
  public void updateMenu(Activity activity, Menu menu) {
    // Items are looked up and null-checked, so a menu without sort or change-view simply gets no
    // icon.
    MenuItem item = menu.findItem(R.id.sortMenuItem);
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
    // Writes the same AppState field that getListMode reads, so the sort choice is kept across
    // list instances.
    AppState.exifSortMode = listMode;
  }
}
