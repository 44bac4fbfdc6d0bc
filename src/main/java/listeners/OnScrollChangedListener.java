package listeners;

/**
 * Told each time a FastScrollView scrolls, with the new and the old scroll position.
 */
public interface OnScrollChangedListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
