/*
 * Wraps a Play Billing client for one activity: it connects, loads formatted prices for lifetime
 * and subscription products into a shared static map, launches purchase flows and restores owned
 * purchases. Results from purchase updates and restore queries flow into PurchaseCache, which
 * keeps the set of owned product IDs. They are then announced as local broadcasts and as calls to
 * an optional BillingListener. The client is built lazily by connect, launchPurchaseFlow or
 * restorePurchasesWithCallback, and the ready flag decides whether a new connection is started. A
 * restore chains two asynchronous queries, in-app products then subscriptions, before it
 * reconciles the cache.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evsario.photo.AppState;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Built lazily on first use; the disconnect handlers in connect and restore reset it to null
     * so the next call builds a fresh client.
     */
    public BillingClient billingClient = null;

    /**
     * True means a call may build a client and start a connection; a restore whose setup succeeds
     * sets it false, and the disconnect handlers in connect and restore set it back to true.
     */
    public boolean ready = true;

    Activity activity;

    public interface ReadyCallback {
        void onReady();
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

    public interface ProductDetailsCallback {
        void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetails);
    }

    public interface BillingListener {
        void onPurchaseSucceeded();
        void onPurchaseFailed();
    }

    BillingListener listener;

    /**
     * Lifetime SKUs are queried as "inapp" products and subscription SKUs as "subs";
     * startBillingFlow picks the product type by membership in lifetimeSkus, so any SKU not listed
     * there is treated as a subscription.
     */
    static ArrayList<String> lifetimeSkus = new ArrayList<String>(Arrays.asList("fstop_lifetime", "f_stop_lifetime_2", "f_stop_lifetime_2_20_percent_off"));
    static ArrayList<String> subscriptionSkus = new ArrayList<String>(Arrays.asList("subscription_one", "subscription_monthly", "yearly_subscription_with_trial"));
    /**
     * Union of both lists, filled by the static block below; handlePurchases ignores purchased or
     * pending products whose IDs are not in it.
     */
    static ArrayList<String> allSkus = new ArrayList<>();

    static {
        allSkus.addAll(lifetimeSkus);
        allSkus.addAll(subscriptionSkus);
    }

    /**
     * Maps product ID to the store's formatted price string and is filled asynchronously by
     * loadProductPrices, so the price getters return null until the matching query has answered.
     */
    static HashMap<String, String> skuPrices = new HashMap<>();

    public BillingManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reconciles the cache with a complete list of owned purchases from a restore: the cache is
     * cleared and rebuilt from PURCHASED items only, so ownership the store no longer reports
     * disappears locally. Comparing isPurchased before and after decides firstTimePurchase: with
     * nothing cached before and one purchased lifetime SKU now it is true, and with an earlier
     * entry it is false. notifyPurchased runs on every call, even when nothing is owned.
     */
    final void handlePurchases(ArrayList<Purchase> purchases) {
        // A null or empty list broadcasts the not-purchased intent, but processing still continues
        // below.
        if (purchases == null || purchases.size() == 0) {
            Intent intent = new Intent("com.evsario.photo.InAppNotPurchased");
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
        }

        boolean wasPurchased = PurchaseCache.isPurchased();

        if (purchases != null) {
            PurchaseCache.clear();
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getProducts()) {
                    Log.i("BI", "purchased ITEM = " + sku);
                    // Pending items only trigger the pending broadcast and are not cached, so
                    // isPurchased stays false until their state becomes PURCHASED; a purchase with
                    // several products can broadcast once per product.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING && allSkus.contains(sku)) {
                        Log.i("BI", "1111111111");
                        notifyPending();
                    }
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && allSkus.contains(sku)) {
                        Log.i("BI", "1111111111222222222222");
                        PurchaseCache.addPurchase(purchase);
                    }
                }
            }
        }

        boolean isPurchasedNow = PurchaseCache.isPurchased();
        // first time purchase only when nothing was purchased before this query
        notifyPurchased(!wasPurchased && isPurchasedNow);
        onPurchaseStateChanged();
    }

    /**
     * The remotely configured active SKU overrides the built-in lifetime ID whenever it is not
     * null.
     */
    public static String getLifetimeSkuId() {
        String skuId = AppState.cloudSettings.getActiveSku();
        if (skuId != null)
            return skuId;

        return "f_stop_lifetime_2";
    }

    /**
     * Returns the formatted price of the monthly subscription, not an ID.
     */
    public static String getMonthlySku() {
        return skuPrices.get("subscription_monthly");
    }

    public static String getLifetimePrice() {
        return skuPrices.get(getLifetimeSkuId());
    }

    /**
     * Both yearly getters read the same "subscription_one" entry.
     */
    public static String getYearlyPrice() {
        return skuPrices.get("subscription_one");
    }

    public static String getYearlySubPrice() {
        return skuPrices.get("subscription_one");
    }

    /**
     * Hook that notifyPurchased calls only for a first-time purchase; it does nothing here.
     */
    public static void onFirstPurchase() {
    }

    public String getDefaultSku() {
        return "fstop_lifetime";
    }

    /**
     * Builds the client if needed and, once setup finishes, loads prices, which in turn calls
     * callback.onReady. loadProductPrices runs whatever response code setup reports, and nothing
     * at all happens while ready is false.
     */
    public void connect(ReadyCallback callback) {
        if (billingClient == null && ready) {
            billingClient = BillingClient
                    .newBuilder(activity)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .setListener(this)
                    .build();
        }

        if (ready) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // query product details
                    loadProductPrices(callback);
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Dropping the client here makes the next connect build and connect a new one.
                    billingClient = null;
                    ready = true;
                }
            });
        }
    }

    /**
     * Handle a new purchase
     */
    public void handlePurchase(Purchase purchase) {
        // Each purchased item is cached and announced with firstTimePurchase true, whatever the
        // cache held before; pending items only send the pending broadcast.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            PurchaseCache.addPurchase(purchase);
            notifyPurchased(true);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            notifyPending();
        }
        onPurchaseStateChanged();

        // Acknowledgement is requested for any unacknowledged purchase, pending ones included, and
        // only while a client exists; the answer goes to onAcknowledgePurchaseResponse, which
        // ignores it.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken((purchase.getPurchaseToken()))
                            .build();

            if (billingClient != null) {
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }
    }

    /**
     * Maps "yearly" and "monthly" to subscription IDs and anything else to the lifetime SKU, then
     * connects and hands the ID to startBillingFlow only when setup returns code 0 (OK). type must
     * not be null, since equals is called on it.
     */
    public void launchPurchaseFlow(String type) {
        String productId;

        if (type.equals("yearly"))
            productId = "subscription_one";
        else if (type.equals("monthly"))
            productId = "subscription_monthly";
        else
            productId = getLifetimeSkuId();

        if (billingClient == null && ready) {
            billingClient = BillingClient
                    .newBuilder(activity)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .setListener(this)
                    .build();
        }

        if (ready) {
            // Final copy so the anonymous listener can capture the chosen ID.
            String productSku = productId;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        // query product details
                        startBillingFlow(productSku);
                    } else if (listener != null) {
                        // no billing service (e.g. no Play Store): the purchase ends unpaid
                        listener.onPurchaseFailed();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } else {
            // With ready false, as after a successful restore, no new connection is started and
            // the existing client is asked for the default SKU instead of productId.
            startBillingFlow(getDefaultSku());
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    public void onPurchaseStateChanged() {
    }

    /**
     * Issues two independent queries, so callback.onReady can be called twice, once per product
     * type, in whichever order the answers arrive. It returns without calling back when no client
     * exists.
     */
    public void loadProductPrices(ReadyCallback callback) {
        if (billingClient == null)
            return;

        // load lifetime product prices
        queryProductDetails(lifetimeSkus, "inapp", new ProductDetailsCallback() {
            @Override
            public void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetails) {
                if (productDetails != null) {
                    for (ProductDetails lifetimeProduct : productDetails) {
                        // A lifetime product without one-time offer details falls back to the
                        // first pricing phase of its first subscription offer.
                        String lifetimePrice = (lifetimeProduct.getOneTimePurchaseOfferDetails() != null)
                                ? lifetimeProduct.getOneTimePurchaseOfferDetails().getFormattedPrice()
                                : lifetimeProduct.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

                        Log.i("BI", "PRODUCT=" + lifetimeProduct.getProductId() + ", " + lifetimePrice);
                        skuPrices.put(lifetimeProduct.getProductId(), lifetimePrice);
                    }
                }

                if (callback != null) {
                    callback.onReady();
                }
            }
        });

        // load subscription prices
        queryProductDetails(subscriptionSkus, "subs", new ProductDetailsCallback() {
            @Override
            public void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetails) {
                if (productDetails != null) {
                    for (ProductDetails subI : productDetails) {
                        // The first pricing phase of the first offer is stored as the displayed
                        // price.
                        String subPrice = subI.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

                        Log.i("BI", "PRODUCT=" + subI.getProductId() + ", " + subPrice);
                        skuPrices.put(subI.getProductId(), subPrice);
                    }
                }

                if (callback != null) {
                    callback.onReady();
                }
            }
        });
    }

    public void restorePurchases() {
        restorePurchasesWithCallback(null);
    }

    public void restorePurchasesWithCallback(ResultCallback callback) {
        // The global flag is set before any connection is attempted, even if setup later fails.
        AppState.restorePurchasesRequested = true;
        if (billingClient == null && ready) {
            billingClient = BillingClient
                    .newBuilder(activity)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .setListener(this)
                    .build();
        }

        if (ready) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        // Keeps later connect and launch calls from starting new connections until
                        // the service disconnects.
                        ready = false;
                        // query owned purchases
                        queryOwnedPurchases(callback);
                    } else {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    billingClient = null;
                    ready = true;
                }
            });
        }
    }

    /**
     * This method and queryInAppPurchases both report false when no client exists; otherwise the
     * restore continues with the in-app query.
     */
    void queryOwnedPurchases(ResultCallback callback) {

        if (billingClient == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        queryInAppPurchases(callback);
    }

    private void queryInAppPurchases(ResultCallback callback) {

        if (billingClient == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // Accumulator shared by both query steps: in-app results are added first, then
        // subscriptions, and the whole list goes to handlePurchases.
        ArrayList<Purchase> purchases = new ArrayList<>();
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                new QueryPurchasesCallback(this, callback, purchases));
    }

    /**
     * First step of a restore: on OK it appends the in-app purchases and issues the subscription
     * query with a nested callback. Any other result reports false and stops, leaving the cache
     * untouched.
     */
    class QueryPurchasesCallback implements PurchasesResponseListener {
        final BillingManager billingManager;
        final ResultCallback callback;
        final ArrayList<Purchase> purchases;

        QueryPurchasesCallback(BillingManager billingManager, ResultCallback callback, ArrayList<Purchase> purchases) {
            this.billingManager = billingManager;
            this.callback = callback;
            this.purchases = purchases;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == 0) {
                this.purchases.addAll(purchases);
                // in-app purchases collected, now query subscriptions
                billingManager.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new SubsQueryCallback(this));
            } else {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        }

        /**
         * Second step of a restore: the cache is reconciled through handlePurchases and true is
         * reported only when both queries succeeded.
         */
        class SubsQueryCallback implements PurchasesResponseListener {
            final QueryPurchasesCallback parent;

            SubsQueryCallback(QueryPurchasesCallback parent) {
                this.parent = parent;
            }

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == 0) {
                    parent.purchases.addAll(purchases);
                    parent.billingManager.handlePurchases(parent.purchases);

                    if (parent.callback != null) {
                        parent.callback.onResult(true);
                    }
                } else {
                    if (parent.callback != null) {
                        parent.callback.onResult(false);
                    }
                }
            }
        }
    }

    /**
     * Builds one product entry per SKU, all of the given type ("inapp" or "subs"), and forwards
     * the returned detail list to callback. It needs a non-null billingClient.
     */
    public void queryProductDetails(ArrayList<String> skuList, String type, ProductDetailsCallback callback) {

        ArrayList products = new ArrayList();
        for (String sku : skuList) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(type)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult results) {
                if (callback != null) {
                    callback.onProductDetails(billingResult, results.getProductDetailsList());
                }
            }
        }
        );
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the global purchase flags, broadcasts appPurchased with the firstTimePurchase extra,
     * runs onFirstPurchase on a first purchase and then reports success to the listener.
     */
    private void notifyPurchased(boolean firstTimePurchase) {
        AppState.purchaseNotified = true;
        AppState.firstTimePurchase = firstTimePurchase;
        Intent intent = new Intent("com.evsario.photo.appPurchased");
        intent.putExtra("firstTimePurchase", firstTimePurchase);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
        if (firstTimePurchase)
            onFirstPurchase();

        if (listener != null) {
            listener.onPurchaseSucceeded();
        }
    }

    private void notifyPending() {
        Intent intent = new Intent("com.evsario.photo.appPurchasePending");
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }

    /**
     * Receives the results of launched flows. OK with a list handles each purchase; code 7 caches
     * whatever list came with it (addPurchases ignores null) and announces a purchase that is not
     * a first one. The onPurchaseFailed call below runs after either branch as well as for any
     * other code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 7) {
            // item already owned
            PurchaseCache.addPurchases(purchases);
            onPurchaseStateChanged();

            notifyPurchased(false);
        }

        if (listener != null) {
            listener.onPurchaseFailed();
        }
    }

    /**
     * Re-queries details for the single SKU, typed "inapp" when it is a lifetime SKU and "subs"
     * otherwise, and launches the flow for the product whose ID matches. If no product matches,
     * nothing is launched and no listener is called.
     */
    void startBillingFlow(String productIdToPurchase)
    {
        // get new updated product
        ArrayList<String> skuList = new ArrayList<>();
        final String sku = productIdToPurchase;
        skuList.add(sku);

        final boolean isInApp = lifetimeSkus.contains(sku);

        queryProductDetails(skuList, isInApp ? "inapp" : "subs",
                new ProductDetailsCallback() {
                    @Override
                    public void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetails) {
                        if (productDetails != null) {
                            for (ProductDetails newProduct : productDetails) {
                                if (newProduct.getProductId().equals(sku))
                                {
                                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(newProduct);

                                    // one-time products have no subscription offer details
                                    if (!isInApp && newProduct.getSubscriptionOfferDetails() != null && newProduct.getSubscriptionOfferDetails().size() != 0) {
                                        // Subscriptions are bought through the token of their
                                        // first offer.
                                        productDetailsParamsBuilder.setOfferToken(newProduct.getSubscriptionOfferDetails().get(0).getOfferToken());
                                    }
                                    BillingFlowParams billingFlowParams =
                                            BillingFlowParams.newBuilder()
                                                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
                                                    .build();

                                    // send request
                                    billingClient.launchBillingFlow(activity, billingFlowParams);
                                }
                            }
                        }
                    }
                });

    }
}
