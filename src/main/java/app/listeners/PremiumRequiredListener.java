package app.listeners;

/**
 * Implemented by an activity that shows the upgrade offer when a premium feature is asked for.
 */
public interface PremiumRequiredListener {
    void onPremiumRequired(int premiumType);
}
