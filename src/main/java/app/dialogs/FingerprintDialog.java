/*
 * Shows a password prompt and, alongside it, starts a fingerprint authentication bound to an AES
 * cipher held in the Android keystore. onCreateDialog inflates the layout and shows an optional
 * message from the messageId argument. It wires the real button handlers once the dialog is shown,
 * then calls setupFingerprint. setupFingerprint checks the setting, hardware, permission and
 * enrolment, calls createKey and then initCipher, and starts a FingerprintAuthCallback with this
 * fragment as listener. A matching password or onFingerprintSucceeded both end in notifySuccess.
 * onDismiss cancels any running fingerprint session.
 */
package app.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.FingerprintAuthCallback;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import app.listeners.FingerprintListener;
import listeners.PasswordDialogListener;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Password prompt that also accepts a fingerprint when that is enabled and available. Either path
 * calls callback.onSuccess and then dismisses.
 */
public class FingerprintDialog extends DialogFragment implements FingerprintListener {
	/**
	 * Wraps every checked failure from key creation, so setupFingerprint handles all of them with
	 * one catch.
	 */
	private class FingerprintKeyException extends Exception {
		public FingerprintKeyException(Exception e) {
			super(e);
		}
	}

	private EditText passwordEditText;
	/**
	 * -1 means no message argument was given, and the description text view keeps its layout text.
	 */
	private int messageId = -1;

	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	private KeyguardManager keyguardManager;
	private FingerprintManager fingerprintManager;
	private FingerprintManager.CryptoObject cryptoObject;
	private Cipher cipher;
	private int errorCode = 0;

	private Handler handler = new Handler();

	/**
	 * Package-visible and set through setCallback. While it is null, both success and cancel leave
	 * the dialog open.
	 */
	PasswordDialogListener callback = null;

	FingerprintAuthCallback fingerprintHandler;

