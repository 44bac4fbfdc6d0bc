/*
 * Holds the text views that show a file's old name, new name and error message for one row.
 * itemView is the view handed to super, so these lookups search the same row as using the view
 * directly.
 */
package app.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

public class OldNewFilenameHolder extends RecyclerView.ViewHolder {
    public TextView oldFilenameView;
    public TextView newFilenameView;
    public TextView errorView;

    public OldNewFilenameHolder(View view) {
        super(view);
        this.oldFilenameView = (TextView) this.itemView.findViewById(R.id.oldFilenameTextView);
        this.newFilenameView = (TextView) this.itemView.findViewById(R.id.newFilenameTextView);
        this.errorView = (TextView) this.itemView.findViewById(R.id.errorTextView);
    }
}
