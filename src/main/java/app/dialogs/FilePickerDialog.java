/*
 * Lets the user choose a file through FileFolderPickerActivity and hands the chosen path to the
 * hosting activity when OK is pressed. onCreateDialog inflates the view, shows the current path on
 * a clickable text that opens the picker, and takes the listener from the activity if the activity
 * implements OnFilePickedListener. onActivityResult stores the returned path and refreshes that
 * text.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.activity.FileFolderPickerActivity;

public class FilePickerDialog extends DialogFragment {
    public interface OnFilePickedListener {
        void onFilePicked(String filePath);
    }

    /**
     * Null until the picker returns a path; the retained instance keeps it across rotation, so the
     * rebuilt dialog shows it again.
     */
    String pickedPath = null;
    View dialogView;
    OnFilePickedListener listener;

    public FilePickerDialog() {
    }

    public static DialogFragment newInstance() {
        FilePickerDialog dialog = new FilePickerDialog();

        return dialog;
    }

    /**
     * Uses dialogView, so it can only run after onCreateDialog has inflated it.
     */
    public void bindFileClick() {
        TextView TextView = (TextView) dialogView.findViewById(R.id.FileTextView);
        TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchPicker();
            }
        });
    }

    public void updatePathText() {
        TextView pt = (TextView) dialogView.findViewById(R.id.FileTextView);

        // Shows a prompt while nothing is picked, otherwise the path itself.
        pt.setText(pickedPath == null ? AppState.getResourceString(R.string.pickFilenameDialog_pickFilename) : pickedPath);
    }

    public void launchPicker() {
        Intent myIntent = new Intent(getActivity(), FileFolderPickerActivity.class);
        myIntent.putExtra("pickFile", true);
        // onActivityResult checks for this same request code to recognise the picker's result.
        startActivityForResult(myIntent, 1008);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1008 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("path");

            // A result without a path keeps the earlier choice.
            if (path == null)
                return;

            pickedPath = path;
            updatePathText();

        }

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
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.pick_file_dialog, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.pickFilenameDialog_filename);
        builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener the dialog simply closes; with one, an unpicked path shows an
                // error and returns before the listener or dismiss is called.
                if (listener != null) {
                    if (pickedPath == null) {
                        Toast.makeText(getActivity(), AppState.getResourceString(R.string.pickFilenameDialog_errorPickFilename), Toast.LENGTH_LONG).show();
                        return;
                    }
                    listener.onFilePicked(pickedPath);
                }


                dismiss();
            }
        });
        builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        bindFileClick();
        updatePathText();

        dialog.setCanceledOnTouchOutside(false);

        // The listener is read from the activity each time the dialog is built, so after rotation
        // it is the current activity.
        if (getActivity() instanceof OnFilePickedListener) {
            listener = (OnFilePickedListener) getActivity();
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps rotation from dismissing the retained dialog along
        // with its view.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
