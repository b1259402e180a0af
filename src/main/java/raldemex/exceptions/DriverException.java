package raldemex.exceptions;

/**
 * No reader could be opened.
 */
public class DriverException extends RFIDException {

    /**
     * The message is passed to RFIDException unchanged; no cause is kept.
     */
    public DriverException(String message) {
        super(message);
    }
}
