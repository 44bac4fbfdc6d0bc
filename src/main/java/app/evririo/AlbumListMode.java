/*
 * Album category of the list screen: it builds the album options menu, limits slideshow and edit
 * to a single checked album, offers three sort keys, records a tapped album on the activity and
 * reloads through a new loader thread. The sort choice is read and written in one shared static
 * field, so every album list shares it.
 */
package app.evririo;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ItemLoaderThread;
import com.evsario.photo.R;
import com.evsario.photo.SortDialog;
import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ListItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List mode for albums; its sort choice lives in AppState.albumSortMode. The list screen's
 * edit and delete album items act on the checked album.
 */
public class AlbumListMode extends BaseListMode {

    /**
     * Adds six items in a fixed order: slideshow, edit and delete always sit in the bar with icons
     * from the session settings, and the other three go to the overflow without icons.
     */
    @Override
    public void createOptionsMenu(ListOfSomethingActivity activity, Menu addOptionsMenu) {
        MenuItem mi;
        mi = addOptionsMenu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0,
                R.string.common_slideshow);
        mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.play_icon));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi = addOptionsMenu.add(0, R.id.editAlbumMenuItem, 0, R.string.newAlbumDialog_editAlbum);
        mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.edit_icon));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi = addOptionsMenu.add(0, R.id.deleteAlbumMenuItem, 0, R.string.listOfAlbumsList_delete);
        mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.delete_icon));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // No icon is set on overflow items because they show only as text.
        mi = addOptionsMenu.add(0, R.id.addToQuickLinksMenuItem, 0,
                R.string.general_add_to_quick_links);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        mi = addOptionsMenu.add(0, R.id.createShortcutMenuItem, 0,
                R.string.general_createShortcut);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        mi = addOptionsMenu.add(0, R.id.revertAlbumThumbnailMenuItem, 0,
                R.string.common_revertThumbnail);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Does nothing when there is no action mode or menu. Each call sets both items from the
     * current count, so 3 checked albums hide them and going back to 1 shows them again; delete is
     * left as it is for any count.
     */
    @Override
    public void updateActionMenu(int selectedItemCount, ActionMode mode, ArrayList selectedItems) {
        if (mode == null) return;
        Menu menu = mode.getMenu();
        if (menu == null) return;
        // Slideshow and edit work on one album only.
        MenuItem mi = menu.findItem(R.id.listOfSomethingSlideshowMenuItem);
        if (mi != null) mi.setVisible(selectedItemCount == 1);
        // A menu without the item is skipped rather than failing.
        mi = menu.findItem(R.id.editAlbumMenuItem);
        if (mi != null) mi.setVisible(selectedItemCount == 1);
    }

    @Override
    public int getMenuResource() {
        return R.menu.list_of_albums_menu;
    }

    /**
     * 2 is the album kind of quick links and shortcuts (folders 1, tags 3, ratings 4).
     */
    @Override
    public int getViewType() {
        return 2;
    }

    /**
     * Returns the same value as getViewType.
     */
    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public AppState.SortMode getListMode() {
        return AppState.albumSortMode;
    }

    /**
     * Offers name, number of images and date modified, in that order. A new modifiable list is
     * built on each call, so a caller that changes it does not affect later calls.
     */
    @Override
    public ArrayList getSortKeys() {
        ArrayList<SortDialog.SortOption> ssOptionList = new ArrayList<SortDialog.SortOption>(
                Arrays.asList(new SortDialog.SortOption[]{
                        SortDialog.SortOption.ssName, SortDialog.SortOption.ssNumImages,
                        SortDialog.SortOption.ssDateModified}));

        return ssOptionList;
    }

    @Override
    public int getTitleResource() {
        return R.string.general_albums;
    }

    /**
     * Only the activity's fields change here; nothing is loaded or started, and the other
     * arguments are not read.
     */
    @Override
    public void openList(ListOfSomethingActivity activity, int position, String sqlLimit, int showCount, ListItem li) {
        // The position argument is the album id.
        activity.listMode = AppState.ViewCategory.ALBUMS;
        activity.albumId = position;
    }

    @Override
    public void reloadItems(ListOfSomethingActivity activity, ArrayList myList,
                            ArrayList temporaryImageIds, ArrayList temporaryImagePaths) {
        // The list is emptied under its own lock before the loader thread starts with the top
        // level albums.
        synchronized (myList) {
            myList.clear();
        }
        // Each reload starts its own thread.
        ItemLoaderThread t = new ItemLoaderThread(activity, 0);
        t.start();
    }

    /**
     * Each item is looked up by id and skipped when absent, so menus without the sort or view item
     * still work.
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
     * Writes the same shared field that getListMode reads.
     */
    @Override
    public void setListMode(AppState.SortMode sortMode) {
        AppState.albumSortMode = sortMode;
    }
}
