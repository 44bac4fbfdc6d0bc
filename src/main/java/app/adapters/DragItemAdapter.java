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

import app.draglist.DragListBase;
import app.viewholders.DragItemViewHolder;

/**
 * Reorderable list of QuickLinkRequest rows. Each row has a drag handle, a name and a thumbnail.
 */
public class DragItemAdapter extends DragListBase {
    ArrayList items;

    private final Drawable dragIcon;

    public DragItemAdapter(Context context, ArrayList items) {
        // The grey handle icon is built once and shared by every row.
        dragIcon = ThumbnailFactory.createTintedIcon(context, R.raw.svg_drag, 0xff555555);
        // The same list reference goes to the base class and to getItemCount, so both always see
        // the same contents.
        this.items = items;

        setItems(items);
    }

    @Override
    protected DragItemViewHolder createViewHolder(View v) {
        DragItemViewHolder holder = new DragItemViewHolder(v);
        return holder;
    }

    protected View createItemView(QuickLinkRequest item, DragItemViewHolder holder, int position) { // extract item's view from holder
        // Only the handle view is returned for the item, not the whole row.
        View v = holder.dragHandleView;

        return v;
    }

    protected void bindItem(QuickLinkRequest quickLinkRequest, DragItemViewHolder holder, int position) {
        holder.dragHandleView.setImageDrawable(dragIcon);
        holder.nameView.setText(quickLinkRequest.name);

        // The thumbnail is requested on every bind, passing height first and then width.
        Bitmap bmp = AppState.sessionHelper.getThumbnail(quickLinkRequest.getResultHeight(), quickLinkRequest.getResultWidth(), null, Utils.getThumbnailConfig());
        holder.thumbnailView.setImageBitmap(bmp);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected View getItemView(Object item, DragListBase.SectionViewHolder holder, int position) { // extract item's view from holder
        return createItemView((QuickLinkRequest)item, (DragItemViewHolder) holder, position);
    }

    @Override
    protected void bindItemView(Object item, DragListBase.SectionViewHolder holder, int position) {
        bindItem((QuickLinkRequest)item, (DragItemViewHolder)holder, position);
    }
}
