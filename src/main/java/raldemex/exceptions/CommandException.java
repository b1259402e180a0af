package raldemex.exceptions;

/**
 * A command whose arguments the reader cannot take.
 */
public class CommandException extends RFIDException {

    /**
     * The message is passed to RFIDException unchanged; no cause is kept.
     */
    public CommandException(String message) {
        super(message);
    }
}
