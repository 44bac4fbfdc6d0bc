package errors;

/** An NTLM message could not be built or read. */
public class NtlmException extends RuntimeException {
    public NtlmException(String message) {
        super(message);
    }

    public NtlmException(Throwable cause) {
        super(cause);
    }
}
