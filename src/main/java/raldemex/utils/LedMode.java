package raldemex.utils;

/**
 * An LED's mode, with its 2-bit code in the reader's set output command.
 */
public enum LedMode {
    /**
     * The codes start at 1; no constant uses code 0.
     */
    ON(0x01), OFF(0x02), FLASH(0x03);

    private final int code;

    LedMode(int code) {
        this.code = code;
    }

    public byte toByte() {
        return (byte) code;
    }
}
