/*
 * Wraps any throwable in an unchecked exception that keeps it as its cause.
 */
package app.error;

public class WrappedException extends RuntimeException {
    public WrappedException(Throwable t) {
        super(t);
    }
}
