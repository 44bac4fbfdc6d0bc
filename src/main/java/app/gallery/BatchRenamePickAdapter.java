/*
 * Shows the rename patterns held by a BatchRenamer as a clickable RecyclerView list.
 * onCreateViewHolder inflates one row and onBindViewHolder hands it to bindRenameHolder, which
 * fills in the pattern and description and wires the click. A tap passes that row's
 * BatchRenameItem to the listener set through setListener.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

import app.viewholder.PatternItemHolder;
import app.data.BatchRenamer;
import app.data.BatchRenameItem;
import app.listeners.BatchRenameListener;

public class BatchRenamePickAdapter extends RecyclerView.Adapter
{
  BatchRenamer items = new BatchRenamer();
  BatchRenameListener listener;

  public BatchRenamePickAdapter()
  {
  }

  public void setListener(BatchRenameListener listener)
  {
    this.listener = listener;
  }

  private void notifyItemClicked(BatchRenameItem item, View v)
  {
    // With no listener set, taps are ignored.
    if (listener != null)
    {
      listener.onBatchRenameItemPicked(item);
    }
  }

  public void bindRenameHolder(PatternItemHolder holder, int position)
  {
    int pos;

    // The row index comes from the holder, not from the position argument. The item read here is
    // captured by the click lambda, so a tap reports the item that was bound at this time.
    pos = holder.getAdapterPosition();
    BatchRenameItem patternItem = (BatchRenameItem)items.getItems().get(pos);
    holder.patternView.setText(patternItem.pattern);
    holder.descriptionView.setText(patternItem.description);

    holder.mainLinearLayout.setOnClickListener(v -> {
      notifyItemClicked(patternItem, v);
    });
  }

  @Override
  public PatternItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.pick_batch_rename_item_adapter_item, parent, false);
    return new PatternItemHolder(view);
  }

  @Override
  public int getItemCount()
  {
    return items.getItems().size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    bindRenameHolder((PatternItemHolder)holder, position);
  }
}
