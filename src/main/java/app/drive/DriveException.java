package app.drive;

/**
 * A Drive request the server refused: reason 1 for HTTP 403, 2 for HTTP 401.
 */
public class DriveException extends Exception {
    public final int reason;

    public DriveException(int reason) {
        super("Drive request refused (" + (reason == 1 ? "403" : reason == 2 ? "401" : String.valueOf(reason)) + ")");
        this.reason = reason;
    }
}
