package interfaces;

import image.RenameItem;

/** Told which rename pattern row of a BatchRenamePickAdapter was tapped. */
public interface ItemClickListener {
    void onItemClicked(RenameItem item);
}
