/*
 * Warning dialog with three radio choices about offline mode; its OK button applies the checked
 * choice to the shared flags in AppGlobals, persists them through AppUtils and rescans folders.
 * The static isShowing flag is set when the dialog is built and cleared on dismiss. The fragment
 * is retained across configuration changes, so dialogView still points at the shown layout when
 * the button is pressed.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.R;

public class OfflineModeDialog extends DialogFragment {

    /**
     * Static, so every instance shares it and callers can read it without a reference; set in
     * onCreateDialog, cleared in onDismiss.
     */
    public static boolean isShowing = false;
    private View dialogView;

    public static OfflineModeDialog newInstance() {
        OfflineModeDialog f = new OfflineModeDialog();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its dialogView, alive when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        isShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.auto_enabled_offline_mode, null);

        builder.setTitle(R.string.general_warning);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.general_ok, (DialogInterface dialog, int whichButton) -> onOfflineModeChoice(dialog, whichButton));

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message so destroying the view during a configuration change does not
        // dismiss the retained dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private void onOfflineModeChoice(DialogInterface dialog, int whichButton) {
        RadioButton leaveOn = (RadioButton) dialogView.findViewById(R.id.leaveOfflineModeOnRadio);
        RadioButton temporaryDisable = (RadioButton) dialogView.findViewById(R.id.disableOfflineModeRadio);
        RadioButton disableForever = (RadioButton) dialogView.findViewById(R.id.disableAutoOfflineModeForeverRadio);

        // When no radio button is checked, no flag changes and the dialog simply closes.
        if (leaveOn.isChecked()) {
            // do nothing
        } else if (temporaryDisable.isChecked()) {
            AppGlobals.offlineModeEnabled = false;
            AppUtils.saveOfflineMode(AppGlobals.appContext);
            AppGlobals.autoOfflineModeEnabled = false;
            AppGlobals.scanFolders(null);

            // Auto mode is switched off in memory only, since saveAutoOfflineMode is not called in
            // this branch, and a background thread switches it back on after the delay.
            new Thread(() -> restoreOfflineModeAfterDelay()).start();
        } else if (disableForever.isChecked()) {
            AppGlobals.autoOfflineModeEnabled = false;
            AppGlobals.offlineModeEnabled = false;
            AppUtils.saveAutoOfflineMode(AppGlobals.appContext);
            AppUtils.saveOfflineMode(AppGlobals.appContext);
            AppGlobals.scanFolders(null);
        }

        dismiss();
    }

    // Turns automatic offline mode back on after two minutes.
    private static void restoreOfflineModeAfterDelay() {
        try {
            // 2 * 60 * 1000 = 120000 milliseconds.
            Thread.sleep(2 * 60 * 1000);
        } catch (InterruptedException e) {
            // An interrupt only cuts the wait short; the restore below still runs at once.
            e.printStackTrace();
        }

        // Only the automatic flag is restored and saved; offlineModeEnabled is left false.
        AppGlobals.autoOfflineModeEnabled = true;
        AppUtils.saveAutoOfflineMode(AppGlobals.appContext);
        AppGlobals.scanFolders(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isShowing = false;
    }
}
