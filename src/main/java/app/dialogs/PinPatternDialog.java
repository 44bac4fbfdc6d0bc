/*
 * Modal PIN or pattern dialog, used both to set a new credential and to unlock with an existing
 * one. newInstance stores the mode, the current password and which input kind applies.
 * onCreateView reads these back, builds a pager of child entry fragments and, when checking,
 * starts fingerprint authentication. In mode 1 both tabs are shown and a confirmed credential goes
 * to the CredentialListener. In mode 2 one tab is shown, input is compared with the stored
 * password and success is reported to AuthCallback. Successful checks and the cancel button stop
 * any running fingerprint session before dismissing.
 */
package app.dialogs;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.adapters.FragmentListPagerAdapter;
import com.evsario.photo.AppState;
import com.evsario.photo.FingerprintAuthCallback;
import com.evsario.photo.MyViewPager;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.Utils;
import com.google.android.material.tabs.TabLayout;

import app.listeners.FingerprintListener;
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

public class PinPatternDialog extends DialogFragment implements FingerprintListener
{
    /**
     * Decides whether currentPassword is the PIN or the pattern, and in mode 2 which single tab is
     * shown.
     */
    private boolean isInputPin = true;

    private int mode = 2;  // mode 1 => setting password, 2 => checking password (for locking)
    /**
     * Only one of these two is filled from currentPassword, so checkPin needs isInputPin true and
     * checkPattern needs it false.
     */
    private String pinPassword = null;
    private String patternPassword = null;

    /**
     * Receives unlock results in mode 2: onSuccess after a matching PIN, pattern or fingerprint,
     * and onCancel from the cancel button.
     */
    public interface AuthCallback
    {
        void onSuccess();

        void onCancel();
    }

    /**
     * Receives the new credential in mode 1 once the entry page has confirmed it.
     */
    public interface CredentialListener
    {
        void onPin(String pin);

        void onPattern(String pin);
    }

    private CredentialListener patternListener = null;
    private AuthCallback listener = null;

    public static PinPatternDialog newInstance(int mode, String currentPassword, boolean isInputPin)
    {
        PinPatternDialog frag = new PinPatternDialog();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("currentPassword", currentPassword);
        args.putBoolean("isInputPin", isInputPin);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle context)
    {
        super.onCreate(context);
        // Keeps listeners and the fingerprint session across configuration changes; onDestroyView
        // then stops the retained dialog from being dismissed.
        setRetainInstance(true);
    }

    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;

    FingerprintAuthCallback fingerprintHandler;

