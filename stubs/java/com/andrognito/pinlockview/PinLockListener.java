// Stand-in for com.andrognito.pinlockview (PinLockView library, not served): only the members the app uses.
package com.andrognito.pinlockview;

/**
 * Callbacks of PinLockView as the app's fork of the library declares them (four methods).
 */
public interface PinLockListener {
    /** A full PIN was entered. */
    void onComplete(String pin);

    /** A full PIN was entered (the app checks it here when only verifying). */
    void onPinEntered(String pin);

    /** All digits were deleted. */
    void onEmpty();

    /** A digit was added or deleted. */
    void onPinChange(int pinLength, String intermediatePin);
}
