package raldemex.rfid;

import raldemex.utils.ByteUtils;

/**
 * A reader's device info: DEV_ID(4), then licence words, which are not read.
 */
public class DeviceInfo {

    private final byte[] dev_id;

    public DeviceInfo(byte[] protocolData) {
        // Bounds are inclusive, so indices 0 to 3 are the four DEV_ID bytes.
        dev_id = ByteUtils.range(0, 3, protocolData);
    }

    @Override
    public String toString() {
        return "DeviceInfo [dev_id=" + ByteUtils.byteArrayToHex(dev_id) + "]";
    }
}
