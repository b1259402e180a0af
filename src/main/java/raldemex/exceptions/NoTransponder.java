/*
 * Checked RFIDException subtype, caught in tests when no tag answers.
 */
package raldemex.exceptions;

/**
 * No transponder answered.
 */
public class NoTransponder extends RFIDException {

    public NoTransponder(String message) {
        super(message);
    }
}
