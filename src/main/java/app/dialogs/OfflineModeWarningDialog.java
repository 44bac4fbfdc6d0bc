/*
 * Warns that offline mode was switched on automatically and applies one of three radio choices on
 * OK. The static showing flag is true from dialog creation until dismissal, so other code can
 * check whether the warning is up. Keeping offline mode changes nothing. Disabling it restarts
 * cloud services and rescans, then a background thread turns auto offline mode back on after a
 * delay. The third choice clears both flags and restarts cloud services.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

public class OfflineModeWarningDialog extends DialogFragment {
    public static boolean showing = false;
    private View layoutView;

    public static OfflineModeWarningDialog newInstance() {
        OfflineModeWarningDialog f = new OfflineModeWarningDialog();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRetainInstance(true);
    }

    /**
     * Blocks its thread for 120000 ms (two minutes), so it must not run on the UI thread. An
     * interrupt cuts the wait short, and the offline switch still happens.
     */
    private static void delayAndApplyOfflineMode() {
        try {
            Thread.sleep(120000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        AppState.autoOfflineModeEnabled = true;

        Utils.stopCloudServices(AppState.appContext);
        AppState.scanFolders(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        showing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        layoutView = getActivity().getLayoutInflater().inflate(R.layout.auto_enabled_offline_mode, null);

        builder.setTitle(R.string.general_warning);
        builder.setView(layoutView);

        // Apart from the AlertDialog's own close after the click, applySelectedOption also calls
        // dismiss.
        builder.setPositiveButton(R.string.general_ok, (dialog, whichButton) -> applySelectedOption(dialog, whichButton));

        return builder.create();
    }

    private void applySelectedOption(DialogInterface dialog, int option) {
        RadioButton r1 = (RadioButton) layoutView.findViewById(R.id.leaveOfflineModeOnRadio);
        RadioButton r2 = (RadioButton) layoutView.findViewById(R.id.disableOfflineModeRadio);
        RadioButton r3 = (RadioButton) layoutView.findViewById(R.id.disableAutoOfflineModeForeverRadio);

        // When no radio button is checked, nothing is applied, the same as the first option.
        if (r1.isChecked()) {
            // Nothing
        } else if (r2.isChecked()) {
            AppState.offlineModeEnabled = false;

            Utils.startCloudServices(AppState.appContext);

            AppState.autoOfflineModeEnabled = false;
            AppState.scanFolders(null);

            // The thread runs on its own after the dialog closes. After the wait it sets
            // autoOfflineModeEnabled, stops cloud services and rescans folders.
            new Thread(() -> {
                OfflineModeWarningDialog.delayAndApplyOfflineMode();
            }).start();
        } else if (r3.isChecked()) {
            AppState.autoOfflineModeEnabled = false;
            AppState.offlineModeEnabled = false;

            // Stopping and then starting restarts the cloud services even if they were already
            // running.
            Utils.stopCloudServices(AppState.appContext);
            Utils.startCloudServices(AppState.appContext);
            AppState.scanFolders(null);
        }

        dismiss();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        showing = false;
    }
}
