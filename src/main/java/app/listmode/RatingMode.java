/*
 * Configures the ratings list. Each row draws a strip of star icons, from one to five, scaled to
 * the row height. Opening a row passes its flags to the activity as the rating filter. A reload
 * clears the shared list and starts an ItemsRefreshThread. The sort mode is kept in
 * AppState.ratingSortMode, and the sort keys are limited to rating and image count.
 */
package app.listmode;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import app.gallery.CommonListAdapterItem;
import app.gallery.IntOptionItem;

import com.evsario.photo.AppState;
import com.evsario.photo.AppState.SortMode;
import com.evsario.photo.AppState.ViewCategory;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ItemsRefreshThread;
import com.evsario.photo.ListOfSomethingList;
import com.evsario.photo.R;
import com.evsario.photo.SortDialog.SortField;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class RatingMode extends ListOverlay {

  /**
   * Holds the slideshow item from the most recent createMenu call. updateActionMode looks the item
   * up by id instead of using this field.
   */
  MenuItem slideshowMenuItem;

  @Override
  public void drawBackground(Canvas canvas, CommonListAdapterItem item, int itemIndex, Rect bounds, ListOfSomethingList list) {
    // Rows in this mode must be IntOptionItem instances; any other type fails this cast.
    IntOptionItem ratingItem = (IntOptionItem) item;
    int itemHeight = (int) (7 * list.getResources().getDisplayMetrics().density);
    // The strip height is one sixth of the row height. For example, a 120 px row gives 20 px.
    int bitmapSize = (bounds.bottom - bounds.top) / 6;

    // Only ratings 1 to 5 draw anything. Zero, negative or larger values leave the row without
    // stars.
    if (ratingItem.value >= 1 && ratingItem.value <= 5) {
      // Uses starIcons[value - 1] with width value * bitmapSize, aligned to the row bottom. For
      // example, rating 3 with bitmapSize 20 and a 14 px gap spans right + 14 to right + 74.
      list.starIcons[ratingItem.value - 1].setBounds(bounds.right + itemHeight, bounds.bottom - bitmapSize, bounds.right + bitmapSize + (ratingItem.value - 1) * bitmapSize + itemHeight, bounds.bottom);
      list.starIcons[ratingItem.value - 1].draw(canvas);
    }
  }

  @Override
  public void createMenu(ListOfSomethingActivity activity, Menu menu) {
    // The slideshow item is kept in the field, while the other items are added and then left to
    // the menu.
    slideshowMenuItem = menu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0, R.string.common_slideshow);
    slideshowMenuItem.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.slideshowIcon));
    slideshowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    MenuItem addToQuickLinksMenuItem = menu.add(0, R.id.addToQuickLinksMenuItem, 0, R.string.general_add_to_quick_links);
    addToQuickLinksMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    MenuItem item = menu.add(0, R.id.createShortcutMenuItem, 0, R.string.general_createShortcut);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
  }

  @Override
  public void updateActionMode(int numSelectedItems, ActionMode actionMode,
                               ArrayList checkedFolderItems) {
    if (actionMode == null) {
      return;
    }

    Menu menu = actionMode.getMenu();

    if (menu != null) {
      MenuItem slideshowMenuItem = menu.findItem(R.id.listOfSomethingSlideshowMenuItem);
      if (slideshowMenuItem != null) {
        // Slideshow is offered only when exactly one rating is selected.
        slideshowMenuItem.setVisible(numSelectedItems == 1);
      }
    }
  }

  @Override
  public int getMenuResource() {
    return R.menu.list_of_ratings_menu;
  }

  @Override
  public int getViewType() {
    return 4;
  }

  @Override
  public int getColumnCount() {
    return 4;
  }

  @Override
  public SortMode getListMode() {
    return AppState.ratingSortMode;
  }

  @Override
  public ArrayList getSortKeys() {
    // Returns a new list on each call, offering rating and image count as sort keys.
    return new ArrayList<>(Arrays.asList(SortField.ssRating, SortField.ssNumImages));
  }

  @Override
  public int getTitleResource() {
    return R.string.listOfRatings_ratings;
  }

  @Override
  public void openList(ListOfSomethingActivity activity, int itemId, String text,
                       int flags, CommonListAdapterItem item) {
    activity.currentListType = ViewCategory.RATINGS;
    // Here flags carries the rating to filter by, not option bits.
    activity.ratingFilter = flags;
  }

  @Override
  public void reloadList(ListOfSomethingActivity activity, ArrayList commonList,
                         ArrayList listModeBeforeReload, ArrayList folderList) {
    // The shared list is emptied under its own monitor before ItemsRefreshThread starts to refill
    // it.
    synchronized (commonList) {
      commonList.clear();
    }
    ItemsRefreshThread pt = new ItemsRefreshThread(activity);
    pt.start();
  }

  @Override
  public void updateMenu(Activity activity, Menu menu) {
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
    // Keeps the same AppState field that getListMode returns.
    AppState.ratingSortMode = listMode;
  }
}
