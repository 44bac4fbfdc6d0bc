/*
 * Shows an alert dialog whose HTML body is chosen by dialogType: 3 renders a string resource, 0 a
 * raw resource file with clickable web links, 1 a PRO feature list, and 2 the same list under an
 * upgrade heading. Buttons are passed as codes: 1, 2 and 3 map to yes, no and OK, and 0 means no
 * button. getButtonLabel supplies the text and handleButton the action. Click listeners are
 * installed from the dialog's show listener, so clicks go to handleButton only while the fragment
 * is added.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.activity.PurchasePremiumActivity;

import app.billing.PurchaseCache;
import app.listeners.DialogResultListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HtmlDialogFragment extends DialogFragment
{

	/**
	 * Passed back to the host activity's DialogResultListener when the OK code is handled.
	 */
	int requestId;
	/**
	 * Button codes; positiveButton is forced to 3 when a type 1 dialog is shown to an unlocked
	 * user.
	 */
	int positiveButton;
	int negativeButton;
	int neutralButton;
	int dialogType;
	View dialogView;
	/**
	 * Read in onCreateDialog, so it must be set on the instance before the dialog is created;
	 * otherwise the checkbox is hidden.
	 */
	public boolean showSkipCheckBox = false;
	/**
	 * Only mode 1 makes a button press store the checkbox state; any other value leaves it
	 * untouched.
	 */
	public int skipCheckBoxMode = 0;
	Handler handler = new Handler();

	/**
	 * Creates the dialog with its request id, title, type, message and button ids.
	 */
	public static DialogFragment newInstance(int id, String title, int dialogType, int messageId, int b1, int b2, int b3)
	{
		HtmlDialogFragment f = new HtmlDialogFragment();

		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("title", title);
		args.putInt("messageId", messageId);
		args.putInt("dialogType", dialogType);
		args.putInt("button1", b1);
		args.putInt("button2", b2);
		args.putInt("button3", b3);

		f.setArguments(args);

		return f;
	}

	/**
	 * For callers that need no result id; requestId is 0.
	 */
	public static DialogFragment createDialog(String title, int dialogType, int messageId, int b1, int b2, int b3)
	{
		return HtmlDialogFragment.newInstance(0, title, dialogType, messageId, b1, b2, b3);
	}

	private void handleButton(int buttonId)
	{
		// The checkbox state is read even when it is hidden; in mode 1 a checked box sets
		// showDialogAgain to false.
		CheckBox skipCheckBox = (CheckBox) dialogView.findViewById(R.id.skipCheckBox);
		if (skipCheckBox != null && skipCheckBoxMode == 1)
			AppState.showDialogAgain = !skipCheckBox.isChecked();

		try
		{
			// Code 1 opens the purchase screen and 2 only dismisses. Code 3 dismisses and then
			// notifies the host activity if it implements DialogResultListener. Any other code
			// does nothing, and the dialog stays open.
			switch (buttonId)
			{
				case 1:

					Intent intent = new Intent(getActivity(), PurchasePremiumActivity.class);
					getActivity().startActivity(intent);
					dismissAllowingStateLoss();
					break;
				case 2:
					dismissAllowingStateLoss();
					break;
				case 3:
					dismissAllowingStateLoss();
					if (getActivity() instanceof DialogResultListener)
						((DialogResultListener) getActivity()).onDialogResult(this.requestId);
					break;
			}
		}
		catch (Exception ex)
		{
			// failures while dismissing or opening the purchase screen are ignored
		}
	}

	/**
	 * onCreateDialog adds only buttons with non-zero codes, so 0 never reaches this; other unknown
	 * codes get an empty label.
	 */
	public String getButtonLabel(int buttonId)
	{
		switch (buttonId)
		{
			case 1:
				return AppState.getResourceString(R.string.HtmlDialogFragment_yes);
			case 2:
				return AppState.getResourceString(R.string.HtmlDialogFragment_no);
			case 3:
				return AppState.getResourceString(R.string.HtmlDialogFragment_ok);
			default:
				return "";
		}
	}

	/**
	 * Same list as buildUpgradeHtml; only the heading string differs.
	 */
	public String buildProHtml()
	{
		String html = "";

		html += "<h2>" + AppState.getResourceString(R.string.general_featureAvailableInPRO) + "</h2>";
		html += "<b>" + AppState.getResourceString(R.string.general_whatYouGetInPaidVersion) + "</b><br><br>";
		html += buildProFeatureList();

		return html;
	}

	/**
	 * Each line is the same entity prefix with two non-breaking spaces, then a localized string
	 * and a line break; a new feature means one more line in this form.
	 */
	public String buildProFeatureList()
	{
		String html = "";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_noAds) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_saveMetadata) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_hiddenFolders) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_batchRename) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_unlimitedCloudAccounts) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_backupAndRestore) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_recycleBin) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_mosaicViews) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_customSorting) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_mapsFullyEnabled) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_nestedAlbums) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_nestedFolders) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_customizeBookmarks) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_selectStartupScreen) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_additionalZalteDexConditions) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_moreThemes) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_moreQuickLinks) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_sortingPerFolder) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_additionalShortcutOptions) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_noLimitInSearch) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_customizeNavigationDrawer) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_customizeImageViewerPanel) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_unlimitedQuickGroups) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_hideLogo) + "<br>";
		html += "&#0149;&nbsp;&nbsp;" + AppState.getResourceString(R.string.general_pro_supportDevelopment) + "<br>";

		return html;
	}

	public String buildUpgradeHtml()
	{
		String html = "";

		html += "<h2>" + AppState.getResourceString(R.string.general_upgradeNow) + "</h2>";
		html += "<b>" + AppState.getResourceString(R.string.general_whatYouGetInPaidVersion) + "</b><br><br>";
		html += buildProFeatureList();

		return html;
	}

	public String readRawHtml(int resId)
	{
		InputStream inputStream = getActivity().getResources().openRawResource(resId);

		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in);
		String line;
		StringBuilder text = new StringBuilder();
		try
		{
			// Lines are joined without separators, so the raw file's markup, not its line breaks,
			// has to carry the layout.
			while ((line = buf.readLine()) != null)
				text.append(line);
		}
		catch (IOException e)
		{
			// A read error yields null instead of partial text; the finally block still closes the
			// reader.
			return null;
		}
		finally
		{
			try
			{
				buf.close();
			}
			catch (IOException e)
			{
				// ignored
			}
		}
		return text.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// retain this fragment
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		int messageId = getArguments().getInt("messageId");
		String title = getArguments().getString("title");
		requestId = getArguments().getInt("id");
		positiveButton = getArguments().getInt("button1");
		negativeButton = getArguments().getInt("button2");
		neutralButton = getArguments().getInt("button3");
		dialogType = getArguments().getInt("dialogType");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		dialogView = getActivity().getLayoutInflater().inflate(R.layout.html_fragment_dialog, null);

		CheckBox skipCheckBox = (CheckBox) dialogView.findViewById(R.id.skipCheckBox);
		if (!showSkipCheckBox)
			skipCheckBox.setVisibility(View.GONE);

		TextView textView = (TextView) dialogView.findViewById(R.id.textView);

		// For types outside 0 to 3, the text view keeps its text from the layout.
		if (dialogType == 3)
		{
			textView.setText(Html.fromHtml(AppState.getResourceString(messageId)));
		}
		else if (dialogType == 0)
		{
			textView.setText(Html.fromHtml(readRawHtml(messageId)));

			Linkify.addLinks(textView, Linkify.WEB_URLS);
		}
		else if (dialogType == 1)
		{
			textView.setText(Html.fromHtml(buildProHtml()));
		}
		if (dialogType == 2)
		{
			textView.setText(Html.fromHtml(buildUpgradeHtml()));
		}

		builder.setTitle(title).setView(dialogView);

		if (dialogType == 1)
		{
			// The purchase cache is initialized only for type 1, before both unlock checks below
			// read it.
			PurchaseCache.init();
		}

		// Unlocked users see the PRO dialog with a single OK button; the codes passed in are
		// ignored, and positiveButton becomes 3 so handleButton treats the click as OK.
		if (dialogType == 1 && PurchaseCache.isUnlocked())
		{
			positiveButton = 3;
			// The null listener is replaced in onShow; the builder only needs the label to create
			// the button.
			builder.setPositiveButton(getButtonLabel(positiveButton), null);
		}
		else
		{
			if (positiveButton != 0)
				builder.setPositiveButton(getButtonLabel(positiveButton), null);
			if (negativeButton != 0)
				builder.setNegativeButton(getButtonLabel(negativeButton), null);
			if (neutralButton != 0)
				builder.setNeutralButton(getButtonLabel(neutralButton), null);
		}

		// For type 1 this replaces any neutral button set above; its listener opens the purchase
		// screen, and AlertDialog's default handling then closes the dialog.
		if (dialogType == 1)
			builder.setNeutralButton("BUY", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					Intent intent = new Intent(getActivity(), PurchasePremiumActivity.class);
					getActivity().startActivity(intent);
				}
			});

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				// -2 is WRAP_CONTENT, sizing the window to its content.
				dialog.getWindow().setLayout(-2, -2);

				// Listeners set on the buttons themselves, after show, bypass AlertDialog's
				// automatic dismissal, so the dialog closes only when handleButton dismisses it.
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Clicks arriving after the fragment is detached are dropped, since
						// handleButton needs the activity.
						if (isAdded())
							handleButton(positiveButton);
					}
				});
				Button b2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (isAdded())

							handleButton(negativeButton);
					}
				});

				// the PRO dialog keeps its own "BUY" listener on the neutral button
				if (dialogType != 1)
				{
					Button b3 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					b3.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if (isAdded())
								handleButton(neutralButton);

						}
					});
				}

			}
		});

		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);

		// For an unlocked user, the enabled-state description is made visible one second after the
		// dialog is built.
		if (dialogType == 1 && PurchaseCache.isUnlocked())
		{
			handler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					TextView proEnabledDescriptionTextView = (TextView) dialogView.findViewById(R.id.proEnabledDescriptionTextView);
					proEnabledDescriptionTextView.setVisibility(View.VISIBLE);
				}
			}, 1000);
		}

		return dialog;
	}

	@Override
	public void onDestroyView()
	{
		// Clearing the dismiss message stops teardown of a retained instance's view from
		// dismissing the dialog fragment.
		if (getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

}
