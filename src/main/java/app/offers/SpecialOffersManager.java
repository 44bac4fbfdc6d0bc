/*
 * Holds the offers, restores their flags and start time from SharedPreferences, and writes them
 * back after each refresh or prompt. The constructor registers the default offer and loads saved
 * state, which needs AppGlobals.appContext to be set. The active offer is the first started and
 * unfinished one in list order. The getActive methods all use that rule and return null when no
 * offer is running.
 */
package app.offers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.evsario.photo.AppGlobals;

import java.util.ArrayList;

import app.billing.PurchaseCache;

public class SpecialOffersManager {
    ArrayList offers = new ArrayList();

    public SpecialOffersManager() {
        addDefaultOffers();
    }

    /**
     * Only running offers are updated, so a finished offer is never reopened. Every offer is saved
     * even if nothing changed.
     */
    public void refreshOffers() {
        for (Object o : offers) {
            SpecialOffer offer = (SpecialOffer) o;
            if (!offer.started || offer.finished) continue;
            offer.update();
        }
        saveAll();
    }

    public SpecialOffer getActiveOffer() {
        for (Object o : offers) {
            SpecialOffer offer = (SpecialOffer) o;
            if (offer.started && !offer.finished) return offer;
        }

        return null;
    }

    public String getActiveOfferText() {
        for (Object o : offers) {
            SpecialOffer offer = (SpecialOffer) o;
            if (offer.started && !offer.finished) {
                return offer.getOfferText();
            }
        }
        return null;
    }

    public String getActiveSku() {for (Object o : offers) {
        SpecialOffer offer = (SpecialOffer) o;
        if (offer.started && !offer.finished) {
            return offer.sku;
        }
    }
        return null;
    }

    void addDefaultOffers() {

        DailyDiscountOffer offer = new DailyDiscountOffer("offer_20_off_5",
                "Special offer 20% off",
                "For 24 hours only you can buy F-Stop with 20% discount. This offer expires after 24 hours and will not be offered again.",
                "f_stop_lifetime_2_20_percent_off");

        offers.add(offer);

        // Loading after adding means saved values replace the constructor defaults for each key.
        loadState();
    }

    static String PREFS_NAME = "specialOffersPrefs";

    void loadState() {

        for (Object o : offers) {
            SpecialOffer offer = (SpecialOffer) o;
            SharedPreferences prefs = AppGlobals.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // The current field value is the default, so an offer with no saved entry keeps its
            // initial state.
            offer.started = prefs.getBoolean("started_" + offer.key, offer.started);
            offer.finished = prefs.getBoolean("finished_" + offer.key, offer.finished);
            offer.startTime = prefs.getLong("startTime_" + offer.key, offer.startTime);
        }
    }

    void saveOffer(SpecialOffer offer) {
        SharedPreferences prefs = AppGlobals.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("started_" + offer.key, offer.started);
        editor.putBoolean("finished_" + offer.key, offer.finished);
        editor.putLong("startTime_" + offer.key, offer.startTime);

        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        editor.apply();
    }

    void saveAll() {
        for (Object o : offers) {
            SpecialOffer offer = (SpecialOffer) o;
            saveOffer(offer);
        }
    }

    /**
     * Walks the offers in order. A running offer stops the loop, so no second offer starts. The
     * first unstarted offer whose shouldShow returns true also stops it, because that call has
     * already started the offer and shown its dialog. Saving afterwards persists any start; the
     * early return for unlocked users skips the save.
     */
    public void promptIfDue(AppCompatActivity activity) {
        if (PurchaseCache.isUnlocked()) return;

        for (Object o : offers) {
            SpecialOffer offer = (SpecialOffer) o;
            if (offer.started && !offer.finished) {
                break; // only one offer at a time
            }
            if (!offer.started) {
                if (offer.shouldShow(activity)) {
                    break;
                }
            }


        }

        saveAll();
    }
}
