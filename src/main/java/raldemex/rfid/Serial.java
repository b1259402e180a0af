package raldemex.rfid;

import java.math.BigInteger;

/**
 * A tag's UID, in the order the reader gives it.
 */
public class Serial {

    private final byte[] uid;

    public Serial(byte[] uid) {
        this.uid = uid;
    }

    public byte[] toByteArray() {
        return uid;
    }

    /**
     * The UID as an unsigned number.
     */
    public BigInteger toInteger() {
        // Signum 1 keeps a UID whose first byte has its top bit set positive.
        return new BigInteger(1, uid);
    }
}
