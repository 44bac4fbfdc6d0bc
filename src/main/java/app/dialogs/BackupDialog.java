/*
 * Asks for a backup name and whether to include thumbnails, and passes the answer to the hosting
 * activity. onCreateDialog inflates the layout and prefills the name with a timestamp. It stores
 * the name field and checkbox in fields that the OK handler reads later, and shows the backup
 * folder from AppState. Because the buttons come from the builder, the dialog closes on either
 * button. An empty name closes it without any notification.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupDialog extends DialogFragment {
    private View layoutView;
    private EditText nameEditText;
    private CheckBox thumbnailsCheckBox;

    private BackupListener listener = null;

    /**
     * Uses a zero-padded 24-hour pattern with underscores in the time part; for example 14:05:09
     * ends the name in _14_05_09. Names therefore sort in time order.
     */
    public static String defaultBackupName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        return format.format(new Date());
    }

    public static BackupDialog newInstance() {
        BackupDialog f = new BackupDialog();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        layoutView = getActivity().getLayoutInflater().inflate(R.layout.backup_dialog, null);

        builder.setTitle(R.string.backupDialog_title);
        builder.setView(layoutView);

        nameEditText = (EditText) layoutView.findViewById(R.id.backupNameEditText);
        thumbnailsCheckBox = (CheckBox) layoutView.findViewById(R.id.backupThumbnailsCheckBox);

        String defaultBackupName = defaultBackupName();
        nameEditText.setText(defaultBackupName);
        // The whole default is selected, so the first keystroke replaces it instead of appending.
        nameEditText.selectAll();

        {
            TextView backupLocationTextView = (TextView) layoutView.findViewById(R.id.backupLocationTextView);
            String backupFolderLocationString = AppState.getResourceString(R.string.backupDialog_backupFolderLocation);
            // The label and the path are joined with a single space.
            backupLocationTextView.setText(backupFolderLocationString + " " + AppState.getBackupPath());
        }

        builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty or null name skips the callback, but the AlertDialog still closes after
                // the click.
                if (nameEditText.getText() == null || nameEditText.getText().toString().equals("")) {
                    return;
                }

                // Only an activity implementing BackupListener is told; any other host gets
                // nothing.
                if (getActivity() instanceof BackupListener) {
                    ((BackupListener) getActivity()).onBackupConfirmed(nameEditText.getText().toString(), thumbnailsCheckBox.isChecked());
                }

                BackupDialog.this.dismiss();
            }
        });

        builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked cancel */
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public interface BackupListener {
        void onBackupConfirmed(String backupName, boolean includeThumbnails);
    }
}
