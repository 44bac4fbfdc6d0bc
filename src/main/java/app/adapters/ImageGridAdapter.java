/*
 * Shows a grid of image thumbnails in a RecyclerView and forwards taps and long presses to an
 * optional ImageItemListener. setItems copies the given list into the adapter's own list without
 * notifying the view, so the caller must notify afterward. Each bind looks up the item at the
 * holder's current adapter position, fetches its bitmap through AppSettings.sessionHelper with
 * thumbnail options, and attaches click handlers that capture that item. When a holder is recycled
 * its image is cleared so the view drops its reference to the bitmap.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import listeners.ImageItemListener;
import app.viewholder.ThumbnailItemHolder;

import java.util.ArrayList;

public class ImageGridAdapter extends RecyclerView.Adapter<ThumbnailItemHolder> {

    /**
     * Holds ThumbnailItem objects; bindImage casts each element, so any other type fails at bind
     * time with ClassCastException.
     */
    private ArrayList items = new ArrayList();

    private AppCompatActivity activity;

    /**
     * While null, taps do nothing and long presses are reported as not consumed.
     */
    ImageItemListener listener = null;

    public ImageGridAdapter(AppCompatActivity activity) {
        super();
        this.activity = activity;
    }

    private void onItemClick(ThumbnailItem item, View view) {
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    /**
     * Returns true when a listener handled it, so the long click is reported as consumed.
     * Haptic feedback fires only when a listener is set.
     */
    private boolean onItemLongClick(ThumbnailItem item, View view) {
        if (listener != null) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            listener.onItemLongClick(item);
            return true;
        }

        return false;
    }

    @Override
    public void onViewRecycled(ThumbnailItemHolder holder) {
        clearImage(holder);
    }

    public void bindImage(final ThumbnailItemHolder holder, int position) {

        // The position argument is replaced by the holder's own adapter position.
        position = holder.getAdapterPosition();

        final ThumbnailItem item = (ThumbnailItem) items.get(position);

        // Passes the item itself along with its path and index, using the shared thumbnail decode
        // options.
        Bitmap thumb = AppSettings.sessionHelper.getBitmap(item.getPath(), item.getIndex(), item, Utils.getThumbnailOptions());
        holder.thumbnailView.setImageBitmap(thumb);
        holder.thumbnailView.setOnClickListener(v -> onItemClick(item, v));
        holder.thumbnailView.setOnLongClickListener(v -> onItemLongClick(item, v));
    }

    @Override
    public ThumbnailItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recyclerview_item_list_of_images, parent, false);

        return new ThumbnailItemHolder(view);
    }

    public void clearImage(ThumbnailItemHolder holder) {
        holder.thumbnailView.setImageDrawable(null);
        // Calls the base onViewRecycled directly; calling the override would loop back into this method.
        super.onViewRecycled(holder);
    }

    /**
     * Copies the contents, so later changes to the caller's list are not seen; no notify call is
     * made here.
     */
    public void setItems(ArrayList items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setListener(ImageItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ThumbnailItemHolder holder, int position) {
        bindImage(holder, position);
    }

}
