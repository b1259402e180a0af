package raldemex.rfid;

import raldemex.utils.ByteUtils;

/**
 * A tag found by an inventory, built from its data set: TR-TYPE, DSFID, UID(8).
 */
public class Transponder {

    private final Device device;
    private final Serial serial;

    public Transponder(Device device, byte[] dataSets) {
        this.device = device;
        serial = new Serial(ByteUtils.range(2, 9, dataSets));
    }

    public Serial getSerial() {
        return serial;
    }
}
