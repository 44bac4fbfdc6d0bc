/*
 * Shows a dialog that lists batch-rename choices from BatchRenamePickAdapter in a one-column grid
 * and reports the tapped item to a listener. The listener is given through setListener, and the
 * retained instance keeps it across rotation. The adapter's pick callback goes through
 * onItemPicked.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.BatchRenamePickAdapter;
import app.data.BatchRenameItem;
import app.listeners.BatchRenameListener;
import com.evsario.photo.R;

public class BatchRenameDialog extends DialogFragment {
    /**
     * Set only through setListener; while it is null, a pick is ignored and the dialog stays open.
     */
    BatchRenameListener listener;
    View dialogView;

    public BatchRenameDialog() {
    }

    public static DialogFragment newInstance() {
        return new BatchRenameDialog();
    }

    public void setListener(BatchRenameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this line will ensure the rotate won't reload the dialog
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.pick_batch_rename_item_dialog, null);

        RecyclerView rv = (RecyclerView) dialogView.findViewById(R.id.mainRecyclerView);
        rv.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        BatchRenamePickAdapter sa = new BatchRenamePickAdapter();
        sa.setListener((item) -> {
            onItemPicked(item);
        });
        rv.setAdapter(sa);

        builder.setView(dialogView);

        Dialog dialog = builder.create();

        return dialog;
    }

    /**
     * The listener is told before dismiss runs, so the item is delivered while the fragment is
     * still attached.
     */
    private void onItemPicked(BatchRenameItem item) {
        if (listener != null) {
            listener.onBatchRenameItemPicked(item);
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the view teardown during a configuration change from
        // dismissing the retained dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
