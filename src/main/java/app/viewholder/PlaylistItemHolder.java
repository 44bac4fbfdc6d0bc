/*
 * Holds a playlist row's title, drag handle icon, item icon and visibility checkbox in the
 * DragDropSwipeAdapter holder type, each found once through itemView. Binding code reads and sets
 * these public fields directly. A missing id leaves its field null.
 */
package app.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.photo.R;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;

public class PlaylistItemHolder extends DragDropSwipeAdapter.ViewHolder {
    public TextView titleView;
    public ImageView dragIconView;
    public ImageView iconView;
    public CheckBox visibilityCheckBox;

    public PlaylistItemHolder(View view) {
        super(view);
        this.titleView = (TextView) this.itemView.findViewById(R.id.titleTextView);
        this.dragIconView = (ImageView) this.itemView.findViewById(R.id.dragIcon);
        this.iconView = (ImageView) this.itemView.findViewById(R.id.iconImageView);
        this.visibilityCheckBox = (CheckBox) this.itemView.findViewById(R.id.visibilityCheckBox);
    }
}
