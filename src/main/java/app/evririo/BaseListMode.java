package app.evririo;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;

import androidx.appcompat.view.ActionMode;

import com.evsario.photo.AppState;
import com.evsario.photo.ListOfSomethingList;
import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ListItem;

import java.util.ArrayList;

/**
 * What one category of the list screen (folders, tags, ratings, albums, protected folders, cloud
 * services) adds to ListOfSomethingActivity: its menus, title, sort keys and sort choice, how a
 * tapped item is opened and how the items are loaded, and what is drawn on each list item.
 * The screen holds the current one in dialogHelper.
 */
public abstract class BaseListMode {

    /**
     * Draws beside an item's thumbnail (called for the list's footer pass).
     */
    public void drawDetails(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        drawItemDecoration(c, item, boundsRect);
    }

    public void drawOverlay(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        drawItemDecoration(c, item, boundsRect);
    }

    /**
     * Called for the list's foreground pass.
     */
    public void drawSelection(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        drawItemDecoration(c, item, boundsRect);
    }

    /**
     * Called for the list's banner pass.
     */
    public void drawBadge(Canvas c, ListItem item, int y, Rect boundsRect, ListOfSomethingList list) {
        drawItemDecoration(c, item, boundsRect);
    }

    /**
     * The mark a mode draws on each item in every pass. The base mode has none.
     */
    public void drawItemDecoration(Canvas c, ListItem item, Rect boundsRect) {
    }

    public abstract void createOptionsMenu(ListOfSomethingActivity activity, Menu addOptionsMenu);

    public abstract void updateActionMenu(int selectedItemCount, ActionMode mode, ArrayList selectedItems);

    public abstract int getMenuResource();

    public abstract int getViewType();

    public abstract int getItemType();

    public abstract AppState.SortMode getListMode();

    public abstract void setListMode(AppState.SortMode sortMode);

    public abstract ArrayList getSortKeys();

    public abstract int getTitleResource();

    public abstract void openList(ListOfSomethingActivity activity, int position, String sqlLimit, int showCount, ListItem li);

    public abstract void updateMenuIcons(Activity activity, Menu menu);

    /**
     * Loads the items of this mode into myList. Modes that load by nesting level override startLoad
     * instead; this hands them the top level.
     */
    public void reloadItems(ListOfSomethingActivity activity, ArrayList myList,
                            ArrayList temporaryImageIds, ArrayList temporaryImagePaths) {
        startLoad(activity, myList, temporaryImageIds, temporaryImagePaths, 1);
    }

    /**
     * Loads the items at the given nesting level (1 is the top). Modes without levels load through
     * reloadItems.
     */
    public void startLoad(ListOfSomethingActivity activity, ArrayList myList,
                          ArrayList temporaryImageIds, ArrayList temporaryImagePaths,
                          int nesting) {
        reloadItems(activity, myList, temporaryImageIds, temporaryImagePaths);
    }

    /**
     * Brings the mode's own data up to date after the list changed; the base mode has nothing to
     * refresh.
     */
    public void refreshView(boolean fullUiRefresh) {
    }
}
