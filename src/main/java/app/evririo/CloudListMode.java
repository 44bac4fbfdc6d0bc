package app.evririo;

import android.view.Menu;
import android.view.MenuItem;

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;
import com.evsario.photo.SelectionThread;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ListItem;

import java.util.ArrayList;

/**
 * List mode for the cloud services: one item per account. They are drawn and sorted like local
 * folders, but get only the slideshow and quick-link items, and open as CLOUD_SERVICES.
 */
public class CloudListMode extends FolderListMode {

    @Override
    public void createOptionsMenu(ListOfSomethingActivity activity, Menu addOptionsMenu) {
        MenuItem mi;
        mi = addOptionsMenu.add(0, R.id.listOfSomethingSlideshowMenuItem, 0,
                R.string.common_slideshow);
        mi.setIcon(ThumbnailFactory.createIcon(activity, AppState.sessionSettings.play_icon));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mi = addOptionsMenu.add(0, R.id.addToQuickLinksMenuItem, 0,
                R.string.general_add_to_quick_links);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * 6 is the cloud kind of quick links.
     */
    @Override
    public int getViewType() {
        return 6;
    }

    @Override
    public int getItemType() {
        return 6;
    }

    @Override
    public int getTitleResource() {
        return R.string.general_cloudServices;
    }

    /**
     * The list holds the accounts, loaded with their newest pictures by SelectionThread.
     */
    @Override
    public void startLoad(ListOfSomethingActivity activity, ArrayList myList,
                          ArrayList temporaryImageIds, ArrayList temporaryImagePaths,
                          int nesting) {
        synchronized (myList) {
            myList.clear();
        }
        new SelectionThread(activity, temporaryImageIds).start();
    }

    /**
     * The cloud folders come from the accounts, so a refresh scans each account (not the device).
     */
    @Override
    public void refreshView(boolean fullUiRefresh) {
        Utils.startCloudServices(AppState.appContext);
    }

    @Override
    public void openList(ListOfSomethingActivity activity, int position, String sqlLimit, int showCount, ListItem li) {
        // sqlLimit carries the folder path, as for local folders; position is the account's id,
        // which the drawer selection keeps for the grid, as a cloud quick link does.
        activity.listMode = AppState.ViewCategory.CLOUD_SERVICES;
        activity.drawerSelection.select(position);
        activity.quickLinkSource.update(sqlLimit, null);
        activity.folderPath = sqlLimit;
    }
}
