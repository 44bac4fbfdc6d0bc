/*
 * Shows the rename pairs held by its own BatchRenamer as a RecyclerView list, each row giving the
 * original and the new name. A row tap passes that row's item to the listener set through
 * setItemClickListener, if one is set. The item count is read from the repository on every call,
 * so it follows the repository's current list.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

import app.data.BatchRenameItem;
import app.data.BatchRenamer;
import app.listeners.BatchRenameListener;
import app.viewholders.BatchRenameViewHolder;

public class BatchRenameAdapter extends RecyclerView.Adapter {
    BatchRenamer repository = new BatchRenamer();
    BatchRenameListener itemClickListener;

    private void onItemClicked(BatchRenameItem item, View v) {
        if (itemClickListener != null)
            itemClickListener.onBatchRenameItemPicked(item);
    }

    /**
     * The row is looked up by getAdapterPosition rather than by the position argument; the click
     * lambda keeps the item found at bind time.
     */
    public void bindViewHolder(BatchRenameViewHolder holder, int position) {
        int selectedItem = holder.getAdapterPosition();
        BatchRenameItem item = repository.getItems().get(selectedItem);
        holder.originalNameView.setText(item.originalName);
        holder.newNameView.setText(item.newName);

        holder.rootView.setOnClickListener(v -> onItemClicked(item, v));
    }

    @Override
    public BatchRenameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.pick_batch_rename_item_adapter_item, parent, false);
        BatchRenameViewHolder holder = new BatchRenameViewHolder(v);
        return holder;
    }

    public void setItemClickListener(BatchRenameListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return repository.getItems().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BatchRenameViewHolder)holder, position);
    }
}
