/*
 * A one-time offer that becomes due six days after AppUtils.getReferenceTime() and then runs for
 * 24 hours. shouldShow starts the offer and opens its dialog, update marks it finished once the
 * duration has passed, and getOfferText adds the remaining time to a fixed discount line.
 */
package app.offers;

import androidx.appcompat.app.AppCompatActivity;

import com.evsario.photo.AppUtils;

public class DailyDiscountOffer extends SpecialOffer {
    public DailyDiscountOffer(String key, String title, String message, String sku) {
        super(key, title, message, sku);
        duration = 86400000L;
    }

    @Override
    public boolean shouldShow(AppCompatActivity activity) {
        if (!super.shouldShow(activity)) return false;

        long startTime = AppUtils.getReferenceTime();
        long timeSinceStart = System.currentTimeMillis() - startTime;

        long elapsedHours = AppUtils.toHours(timeSinceStart);
        if (elapsedHours < (5 * 24 + 24)) return false; // don't show before 6 days have passed since the reference time

        // Starting here changes state that the caller must persist; promptIfDue does this through
        // saveAll.
        started = true;
        finished = false;
        this.startTime = System.currentTimeMillis();

        showDialog(activity, title, message);

        return true;
    }

    @Override
    public void update() {
        // The check uses whole minutes and a strict greater-than, so the offer stays active until
        // the converted elapsed time passes the converted duration.
        if (AppUtils.toMinutes(System.currentTimeMillis() - startTime) > AppUtils.toMinutes(duration)) {
            finished = true;
        }
    }

    @Override
    public String getOfferText() {
        return "Special offer: 20% off. " + getExpiryText();
    }
}
