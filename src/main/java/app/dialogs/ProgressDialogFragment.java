/*
 * Wraps a ProgressDialog in a retained fragment that the user cannot cancel. The message resource,
 * bar style, maximum and starting progress come from newInstance arguments. setProgress forwards
 * to the dialog built in onCreateDialog and does nothing before that dialog exists. Neither a tap
 * outside nor back closes it, so the owner must dismiss it.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.evsario.photo.AppState;

public class ProgressDialogFragment extends DialogFragment {

    private ProgressDialog progressDialog;

    public void setProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    /**
     * The return type is DialogFragment, so callers must cast it to ProgressDialogFragment before
     * calling setProgress.
     */
    static public DialogFragment newInstance(int message, boolean useProgressBar, int maxProgressValue, int currentProgressValue) {
        ProgressDialogFragment f = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putInt("message", message);
        args.putBoolean("useProgressBar", useProgressBar);
        args.putInt("maxProgress", maxProgressValue);
        args.putInt("currentProgress", currentProgressValue);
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
        int message = getArguments().getInt("message");
        int maxProgressValue = getArguments().getInt("maxProgress");
        int currentProgressValue = getArguments().getInt("currentProgress");
        boolean useProgressBar = getArguments().getBoolean("useProgressBar");
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling is turned off on the fragment, which also blocks the back button; the line
        // above only covers taps outside.
        setCancelable(false);

        progressDialog.setMax(maxProgressValue);
        progressDialog.setProgress(currentProgressValue);

        // Only the horizontal style displays the maximum and progress values; the spinner ignores
        // them.
        if (useProgressBar)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        else
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setMessage(AppState.getResourceString(message));

        return progressDialog;
    }

    @Override
    public void onDestroyView() {
        // First tries to clear the dismiss listener. If that throws, it falls back to clearing the
        // dismiss message, and a failure there is ignored.
        if (getDialog() != null && getRetainInstance()) {
            try {
                getDialog().setOnDismissListener(null);
            } catch (Exception e) {
                try {
                    getDialog().setDismissMessage(null);
                } catch (Exception ex2) {

                }
            }
        }

        super.onDestroyView();
    }
}
