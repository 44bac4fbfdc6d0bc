/*
 * Supplies the folder-list behaviour for the shared list screen. It draws each row's folder path
 * and modified date and time to the right of the item's bounds, builds the options menu, and
 * adjusts the action menu according to whether folder groups are selected. It also names the menu
 * resource, title, sort keys and type codes for this mode. The sort mode lives in the static
 * AppState.exifSortMode field, which getListMode reads and setListMode writes. openList switches
 * the activity to plain folders, startLoad hands loading to a FolderFinder thread, and refreshView
 * asks AppState to rescan folders.
 */
package app.evririo;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.evsario.photo.AppState;
import com.evsario.photo.CommonList;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.FolderFinder;
import com.evsario.photo.ListOfSomethingList;
import com.evsario.photo.R;
import com.evsario.photo.SortDialog;
import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ListItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class FolderListMode extends BaseListMode {

    /**
     * The list's own date and time formats are passed through, and y is forwarded as the row index
     * that drawFolderText compares with the selected index.
     */
    @Override
    public void drawDetails(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        drawFolderText(c, item, y, boundsRect, list, list.dateFormat, list.timeFormat);
    }

    /**
     * drawOverlay, drawSelection and drawBadge all draw the same item decoration, so a row gets
     * that decoration from whichever of these hooks the list calls.
     */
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
     * Only the slideshow item is added in every list mode. For CLOUD_SERVICES the menu holds just
     * four items: slideshow, add to quick links, ungroup and delete group. Every other mode also
     * gets exclude, delete and the folder management overflow items. NESTED_FOLDERS omits the two
     * on-top items.
     */
    @Override
    public void createOptionsMenu(ListOfSomethingActivity activity, Menu addOptionsMenu) {
        MenuItem mi;
        mi = addOptionsMenu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0,
                R.string.common_slideshow);
        mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.play_icon));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Exclude and delete are shown as action-bar icons, and both are left out for cloud
        // services.
        if (activity.listMode != AppState.ViewCategory.CLOUD_SERVICES) {
            mi = addOptionsMenu.add(0, R.id.excludeFolderMenuItem, 0,
                    R.string.listOfFoldersList_exclude);
            mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.exclude_icon));
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi = addOptionsMenu.add(0, R.id.deleteFolderMenuItem, 0, R.string.listOfFoldersList_delete);
            mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.delete_icon));
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        mi = addOptionsMenu.add(0, R.id.addToQuickLinksMenuItem, 0,
                R.string.general_add_to_quick_links);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        mi = addOptionsMenu.add(0, R.id.ungroupFolderGroupMenuItem, 0,
                R.string.listOfFoldersMenu_ungroupFolderGroup);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        mi = addOptionsMenu.add(0, R.id.deleteFolderGroupMenuItem, 0,
                R.string.listOfFoldersMenu_deleteFolderGroup);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Shortcut, thumbnail, rename, hide, show and details items exist only outside cloud
        // services, so later findItem calls for them can return null.
        if (activity.listMode != AppState.ViewCategory.CLOUD_SERVICES) {
            mi = addOptionsMenu.add(0, R.id.createShortcutMenuItem, 0,
                    R.string.general_createShortcut);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mi = addOptionsMenu.add(0, R.id.revertFolderThumbnailMenuItem, 0,
                    R.string.listOfFoldersList_revertThumbnail);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Putting a folder on top, or cancelling that, is not offered when folders are nested.
            if (activity.listMode != AppState.ViewCategory.NESTED_FOLDERS) {
                mi = addOptionsMenu.add(0, R.id.putFolderOnTopMenuItem, 0,
                        R.string.listOfFoldersList_putFolderOnTop);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                mi = addOptionsMenu.add(0, R.id.cancelFolderOnTopMenuItem, 0,
                        R.string.listOfFoldersList_cancelFolderOnTop);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            mi = addOptionsMenu.add(0, R.id.renameFolderMenuItem, 0,
                    R.string.listOfFoldersList_rename);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mi = addOptionsMenu.add(0, R.id.hideFolderMenuItem, 0,
                    R.string.listOfFoldersList_hideFolders);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mi = addOptionsMenu.add(0, R.id.showFolderMenuItem, 0,
                    R.string.listOfFoldersList_showFolders);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mi = addOptionsMenu.add(0, R.id.folderDetailsMenuItem, 0,
                    R.string.listOfFoldersList_details);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * Returns without changing anything if there is no action mode or no menu. Otherwise it
     * classifies the selection first and then sets visibility in one of two branches.
     */
    @Override
    public void updateActionMenu(int selectedItemCount, ActionMode mode, ArrayList selectedItems) {
        if (mode == null) return;
        Menu menu = mode.getMenu();
        if (menu == null) return;
        final boolean oneSelected = selectedItemCount == 1;
        boolean anyFolderGrouping = false;
        boolean anyFolderEnabled = false;
        boolean anyFolderDisabled = false;

        // Every selected element is cast to ListItem, so any other type throws ClassCastException.
        // Items with expanded set count as folder groups, and only their enabled flag feeds the
        // enabled and disabled results.
        for (Object selected : selectedItems) {
            ListItem li = (ListItem) selected;
            if (li.expanded) {
                anyFolderGrouping = true;
                if (li.enabled) {
                    anyFolderEnabled = true;
                } else {
                    anyFolderDisabled = true;
                }
            }
        }

        // When a folder group is selected only the group actions are offered
        if (anyFolderGrouping)
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                int id = mi.getItemId();
                // A group with enabled false makes put on top visible, and a group with enabled
                // true makes cancel visible. A mix of both shows both items. Everything else is
                // hidden, including slideshow.
                mi.setVisible(id == R.id.ungroupFolderGroupMenuItem || id == R.id.deleteFolderGroupMenuItem || (id == R.id.putFolderOnTopMenuItem && anyFolderDisabled)
                        || (id == R.id.cancelFolderOnTopMenuItem && anyFolderEnabled));
            }
        else {
            // These null checks cover items that createOptionsMenu skipped, such as rename under
            // cloud services. Items not named in this branch keep whatever visibility they had
            // before.
            MenuItem mi = menu.findItem(R.id.listOfSomethingSlideshowMenuItem);
            if (mi != null) mi.setVisible(oneSelected);
            mi = menu.findItem(R.id.renameFolderMenuItem);
            if (mi != null) mi.setVisible(oneSelected);
            mi = menu.findItem(R.id.folderDetailsMenuItem);
            if (mi != null) mi.setVisible(oneSelected);
            mi = menu.findItem(R.id.ungroupFolderGroupMenuItem);
            if (mi != null) mi.setVisible(false);
            mi = menu.findItem(R.id.deleteFolderGroupMenuItem);
            if (mi != null) mi.setVisible(false);
        }
    }

    @Override
    public int getMenuResource() {
        return R.menu.list_of_folders_menu;
    }

    /**
     * Folders use type code 1 for both the view and the item. The other list modes return their
     * own codes.
     */
    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * setListMode writes this same static field, so a newly chosen sort is what the next call here
     * returns.
     */
    @Override
    public AppState.SortMode getListMode() {
        return AppState.exifSortMode;
    }

    /**
     * A new mutable list is built on each call, with five options in this order.
     */
    @Override
    public ArrayList getSortKeys() {
        ArrayList<SortDialog.SortOption> ssOptionList = new ArrayList<SortDialog.SortOption>(
                Arrays.asList(new SortDialog.SortOption[]{
                        SortDialog.SortOption.ssName, SortDialog.SortOption.ssNumImages,
                        SortDialog.SortOption.ssDateModified, SortDialog.SortOption.ssFullPathSort,
                        SortDialog.SortOption.ssCustomSort}));

        return ssOptionList;
    }

    @Override
    public int getTitleResource() {
        return R.string.general_folders;
    }

    /**
     * Returns at once for a null item. Margin and text size are 7 and 11 times the display
     * density, truncated to int. At density 1.5 that gives 10 px and 16 px. The row is coloured as
     * selected when index equals selectedIndex + 1, for example selectedIndex 2 and index 3.
     */
    public void drawFolderText(Canvas canvas, ListItem li, int index, Rect boundsRect, CommonList l, DateFormat dateFormat, DateFormat timeFormat) {
        if (li == null)
            return;

        final int allMargins = (int) (7 * l.getResources().getDisplayMetrics().density);
        int textSize = (int) (11 * l.getResources().getDisplayMetrics().density);
        if (l.selectedIndex != index - 1)
            l.paint.setColor(AppState.sessionSettings.textColor);
        else
            l.paint.setColor(AppState.sessionSettings.selectedTextColor);

        l.paint.setTextSize(textSize);

        String folderPath = li.folderPath;

        if (folderPath == null)
            folderPath = "";

        // The path's baseline is raised by the descent so that descenders end at the bottom of the
        // bounds.
        canvas.drawText(folderPath, boundsRect.right + allMargins, boundsRect.bottom - l.paint.descent(), l.paint);

        // The date and time text is built once and cached on the item. If formatting throws, the
        // exception is printed and the description stays null.
        if (li.description == null)
            try {
                li.description = dateFormat.format(li.modifiedDate) + " " + timeFormat.format(li.modifiedDate);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        // The empty string is cached, so a failed format is not retried on later draws and
        // drawText never receives null.
        if (li.description == null)
            li.description = "";

        // Second line sits one text line above the folder path
        canvas.drawText(li.description, boundsRect.right + allMargins, boundsRect.bottom - l.paint.descent() - (-l.paint.ascent() + l.paint.descent()), l.paint);

        // The decoration is drawn last, so it paints over both text lines.
        drawItemDecoration(canvas, li, boundsRect);
    }

    /**
     * Switches to FOLDERS from any mode, including nested or cloud. sqlLimit serves both as the
     * quick link source's value and as the activity's folder path. position, showCount and li are
     * not used.
     */
    @Override
    public void openList(ListOfSomethingActivity activity, int position, String sqlLimit, int showCount, ListItem li) {
        activity.listMode = AppState.ViewCategory.FOLDERS;
        activity.quickLinkSource.update(sqlLimit, null);
        activity.folderPath = sqlLimit;
    }

    /**
     * Only the image paths and the nesting level reach FolderFinder. The method returns as soon as
     * the thread starts, and myList is left untouched here.
     */
    @Override
    public void startLoad(ListOfSomethingActivity activity, ArrayList myList,
                          ArrayList temporaryImageIds, ArrayList temporaryImagePaths,
                          int nesting) {
        FolderFinder t = new FolderFinder(activity, temporaryImagePaths, nesting);
        t.start();
    }

    /**
     * fullUiRefresh is ignored, and every refresh triggers the same folder scan.
     */
    @Override
    public void refreshView(boolean fullUiRefresh) {
        AppState.scanFolders(null);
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

    @Override
    public void setListMode(AppState.SortMode sortMode) {
        AppState.exifSortMode = sortMode;
    }
}
