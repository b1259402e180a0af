/*
 * Decodes a controller's firmware reply into fields by fixed offsets. Two-byte fields are read
 * big-endian through word, and single bytes as unsigned values from 0 to 255. Only the buffer
 * sizes have getters; toString shows every field.
 */
package raldemex.rfid;

import raldemex.utils.ByteUtils;

/**
 * A controller's firmware info: SW-REV(2) D-REV HW-TYPE SW-TYPE TR-TYPE(2) RX-BUF(2) TX-BUF(2).
 */
public class FirmwareInfo {

    private final int sw_rev;
    private final int d_rev;
    private final int hw_type;
    private final int sw_type;
    private final int tr_type;
    private final int rx_buf;
    private final int tx_buf;

    /**
     * Needs at least 11 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public FirmwareInfo(byte[] protocolData) {
        sw_rev = word(protocolData, 0);
        d_rev = ByteUtils.unsignedByteToInt(protocolData[2]);
        hw_type = ByteUtils.unsignedByteToInt(protocolData[3]);
        sw_type = ByteUtils.unsignedByteToInt(protocolData[4]);
        tr_type = word(protocolData, 5);
        rx_buf = word(protocolData, 7);
        tx_buf = word(protocolData, 9);
    }

    /**
     * Puts data[i] in the high byte and data[i + 1] in the low byte; for example, 0x00 then 0x60
     * gives 96.
     */
    private static int word(byte[] data, int i) {
        return ByteUtils.unsignedByteToInt(data[i]) << 8 | ByteUtils.unsignedByteToInt(data[i + 1]);
    }

    public int getRx_buf() {
        return rx_buf;
    }

    public int getTx_buf() {
        return tx_buf;
    }

    @Override
    public String toString() {
        return "FirmwareInfo [sw_rev=" + sw_rev + ", d_rev=" + d_rev + ", hw_type=" + hw_type + ", sw_type=" + sw_type
                + ", tr_type=" + tr_type + ", rx_buf=" + rx_buf + ", tx_buf=" + tx_buf + "]";
    }
}
