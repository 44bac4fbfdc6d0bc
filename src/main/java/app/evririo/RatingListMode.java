/*
 * Supplies the rating list mode. Each row shows a star strip sized by its rating value, and
 * opening a row turns the activity into a rating-filtered view. The options menu is small, and the
 * action menu only toggles slideshow. The sort mode lives in AppState.ratingSortMode, which both
 * getListMode and setListMode use. reloadItems clears the items and starts a ListLoaderThread.
 */
package app.evririo;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ListLoaderThread;
import com.evsario.photo.ListOfSomethingList;
import com.evsario.photo.R;
import com.evsario.photo.SortDialog;
import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.IntValueItem;
import app.adapters.ListItem;

import java.util.ArrayList;
import java.util.Arrays;

public class RatingListMode extends BaseListMode {

    /**
     * Set by each createOptionsMenu call to the slideshow item it added, and null before the first
     * call.
     */
    MenuItem slideshowItem;

    /**
     * Every row item must be an IntValueItem, or the cast throws. Values outside 1 to 5 draw
     * nothing. With a row height of 65, d is 10 by integer division. A value of 3 then picks
     * starIcons[2], drawn 30 px wide and 10 px high along the bottom edge, starting one margin to
     * the right of the bounds.
     */
    @Override
    public void drawDetails(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        IntValueItem ivi = (IntValueItem) item;
        int margins = (int) (7 * list.getResources().getDisplayMetrics().density);
        int h = boundsRect.bottom - boundsRect.top;
        int d = h / 6;
        // One star icon per rating value, each star a sixth of the row height wide
        if ((ivi.value > 0) && (ivi.value <= 5)) {
            list.starIcons[ivi.value - 1].setBounds(boundsRect.right + margins, boundsRect.bottom - d, boundsRect.right + margins + ivi.value * d, boundsRect.bottom);
            list.starIcons[ivi.value - 1].draw(c);
        }
    }

    /**
     * The slideshow item is kept in the field, and the quick link and shortcut items go to the
     * overflow.
     */
    @Override
    public void createOptionsMenu(ListOfSomethingActivity activity, Menu addOptionsMenu) {
        MenuItem mi;
        slideshowItem = addOptionsMenu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0,
                R.string.common_slideshow);
        slideshowItem.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.play_icon));
        slideshowItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mi = addOptionsMenu.add(0, R.id.addToQuickLinksMenuItem, 0,
                R.string.general_add_to_quick_links);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        mi = addOptionsMenu.add(0, R.id.createShortcutMenuItem, 0,
                R.string.general_createShortcut);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Returns early without a mode or a menu. Only slideshow depends on the selection, and it is
     * visible for exactly one selected item.
     */
    @Override
    public void updateActionMenu(int selectedItemCount, ActionMode mode, ArrayList selectedItems) {
        if (mode == null) return;
        Menu menu = mode.getMenu();
        if (menu == null) return;
        final boolean oneSelected = selectedItemCount == 1;

        MenuItem mi = menu.findItem(R.id.listOfSomethingSlideshowMenuItem);
        if (mi != null) mi.setVisible(oneSelected);

    }

    @Override
    public int getMenuResource() {
        return R.menu.list_of_ratings_menu;
    }

    /**
     * Ratings use type code 4 for both the view and the item.
     */
    @Override
    public int getViewType() {
        return 4;
    }

    @Override
    public int getItemType() {
        return 4;
    }

    @Override
    public AppState.SortMode getListMode() {
        return AppState.ratingSortMode;
    }

    @Override
    public ArrayList getSortKeys() {
        // Rating comes first and image count second.
        ArrayList<SortDialog.SortOption> ssOptionList = new ArrayList<SortDialog.SortOption>(
                Arrays.asList(new SortDialog.SortOption[]{
                        SortDialog.SortOption.ssRating, SortDialog.SortOption.ssNumImages}));

        return ssOptionList;
    }

    @Override
    public int getTitleResource() {
        return R.string.listOfRatings_ratings;
    }

    /**
     * showCount, not position, becomes the rating filter. sqlLimit and li are not used.
     */
    @Override
    public void openList(ListOfSomethingActivity activity, int position, String sqlLimit, int showCount, ListItem li) {
        activity.listMode = AppState.ViewCategory.RATINGS;
        activity.ratingFilter = showCount;
    }

    /**
     * The list is cleared under its own monitor before the loader starts. Neither temporary list
     * is used.
     */
    @Override
    public void reloadItems(ListOfSomethingActivity activity, ArrayList myList,
                            ArrayList temporaryImageIds, ArrayList temporaryImagePaths) {
        synchronized (myList) {
            myList.clear();
        }
        ListLoaderThread r = new ListLoaderThread(activity);
        r.start();
    }

    /**
     * Each icon is set only if its item is present in the menu.
     */
    @Override
    public void updateMenuIcons(Activity activity, Menu menu) {
        MenuItem mi;
        mi = menu.findItem(R.id.sortMenuItem);
        if (mi != null) {
            mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.sort_icon));
        }
        mi = menu.findItem(R.id.changeViewMenuItem);
        if (mi != null) {
            mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.change_view_icon));
        }
    }

    /**
     * getListMode reads back this same static field.
     */
    @Override
    public void setListMode(AppState.SortMode sortMode) {
        AppState.ratingSortMode = sortMode;
    }
}
