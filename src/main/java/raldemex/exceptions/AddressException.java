package raldemex.exceptions;

/**
 * Tags out of range.
 */
public class AddressException extends RFIDException {

    /**
     * The message is passed to RFIDException unchanged; no cause is kept.
     */
    public AddressException(String message) {
        super(message);
    }
}
