/*
 * Shows one line per rename result in the form "old --> new", followed by an error in red or, when
 * showOkStatus is set, "OK" in green. The list is held by reference, not copied, so the caller's
 * later edits show up once the view is notified. A null list shows no rows.
 */
package app.adapters;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

import app.data.BatchRenamer;
import app.data.InfoPair;
import viewholders.ResultHolder;

import java.util.ArrayList;

public class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {
    ArrayList<InfoPair> results;
    BatchRenamer styler = new BatchRenamer();

    boolean showOkStatus;

    public ResultsAdapter(ArrayList<InfoPair> results, boolean showOkStatus) {
        this.results = results;
        this.showOkStatus = showOkStatus;
    }

    public void bindResult(ResultHolder holder, int position) {

        position = holder.getAdapterPosition();

        InfoPair pair = results.get(position);

        String message = pair.oldName + " --> " + pair.newName;

        if (showOkStatus)
            message += ": ";

        // The colored span starts right after the names and separator, so only the status text is
        // tinted; e.g. "a.jpg --> b.jpg: " is 17 characters, so with OK the span covers 17 to 19.
        int startIndex = message.length();
        ForegroundColorSpan fcs = null;
        // A success without showOkStatus adds no text and no span. An error is always shown;
        // without showOkStatus there is no ": " separator, so it follows the new name directly.
        if (pair.error == null) {
            if (showOkStatus) {
                fcs = new ForegroundColorSpan(Color.GREEN);
                message += "OK";
            }
        } else {
            fcs = new ForegroundColorSpan(Color.RED);
            message += pair.error;
        }

        SpannableString spannableString = new SpannableString(message);
        if (fcs != null)
            spannableString.setSpan(fcs, startIndex, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.messageView.setText(spannableString);
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.batch_results_adapter_item, parent, false);
        ResultHolder holder = new ResultHolder(view);

        return holder;
    }

    @Override
    public int getItemCount() {
        if (results == null)
            return 0;
        else
            return results.size();
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, int position) {
        bindResult(holder, position);
    }
}
