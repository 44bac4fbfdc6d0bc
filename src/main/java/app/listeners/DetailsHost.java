package app.listeners;

/**
 * An activity told when FileDetailsDialog closes, and whether a title or description was edited.
 */
public interface DetailsHost {
    void onDetailsDialogClosed(boolean detailsChanged);
}
