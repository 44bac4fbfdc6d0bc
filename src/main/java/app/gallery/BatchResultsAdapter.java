/*
 * Lists the outcome of a batch rename, one InfoPair per row. onBindViewHolder passes each row to
 * bindResultHolder, which builds one coloured line into oldFilenameView. The list given to the
 * constructor is used as is, and showStatus decides whether successful rows also show a status.
 */
package app.gallery;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

import app.viewholder.OldNewFilenameHolder;
import app.data.BatchRenamer;
import app.data.InfoPair;

import java.util.ArrayList;

public class BatchResultsAdapter extends RecyclerView.Adapter
{
  ArrayList items;
  BatchRenamer helper = new BatchRenamer();
  boolean showStatus = false;

  public BatchResultsAdapter(ArrayList items_, boolean flagShowStatus)
  {
    items = items_;
    showStatus = flagShowStatus;
  }

  public void bindResultHolder(OldNewFilenameHolder holder, int position)
  {
    int pos = holder.getAdapterPosition();
    InfoPair item = (InfoPair)items.get(pos);

    String title = item.second + " --> " + item.third;
    ForegroundColorSpan fcs = null;
    if (showStatus)
    {
      title += ": ";
    }
    // The colour span starts where the status text begins. Example: second a.jpg, third b.jpg,
    // showStatus on and fourth null give "a.jpg --> b.jpg: OK", with green covering characters 17
    // to 19.
    int beginPos = title.length();
    if (item.fourth == null)
    {
      if (showStatus)
      {
        fcs = new ForegroundColorSpan(Color.GREEN);
        title += "OK";
      }
    }
    else
    {
      // A non-null fourth is appended in red even when showStatus is off, and then it follows the
      // names without the colon separator.
      fcs = new ForegroundColorSpan(Color.RED);
      title += item.fourth;
    }

    SpannableString ss = new SpannableString(title);
    if (fcs != null)
    {
      ss.setSpan(fcs, beginPos, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    holder.oldFilenameView.setText(ss);
  }

  @Override
  public OldNewFilenameHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.batch_results_adapter_item, parent, false);
    return new OldNewFilenameHolder(view);
  }

  @Override
  public int getItemCount()
  {
    return items == null ? 0 : items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    bindResultHolder((OldNewFilenameHolder)holder, position);
  }
}
