package raldemex.rfid;

import java.util.Arrays;

import raldemex.utils.ByteUtils;

/**
 * One protocol frame: LEN, COM-ADR, command, data (STATUS first in a reply), CRC16 LSB first.
 */
public class HexCommand {

    private byte[] frame;

    private HexCommand() {
    }

    /**
     * Frames a body of COM-ADR, command and data: LEN in front, the CRC16 behind.
     */
    public HexCommand(byte[] body) {
        // LEN counts itself and the two CRC bytes, so a 3-byte body gives LEN 6.
        byte[] bytes = ByteUtils.cons(body.length + 3, body);
        // The CRC covers LEN as well as the body.
        int crc = crc16(bytes);
        // The low CRC byte goes first, then the high byte.
        frame = ByteUtils.appendTo(bytes, (byte) crc, (byte) (crc >> 8));
    }

    /**
     * Takes a received frame as it is.
     */
    public static HexCommand fromByteArray(byte[] frame) {
        // Nothing is checked here, and the caller's array is kept as the frame, not copied.
        HexCommand hc = new HexCommand();
        hc.frame = frame;
        return hc;
    }

    /**
     * CRC16 with preset 0xFFFF and the reflected polynomial 0x8408.
     */
    private static int crc16(byte[] bytes) {
        int crc = 0xffff;
        for (byte b : bytes) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }

    public int length() {
        return frame.length;
    }

    public int size() {
        return frame.length;
    }

    public byte[] toByteArray() {
        return frame;
    }

    /**
     * Index 2 is the command byte, after LEN and COM-ADR.
     */
    public byte controlByte() {
        return frame[2];
    }

    /**
     * STATUS sits at index 3 only in a reply.
     */
    public byte status() {
        return frame[3];
    }

    public boolean hasStatus(byte status) {
        return status() == status;
    }

    /**
     * The bytes between STATUS and the CRC.
     */
    public byte[] protocolData() {
        // A 6-byte reply gives an empty array; a frame shorter than six bytes throws.
        return Arrays.copyOfRange(frame, 4, frame.length - 2);
    }

    public byte at(int index) {
        return frame[index];
    }
}
