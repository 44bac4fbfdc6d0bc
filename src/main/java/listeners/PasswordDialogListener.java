package listeners;

/**
 * Result of FingerprintDialog's password or fingerprint prompt.
 */
public interface PasswordDialogListener {
    void onCancel();

    void onSuccess();
}
