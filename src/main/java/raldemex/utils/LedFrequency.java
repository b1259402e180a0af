package raldemex.utils;

/**
 * An LED's flash frequency in Hz, with its 2-bit code in the reader's set output command.
 */
public enum LedFrequency {
    /**
     * The code rises as the rate halves: 8 Hz is 0, 1 Hz is 3.
     */
    EIGHT(0x00), FOUR(0x01), TWO(0x02), ONE(0x03);

    private final int code;

    LedFrequency(int code) {
        this.code = code;
    }

    public byte toByte() {
        return (byte) code;
    }
}
