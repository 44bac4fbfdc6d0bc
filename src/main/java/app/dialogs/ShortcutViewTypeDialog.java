/*
 * Asks how the selected shortcuts should open (thumbnails, image viewer or slideshow), and on OK
 * asks a ShortcutHost activity to add one shortcut per item with that view type. The image viewer
 * and slideshow choices need PurchaseCache.isUnlocked(); when it is false, ViewTypeRadioListener
 * moves the selection back to thumbnails. The items come in through newInstance as a plain field
 * rather than arguments, and retaining the instance keeps them across configuration changes.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.R;
import com.evsario.photo.ShortcutItem;

import app.billing.PurchaseCache;
import callbacks.ShortcutHost;

import java.util.ArrayList;

public class ShortcutViewTypeDialog extends DialogFragment {
    ArrayList<ShortcutItem> selectedItems;

    View dialogView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.select_shortcut_view_type_dialog, null);

        builder.setTitle(AppGlobals.getStringById(R.string.selectShortcutViewTypeDialogFragment_title))
                .setView(dialogView);

        builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                RadioGroup rg = dialogView.findViewById(R.id.radioGroup);
                int checkedId = rg.getCheckedRadioButtonId();

                // Thumbnails (1) is the fallback for any other checked id, including none; the
                // image viewer gives 2 and the slideshow 3.
                int viewType = 1; // thumbnails
                if (rg.getCheckedRadioButtonId() == R.id.imageViewerRadio)
                    viewType = 2;

                if (rg.getCheckedRadioButtonId() == R.id.slideshowRadio)
                    viewType = 3;

                // Every item gets the same view type; nothing is added when the activity is not a
                // ShortcutHost or no items were given.
                if (getActivity() instanceof ShortcutHost) {
                    if (selectedItems != null) {
                        for (ShortcutItem item : selectedItems)
                            ((ShortcutHost) getActivity()).addShortcut(item.name, item.listType, item.path, item.sortBy, item.sortDirection, item.iconId, item.filter, item.itemId, viewType);
                    }
                }

                dismiss();
            }
        });

        builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });


        Dialog d = builder.create();

        // Only the two locked choices get the listener, so picking thumbnails never triggers the
        // purchase check.
        RadioButton imageViewerRadio = (RadioButton) dialogView.findViewById(R.id.imageViewerRadio);
        ViewTypeRadioListener viewTypeRadioListener = new ViewTypeRadioListener();
        imageViewerRadio.setOnClickListener(viewTypeRadioListener);
        RadioButton slideshowRadio = (RadioButton) dialogView.findViewById(R.id.slideshowRadio);
        slideshowRadio.setOnClickListener(viewTypeRadioListener);

        // Stops a stray outside tap from discarding the choice; only the buttons close the dialog.
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained fragment from being dismissed when its dialog is destroyed during a
        // configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * When PurchaseCache.isUnlocked() returns false, the pick is reverted to thumbnails and
     * the upgrade prompt is shown.
     */
    class ViewTypeRadioListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The click has already checked the tapped radio, so locked users are moved back by
            // checking thumbnails before the prompt is shown.
            if (!PurchaseCache.isUnlocked()) {
                RadioGroup rg = dialogView.findViewById(R.id.radioGroup);
                rg.check(R.id.thumbnailsRadio);

                AppUtils.showUpgradePrompt(getActivity());
            }
        }
    }

    public static DialogFragment newInstance(ArrayList<ShortcutItem> selectedItems) {
        ShortcutViewTypeDialog frag = new ShortcutViewTypeDialog();
        frag.selectedItems = selectedItems;
        return frag;
    }
}
