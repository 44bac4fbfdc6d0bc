package listeners;

import app.adapters.ThumbnailItem;

/** Taps on the thumbnails of an ImageGridAdapter (also called ThumbnailItemListener). */
public interface ImageItemListener {
    void onItemClick(ThumbnailItem item);

    void onItemLongClick(ThumbnailItem item);
}
