/*
 * Shows a one-off hint dialog chosen by an integer type from 1 to 5, each tied to a boolean
 * show-flag in AppState. newInstance returns null when that flag is off, so callers must check for
 * null before showing the dialog. Closing it stores the inverse of the checkbox into the flag,
 * saves settings through BrightnessHelper and notifies the optional DismissListener. The static
 * nomediaDialogShowing flag stops a second type-3 dialog from being created while one is up. Type
 * 4 swaps the close button for two buttons that also record whether tapping a video thumbnail
 * plays it.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.evsario.photo.AppState;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.R;
import app.listeners.DismissListener;

public class DontAskAgainDialog extends DialogFragment
{
    /**
     * Shared by all instances. onCreateDialog sets it, and for type 3 the close button and
     * onCancel clear it.
     */
    public static boolean nomediaDialogShowing = false;
    public int type;
    public DismissListener dismissListener = null;

    public static DontAskAgainDialog newInstance(int type, String title)
    {
        // Example: type 3 with showNomediaInRootDialog true, while a type-3 dialog is already
        // marked as showing, yields null. An unknown type also yields null because getTypeFlag
        // returns false for it.
        if (getTypeFlag(type) && !(nomediaDialogShowing == true && type == 3))
        {
            DontAskAgainDialog frag = new DontAskAgainDialog();
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putString("title", title);
            frag.setArguments(args);
            return frag;
        } else
        {
            return null;
        }
    }

    public void setListener(DismissListener dismissListener)
    {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(Bundle context)
    {
        super.onCreate(context);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        type = getArguments().getInt("type");
        String title = getArguments().getString("title");

        AlertDialog.Builder dontAskAgainDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dont_ask_again, null);

        final CheckBox skipCheckBox = dialogLayout.findViewById(R.id.skipCheckBox);

        dontAskAgainDialog.setTitle(title).setMessage(getMessage(type)).setView(dialogLayout)
                .setPositiveButton(R.string.general_close, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // A checked box means do not ask again, so the flag becomes false and
                        // later newInstance calls for this type return null.
                        setTypeFlag(type, skipCheckBox.isChecked() == false);
                        // Persists the changed flag immediately rather than waiting for a later
                        // save.
                        BrightnessHelper.saveAllSettings(AppState.appContext);

                        nomediaDialogShowing = false;

                        DismissListener dl = dismissListener;
                        if (dl != null)
                        {
                            dl.onDismiss();
                        }
                    }
                });

        // Calling setPositiveButton again replaces the close button set above, so type 4 gets a
        // play button and an open button instead.
        if (type == 4)
        {
            // For the video dialog the close button is replaced by a play button and an open button
            dontAskAgainDialog.setPositiveButton(R.string.listOfImages_playVideo, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    setTypeFlag(type, skipCheckBox.isChecked() == false);
                    // Records the user's choice for video thumbnail taps together with the show
                    // flag, then saves both.
                    AppState.videoThumbClickPlaysVideo = true;
                    BrightnessHelper.saveAllSettings(AppState.appContext);

                    DismissListener dl = dismissListener;
                    if (dl != null)
                    {
                        dl.onDismiss();
                    }

                }
            });

            dontAskAgainDialog.setNegativeButton(R.string.listOfImages_openMediaViewer, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    setTypeFlag(type, skipCheckBox.isChecked() == false);
                    AppState.videoThumbClickPlaysVideo = false;
                    BrightnessHelper.saveAllSettings(AppState.appContext);

                    DismissListener dl = dismissListener;
                    if (dl != null)
                    {
                        dl.onDismiss();
                    }

                }
            });
        }

        Dialog d = dontAskAgainDialog.create();
        // Outside taps cannot dismiss it. The back key still cancels, which goes through onCancel
        // instead of the button handlers.
        d.setCanceledOnTouchOutside(false);
        // The flag is assigned, not only set: creating a dialog of any other type clears it too.
        nomediaDialogShowing = type == 3;

        return d;
    }

    /**
     * Any type outside 1 to 5 gets an empty message.
     */
    private static String getMessage(int type)
    {
        switch (type)
        {
            case 1:
                return AppState.getResourceString(R.string.listOfImages_mediaMustBeUnprotected);
            case 2:
                return AppState.getResourceString(R.string.viewImage_longPressForFullScreen);
            case 3:
                return AppState.getResourceString(R.string.nomediaFilePresentInRootDialog_description);
            case 4:
                return AppState.getResourceString(R.string.listOfImages_clickOnVideoThumbPlaysVideo);
            case 5:
                return AppState.getResourceString(R.string.embedMetadataReminder);
            default:
                return "";
        }
    }

    /**
     * Unknown types change nothing, and the boolean result is always false.
     */
    private static boolean setTypeFlag(int type, boolean f)
    {
        switch (type)
        {
            case 1:
                AppState.showMediaMustBeUnprotectedDialog = f;
                break;
            case 2:
                AppState.showLongPressForFullScreenDialog = f;
                break;
            case 3:
                AppState.showNomediaInRootDialog = f;
                break;
            case 4:
                AppState.showVideoThumbClickDialog = f;
                break;
            case 5:
                AppState.showEmbedMetadataReminder = f;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Unknown types read as false, which makes newInstance refuse them.
     */
    private static boolean getTypeFlag(int type)
    {
        switch (type)
        {
            case 1:
                return AppState.showMediaMustBeUnprotectedDialog;
            case 2:
                return AppState.showLongPressForFullScreenDialog;
            case 3:
                return AppState.showNomediaInRootDialog;
            case 4:
                return AppState.showVideoThumbClickDialog;
            case 5:
                return AppState.showEmbedMetadataReminder;
            default:
                return false;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Only type 3 sets the flag, so only type 3 needs to clear it when cancelled. The
        // DismissListener is not called on cancel.
        if (type == 3)
        {
            nomediaDialogShowing = false;
        }
    }

    @Override
    public void onDestroyView()
    {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }
}