    /**
     * Creates an AES key in the Android keystore for CBC with PKCS7 padding, usable only after
     * user authentication. It also leaves keyStore loaded, which initCipher relies on. Any setup
     * error is wrapped so that setupFingerprint has one exception type to catch.
     */
    private void createFingerprintKey() throws FingerprintSetupException
    {
        try
        {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("FStopFingerprintKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (ProviderException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException e)
        {
            e.printStackTrace();
            throw new FingerprintSetupException(e);
        }
    }

    /**
     * Forwards a confirmed new pattern and closes the dialog, whether or not a listener is set.
     */
    void onPatternEntered(String pin)
    {
        if (patternListener != null)
        {
            patternListener.onPattern(pin);
        }

        dismiss();
    }

    void checkPattern(String pin)
    {
        // A wrong pattern only shows a toast, and the dialog stays open for another try.
        if (patternPassword.equals(pin))
        {
            if (listener != null)
                listener.onSuccess();

            FingerprintAuthCallback cb = fingerprintHandler;
            // Cancels the fingerprint session because the unlock is already done.
            if (cb != null) cb.cancel();

            dismiss();
        } else
        {
            Toast.makeText(getActivity(), R.string.pinPattern_WrongPattern, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by PinEntryFragment after the new PIN was entered twice and matched.
     */
    void onPinEntered(String pin)
    {
        if (patternListener != null)
        {
            patternListener.onPin(pin);
        }

        dismiss();
    }

    /**
     * Called by PinEntryFragment in mode 2 for each entered PIN. A mismatch only shows a toast.
     */
    void checkPin(String pin)
    {
        if (pinPassword.equals(pin))
        {
            if (listener != null)
                listener.onSuccess();

            FingerprintAuthCallback cb = fingerprintHandler;
            if (cb != null) cb.cancel();

            dismiss();
        } else
        {
            Toast.makeText(getActivity(), R.string.pinPattern_WrongPin, Toast.LENGTH_LONG).show();
        }
    }


    public void setListener(AuthCallback cb)
    {
        listener = cb;
    }

    public void setPatternListener(CredentialListener cb)
    {
        patternListener = cb;
    }


    /**
     * Returns false without starting anything when the setting is off, no fingerprint service
     * exists, the hardware is missing, the permission is not granted or no fingerprints are
     * enrolled. The last three cases also write a reason into the status text. Otherwise it
     * returns true, and the fingerprint row is made visible unless key creation threw.
     */
    protected boolean setupFingerprint(View v)
    {

        if (!AppState.fingerprintUnlockEnabled) return false;

        keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);


        if (fingerprintManager == null) return false;

        TextView fp_status = v.findViewById(R.id.fingerprintStatusTextView);

        ImageView fp_image = v.findViewById(R.id.fingerprintImageView);
        fp_image.setImageDrawable(ThumbnailFactory.createSizedIcon(getActivity(), R.raw.svg_fingerprint, 0xffaaaaaa, (int) Utils.dpToPx(15)));

        if (fingerprintManager.isHardwareDetected() == false)
        {
            fp_status.setText(R.string.pinPattern_deviceDoesNotSupportFingerprintAuthentication);

            return false;
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {
            fp_status.setText(R.string.pinPattern_setupFingerprint);

            return false;
        } else if (fingerprintManager.hasEnrolledFingerprints() == false)
        {
            fp_status.setText(R.string.pinPattern_setupFingerprint);

            return false;
        }

        boolean fingerprintInitFailed = false;

        try
        {
            createFingerprintKey();

            // A false result means the key was invalidated, and then no authentication is started.
            if (initCipher() != false)
            {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);

                // Cancels any earlier session so that only one callback listens at a time.
                if (fingerprintHandler != null)
                {
                    fingerprintHandler.cancel();
                }
                fingerprintHandler = new FingerprintAuthCallback(getActivity());

                // Registering this dialog routes a recognised fingerprint to
                // onFingerprintSucceeded.
                fingerprintHandler.setListener(this);
                fingerprintHandler.authenticate(fingerprintManager, cryptoObject);
            }

        } catch (FingerprintSetupException e)
        {
            e.printStackTrace();

            fingerprintInitFailed = true;
        }


        if (AppState.fingerprintUnlockEnabled && !fingerprintInitFailed)
        {
            LinearLayout fingerprintLayout = v.findViewById(R.id.fingerprintLinearLayout);
            fingerprintLayout.setVisibility(View.VISIBLE);
        }


        return true;
    }

    private class FingerprintSetupException extends Exception
    {
        public FingerprintSetupException(Exception e)
        {
            super(e);
        }
    }

    /**
     * Unlocks in the same way as a matching PIN or pattern.
     */
    @Override
    public void onFingerprintSucceeded()
    {
        if (listener != null)
            listener.onSuccess();

        dismiss();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mode = getArguments().getInt("mode");
        isInputPin = getArguments().getBoolean("isInputPin");

        // The single argument serves as the PIN or the pattern, depending on isInputPin.
        if (isInputPin)
            pinPassword = getArguments().getString("currentPassword");
        else
            patternPassword = getArguments().getString("currentPassword");

        View v = inflater.inflate(R.layout.pin_pattern_dialog, container, false);

        // hide dialog title when checking password
        if (mode == 2)
        {
            TextView dialogTitle = v.findViewById(R.id.dialogTitle);
            dialogTitle.setVisibility(View.GONE);
        }

        MyViewPager viewPager = v.findViewById(R.id.viewPager);


        TabLayout tabLayout = v.findViewById(R.id.tabLayout);

        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager());

        // Checking mode shows one page of the matching kind with the tabs hidden. Setting mode
        // shows a PIN tab and a pattern tab.
        if (mode == 2)
        {
            tabLayout.setVisibility(View.GONE);

            if (isInputPin)
            {
                PinEntryFragment frag = new PinEntryFragment();
                frag.setMode(2);
                pagerAdapter.addFragment(frag, AppState.getResourceString(R.string.pinPattern_pinTab));
            } else
            {
                PatternLockFragment frag = new PatternLockFragment();
                frag.setMode(2);
                pagerAdapter.addFragment(new PatternLockFragment(), AppState.getResourceString(R.string.pinPattern_patternTab));
            }
        } else
        {
            PinEntryFragment pinFrag = new PinEntryFragment();
            PatternLockFragment patternFrag = new PatternLockFragment();

            pinFrag.setMode(1);
            patternFrag.setMode(1);

            pagerAdapter.addFragment(pinFrag, AppState.getResourceString(R.string.pinPattern_pinTab));
            pagerAdapter.addFragment(patternFrag, AppState.getResourceString(R.string.pinPattern_patternTab));
        }

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setInterceptEnabled(false);

        // Tab labels come from the titles given to addFragment.
        tabLayout.setupWithViewPager(viewPager);

        Button cancelButton = v.findViewById(R.id.cancelButtonView);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Notifies the AuthCallback first, then stops fingerprint listening and closes.
                if (listener != null)
                    listener.onCancel();

                FingerprintAuthCallback cb = fingerprintHandler;
                if (cb != null) cb.cancel();

                dismiss();
            }
        });

        // Fingerprint is offered only when checking a password.
        if (mode == 2)
        {
            setupFingerprint(v); // setup fingerprint handler
        }

        return v;
    }

    @Override
    public void onDestroyView()
    {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    // returns false when the stored key has been permanently invalidated
    public boolean initCipher()
    {
        // Requires keyStore to have been created by createFingerprintKey; before that the field is
        // null and load fails with a NullPointerException.
        try
        {
            // The transformation must match the key's CBC mode and PKCS7 padding set in
            // createFingerprintKey, or init rejects the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e)
        {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try
        {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("FStopFingerprintKey", null);
            // Encrypt mode needs no IV from the caller. This initialised cipher is what the
            // fingerprint CryptoObject wraps.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e)
        {
            return false;
        } catch (KeyStoreException
                | CertificateException | UnrecoverableKeyException
                | IOException | NoSuchAlgorithmException
                | InvalidKeyException e)
        {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }
}
