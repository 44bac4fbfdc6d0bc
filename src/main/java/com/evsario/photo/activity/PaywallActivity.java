/*
 * Shows a paywall with three purchase choices (monthly, yearly and lifetime) and starts the
 * purchase or restore flows. Picking an option changes the highlight, the buy button label, the
 * disclaimer and purchaseType. The buy button launches PurchasePremiumActivity with that type, and
 * a RESULT_OK return goes to onPurchaseResult. Restoring shows a progress dialog and runs two
 * paths at once: the billing restore callback and a 15-second timeout. Whichever reaches
 * showLicenseResult first decides the outcome, and the licenseCheckFinished flag drops the other.
 * Prices load asynchronously once a separate billing connection reports ready.
 */
package com.evsario.photo.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;

import app.billing.BillingManager;
import app.billing.PurchaseCache;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.Utils;

public class PaywallActivity extends BaseActivity {

    private LinearLayout optionLayout1;

    private LinearLayout optionLayout2;

    private LinearLayout optionLayout3;

    private Button buyButton;

    private BillingManager licenseManager;
    private AlertDialog progressDialog;
    private AlertDialog resultDialog;

    /**
     * This handler is bound to the main looper, so the timeout always runs on the UI thread. It is
     * cleared when a result is shown and again in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The runnable is kept in a field so that removeCallbacks can cancel the same instance that
     * postDelayed scheduled.
     */
    private final Runnable timeoutRunnable = this::onLicenseCheckTimeout;

    /**
     * Reset to false when each check starts and set to true by the first result shown, so a late
     * callback or timeout opens no second dialog.
     */
    private boolean licenseCheckFinished;

