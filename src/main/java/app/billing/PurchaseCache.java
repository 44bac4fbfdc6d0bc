/*
 * Keeps the set of owned product IDs in memory and mirrors it into shared preferences, loading it
 * lazily on the first isPurchased or isUnlocked query. Every add or clear writes the whole set
 * back.
 */
package app.billing;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.android.billingclient.api.Purchase;
import com.evsario.photo.AppState;

import java.util.HashSet;
import java.util.List;

public abstract class PurchaseCache
{
	/**
	 * Holds product IDs only; load replaces this instance, so no caller should keep a reference to
	 * it.
	 */
	static HashSet purchasedSkus = new HashSet<String>();
	static boolean loaded = false;
	
	
    static void addPurchases(List<Purchase> purchases) {
        if (purchases == null)
            return;
        
        for (Purchase purchase : purchases) {
            addPurchase(purchase);
        }
    }
    
    /**
     * Each call saves at once, so adding a list of n purchases writes the set n times.
     */
    static void addPurchase(Purchase purchase) {
        if (purchase == null)
            return;

        for (String sku : purchase.getProducts()) {
        	purchasedSkus.add(sku);
        }
        
    	save();
    }
    
    
    public static void init() {
    	load();
    	loaded = true;
    }
    
    
    /**
     * True when forced, when any product is cached, or when the two named packages share a signing
     * certificate; isPurchased leaves out the signature test.
     */
    public static boolean isUnlocked() {
    	if (!loaded)
    		init();
    	
    	final int signatureCheckResult = AppState.appContext.getPackageManager().checkSignatures("com.evsario.photo", "com.evsario.photo.key");
    	
    	return AppState.forceUnlocked | purchasedSkus.size() > 0 | signatureCheckResult == PackageManager.SIGNATURE_MATCH;
    }

    public static boolean isPurchased() {
    	if (!loaded)
    		init();
    	
    	return AppState.forceUnlocked | purchasedSkus.size() > 0; 
    }
    
    /**
     * The current in-memory set serves as the default when nothing is stored yet.
     */
    static void load() {
        SharedPreferences prefs = AppState.appContext.getSharedPreferences("preferences", 0);
        // copy, the set returned by SharedPreferences must not be modified
        purchasedSkus = new HashSet<String>(prefs.getStringSet("purchasedInAppPurchasesAndSubscriptions", purchasedSkus));
    }
    
    public static void clear() {
    	purchasedSkus.clear();
    	save();
    }
    
    static void save() {
      SharedPreferences preferences = AppState.appContext.getSharedPreferences("preferences", 0);
      SharedPreferences.Editor editor = preferences.edit();
      
      editor.putStringSet("purchasedInAppPurchasesAndSubscriptions", purchasedSkus);
      // apply writes to disk asynchronously and reports no failure.
      editor.apply();
    }
}
