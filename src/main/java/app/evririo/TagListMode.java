/*
 * Supplies the tag list mode. Every drawing hook draws only the item decoration, and the options
 * menu covers slideshow, tag edit and delete, and thumbnail and on-top actions. The action menu
 * shows slideshow and edit only for a single selection. The sort mode lives in
 * AppState.tagSortMode, shared by getListMode and setListMode. openList records the tapped
 * position as the tag id, and reloadItems clears the list and starts a RefreshThread with the
 * temporary image ids.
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
import com.evsario.photo.ListOfSomethingList;
import com.evsario.photo.R;
import com.evsario.photo.RefreshThread;
import com.evsario.photo.SortDialog;
import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ListItem;

import java.util.ArrayList;
import java.util.Arrays;

public class TagListMode extends BaseListMode {

    /**
     * All four drawing hooks draw the same item decoration, so tag rows get no text or rating
     * details from this class.
     */
    @Override
    public void drawDetails(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        drawItemDecoration(c, item, boundsRect);
    }

    @Override
    public void drawOverlay(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        drawItemDecoration(c, item, boundsRect);
    }

    @Override
    public void drawSelection(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        drawItemDecoration(c, item, boundsRect);
    }

    @Override
    public void drawBadge(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        drawItemDecoration(c, item, boundsRect);
    }

    /**
     * Slideshow, delete and edit appear as action-bar icons, and five further items go to the
     * overflow. The same set is added in every list mode.
     */
    @Override
    public void createOptionsMenu(ListOfSomethingActivity activity, Menu addOptionsMenu) {
        MenuItem mi;
        MenuItem slideshowItem = addOptionsMenu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0,
                R.string.common_slideshow);
        slideshowItem.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.play_icon));
        slideshowItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mi = addOptionsMenu.add(0, R.id.deleteTagMenuItem, 0, R.string.listOfTagsList_delete);
        mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.delete_icon));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem editTag = addOptionsMenu.add(0, R.id.editTagMenuItem, 0, R.string.listOfTagsList_edit);
        editTag.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.edit_icon));
        editTag.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mi = addOptionsMenu.add(0, R.id.addToQuickLinksMenuItem, 0,
                R.string.general_add_to_quick_links);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        mi = addOptionsMenu.add(0, R.id.createShortcutMenuItem, 0,
                R.string.general_createShortcut);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        mi = addOptionsMenu.add(0, R.id.revertTagThumbnailMenuItem, 0,
                R.string.common_revertThumbnail);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        mi = addOptionsMenu.add(0, R.id.putTagOnTopMenuItem, 0,
                R.string.listOfTagsList_putTagOnTop);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        mi = addOptionsMenu.add(0, R.id.cancelTagOnTopMenuItem, 0,
                R.string.listOfTagsList_cancelTagOnTop);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    }

    /**
     * Returns early without a mode or a menu. Slideshow and edit are visible only when exactly one
     * tag is selected. With two selected, both are hidden while delete and the other items keep
     * their state.
     */
    @Override
    public void updateActionMenu(int selectedItemCount, ActionMode mode, ArrayList selectedItems) {
        if (mode == null) return;
        Menu menu = mode.getMenu();
        if (menu == null) return;
        MenuItem mi;
        mi = menu.findItem(R.id.listOfSomethingSlideshowMenuItem);

        if (mi != null) mi.setVisible(selectedItemCount == 1);
        mi = menu.findItem(R.id.editTagMenuItem);
        if (selectedItemCount == 1) {
            if (mi != null) mi.setVisible(true);
        } else {
            if (mi != null) mi.setVisible(false);
        }
    }

    @Override
    public int getMenuResource() {
        return R.menu.list_of_tags_menu;
    }

    /**
     * Tags use type code 3 for both the view and the item.
     */
    @Override
    public int getViewType() {
        return 3;
    }

    @Override
    public int getItemType() {
        return 3;
    }

    @Override
    public AppState.SortMode getListMode() {
        return AppState.tagSortMode;
    }

    @Override
    public ArrayList getSortKeys() {
        // Offers name and image count, in that order, as a new list on each call.
        ArrayList<SortDialog.SortOption> ssOptionList = new ArrayList<SortDialog.SortOption>(
                Arrays.asList(new SortDialog.SortOption[]{
                        SortDialog.SortOption.ssName, SortDialog.SortOption.ssNumImages}));

        return ssOptionList;
    }

    @Override
    public int getTitleResource() {
        return R.string.listOfTags_tags;
    }

    /**
     * The row position itself becomes tagId. sqlLimit, showCount and li are not used.
     */
    @Override
    public void openList(ListOfSomethingActivity activity, int position, String sqlLimit, int showCount, ListItem li) {
        activity.listMode = AppState.ViewCategory.TAGS;
        activity.tagId = position;
    }

    /**
     * The list is cleared under its own monitor before the thread starts. Only the temporary image
     * ids are handed to RefreshThread, and the paths are not used.
     */
    @Override
    public void reloadItems(ListOfSomethingActivity activity, ArrayList myList,
                            ArrayList temporaryImageIds, ArrayList temporaryImagePaths) {
        synchronized (myList) {
            myList.clear();
        }
        RefreshThread r = new RefreshThread(activity, temporaryImageIds);
        r.start();
    }

    /**
     * Both the sort and change-view items must be in the menu, because findItem's result is used
     * without a null check and a missing item throws NullPointerException.
     */
    @Override
    public void updateMenuIcons(Activity activity, Menu menu) {
        menu.findItem(R.id.sortMenuItem).setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.sort_icon));
        menu.findItem(R.id.changeViewMenuItem).setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.change_view_icon));
    }

    /**
     * getListMode reads back this same static field.
     */
    @Override
    public void setListMode(AppState.SortMode sortMode) {
        AppState.tagSortMode = sortMode;
    }
}