    /**
     * Registered while fields are initialised, because registerForActivityResult must be called
     * before the activity reaches the STARTED state.
     */
    androidx.activity.result.ActivityResultLauncher purchaseLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new androidx.activity.result.ActivityResultCallback() {
        @Override
        public void onActivityResult(Object o) {
            handleResult((ActivityResult) o);
        }

        public void handleResult(ActivityResult activityResult) {
            // PurchasePremiumActivity sets RESULT_OK only when the purchase succeeds. Even then,
            // the unlock state is read from AppState.proUnlocked, not from the returned intent.
            if (activityResult.getResultCode() == RESULT_OK) {
                onPurchaseResult(AppState.proUnlocked);
                AppState.paywallPending = false;
            }
        }

    });

    /**
     * ARGB colors: opaque white for the selected option, and white with 0xCC alpha (about 80%
     * opaque) for the others.
     */
    int selectedTextColor = 0xFFFFFFFF;
    int defaultTextColor = 0xCCFFFFFF;

    /**
     * Defaults to yearly, which matches the option that onCreate preselects.
     */
    String purchaseType = "yearly";
    int disclaimerHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(ThemeHelper.getThemeStyle(1));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paywall);

        optionLayout1 = (LinearLayout) findViewById(R.id.option1);
        optionLayout2 = (LinearLayout) findViewById(R.id.option2);
        optionLayout3 = (LinearLayout) findViewById(R.id.option3);
        buyButton = (Button) findViewById(R.id.buyButton);

        // Each option gets a click listener that calls selectOption with that option's label,
        // index (1 to 3) and purchase type.
        bindOption(optionLayout1, "Subscribe Monthly", 1, "monthly");
        bindOption(optionLayout2, "Subscribe Yearly", 2, "yearly");
        bindOption(optionLayout3, "Buy Lifetime Access", 3, "lifetime");
        setAllOptionsColor(defaultTextColor);
        requestPriceLoad();

        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent purchaseIntent = new Intent(PaywallActivity.this, PurchasePremiumActivity.class);
                purchaseIntent.putExtra("purchaseType", purchaseType);
                purchaseLauncher.launch(purchaseIntent);
            }
        });
        // The yearly option is preselected. This must come after buyButton is looked up, because
        // selectOption sets the button's text.
        selectOption(optionLayout2, "Subscribe Yearly", 2, "yearly");

        // After 200 ms the disclaimer's laid-out height is read and fixed. From then on, the
        // height set by the yearly text stays the same when other options change the text.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                TextView disclaimerTextView = (TextView) findViewById(R.id.disclaimerTextView);
                disclaimerHeight = disclaimerTextView.getHeight();
                disclaimerTextView.setHeight(disclaimerHeight);
            }
        }, 200);

        TextView restorePurchases = (TextView) findViewById(R.id.restorePurchases);
        restorePurchases.setOnClickListener(this::onRestorePurchasesClick);

        // Starts a restore of earlier purchases as soon as the paywall opens, separately from the
        // restore-button check.
        initLicenseManager();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending timeout and dismisses open dialogs so that nothing tries to show on
        // or outlive the destroyed activity.
        handler.removeCallbacks(timeoutRunnable);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (resultDialog != null) {
            resultDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Gives all nine text views the same color. A view that is missing is skipped by
     * setTextColorById.
     */
    void setAllOptionsColor(int color) {
        setTextColorById(R.id.option1_title, color);
        setTextColorById(R.id.option2_title, color);
        setTextColorById(R.id.option3_title, color);

        setTextColorById(R.id.option1_price, color);
        setTextColorById(R.id.option2_price, color);
        setTextColorById(R.id.option3_price, color);

        setTextColorById(R.id.option1_description, color);
        setTextColorById(R.id.option2_description, color);
        setTextColorById(R.id.option3_description, color);
    }

    /**
     * All backgrounds and colors are reset first and then the chosen one is highlighted, so
     * exactly one option looks selected. For example, tapping option 1 after yearly turns option 2
     * back to the plain background and the dim color.
     */
    private void selectOption(LinearLayout option, String text, int index, String type) {
        resetOptionBackgrounds();

        option.setBackgroundResource(R.drawable.rounded_selected_background);

        buyButton.setText(text);

        setAllOptionsColor(defaultTextColor);
        setOptionColor(selectedTextColor, index);

        purchaseType = type;

        setDisclaimer(index);
    }

    private void resetOptionBackgrounds() {
        optionLayout1.setBackgroundResource(R.drawable.rounded_background);
        optionLayout2.setBackgroundResource(R.drawable.rounded_background);
        optionLayout3.setBackgroundResource(R.drawable.rounded_background);
    }

    private void startLicenseCheck() {
        // A check that is already showing its dialog is not restarted, so repeated taps are
        // ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        licenseCheckFinished = false;

        ProgressBar progressBar = new ProgressBar(this);

        // Converts 24 dp to pixels. For example, a density of 2.0 gives 48 px of padding around
        // the spinner.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);

        progressBar.setPadding(padding, padding, padding, padding);

        // The dialog cannot be cancelled, so it only closes when a result arrives or the timeout
        // runs.
        progressDialog = new AlertDialog.Builder(this).setMessage(R.string.paywall_checkingLicense).setView(progressBar)
                .setCancelable(false).create();

        progressDialog.show();

        licenseManager = new BillingManager(this);

        licenseManager.restorePurchasesWithCallback(this::onLicenseCheckResult);

        // If the restore callback has not arrived within 15000 ms, the timeout reports failure
        // through showLicenseResult(false).
        handler.postDelayed(timeoutRunnable, 15000);
    }

    private void showLicenseResult(boolean success) {
        // The billing callback may arrive on another thread. The call is then posted to the UI
        // thread, where it re-enters this method.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> showLicenseResultOnUi(success));
            return;
        }

        // Only the first result counts, and none is shown while the activity is finishing.
        if (licenseCheckFinished || isFinishing()) {
            return;
        }

        licenseCheckFinished = true;

        handler.removeCallbacks(timeoutRunnable);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // On success, OK sets RESULT_OK and closes the paywall. On failure, the dialog offers to
        // open the store page for the key app, or to close.
        if (success) {
            resultDialog = new AlertDialog.Builder(this).setTitle(R.string.paywall_licenseRestoredTitle)
                    .setMessage(R.string.paywall_licenseRestoredMessage)
                    .setPositiveButton(R.string.general_ok, this::onRestoredDialogOk).create();

        } else {
            resultDialog = new AlertDialog.Builder(this).setTitle(R.string.paywall_licenseRestoreFailedTitle)
                    .setMessage(R.string.paywall_licenseRestoreFailedMessage)
                    .setPositiveButton(R.string.paywall_installProKey, this::onInstallKeyClick)
                    .setNegativeButton(R.string.general_close, null).create();

        }

        resultDialog.show();
    }

    private void showLicenseResultOnUi(boolean success) {
        showLicenseResult(success);
    }

    private void onRestoredDialogOk(DialogInterface dialog, int which) {
        setResult(RESULT_OK);
        finish();
    }

    private void onInstallKeyClick(DialogInterface dialog, int which) {
        openPurchasePage();
    }

    private void onLicenseCheckTimeout() {
        showLicenseResult(false);
    }

    private void onRestorePurchasesClick(View v) {
        startLicenseCheck();
    }

    /**
     * The callback's own flag is ignored; the outcome shown comes from PurchaseCache.isUnlocked().
     */
    private void onLicenseCheckResult(boolean success) {
        showLicenseResult(PurchaseCache.isUnlocked());
    }

    private void openPurchasePage() {
        if (AppState.adsEnabled) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppState.amazonAppUrl)));
            return;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evsario.photo.key")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppState.playStoreAppUrl)));
        }
    }

    /**
     * The parameters are final so the anonymous listener can capture them for selectOption.
     */
    private void bindOption(final LinearLayout option, final String text, final int index, final String type) {
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(option, text, index, type);
            }
        });
    }

    private void loadPrices() {
        String subMonthlyPrice = BillingManager.getMonthlySku();
        String subYearlyPrice = BillingManager.getYearlySubPrice();
        String lifetimePrice = BillingManager.getLifetimePrice();

        TextView option1Price = (TextView) findViewById(R.id.option1_price);
        TextView option2Price = (TextView) findViewById(R.id.option2_price);
        TextView option3Price = (TextView) findViewById(R.id.option3_price);

        // The monthly and yearly prices get a period suffix, and the lifetime price is shown as
        // is.
        option1Price.setText(subMonthlyPrice + "/month");
        option2Price.setText(subYearlyPrice + "/year");
        option3Price.setText(lifetimePrice);
    }

    /**
     * Sets up a billing manager with an empty listener and restores earlier purchases.
     */
    public void initLicenseManager() {
        BillingManager accessManager = new BillingManager(this);

        accessManager.setListener(new BillingManager.BillingListener() {
            @Override
            public void onPurchaseSucceeded() {

            }

            @Override
            public void onPurchaseFailed() {

            }
        });

        accessManager.restorePurchases();
    }

    public void requestPriceLoad() {
        BillingManager priceManager = new BillingManager(this);
        // A separate manager is used for price loading, and the price views are filled only once
        // it reports ready.
        priceManager.connect(new BillingManager.ReadyCallback() {
            public void onReady() {
                loadPrices();
            }
        });
    }

    /**
     * Only success does anything: the purchase is completed through Utils, which is given a finish
     * callback, and the pending-paywall flag is cleared.
     */
    public void onPurchaseResult(boolean success) {
        if (success) {
            Utils.handlePurchaseCompleted(PaywallActivity.this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

            AppState.paywallPending = false;
        }
    }

    /**
     * An index outside 1 to 3 matches no branch and changes nothing.
     */
    void setOptionColor(int color, int index) {

        if (index == 1) {
            setTextColorById(R.id.option1_title, color);
            setTextColorById(R.id.option1_price, color);
            setTextColorById(R.id.option1_description, color);

        }

        if (index == 2) {
            setTextColorById(R.id.option2_title, color);
            setTextColorById(R.id.option2_price, color);
            setTextColorById(R.id.option2_description, color);
        }

        if (index == 3) {
            setTextColorById(R.id.option3_title, color);
            setTextColorById(R.id.option3_price, color);
            setTextColorById(R.id.option3_description, color);
        }
    }

    public void setDisclaimer(int index) {
        // An index outside 1 to 3 leaves the disclaimer empty.
        String disclaimerText = "";
        if (index == 3) {
            disclaimerText = "You pay only once and receive all updates forever for free.";
        } else if (index == 2) {
            disclaimerText = "* For first year of subscription you will be billed immediately, subscription automatically renews once per year (at the price listed above) \u2022 You can cancel anytime in Google Play \u2022 Subscription is not needed to use free features of the app.";
        } else if (index == 1) {
            disclaimerText = "* For first month of subscription you will be billed immediately, subscription automatically renews once per month (at the price listed above) \u2022 You can cancel anytime in Google Play \u2022 Subscription is not needed to use free features of the app.";
        }

        TextView textView = (TextView) findViewById(R.id.disclaimerTextView);
        textView.setText(disclaimerText);
    }

    // helper to avoid NPEs for missing ids
    void setTextColorById(int id, int color) {
        TextView tv = (TextView) findViewById(id);
        if (tv == null)
            return;
        tv.setTextColor(color);
    }

    @Override
    public void onBackPressed() {
        // Back opens MainActivity and closes the paywall instead of doing the default back
        // navigation.
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
