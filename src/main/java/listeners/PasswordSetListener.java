package listeners;

/**
 * Told the new password once the user has set one (BaseActivity's offer to protect folders).
 */
public interface PasswordSetListener {
    void onPasswordSet(String password);
}
