/*
 * Shows a full-screen dialog that pages through feature cards and, for users without an unlock,
 * offers an upgrade button. The factory stores a title and type in the arguments. onCreateDialog
 * reads them, inflates the layout and calls setupPager, where the type picks the cards handed to
 * the pager adapter. A separate license-restore path shows a non-cancelable progress dialog, asks
 * BillingManager to restore purchases and arms a timeout. Whichever of the callback or the timeout
 * reaches showLicenseResult first decides the result dialog, and the resultShown flag turns later
 * arrivals into no-ops.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evsario.photo.AppState;
import com.evsario.photo.MyViewPager;
import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.Utils;
import com.evsario.photo.view.InkPageIndicator;

import app.gallery.FeaturedPagerAdapter;
import app.billing.BillingManager;
import app.billing.PurchaseCache;
import app.data.FeatureItem;

import java.util.ArrayList;

public class FeaturedFeaturesDialog extends DialogFragment
{

	/**
	 * Rebuilt in setupPager each time the dialog is created; it holds the card list chosen by
	 * dialogType.
	 */
	FeaturedPagerAdapter pagerAdapter;

	/**
	 * Read from the arguments in onCreateDialog before setupPager runs, because setupPager chooses
	 * the cards from it; only 1 and 2 produce cards, and any other value leaves the pager empty.
	 */
	int dialogType;
	View dialogView;
	/**
	 * Bound to the main looper so the timeout always runs on the UI thread, whatever thread
	 * started the check.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept in a field so the checker stays referenced while its restore callback is pending.
	 */
	private BillingManager licenseChecker;
	/**
	 * Non-null only while the progress dialog from startLicenseCheck exists; cleared when a result
	 * is shown.
	 */
	private AlertDialog checkingDialog;
	private AlertDialog resultDialog;
	/**
	 * Both the restore callback and the timeout end in showLicenseResult, and only the first gets
	 * through until startLicenseCheck resets this flag.
	 */
	private boolean resultShown;
	/**
	 * A single fixed instance, so removeCallbacks can cancel exactly the timeout that was posted.
	 */
	private final Runnable timeoutRunnable = () -> onLicenseTimeout();

	private void showLicenseResult(boolean licensed)
	{
		// The fragment may already be detached when a late callback or the timeout fires; with no
		// activity nothing is shown.
		Activity activity = getActivity();
		if (activity == null)
			return;
		// A call from any other thread is re-run on the UI thread through postLicenseResult, so
		// resultShown and the dialogs are only touched on one thread.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			activity.runOnUiThread(() -> postLicenseResult(licensed));
			return;
		}
		if (resultShown)
			return;
		resultShown = true;
		// Once a result is shown the timeout has nothing left to decide, so it is cancelled rather
		// than left to hit the resultShown guard.
		handler.removeCallbacks(timeoutRunnable);
		if (checkingDialog != null)
		{
			checkingDialog.dismiss();
			checkingDialog = null;
		}
		if (licensed)
		{
			// On success, OK closes the whole feature dialog, not just this result dialog.
			resultDialog = new AlertDialog.Builder(activity)
									.setTitle(R.string.paywall_licenseRestoredTitle)
									.setMessage(R.string.paywall_licenseRestoredMessage)
									.setPositiveButton(R.string.general_ok, this::dismissOnOk)
									.create();
		}
		else
		{
			// On failure, the positive button sends the user to the store page for the key; the
			// negative one only closes this result dialog.
			resultDialog = new AlertDialog.Builder(activity)
									.setTitle(R.string.paywall_licenseRestoreFailedTitle)
									.setMessage(R.string.paywall_licenseRestoreFailedMessage)
									.setPositiveButton(R.string.paywall_installProKey, this::onInstallKeyClicked)
									.setNegativeButton(R.string.general_close, null)
									.create();
		}
		resultDialog.show();
	}

	/**
	 * Target for runOnUiThread; by then the call is on the main thread and passes the thread check
	 * in showLicenseResult.
	 */
	private void postLicenseResult(boolean licensed)
	{
		showLicenseResult(licensed);
	}

	private void dismissOnOk(DialogInterface dialog, int which)
	{
		dismissAllowingStateLoss();
	}

	private void onInstallKeyClicked(DialogInterface dialog, int which)
	{
		openPurchasePage();
	}

	private void onLicenseTimeout()
	{
		showLicenseResult(false);
	}

	/**
	 * The flag passed in is ignored; the result shown is PurchaseCache.isUnlocked() as it stands
	 * when the callback runs.
	 */
	private void onLicenseChecked(boolean licensed)
	{
		showLicenseResult(PurchaseCache.isUnlocked());
	}

	private void onCloseClicked(View v)
	{
		dismissAllowingStateLoss();
	}

	/**
	 * Logs the click only when an analytics instance is set, then starts the purchase flow and
	 * closes this dialog. The host activity must be an AppCompatActivity for the cast to succeed.
	 */
	private void onUpgradeClicked(View b)
	{
		if (AppState.analytics != null)
		{
			AppState.analytics.logEvent("FSTOP_click_purchase_button_in_dialog", null);
		}
		Utils.startPurchaseFlow((AppCompatActivity) getActivity());
		dismissAllowingStateLoss();
	}

	/**
	 * Creates the dialog with the given title and dialog type.
	 */
	public static FeaturedFeaturesDialog newInstance(String title, int dialogType)
	{
		FeaturedFeaturesDialog f = new FeaturedFeaturesDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("dialogType", dialogType);
		f.setArguments(args);

		return f;
	}

	/**
	 * With ads enabled it opens the URL that AppState keeps for that build and stops. Otherwise it
	 * tries the store app's market URI and, if no app handles that scheme, falls back to the web
	 * URL held in AppState.
	 */
	private void openPurchasePage()
	{
		Activity activity = getActivity();
		if (activity == null)
			return;
		if (AppState.adsEnabled)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(AppState.amazonAppUrl)));
			return;
		}
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.evsario.photo.key")));
		}
		catch (ActivityNotFoundException e)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(AppState.playStoreAppUrl)));
		}
	}

	private void startLicenseCheck()
	{
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;
		// A second call while the progress dialog is showing does not start another check.
		if (checkingDialog != null && checkingDialog.isShowing())
			return;
		// Reset so this new check can show its result even if an earlier check already displayed
		// one.
		resultShown = false;
		ProgressBar progressBar = new ProgressBar(activity);
		// Converts 24 dp to pixels; on a screen with density 2.0 this gives 48 px of padding on
		// every side.
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		progressBar.setPadding(padding, padding, padding, padding);
		// Not cancelable, so it closes only through showLicenseResult or onDestroy.
		checkingDialog = new AlertDialog.Builder(activity)
								 .setMessage(R.string.paywall_checkingLicense)
								 .setView(progressBar)
								 .setCancelable(false)
								 .create();
		checkingDialog.show();
		licenseChecker = new BillingManager(activity);
		// Either the callback or the timeout may run first; showLicenseResult settles which one
		// wins.
		licenseChecker.restorePurchasesWithCallback(this::onLicenseChecked);
		// give up and report failure if no answer arrives in time
		handler.postDelayed(timeoutRunnable, 15000);
	}

	void setupPager(View view)
	{
		MyViewPager viewPagerView = (MyViewPager) view.findViewById(R.id.viewPagerView);
		Button upgradeButton = (Button) view.findViewById(R.id.upgradeButton);
		Button closeButton = (Button) view.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(this::onCloseClicked);
		// The upgrade button is only made visible and wired while the cache says the app is not
		// unlocked; otherwise it keeps the visibility the layout gives it.
		if (!PurchaseCache.isUnlocked())
		{
			upgradeButton.setVisibility(View.VISIBLE);
			upgradeButton.setOnClickListener(this::onUpgradeClicked);
		}

		ArrayList<FeatureItem> itemList = new ArrayList<>();
		// Type 1 gets seven cards, each with a version string; type 2 gets five cards with a null
		// version.
		if (dialogType == 1)
		{
			itemList.add(new FeatureItem("premium/hierarchical_folders.jpg", "Hierarchical folders",
							"Browse your folder structure and photos side by side. Expand and collapse folders to quickly navigate nested directories while keeping the selected folder's images visible. This is a PRO only feature.", "5.5.510"));
			itemList.add(new FeatureItem("whatsnew/new_editor.jpg", "Better editor",
							"You can now use new editor, to annotate photos, use simple brushes, filters, etc. Old cropping tool is still available.", "5.5.125"));
			itemList.add(new FeatureItem("whatsnew/customizable_bottom_toolbar.jpg", "Customizable bottom toolbar in image viewer",
							"You can now customize bottom toolbar in image viewer. If you find that some action is not supported, let us know and we can add it.", "5.5.100"));
			itemList.add(new FeatureItem("whatsnew/svg.jpg", "Support for SVG format",
							"F-Stop can now display SVG images. Also, it will show those images when using 'Custom scanning' mode.", "5.5.92"));
			itemList.add(new FeatureItem("whatsnew/image_viewer_while_selecting.jpg", "Check images while selecting them",
							"Now you can check your images while selecting them. Sometimes, thumbnails are just not big enough and you need to check image in full size.", "5.5.90"));
			itemList.add(new FeatureItem("whatsnew/horizontal_mosaic.jpg", "River view",
							"In addition to mosaic view introduced recently we now added river view. This is PRO only feature.", "5.5.75"));
			itemList.add(new FeatureItem("whatsnew/folders_custom_sort.jpg", "Custom sorting folders", "Finally you can custom sort folders in Folders view. This is PRO only feature.", "5.5.75"));
		}
		else if (dialogType == 2)
		{
			itemList.add(new FeatureItem("premium/level_up.jpg", "This feature is only available in PRO.",
							"There are many benefits of upgrading to PRO, from removed ads to ability to save metadata into images and ability to customize F-Stop. Explore what you get in PRO version.", null));
			itemList.add(new FeatureItem("premium/save_metadata.jpg", "Save metadata to images or sidecar files",
							"Embed tags, ratings and other metadata directly into JPGs and PNGs or sidecar files for other formats. This enables other applications to read metadata, so your data is not locked in F-Stop.", null));
			itemList.add(new FeatureItem("premium/hierarchical_folders.jpg", "Hierarchical folders",
							"Browse your folder structure and photos side by side. Expand and collapse folders to quickly navigate nested directories while keeping the selected folder's images visible.", null));
			itemList.add(new FeatureItem("premium/mosaic_river.jpg", "New view types", "Two new view types: Mosaic and River view. Display your images in new and exciting way, view thumbnails in correct aspect ratios without gaps between images.", null));
			itemList.add(new FeatureItem("premium/folders_custom_order.jpg", "Custom sorting folders and images",
							"Premium allows you to custom sort folder and images in folders. Simply drag and drop them to position where you want them.", null));
		}

		pagerAdapter = new FeaturedPagerAdapter(getActivity(), itemList, dialogType);
		viewPagerView.setAdapter(pagerAdapter);
		viewPagerView.setCurrentItem(0);
		viewPagerView.setInterceptEnabled(true);
		// Keeps up to two pages on each side of the current one alive, so swiping through these
		// short lists does not rebuild pages.
		viewPagerView.setOffscreenPageLimit(2);

		// setup indicator
		InkPageIndicator indicator = view.findViewById(R.id.indicator);
		indicator.setPageIndicatorColor(ThemeHelper.getPrimaryColor());
		indicator.setCurrentPageIndicatorColor(ThemeHelper.getAccentColor());
		indicator.setViewPager(viewPagerView);
	}

	/**
	 * Retaining the instance keeps the handler, the pending timeout and the helper dialogs across
	 * configuration changes.
	 */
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
		// Both values come from newInstance; dialogType must be stored here before setupPager
		// reads it.
		String title = getArguments().getString("title");
		dialogType = getArguments().getInt("dialogType");

		dialogView = getActivity().getLayoutInflater().inflate(R.layout.featured_features_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialog);
		builder.setTitle(title);

		setupPager(dialogView);

		builder.setView(dialogView);

		return builder.create();
	}

	@Override
	public void onDestroy()
	{
		// Cancels a pending timeout so it cannot fire on a destroyed fragment, and dismisses any
		// progress or result dialog so their windows do not outlive the fragment.
		handler.removeCallbacks(timeoutRunnable);
		if (checkingDialog != null)
			checkingDialog.dismiss();
		if (resultDialog != null)
			resultDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// For a retained fragment the dialog's dismiss message is cleared before the view goes, so
		// a configuration change does not dismiss the retained dialog fragment.
		if (getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// resize dialog
		Dialog dialog = getDialog();
		if (dialog != null)
		{
			// -1 is MATCH_PARENT for both width and height, stretching the window over the screen
			// each time the fragment starts.
			dialog.getWindow().setLayout(-1, -1);
		}
	}

}
