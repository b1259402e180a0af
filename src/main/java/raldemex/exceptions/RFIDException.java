package raldemex.exceptions;

/**
 * Base of every error that the reader library reports.
 */
public class RFIDException extends Exception {

    /**
     * A checked exception, so callers must catch or declare every library error.
     */
    public RFIDException(String message) {
        super(message);
    }
}
