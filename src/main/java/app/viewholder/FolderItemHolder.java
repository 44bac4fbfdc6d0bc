/*
 * Looks up a folder row's title, description, menu and image views once, when the holder is built.
 * Code that binds each position then reuses these fields rather than searching the row again. A
 * missing id leaves its field null.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

public class FolderItemHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView descriptionView;
    public TextView menuView;
    public ImageView folderImageView;

    public FolderItemHolder(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(R.id.titleTextView);
        this.descriptionView = (TextView) view.findViewById(R.id.descriptionTextView);
        this.menuView = (TextView) view.findViewById(R.id.menuTextView);
        this.folderImageView = (ImageView) view.findViewById(R.id.folderImageView);
    }
}
