/*
 * Recycler adapter for a reorderable list of ImageInfo rows. The base class calls
 * getDragHandleView and bindItem with untyped items and holders, and this class casts them and
 * forwards to createItemView and bindItemView. Each row shows a tinted drag icon, the title and a
 * thumbnail.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.recycler.BaseRecyclerAdapter;
import app.viewholder.PlaylistItemHolder;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.Utils;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ImageInfo;
import com.evsario.photo.R;

import java.util.ArrayList;

public class ReorderableAdapter extends BaseRecyclerAdapter {
    /**
     * Same list object the caller passed and the base class got through setItems, so outside
     * changes show up in getItemCount.
     */
    ArrayList items;
    private final Drawable dragIcon;

    public ReorderableAdapter(Context context, ArrayList _items) {
        super();
        dragIcon = ThumbnailFactory.createTintedIcon(context, R.raw.svg_drag, -0xAAAAAB);

        items = _items;
        setItems(items);
    }

    @Override
    protected PlaylistItemHolder createItemHolder(View rootView) {
        return new PlaylistItemHolder(rootView);
    }

    /**
     * Returns the holder's drag icon view as the drag handle; imageInfo and position are not read.
     */
    protected View createItemView(ImageInfo imageInfo, PlaylistItemHolder playlistItemHolder, int position) {
        return playlistItemHolder.dragIconView;
    }

    protected void bindItemView(ImageInfo imageInfo, PlaylistItemHolder playlistItemHolder, int position) {
        playlistItemHolder.dragIconView.setImageDrawable(dragIcon);
        playlistItemHolder.titleView.setText(imageInfo.title);
        // The thumbnail is requested on every bind, by path and id with the shared thumbnail
        // options.
        Bitmap thumb = AppGlobals.sessionHelper.getBitmap(imageInfo.getThumbnailPath(), imageInfo.getThumbnailId(),
                null, Utils.getThumbnailOptions());
        playlistItemHolder.iconView.setImageBitmap(thumb);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected View getDragHandleView(Object itemInfo, BaseRecyclerAdapter.ItemViewHolder itemViewHolder, int position) {
        return createItemView((ImageInfo) itemInfo, (PlaylistItemHolder) itemViewHolder, position);
    }

    @Override
    protected void bindItem(Object itemInfo, BaseRecyclerAdapter.ItemViewHolder itemViewHolder, int position) {
        bindItemView((ImageInfo) itemInfo, (PlaylistItemHolder) itemViewHolder, position);
    }
}
