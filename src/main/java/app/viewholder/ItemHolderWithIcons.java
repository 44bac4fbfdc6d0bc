/*
 * Holds one row's drag handle, title icon, title text and visibility status views, found once by
 * id, in the holder type that DragDropSwipeAdapter works with. Binding code sets these public
 * fields directly. A missing id leaves its field null.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.photo.R;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;

public class ItemHolderWithIcons extends DragDropSwipeAdapter.ViewHolder {
    public ImageView dragIconView;
    public ImageView titleIconView;
    public TextView titleView;
    public ImageView visibilityStatusView;

    public ItemHolderWithIcons(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(R.id.titleTextView);
        this.dragIconView = (ImageView) view.findViewById(R.id.drag_icon);
        this.titleIconView = (ImageView) view.findViewById(R.id.titleIcon);
        this.visibilityStatusView = (ImageView) view.findViewById(R.id.visibilityStatusImageView);
    }
}
