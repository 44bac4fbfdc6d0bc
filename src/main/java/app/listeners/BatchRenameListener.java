package app.listeners;

import app.data.BatchRenameItem;

/** Told which batch-rename pattern item was picked (from BatchRenameDialog and its adapter). */
public interface BatchRenameListener {
    void onBatchRenameItemPicked(BatchRenameItem item);
}
