package errors;

/** Thrown by a method that a class does not support. */
public class NotImplementedException extends RuntimeException {
    public NotImplementedException(String message) {
        super(message);
    }
}
