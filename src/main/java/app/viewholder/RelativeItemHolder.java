/*
 * Keeps a row's title, file-or-folder image and relative layout container. Each is found by id
 * once, when the holder is built, so rebinding a recycled row skips the lookups.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

public class RelativeItemHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public ImageView fileFolderImageView;
    public RelativeLayout relativeLayout;

    public RelativeItemHolder(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(R.id.titleTextView);
        this.fileFolderImageView = (ImageView) view.findViewById(R.id.fileFolderImageView);
        this.relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
    }
}
