/*
 * Supplies the protected-folder list mode: a fixed options menu, its own menu resource and title,
 * and two sort keys. The sort mode is stored in the static AppState.albumSortMode field, shared
 * between getListMode and setListMode. openList records the tapped position as the protected
 * folder id. reloadItems empties the item list and starts a FolderLoaderThread to refill it.
 */
package app.evririo;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.FolderLoaderThread;
import com.evsario.photo.R;
import com.evsario.photo.SortDialog;
import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ListItem;

import java.util.ArrayList;
import java.util.Arrays;

public class ProtectedFolderListMode extends BaseListMode {

    /**
     * The same four items are added in every list mode. Three are action-bar icons, and reverting
     * the thumbnail goes to the overflow.
     */
    @Override
    public void createOptionsMenu(ListOfSomethingActivity activity, Menu addOptionsMenu) {
        MenuItem mi;

        mi = addOptionsMenu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0,
                R.string.common_slideshow);
        mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.play_icon));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi = addOptionsMenu.add(0, R.id.editProtectedFolderMenuItem, 0,
                R.string.listOfProtectedFoldersList_editProtectedFolder);
        mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.edit_icon));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi = addOptionsMenu.add(0, R.id.deleteProtectedFolderMenuItem, 0,
                R.string.listOfProtectedFoldersList_deleteProtectedFolder);
        mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.delete_icon));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mi = addOptionsMenu.add(0, R.id.revertProtectedFolderThumbnailMenuItem, 0,
                R.string.common_revertThumbnail);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    }

    /**
     * Selection changes do nothing to the action menu in this mode, so the items keep their state
     * whatever the count.
     */
    @Override
    public void updateActionMenu(int selectedItemCount, ActionMode mode, ArrayList selectedItems) {

    }

    @Override
    public int getMenuResource() {
        return R.menu.list_of_protected_folders_menu;
    }

    /**
     * View type -1 and item type 0 differ from each other, unlike the folder, rating and tag
     * modes.
     */
    @Override
    public int getViewType() {
        return -1;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    /**
     * setListMode writes this same static field.
     */
    @Override
    public AppState.SortMode getListMode() {
        return AppState.albumSortMode;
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
        return R.string.general_protected;
    }

    /**
     * The row position itself becomes protectedFolderId. sqlLimit, showCount and li are not used.
     */
    @Override
    public void openList(ListOfSomethingActivity activity, int position, String sqlLimit, int showCount, ListItem li) {
        activity.listMode = AppState.ViewCategory.PROTECTED_FOLDERS;
        activity.protectedFolderId = position;
    }

    /**
     * The list is cleared while holding its own monitor, so the clear cannot interleave with other
     * code synchronizing on it. The loader starts only afterwards, so it begins from an empty
     * list. The image id and path lists are not used.
     */
    @Override
    public void reloadItems(ListOfSomethingActivity activity, ArrayList myList,
                            ArrayList temporaryImageIds, ArrayList temporaryImagePaths) {
        synchronized (myList) {
            myList.clear();
        }
        FolderLoaderThread t = new FolderLoaderThread(activity);
        t.start();
    }

    /**
     * Unlike the folder mode, this also sets the add icon for creating a protected folder. Each
     * item is null-checked.
     */
    @Override
    public void updateMenuIcons(Activity activity, Menu menu) {
        MenuItem mi;
        mi = menu.findItem(R.id.newProtectedFolderMenuItem);
        if (mi != null) {
            mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.add_icon));
        }
        mi = menu.findItem(R.id.sortMenuItem);
        if (mi != null) {
            mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.sort_icon));
        }
        mi = menu.findItem(R.id.changeViewMenuItem);
        if (mi != null) {
            mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.change_view_icon));
        }
    }

    @Override
    public void setListMode(AppState.SortMode sortMode) {
        AppState.albumSortMode = sortMode;
    }
}
