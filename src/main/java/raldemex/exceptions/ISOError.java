package raldemex.exceptions;

/**
 * An ISO 15693 error reported by a tag.
 */
public class ISOError extends RFIDException {

    /**
     * The message is passed to RFIDException unchanged; no cause is kept.
     */
    public ISOError(String message) {
        super(message);
    }
}
