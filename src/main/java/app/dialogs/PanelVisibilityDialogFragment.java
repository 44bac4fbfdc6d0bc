/*
 * Shows a dialog where the user picks when the image viewer's other panels appear (never, always,
 * or hidden with the toolbar) and ticks which of the thumbnail, info and rating panels are shown.
 * onCreateDialog inflates the view and wires row clicks and the popup through setupPanelClicks. It
 * then fills the label and checkboxes from AppState via refreshPanelStates and loadPanelSettings.
 * The chosen mode stays in visibilityMode until OK copies it and the three checkbox states into
 * AppState, saves them and notifies a PanelSettingsHost activity; Cancel leaves AppState unchanged
 * and asks the host to reset. The fragment is retained across configuration changes, so
 * visibilityMode survives while the view is rebuilt.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evsario.photo.AppState;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.CustomizePanelActivity;
import com.evsario.photo.ThumbnailBarPreferences;

import listeners.PanelSettingsHost;

public class PanelVisibilityDialogFragment extends DialogFragment {
    /**
     * Inflated layout, replaced each time onCreateDialog runs, and every lookup in the click
     * handlers goes through the current one. It is null until the first onCreateDialog, which is
     * how that method tells a first build from a rebuild.
     */
    View dialogView;
    /**
     * Panel display mode: 1 is never, 2 always, 3 hide with toolbar, as labelled by
     * visibilityLabel. It is written to AppState only on OK.
     */
    int visibilityMode;

    /**
     * Any id other than 1 or 3 maps to 2. The popup offers only ids 2 and 3, so mode 1 can never
     * be picked from it; it only appears when loaded from AppState.showOtherPanelsInImageViewer.
     */
    private int mapMenuIdToVisibility(int menuId) {
        if (menuId == 1) {
            return 1;
        }
        if (menuId != 3) {
            return 2;
        }
        return 3;
    }

    /**
     * Builds and shows a popup anchored to the given view, with item ids 2 and 3 matching the mode
     * numbers; the caller attaches the item listener to the returned popup.
     */
    private PopupMenu showVisibilityMenu(View anchor) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        Menu menu = popup.getMenu();
        menu.add(0, 2, 0, AppState.getResourceString(R.string.setPanelsDialog_showPanelAlways));
        menu.add(0, 3, 0, AppState.getResourceString(R.string.setPanelsDialog_hideWithToolbar));
        popup.show();
        return popup;
    }

    /**
     * No arguments are stored; all state comes from AppState when the dialog is first built.
     */
    public static DialogFragment newInstance() {
        return new PanelVisibilityDialogFragment();
    }

    /**
     * Must run after dialogView is inflated. Each row layout toggles its own checkbox, so the
     * whole row is tappable. The visibility row opens the popup, and a chosen item updates
     * visibilityMode, the label and the enabled states at once.
     */
    private void setupPanelClicks() {
        View visibilityLayout = dialogView.findViewById(R.id.panelVisibilityLayout);
        visibilityLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PanelVisibilityDialogFragment.this.showVisibilityMenu(visibilityLayout).setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        PanelVisibilityDialogFragment panelVisibilityDialogFragment = PanelVisibilityDialogFragment.this;
                        panelVisibilityDialogFragment.visibilityMode = panelVisibilityDialogFragment.mapMenuIdToVisibility(item.getItemId());
                        PanelVisibilityDialogFragment.this.refreshPanelStates();
                        return true;
                    }
                });
            }
        });
        dialogView.findViewById(R.id.thumbnailPanelLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox thumbnailPanelCheckBox = (CheckBox) dialogView.findViewById(R.id.thumbnailPanelCheckBox);
                thumbnailPanelCheckBox.setChecked(!thumbnailPanelCheckBox.isChecked());
            }
        });
        dialogView.findViewById(R.id.infoPanelLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox infoPanelCheckBox = (CheckBox) dialogView.findViewById(R.id.infoPanelCheckBox);
                infoPanelCheckBox.setChecked(!infoPanelCheckBox.isChecked());
            }
        });
        dialogView.findViewById(R.id.ratingPanelLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox ratingPanelCheckBox = (CheckBox) dialogView.findViewById(R.id.ratingPanelCheckBox);
                ratingPanelCheckBox.setChecked(!ratingPanelCheckBox.isChecked());
            }
        });
    }

    /**
     * Maps a mode to its label string. For example, 3 gives the hide-with-toolbar text, and any
     * value outside 1 to 3 gives an empty label rather than failing.
     */
    public String visibilityLabel(int mode) {
        if (mode == 1) {
            return AppState.getResourceString(R.string.setPanelsDialog_showPanelNever);
        } else if (mode == 2) {
            return AppState.getResourceString(R.string.setPanelsDialog_showPanelAlways);
        } else if (mode != 3) {
            return "";
        } else {
            return AppState.getResourceString(R.string.setPanelsDialog_hideWithToolbar);
        }
    }

    /**
     * Sets only the checked states, always from AppState, so a rebuild after rotation shows the
     * saved values rather than unsaved ticks.
     */
    public void loadPanelSettings() {
        ((CheckBox) dialogView.findViewById(R.id.thumbnailPanelCheckBox)).setChecked(AppState.showThumbnailsBarInImageViewer);
        ((CheckBox) dialogView.findViewById(R.id.infoPanelCheckBox)).setChecked(AppState.showInfoPanel);
        ((CheckBox) dialogView.findViewById(R.id.ratingPanelCheckBox)).setChecked(AppState.showRatingPanel);
    }

    /**
     * Mode 1 disables the info and rating checkboxes but leaves their checked state and the
     * thumbnail checkbox alone, so OK still writes whatever they show.
     */
    public void refreshPanelStates() {
        ((TextView) dialogView.findViewById(R.id.showOtherPanelsStateTextView)).setText(visibilityLabel(visibilityMode));
        CheckBox infoPanelCheckBox = (CheckBox) dialogView.findViewById(R.id.infoPanelCheckBox);
        CheckBox ratingPanelCheckBox = (CheckBox) dialogView.findViewById(R.id.ratingPanelCheckBox);
        boolean neverShown = visibilityMode == 1;
        infoPanelCheckBox.setEnabled(!neverShown);
        ratingPanelCheckBox.setEnabled(!neverShown);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, and with it visibilityMode and dialogView, across
        // configuration changes; onCreateDialog relies on that to tell a rebuild from a first
        // show.
        setRetainInstance(true);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The mode is read from AppState.showOtherPanelsInImageViewer and written back to it on OK.
        if (dialogView == null) {
            // Runs only on the first build. On a rebuild dialogView is still set, so the user's
            // unsaved mode choice is kept instead of being reset from AppState.
            visibilityMode = AppState.showOtherPanelsInImageViewer;
        }
        // A fresh view replaces the old one every time, so all listeners and states below must be
        // applied again.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.image_view_user_interface_settings, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mediaViewerUserInterfaceDialog_title).setView(dialogView).setPositiveButton(R.string.mediaViewerUserInterfaceDialog_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppState.showOtherPanelsInImageViewer = PanelVisibilityDialogFragment.this.visibilityMode;
                AppState.showThumbnailsBarInImageViewer = ((CheckBox) PanelVisibilityDialogFragment.this.dialogView.findViewById(R.id.thumbnailPanelCheckBox)).isChecked();
                AppState.showInfoPanel = ((CheckBox) PanelVisibilityDialogFragment.this.dialogView.findViewById(R.id.infoPanelCheckBox)).isChecked();
                AppState.showRatingPanel = ((CheckBox) PanelVisibilityDialogFragment.this.dialogView.findViewById(R.id.ratingPanelCheckBox)).isChecked();
                // Marks the panel settings as user-chosen before saveAllSettings persists the
                // whole AppState set through the activity.
                AppState.panelSettingsDefault = false;
                BrightnessHelper.saveAllSettings(PanelVisibilityDialogFragment.this.getActivity());
                // Activities that do not implement PanelSettingsHost get no callback; the values
                // are still saved.
                if (PanelVisibilityDialogFragment.this.getActivity() instanceof PanelSettingsHost) {
                    ((PanelSettingsHost) PanelVisibilityDialogFragment.this.getActivity()).onPanelSettingsChanged();
                }
                Utils.onPanelSettingsClosed();
            }
        }).setNegativeButton(R.string.mediaViewerUserInterfaceDialog_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Utils.onPanelSettingsClosed();
                // Cancel writes nothing to AppState; the host is asked to reset, and
                // onPanelSettingsClosed runs just as on OK.
                if (PanelVisibilityDialogFragment.this.getActivity() instanceof PanelSettingsHost) {
                    ((PanelSettingsHost) PanelVisibilityDialogFragment.this.getActivity()).onPanelSettingsReset();
                }
            }
        });
        // setupPanelClicks and refreshPanelStates both use visibilityMode, which is already set
        // above. loadPanelSettings touches only checked states, so running it after
        // refreshPanelStates does not change the enabled states.
        setupPanelClicks();
        refreshPanelStates();
        loadPanelSettings();
        TextView dummyTextView = (TextView) dialogView.findViewById(R.id.dummyTextView);
        ImageButton thumbnailSettingButton = (ImageButton) dialogView.findViewById(R.id.thumbnailPanelSettingButton);
        ImageButton infoSettingButton = (ImageButton) dialogView.findViewById(R.id.infoPanelSettingButton);
        ImageView informationButton = (ImageView) dialogView.findViewById(R.id.informationButton);
        // Both icons are tinted with the dummy text view's current text colour so they match the
        // theme's text colour; the settings drawable is shared by both buttons.
        BitmapDrawable settingsIcon = ThumbnailFactory.createTintedIcon(getActivity(), R.raw.svg_settings, dummyTextView.getCurrentTextColor());
        BitmapDrawable informationIcon = ThumbnailFactory.createTintedIcon(getActivity(), R.raw.svg_information, dummyTextView.getCurrentTextColor());
        thumbnailSettingButton.setImageDrawable(settingsIcon);
        thumbnailSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(PanelVisibilityDialogFragment.this.getActivity(), ThumbnailBarPreferences.class);
                // Started from the activity with request code 7, so the result goes to the
                // activity's onActivityResult, not this fragment's.
                PanelVisibilityDialogFragment.this.getActivity().startActivityForResult(intent, 7);
            }
        });
        infoSettingButton.setImageDrawable(settingsIcon);
        infoSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PanelVisibilityDialogFragment.this.getActivity().startActivity(new Intent(PanelVisibilityDialogFragment.this.getActivity(), CustomizePanelActivity.class));
            }
        });
        informationButton.setImageDrawable(informationIcon);
        return builder.create();
    }

    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being reported as dismissed
        // when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, including ones not made through the buttons, such as the back
        // key, so the closed notification is sent there as well.
        Utils.onPanelSettingsClosed();
        dialog.cancel();
    }
}
