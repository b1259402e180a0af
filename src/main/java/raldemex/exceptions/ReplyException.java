package raldemex.exceptions;

/**
 * A reply that is inconsistent or carries an unexpected status.
 */
public class ReplyException extends RFIDException {

    /**
     * The message is passed to RFIDException unchanged; no cause is kept.
     */
    public ReplyException(String message) {
        super(message);
    }
}
