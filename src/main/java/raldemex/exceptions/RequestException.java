package raldemex.exceptions;

/**
 * A request could not be sent or its reply not read.
 */
public class RequestException extends RFIDException {

    /**
     * The message is passed to RFIDException unchanged; no cause is kept.
     */
    public RequestException(String message) {
        super(message);
    }
}
