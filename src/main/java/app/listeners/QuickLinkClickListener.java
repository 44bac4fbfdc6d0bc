package app.listeners;

import com.evsario.photo.QuickLinkRequest;

/**
 * Implemented by the activity hosting the quick link tiles; a tap on a tile reports its link.
 */
public interface QuickLinkClickListener {
    void onQuickLinkSelected(QuickLinkRequest quickLinkRequest);
}
