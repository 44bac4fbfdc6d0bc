/*
 * Backs a drag-and-drop reorderable list of QuickLinkRequest rows through the DragDropSwipeAdapter
 * library. The constructor hands the item list to setDataSet, and each bind sets a shared
 * drag-handle icon, the request's name and a bitmap fetched from AppState.sessionHelper. Dragging
 * starts from the handle view, which getViewToTouchToStartDraggingItem returns.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;
import com.evsario.photo.QuickLinkRequest;
import com.evsario.photo.Utils;

import java.util.ArrayList;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;

import app.viewholder.PlaylistItemHolder;

public class DragItemAdapter extends DragDropSwipeAdapter<QuickLinkRequest, PlaylistItemHolder> {
    /**
     * The list given to the constructor; getItemCount reads its size, and the library receives the
     * same list through setDataSet.
     */
    ArrayList items;

    private final Drawable dragIcon;

    public DragItemAdapter(Context context, ArrayList items) {
        // Created and tinted once, then set on the handle of every row.
        dragIcon = ThumbnailFactory.createTintedIcon(context, R.raw.svg_drag, 0xff555555);
        this.items = items;

        setDataSet(items);
    }

    @Override
    protected PlaylistItemHolder getViewHolder(View v) {
        PlaylistItemHolder holder = new PlaylistItemHolder(v);
        return holder;
    }

    protected View createItemView(QuickLinkRequest item, PlaylistItemHolder holder, int position) { // extract item's view from holder
        View v = holder.dragIconView;

        return v;
    }

    protected void bindItem(QuickLinkRequest quickLinkRequest, PlaylistItemHolder holder, int position) {
        holder.dragIconView.setImageDrawable(dragIcon);
        holder.titleView.setText(quickLinkRequest.name);

        // The thumbnail is requested on every bind by the result's path and image id.
        Bitmap bmp = AppState.sessionHelper.getBitmap(quickLinkRequest.getResultHeight(), quickLinkRequest.getResultWidth(), null, Utils.getThumbnailOptions());
        // A null result clears the icon view, so a recycled row shows no old thumbnail.
        holder.iconView.setImageBitmap(bmp);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected View getViewToTouchToStartDraggingItem(QuickLinkRequest item, PlaylistItemHolder holder, int position) { // extract item's view from holder
        return createItemView(item, holder, position);
    }

    @Override
    protected void onBindViewHolder(QuickLinkRequest item, PlaylistItemHolder holder, int position) {
        bindItem(item, holder, position);
    }
}