	/**
	 * Assigns keyStore and keyGenerator, and initCipher relies on keyStore, so this must run
	 * first. The key uses CBC with PKCS7 padding, and authenticating the user is required before
	 * it can be used.
	 */
	private void createKey() throws FingerprintKeyException {
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

			// An AndroidKeyStore instance must be loaded before use; it takes no stream, hence
			// null.
			keyStore.load(null);

			KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("FStopFingerprintKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build();

			keyGenerator.init(keyGenParameterSpec);
			keyGenerator.generateKey();
		} catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException | ProviderException e) {
			e.printStackTrace();
			throw new FingerprintKeyException(e);
		}
	}

	/**
	 * Dismissal happens only when a callback is set, so without one a correct password or
	 * fingerprint leaves the prompt showing.
	 */
	public void notifySuccess() {
		if (callback != null) {
			callback.onSuccess();
			dismiss();
		}
	}

	/**
	 * Returns false only when the key has been permanently invalidated, for example by a change in
	 * enrolled fingerprints or the lock screen. Any other failure is rethrown unchecked.
	 */
	public boolean initCipher() {
		try {
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}

		try {
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey("FStopFingerprintKey", null);
			// The cipher is only initialised, never used to encrypt data here. It serves as the
			// CryptoObject that binds the fingerprint check to the key.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return true;
		} catch (KeyPermanentlyInvalidatedException e) {
			return false;
		} catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException("Failed to init Cipher", e);
		}
	}

	public void setCallback(PasswordDialogListener callback) {
		this.callback = callback;
	}

	@Override
	public void onFingerprintSucceeded() {
		notifySuccess();
	}

	/**
	 * Returns false when fingerprint use is turned off, no manager exists, or hardware, permission
	 * or enrolment is missing. It returns true otherwise, even if key creation failed.
	 * onCreateDialog does not use the result.
	 */
	protected boolean setupFingerprint(View layoutView) {
		if (AppState.fingerprintEnabled == false) {
			return false;
		}

		keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
		fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);

		if (fingerprintManager == null) {
			return false;
		}

		TextView tv = (TextView) layoutView.findViewById(R.id.fingerprintStatusTextView);

		ImageView fingerprintImageView = (ImageView) layoutView.findViewById(R.id.fingerprintImageView);
		Drawable fIcon = ThumbnailFactory.createSizedIcon(getActivity(), R.raw.svg_fingerprint, 0xffaaaaaa, (int) Utils.dpToPixels(15.0f));
		fingerprintImageView.setImageDrawable(fIcon);

		// Each failing check writes its reason into the status text before returning, so the user
		// sees why fingerprint entry is unavailable.
		if (!fingerprintManager.isHardwareDetected()) {
			tv.setText(R.string.inputPasswordDialogLayout_deviceDoesNotSupportFingerprintAuthentication);
			return false;
		} else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			tv.setText(R.string.inputPasswordDialogLayout_setupFingerprint);
			return false;
		} else {
			if (!fingerprintManager.hasEnrolledFingerprints()) {
				tv.setText(R.string.inputPasswordDialogLayout_setupFingerprint);
				return false;
			}
		}

		// 1 means key creation failed and 0 means it succeeded. Both the cipher setup and the
		// visibility of the fingerprint row depend on it.
		int success = 1;
		try {
			createKey();
			success = 0;
		} catch (FingerprintKeyException e) {
			e.printStackTrace();
		}
		if (success == 0) {
			if (initCipher()) {
				cryptoObject = new FingerprintManager.CryptoObject(cipher);

				// This runs on every onCreateDialog, and the retained fragment keeps the old
				// handler, so an earlier session is cancelled before a new one starts.
				if (fingerprintHandler != null) {
					fingerprintHandler.cancel();
				}
				fingerprintHandler = new FingerprintAuthCallback(getActivity());
				fingerprintHandler.setListener(this);
				fingerprintHandler.authenticate(fingerprintManager, cryptoObject);
			}
		}

		// The fingerprint row becomes visible once key creation has succeeded.
		if (AppState.fingerprintEnabled && success == 0) {
			((LinearLayout) layoutView.findViewById(R.id.fingerprintLinearLayout)).setVisibility(View.VISIBLE);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			messageId = args.getInt("messageId", -1);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View layoutView = (getActivity()).getLayoutInflater().inflate(R.layout.input_password_dialog, null);

		builder.setView(layoutView);
		builder.setTitle(AppState.appContext.getResources().getString(R.string.inputPasswordDialog_inputPassword));

		if (messageId != -1) {
			TextView tv = (TextView) layoutView.findViewById(R.id.descriptionTextView);
			tv.setText(AppState.appContext.getResources().getString(messageId));
		}

		builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/*
				 * only here because it is needed in order to show the
				 * positive button. later on it will be redeclared in
				 * setOnShowListener
				 */
			}
		});

		builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked cancel */
			}
		});

		passwordEditText = (EditText) layoutView.findViewById(R.id.passwordEditText);

		final AlertDialog alertDialog = builder.create();
		// The buttons exist only after the dialog is shown. Replacing their handlers here stops
		// the AlertDialog from closing on every click, so a wrong password keeps the prompt open.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				passwordEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);

				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The typed text is hashed with Utils.hashPassword and compared to
						// AppState.cloudSyncStatus. A match calls notifySuccess; otherwise a toast
						// appears and the dialog stays open.
						String r = Utils.hashPassword(passwordEditText.getText().toString());
						if (r.equals(AppState.cloudSyncStatus)) {
							notifySuccess();
						} else {
							Toast.makeText(getActivity(), AppState.appContext.getResources().getString(R.string.inputPasswordDialog_passwordNotCorrect), Toast.LENGTH_SHORT).show();
						}
					}
				});

				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Cancel reports and dismisses only when a callback is set.
						if (callback != null) {
							callback.onCancel();
							dismiss();
						}
					}
				});
			}
		});

		// Runs after the button wiring, each time the dialog is created.
		setupFingerprint(layoutView);

		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Cancels the session started in setupFingerprint, so no fingerprint result arrives after
		// the dialog has closed.
		if (fingerprintHandler != null) {
			fingerprintHandler.cancel();
		}
	}
}
