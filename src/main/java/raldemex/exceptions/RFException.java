package raldemex.exceptions;

/**
 * An error in the RF communication.
 */
public class RFException extends RFIDException {

    /**
     * The message is passed to RFIDException unchanged; no cause is kept.
     */
    public RFException(String message) {
        super(message);
    }
}
