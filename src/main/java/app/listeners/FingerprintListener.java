package app.listeners;

/**
 * Told by FingerprintAuthCallback when a fingerprint was accepted (FingerprintDialog,
 * PinPatternDialog).
 */
public interface FingerprintListener {
    void onFingerprintSucceeded();
}
