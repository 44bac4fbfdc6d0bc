/*
 * Connects the framework fingerprint API to a FingerprintListener. authenticate starts a scan with
 * a fresh cancellation signal, and cancel stops it through that signal. Only a successful match
 * reaches the listener, while errors, failures and help messages are ignored.
 */
package com.evsario.photo;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
	private Context context;

	public FingerprintAuthCallback(Context ctx) {
		context = ctx;
	}

	public void cancel() {
		cancellationSignal.cancel();
	}

	public void setListener(app.listeners.FingerprintListener listener) {
		this.listener = listener;
	}

	public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
		// The signal is made here, so cancel() needs authenticate to have run first; it is made
		// before the permission check, so cancel() still has a signal after a denied start.
		cancellationSignal = new CancellationSignal();

		// Without the fingerprint permission the scan is skipped and no callback ever arrives.
		if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
			return;

		fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);

	}

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {

	}

	@Override
	public void onAuthenticationFailed() {

	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		// The listener is optional; if it is not set before a match arrives, the success is
		// dropped.
		if (listener != null)
			listener.onFingerprintSucceeded();
	}

	private app.listeners.FingerprintListener listener;
	private CancellationSignal cancellationSignal;
}
