/*
 * Caches a row's pattern text, description text and outer linear layout for binding. The lookups
 * go through itemView, the view given to super, and run once per holder rather than on every bind.
 */
package app.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

public class PatternItemHolder extends RecyclerView.ViewHolder {
    public TextView descriptionView;
    public LinearLayout mainLinearLayout;
    public TextView patternView;

    public PatternItemHolder(View view) {
        super(view);
        this.patternView = (TextView) this.itemView.findViewById(R.id.patternTextView);
        this.descriptionView = (TextView) this.itemView.findViewById(R.id.descriptionTextView);
        this.mainLinearLayout = (LinearLayout) this.itemView.findViewById(R.id.mainLinearLayout);
    }
}
