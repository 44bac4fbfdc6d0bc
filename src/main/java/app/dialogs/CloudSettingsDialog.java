/*
 * Edits the title, username and password of one stored cloud provider record. newInstance packs
 * the id into the arguments, and onCreateDialog reads it back, loads the record through
 * AppState.storageHelper, inflates the form and fills it via populateFields. OK writes the three
 * fields back with updateCloudProvider and sends a local broadcast so other screens can react,
 * while Cancel only dismisses. The fragment is retained, so its fields survive configuration
 * changes.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.database.ImageDatabaseHelper;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CloudSettingsDialog extends DialogFragment
{
    /**
     * Read from the arguments in onCreateDialog. Fields are prefilled only when it is positive,
     * and a value of 0 makes OK a plain dismiss.
     */
    int cloudProviderId;
    // getCloudProvider's record: filePath = Title, cameraMake = Username, title = Password,
    // size = CloudType
    ImageDatabaseHelper.PhotoInfo account;
    View dialogView;
    EditText titleEdit;
    EditText usernameEdit;
    EditText passwordEdit;
    LinearLayout accountLayout;

    public static CloudSettingsDialog newInstance(int cloudProviderId)
    {
        CloudSettingsDialog frag = new CloudSettingsDialog();
        Bundle args = new Bundle();
        args.putInt("cloudProviderId", cloudProviderId);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onCreate(Bundle context)
    {
        super.onCreate(context);
        // Keeps the fragment across configuration changes; onDestroyView pairs with this so the
        // dialog is not dismissed when its view is torn down.
        setRetainInstance(true);
    }

    /**
     * Needs onCreateDialog to have looked up the record and found the EditTexts first. With a
     * non-positive id or no record found, the fields keep the layout's defaults.
     */
    public void populateFields()
    {
        if (cloudProviderId > 0)
        {
            if (account != null)
            {
                titleEdit.setText(account.filePath);
                usernameEdit.setText(account.cameraMake);
                passwordEdit.setText(account.title);
            }
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        cloudProviderId = getArguments().getInt("cloudProviderId");
        account = AppState.storageHelper.getCloudProvider(cloudProviderId);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.cloud_settings_layout, null);

        titleEdit = dialogView.findViewById(R.id.titleEditText);
        usernameEdit = dialogView.findViewById(R.id.usernameEditText);
        passwordEdit = dialogView.findViewById(R.id.passwordEditText);
        accountLayout = dialogView.findViewById(R.id.accountLinearLayout);

        // account fields are only shown for provider type 3
        if (account == null || account.size == 3)
        {

        } else
        {
            // Reached only when a record exists and its type is not 3; when no record is found the
            // account fields stay visible as well.
            accountLayout.setVisibility(View.GONE);
        }

        dialog.setView(dialogView).setTitle("Settings");

        populateFields();

        dialog.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dlg, int id)
            {
                // Any non-zero id is written back and announced by broadcast; with id 0 the OK
                // button only closes the dialog.
                if (cloudProviderId != 0)
                {
                    String title = titleEdit.getText().toString();
                    String username = usernameEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    AppState.storageHelper.updateCloudProvider(cloudProviderId, title, username, password);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.evsario.photo.cloudProviderEditingFinished"));
                }
                dismiss();

            }
        }).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

                dismiss();
            }
        });


        Dialog d = dialog.create();

        d.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Selects the whole title once the dialog is visible, so typing replaces it
                // instead of appending to it.
                titleEdit.selectAll();
            }
        });
        return d;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message keeps a retained dialog from being dismissed when its view
        // is destroyed during a configuration change.
        if (getDialog() != null && getRetainInstance())
		    getDialog().setDismissMessage(null);

        super.onDestroyView();
    }
}
