/*
 * Prompts for a folder name, checks the path built from it and the parent folder given to
 * newInstance, then creates the directory through StorageUtils.createDirectory. A toast reports
 * the outcome. On success, a host activity implementing FolderCreationListener receives the new
 * absolute path. Cancel and a failed name check simply let the dialog close.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import app.listeners.FolderCreationListener;
import app.storage.StorageUtils;

import java.io.File;

public class NewFolderDialog extends DialogFragment {
    /**
     * The EditText is built in code, so it gets this fixed id; the framework saves and restores a
     * view's text across recreation only for views that have an id.
     */
    private static int editTextId = 100000;
    private String parentFolderPath;

    public static DialogFragment newInstance(String folderPath) {
        NewFolderDialog frag = new NewFolderDialog();

        Bundle args = new Bundle();
        args.putString("parentFolderPath", folderPath);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        parentFolderPath = getArguments().getString("parentFolderPath");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.listOfFolders_newFolder));
        builder.setMessage(getResources().getString(R.string.listOfFolders_inputFolderName));
        final EditText editText = new EditText(getActivity());
        editText.setId(editTextId);
        builder.setView(editText);

        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is trimmed before use, so " Trip " under the parent /storage/Photos
                // gives the path /storage/Photos/Trip.
                String folderName = editText.getText().toString().trim();
                var newFolderFile = new File(parentFolderPath + "/" + folderName);
                // Utils.isFolderNameInvalid is given the full absolute path, not just the name. On
                // a rejected name nothing is created, and the standard alert button still closes
                // the dialog.
                if (Utils.isFolderNameInvalid((AppCompatActivity) getActivity(), newFolderFile.getAbsolutePath()))
                    return;
                try {
                    var result = StorageUtils.createDirectory(parentFolderPath, folderName, AppState.appContext);
                    // A null result counts as failure, and the message shows the attempted path.
                    if (result == null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.listOfFolders_folderCreationFailed2) + ", path=" + newFolderFile, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.listOfFolders_folderHasBeenCreated), Toast.LENGTH_LONG).show();
                        if (getActivity() instanceof FolderCreationListener)
                            ((FolderCreationListener) getActivity()).onFolderCreated(newFolderFile.getAbsolutePath());
                    }
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from createDirectory becomes a generic error
                    // toast with the path instead of propagating.
                    Toast.makeText(getActivity(), getResources().getString(R.string.general_errorUnableToPerformTask) + ", path=" + newFolderFile, Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Nothing to do; the alert button closes the dialog itself.
                ;
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the dialog's teardown on a configuration change from
        // dismissing this retained fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
