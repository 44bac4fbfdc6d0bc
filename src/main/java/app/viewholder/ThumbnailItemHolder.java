/*
 * Wraps one row's thumbnail image view, found once by id so that each bind reuses it.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

public class ThumbnailItemHolder extends RecyclerView.ViewHolder {
    public ImageView thumbnailView;

    public ThumbnailItemHolder(View view) {
        super(view);
        this.thumbnailView = (ImageView) view.findViewById(R.id.thumbnailImageView);
    }
}
