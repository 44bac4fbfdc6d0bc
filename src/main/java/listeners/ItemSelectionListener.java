package listeners;

/**
 * Told by the film strip when a thumbnail is tapped (go to that page) or long-pressed (its
 * selection mark toggled). Positions are 0-based indexes into the strip's items.
 */
public interface ItemSelectionListener {
    void onFilmStripItemClick(int position);

    void setItemSelected(int positionInList, boolean selected);
}
