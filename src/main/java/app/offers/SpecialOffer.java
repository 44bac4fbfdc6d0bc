/*
 * Base state for a timed purchase offer: the started and finished flags, together with startTime
 * and duration, decide whether the offer may be shown, is running, or is over. Subclasses decide
 * when an offer starts and when it finishes. This base refuses to show once premium is unlocked or
 * the offer has already started or finished. getExpiryText builds the countdown from the same
 * fields, and showDialog presents a prompt to close or purchase.
 */
package app.offers;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.MessageDialog;

import com.evsario.photo.AppUtils;
import com.evsario.photo.R;
import com.evsario.photo.activity.PurchasePremiumActivity;

import app.billing.PurchaseCache;

public abstract class SpecialOffer {
    public boolean started = false;
    public boolean finished = false;
    public long startTime = 0;
    public long duration = 1;
    public String key;
    public String message;
    public String title;
    public String sku;

    public abstract void update();

    public abstract String getOfferText();

    public SpecialOffer(String key, String title, String message, String sku) {
        this.key = key;
        this.message = message;
        this.title = title;
        this.sku = sku;
    }

    public boolean shouldShow(AppCompatActivity activity) {
        if (PurchaseCache.isUnlocked()) return false;
        if (started) return false;
        if (finished) return false;

        return true;
    }

    /**
     * The remaining time is startTime + duration minus now. Under one hour it is shown in minutes,
     * otherwise in hours, and one is added so that a converted value of 0 shows as 1.
     */
    public String getExpiryText() {
        long timeLeft = startTime + duration - System.currentTimeMillis();
        if (timeLeft < 0) return "Expired.";
        if (timeLeft < 3600000L) {
            return "Expires in " + (AppUtils.toMinutes(timeLeft) + 1) + " minutes.";
        } else {
            return "Expires in " + (AppUtils.toHours(timeLeft) + 1) + " hours.";
        }
    }


    private static void dismissDialog(MessageDialog dialog) {
        dialog.dismiss();
    }

    /**
     * Opens the purchase screen for the non-subscription product, then closes the dialog.
     */
    private static void openPurchase(AppCompatActivity activity, MessageDialog dialog) {
        Intent i = new Intent(activity, PurchasePremiumActivity.class);
        i.putExtra("subscription", false);
        activity.startActivity(i);
        dialog.dismiss();
    }

    public static void showDialog(AppCompatActivity activity, String title, String message) {
        MessageDialog dialog = (MessageDialog) MessageDialog.newInstance(title, message);
        dialog.setPositiveButtonNoDismiss(R.string.general_close, () -> dismissDialog(dialog));
        dialog.setNeutralButton(R.string.general_purchase, () -> openPurchase(activity, dialog));
        dialog.show(activity.getSupportFragmentManager(), "customizable_dialog");
    }
}
