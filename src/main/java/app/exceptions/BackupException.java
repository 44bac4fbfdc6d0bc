package app.exceptions;

import com.evsario.photo.AppSettings;

/**
 * Failure whose message is a string resource (resolved when read) or a plain text.
 */
public class BackupException extends Exception {
    private final int messageResId;

    public BackupException(int messageResId) {
        super();
        this.messageResId = messageResId;
    }

    public BackupException(String message) {
        super(message);
        this.messageResId = 0;
    }

    @Override
    public String getMessage() {
        if (messageResId != 0 && AppSettings.appContext != null)
            return AppSettings.appContext.getString(messageResId);
        return super.getMessage();
    }
}
