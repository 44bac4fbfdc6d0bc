package listeners;

import com.evsario.photo.AppState;

/**
 * Told by SortDialog which sort order the user picked, and whether it applies to the open folder
 * only.
 */
public interface OnImagesLoadedListener {
    void onSortOrderChanged(AppState.SortMode sortMode, boolean onlyThisFolder);
}
