/*
 * Runs the billing purchase flow for one product type and reports the outcome through the activity
 * result. The type comes from the "purchaseType" extra, which PaywallActivity sets.
 */
package com.evsario.photo.activity;

import android.os.Bundle;

import app.billing.BillingManager;

public class PurchasePremiumActivity extends BaseActivity {
    String purchaseType = "lifetime";

    public void startPurchase() {
        BillingManager accessManager = new BillingManager(this);

        accessManager.setListener(new BillingManager.BillingListener() {
            @Override
            public void onPurchaseSucceeded() {
                // Success only sets RESULT_OK and does not finish here. Failure finishes the
                // activity with the RESULT_CANCELED set in onCreate.
                setResult(RESULT_OK);
            }

            @Override
            public void onPurchaseFailed() {

                finish();
            }
        });

        accessManager.launchPurchaseFlow(purchaseType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that any exit without a successful purchase reports cancelled.
        setResult(RESULT_CANCELED);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A bundle without this key still falls back to "lifetime".
            purchaseType = bundle.getString("purchaseType", "lifetime");
        }

        startPurchase();
    }

}
