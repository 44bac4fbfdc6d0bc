/*
 * Carries only a resource id: the no-argument super call leaves the base message null, so
 * getMessage returns null whenever the id is 0 or the app context is unset.
 */
package app.exceptions;

import com.evsario.photo.AppSettings;

/**
 * Failure whose message is a string resource (resolved when read).
 */
public class StorageException extends Exception {
    private final int messageResId;

    public StorageException(int messageResId) {
        super();
        this.messageResId = messageResId;
    }

    @Override
    public String getMessage() {
        if (messageResId != 0 && AppSettings.appContext != null)
            return AppSettings.appContext.getString(messageResId);
        return super.getMessage();
    }
}
