/*
 * Builds an alert dialog from a title and message kept in the fragment arguments, plus up to three
 * optional buttons set through the setters before it is shown. Each button is added with no
 * listener; once the dialog is shown, its click handler is replaced. The ClickAction then runs
 * only while the fragment is added, and the dialog closes only for a positive button created with
 * dismissOnClick. On dismissal the stored listener is told and the dialog is cancelled.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evsario.photo.AppState;
import app.listeners.ClickAction;

public class MessageDialog extends DialogFragment {
    /**
     * Each stays null unless its setter is called, and a null entry means the dialog gets no such
     * button.
     */
    ButtonConfig positiveButton = null;
    ButtonConfig negativeButton = null;
    ButtonConfig neutralButton = null;
    DialogInterface.OnDismissListener dismissListener;

    public static DialogFragment newInstanceFromResources(int titleId, int messageId) {
        var frag = new MessageDialog();

        Bundle args = new Bundle();
        // The strings are resolved now, so the arguments hold text rather than resource ids.
        args.putString("title", AppState.getResourceString(titleId));
        args.putString("message", AppState.getResourceString(messageId));
        frag.setArguments(args);

        return frag;
    }

    public static DialogFragment newInstance(String title, String message) {
        var frag = new MessageDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);

        return frag;
    }

    public void setPositiveButton(int titleRes, ClickAction listener, boolean dismissOnClick) {
        this.positiveButton = new ButtonConfig(titleRes, listener, dismissOnClick);
    }

    public void setPositiveButtonNoDismiss(int titleRes, ClickAction listener) {
        setPositiveButton(titleRes, listener, false);
    }

    /**
     * Negative and neutral buttons are always built with dismissOnClick false, and their click
     * handlers never dismiss, so the caller's action must close the dialog when needed.
     */
    public void setNegativeButton(int titleRes, ClickAction listener) {
        this.negativeButton = new ButtonConfig(titleRes, listener, false);
    }

    public void setNeutralButton(int titleRes, ClickAction listener) {
        this.neutralButton = new ButtonConfig(titleRes, listener, false);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation. The button fields and dismiss listener
        // live only in fields; only the title and message are in the arguments.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        String title = getArguments().getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        if (this.positiveButton != null)
            builder.setPositiveButton(positiveButton.labelRes, null);
        if (this.negativeButton != null)
            builder.setNegativeButton(negativeButton.labelRes, null);
        if (this.neutralButton != null)
            builder.setNeutralButton(neutralButton.labelRes, null);

        var dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Sizes the window to its content in both directions.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // Click listeners are set here so the dialog only closes when the button asks for it
                if (positiveButton != null)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Skipped when the fragment is no longer attached, so no action runs
                            // against a detached fragment; the dismiss check below still runs.
                            if (isAdded()) {
                                if (positiveButton.listener != null) {
                                    positiveButton.listener.perform();
                                }
                            }
                            if (positiveButton.dismissOnClick)
                                dismiss();
                        }
                    });
                if (negativeButton != null)
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isAdded()) {
                                if (negativeButton.listener != null) {
                                    negativeButton.listener.perform();
                                }
                            }
                        }
                    });
                if (neutralButton != null)
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isAdded()) {
                                if (neutralButton.listener != null) {
                                    neutralButton.listener.perform();
                                }
                            }
                        }
                    });
            }
        });
        // Tapping outside does not close the dialog; cancelable is left unchanged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dialog is torn down with the view on a configuration
        // change. Clearing its dismiss message keeps that teardown from being reported as a
        // dismissal that would remove the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            // The listener receives null rather than the dialog, so implementations must not use
            // their argument.
            dismissListener.onDismiss(null);
        }

        dialog.cancel();
    }

    /**
     * Holds one button's label resource, its action and whether a click closes the dialog. A null
     * listener makes a click do nothing beyond the optional dismiss.
     */
    public class ButtonConfig {
        int labelRes;
        ClickAction listener;
        boolean dismissOnClick;

        public ButtonConfig(int labelRes, ClickAction listener, boolean dismissOnClick) {
            this.labelRes = labelRes;
            this.listener = listener;
            this.dismissOnClick = dismissOnClick;
        }
    }
}
