package interfaces;

import app.data.BatchRenameItem;

/** Told which rename pattern row of a BatchRenamePickAdapter was tapped. */
public interface ItemClickListener {
    void onItemClicked(BatchRenameItem item);
}
