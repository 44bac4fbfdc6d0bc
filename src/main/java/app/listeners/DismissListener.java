package app.listeners;

/**
 * Told when a dialog that asks once (DontAskAgainDialog) has been answered and closed.
 */
public interface DismissListener {
    void onDismiss();
}
