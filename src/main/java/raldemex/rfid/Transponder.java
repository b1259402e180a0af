package raldemex.rfid;

import raldemex.utils.ByteUtils;

/**
 * A tag found by an inventory, built from its data set: TR-TYPE, DSFID, UID(8).
 */
public class Transponder {

    private final Serial serial;

    public Transponder(Device device, byte[] dataSets) {
        // Inclusive bounds: bytes 2 to 9 are the eight UID bytes after TR-TYPE and DSFID.
        serial = new Serial(ByteUtils.range(2, 9, dataSets));
    }

    public Serial getSerial() {
        return serial;
    }
}
