/*
 * Caches the image, title, description and enclosing linear layout of one list row, found by id
 * when the holder is created, so binding code can fill and style them per item. The layout must
 * contain all four ids with matching view types.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

public class MainLayoutItemHolder extends RecyclerView.ViewHolder {
    public TextView descriptionView;
    public ImageView imageView;
    public LinearLayout mainLayout;
    public TextView titleView;

    public MainLayoutItemHolder(View view) {
        super(view);
        this.imageView = (ImageView) view.findViewById(R.id.imageView);
        this.titleView = (TextView) view.findViewById(R.id.titleTextView);
        this.descriptionView = (TextView) view.findViewById(R.id.descriptionTextView);
        this.mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
    }
}
