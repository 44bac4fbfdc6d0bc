/*
 * Lets the user choose how the viewer's info and rating panels behave, and whether the thumbnail,
 * info and rating panels are shown. When the dialog is built, the saved mode from AppGlobals is
 * copied into panelVisibilityMode, the layout is inflated, row and menu listeners are wired, and
 * the checkboxes are loaded from AppGlobals. Edits stay in that field and the checkboxes until OK
 * copies them back to AppGlobals, saves them and notifies a PanelSettingsHost activity. Cancel
 * notifies a reset instead, and Utils.onPanelSettingsClosed is reached from the button handlers
 * and again from onDismiss.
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

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.IconDrawables;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.CustomizePanelActivity;
import com.evsario.photo.ThumbnailBarPreferences;

import listeners.PanelSettingsHost;

public class ViewerUiSettingsDialog extends DialogFragment {
	View view;
	/**
	 * Working copy of the mode. Value 1 disables the info and rating checkboxes, 2 is labelled
	 * "always" and 3 is labelled "hide with toolbar".
	 */
	int panelVisibilityMode;

	/**
	 * Maps a menu item id to a mode. Ids 1 and 3 pass through and anything else becomes 2.
	 * showVisibilityMenu adds only ids 2 and 3, so a menu pick yields 2 or 3.
	 */
	private int toVisibilityMode(int selection) {
		if (selection == 1) return 1;
		if (selection == 3) return 3;
		return 2;
	}

	/**
	 * Item ids double as mode values. The menu is shown before it is returned, so the caller
	 * attaches its click listener to a menu that is already open.
	 */
	private PopupMenu showVisibilityMenu(View anchor) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
		Menu menu = popupMenu.getMenu();
		menu.add(0, 2, 0, AppGlobals.getStringById(R.string.setPanelsDialog_showPanelAlways));
		menu.add(0, 3, 0, AppGlobals.getStringById(R.string.setPanelsDialog_hideWithToolbar));
		popupMenu.show();
		return popupMenu;
	}

	public static DialogFragment newInstance() {
		return new ViewerUiSettingsDialog();
	}

	/**
	 * Each panel row toggles its own checkbox, so a tap anywhere on the row works. Picking from
	 * the visibility menu stores the mode and refreshes the label and enabled state at once.
	 */
	private void bindPanelListeners() {
		View visibilityLayout = view.findViewById(R.id.panelVisibilityLayout);
		visibilityLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showVisibilityMenu(visibilityLayout).setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						ViewerUiSettingsDialog.this.panelVisibilityMode = ViewerUiSettingsDialog.this.toVisibilityMode(item.getItemId());
						ViewerUiSettingsDialog.this.updateOtherPanelsState();
						return true;
					}
				});
			}
		});
		view.findViewById(R.id.thumbnailPanelLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.thumbnailPanelCheckBox);
				cb.setChecked(!cb.isChecked());
			}
		});
		view.findViewById(R.id.infoPanelLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.infoPanelCheckBox);
				cb.setChecked(!cb.isChecked());
			}
		});
		view.findViewById(R.id.ratingPanelLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.ratingPanelCheckBox);
				cb.setChecked(!cb.isChecked());
			}
		});
	}

	/**
	 * Unknown modes give an empty label.
	 */
	public String visibilityLabel(int state) {
		if (state == 1) return AppGlobals.getStringById(R.string.setPanelsDialog_showPanelNever);
		if (state == 2) return AppGlobals.getStringById(R.string.setPanelsDialog_showPanelAlways);
		if (state == 3) return AppGlobals.getStringById(R.string.setPanelsDialog_hideWithToolbar);
		return "";
	}

	public void syncCheckBoxes() {
		((CheckBox) view.findViewById(R.id.thumbnailPanelCheckBox)).setChecked(AppGlobals.showThumbnailsBarInImageViewer);
		((CheckBox) view.findViewById(R.id.infoPanelCheckBox)).setChecked(AppGlobals.showInfoPanel);
		((CheckBox) view.findViewById(R.id.ratingPanelCheckBox)).setChecked(AppGlobals.showRatingPanel);
	}

	/**
	 * For example, mode 3 shows the "hide with toolbar" label and enables both checkboxes, while
	 * mode 1 disables them. Disabled checkboxes keep their checked value, and OK still saves that
	 * value.
	 */
	public void updateOtherPanelsState() {
		((TextView) view.findViewById(R.id.showOtherPanelsStateTextView)).setText(visibilityLabel(panelVisibilityMode));
		CheckBox infoCheckBox = (CheckBox) view.findViewById(R.id.infoPanelCheckBox);
		CheckBox ratingCheckBox = (CheckBox) view.findViewById(R.id.ratingPanelCheckBox);
		boolean visible = panelVisibilityMode != 1;
		infoCheckBox.setEnabled(visible);
		ratingCheckBox.setEnabled(visible);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance across configuration changes. onDestroyView depends on this
		// flag.
		setRetainInstance(true);
	}

	public Dialog onCreateDialog(Bundle bundle) {
		// Runs each time the dialog is built, so the working mode restarts from the saved global.
		this.panelVisibilityMode = AppGlobals.otherPanelsVisibility;
		// Inflated with a null root because the AlertDialog supplies the parent.
		this.view = getActivity().getLayoutInflater().inflate(R.layout.image_view_user_interface_settings, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.mediaViewerUserInterfaceDialog_title).setView(view)
				.setPositiveButton(R.string.mediaViewerUserInterfaceDialog_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The order matters: globals are written first, then saveAllSettings
						// persists them, then the host is told, so it reads the new values.
						AppGlobals.otherPanelsVisibility = ViewerUiSettingsDialog.this.panelVisibilityMode;
						AppGlobals.showThumbnailsBarInImageViewer = ((CheckBox) ViewerUiSettingsDialog.this.view.findViewById(R.id.thumbnailPanelCheckBox)).isChecked();
						AppGlobals.showInfoPanel = ((CheckBox) ViewerUiSettingsDialog.this.view.findViewById(R.id.infoPanelCheckBox)).isChecked();
						AppGlobals.showRatingPanel = ((CheckBox) ViewerUiSettingsDialog.this.view.findViewById(R.id.ratingPanelCheckBox)).isChecked();
						// Cleared here so the flag is persisted along with the panel settings.
						AppGlobals.showUserInterfaceSettingsHint = false;
						BrightnessHelper.saveAllSettings(ViewerUiSettingsDialog.this.getActivity());
						// The host callback is optional; activities that don't implement
						// PanelSettingsHost get no notification.
						if (ViewerUiSettingsDialog.this.getActivity() instanceof PanelSettingsHost) {
							((PanelSettingsHost) ViewerUiSettingsDialog.this.getActivity()).onPanelSettingsChanged();
						}
						Utils.onPanelSettingsClosed();
					}
				}).setNegativeButton(R.string.mediaViewerUserInterfaceDialog_Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel writes nothing to AppGlobals; the host is only told to reset.
						Utils.onPanelSettingsClosed();
						if (ViewerUiSettingsDialog.this.getActivity() instanceof PanelSettingsHost) {
							((PanelSettingsHost) ViewerUiSettingsDialog.this.getActivity()).onPanelSettingsReset();
						}
					}
				});
		// Listeners are bound first, then the label and enabled state are set, then the checkboxes
		// are loaded from the globals.
		bindPanelListeners();
		updateOtherPanelsState();
		syncCheckBoxes();
		TextView dummyTextView = (TextView) this.view.findViewById(R.id.dummyTextView);
		ImageButton thumbnailPanelSettingButton = (ImageButton) this.view.findViewById(R.id.thumbnailPanelSettingButton);
		ImageButton infoPanelSettingButton = (ImageButton) this.view.findViewById(R.id.infoPanelSettingButton);
		ImageView informationButton = (ImageView) this.view.findViewById(R.id.informationButton);
		// Icons are tinted with the hidden dummy view's text colour, so they match the themed
		// text.
		int textColor = dummyTextView.getCurrentTextColor();
		BitmapDrawable settingDrawable = IconDrawables.loadTintedIconDrawable(getActivity(), R.raw.svg_settings, textColor);
		BitmapDrawable informationDrawable = IconDrawables.loadTintedIconDrawable(getActivity(), R.raw.svg_information, textColor);
		thumbnailPanelSettingButton.setImageDrawable(settingDrawable);
		thumbnailPanelSettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ViewerUiSettingsDialog.this.getActivity(), ThumbnailBarPreferences.class);
				// Started through the activity, so result code 7 is delivered to the activity's
				// onActivityResult, not to this fragment.
				ViewerUiSettingsDialog.this.getActivity().startActivityForResult(intent, 7);
			}
		});
		// Both setting buttons share the same drawable instance.
		infoPanelSettingButton.setImageDrawable(settingDrawable);
		infoPanelSettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ViewerUiSettingsDialog.this.getActivity(), CustomizePanelActivity.class);
				ViewerUiSettingsDialog.this.getActivity().startActivity(intent);
			}
		});
		// The information button gets an icon but no click listener here.
		informationButton.setImageDrawable(informationDrawable);
		return builder.create();
	}

	public void onDestroyView() {
		// A retained DialogFragment's dialog would otherwise send its dismiss message when the
		// view is torn down during a configuration change. Clearing that message keeps the
		// fragment from being dismissed at that point.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// This also runs after either button closes the dialog, so Utils.onPanelSettingsClosed is
		// reached both from the button handler and here.
		super.onDismiss(dialog);
		Utils.onPanelSettingsClosed();
		dialog.cancel();
	}
}
