/*
 * Wraps a native RFID reader handle and turns method calls into framed byte commands, both for the
 * reader itself and for ISO 15693 tag operations. Every exchange goes through request: it puts
 * 0xff ahead of the command, sends the frame with requestOut, reads the reply with requestIn, and
 * checks that the reply's control byte matches. hostRequest adds 0xb0 ahead of tag commands before
 * that step. Replies are judged by status code, mostly through mapToException. All calls share the
 * device handle and the rx_buf and tx_buf limits, which construction learns from the RF firmware.
 * close releases the handle.
 */
package raldemex.rfid;

import java.util.Vector;

import raldemex.driver.Driver;
import raldemex.exceptions.AddressException;
import raldemex.exceptions.CommandException;
import raldemex.exceptions.DriverException;
import raldemex.exceptions.ISOError;
import raldemex.exceptions.NoTransponder;
import raldemex.exceptions.RFException;
import raldemex.exceptions.RFIDException;
import raldemex.exceptions.ReplyException;
import raldemex.exceptions.RequestException;
import raldemex.utils.ByteUtils;
import raldemex.utils.LedColor;
import raldemex.utils.LedFrequency;
import raldemex.utils.LedMode;

public class Device {

    // reader commands
    private static final byte RESET_CPU = 0x63;
    private static final byte GET_FIRMWARE_INFO = 0x65;
    private static final byte GET_CONTROLLER_INFO = 0x66;
    private static final byte RESET_RF = 0x69;
    private static final byte SET_RF = 0x6a;
    private static final byte SET_OUTPUT = 0x71;

    // host (ISO 15693) commands
    private static final byte INVENTORY = 0x01;
    private static final byte STAY_QUIET = 0x02;
    private static final byte LOCK_DATABLOCKS = 0x22;
    private static final byte READ_DATABLOCKS = 0x23;
    private static final byte WRITE_DATABLOCKS = 0x24;
    private static final byte SELECT = 0x25;
    private static final byte RESET_TO_READY = 0x26;
    private static final byte GET_SYSTEM_INFO = 0x2b;
    private static final byte GET_MULTIPLE_BLOCK_SECURITY_STATUS = 0x2c;

    // reply status codes
    private static final byte STATUS_OK = 0x00;
    private static final byte NO_TRANSPONDER = 0x01;
    private static final byte RF_ERROR = (byte) 0x83;
    /**
     * COLLISION is handled only inside readTransponders. mapToException has no case for it, so any
     * other caller gets it as a ReplyException with an unknown status.
     */
    private static final byte COLLISION = (byte) 0x94;

    /**
     * Native handle returned by Driver.rfid_open, where 0 means the open failed. Every driver call
     * in this class passes it back.
     */
    private long device;
    /**
     * Upper bound on outgoing frame length, checked by requestOut and by the write methods. The
     * default of 128 only governs the firmware query made during construction; after that the
     * reader's own value replaces it.
     */
    public int rx_buf = 128;
    /**
     * Size of the buffer given to the driver for each reply. The default of 255 is also replaced
     * by the reader's value once construction succeeds.
     */
    public int tx_buf = 255;

    /**
     * Opens the reader at deviceIndex, then asks the RF firmware for its buffer sizes. A
     * DriverException is logged and rethrown without calling close. Any other RFIDException closes
     * the handle before it is rethrown.
     */
    public Device(int deviceIndex) throws RFIDException {
        try {
            device = Driver.rfid_open(deviceIndex);
            if (device == 0)
                throw new DriverException("No RFID device found");
            FirmwareInfo info = getRFFirmware();
            rx_buf = info.getRx_buf();
            tx_buf = info.getTx_buf();
        } catch (DriverException e) {
            System.err.println("Driver exception: " + e.getMessage());
            throw e;
        } catch (RFIDException e) {
            close();
            throw e;
        }
    }

    /**
     * Follows the same sequence as the indexed constructor, using device index 0.
     */
    public Device() throws RFIDException {
        try {
            device = Driver.rfid_open(0);
            if (device == 0)
                throw new DriverException("No RFID device found");
            FirmwareInfo info = getRFFirmware();
            rx_buf = info.getRx_buf();
            tx_buf = info.getTx_buf();
        } catch (DriverException e) {
            System.err.println("Driver exception: " + e.getMessage());
            throw e;
        } catch (RFIDException e) {
            close();
            throw e;
        }
    }

    /**
     * Rejects a frame longer than rx_buf before anything is sent, so the driver never gets an
     * oversized request.
     */
    private void requestOut(HexCommand hc) throws RFIDException {
        if (hc.length() > rx_buf)
            throw new RequestException("sending buffer full (size " + rx_buf + ")");
        byte[] buffer = hc.toByteArray();
        int len = Driver.rfid_requestOUT(device, buffer, buffer.length);
        // A negative count is reported as a driver error. A nonnegative count that differs from
        // the frame length is reported as a short send, so a partial write always raises an
        // exception.
        if (len < 0)
            throw new RequestException("error sending RFID out request");
        if (len != hc.length())
            throw new RequestException("short send");
    }

    /**
     * Reads one reply of at most len bytes into a new buffer and parses it as a HexCommand.
     */
    private HexCommand requestIn(int len) throws RFIDException {
        byte[] buffer = new byte[len];
        int rlen = Driver.rfid_requestIN(device, buffer, len);
        if (rlen == 0)
            throw new RequestException("error sending RFID in request");
        // Negative counts from the driver also fail here, because any count below 3 is rejected as
        // too small.
        if (rlen < 3)
            throw new RequestException("reply too small: " + ByteUtils.byteArrayToHex(buffer));
        // Trims the buffer to the bytes actually received, so unused tail bytes are never parsed
        // into the reply.
        buffer = ByteUtils.range(0, rlen - 1, buffer);
        return HexCommand.fromByteArray(buffer);
    }

    private HexCommand requestIn() throws RFIDException {
        return requestIn(tx_buf);
    }

    private HexCommand request(byte... bytes) throws RFIDException {
        bytes = ByteUtils.cons(0xff, bytes);
        HexCommand hc = new HexCommand(bytes);
        // The control byte is taken from the framed request. A reply whose control byte differs
        // fails with RequestException, which guards against pairing a reply with the wrong
        // command.
        byte hc_type = hc.controlByte();
        requestOut(hc);
        HexCommand reply = requestIn();
        // check control bytes
        if (hc_type != reply.controlByte())
            throw new RequestException("inconsistent type: request: " + ByteUtils.unsignedByteToInt(hc.controlByte()) + " ; reply: " + ByteUtils.unsignedByteToInt(reply.controlByte()));
        return reply;
    }

    /**
     * A tag command therefore reaches the wire as 0xff, 0xb0, then the command bytes.
     */
    private HexCommand hostRequest(byte... bytes) throws RFIDException {
        return request(ByteUtils.cons(0xb0, bytes));
    }

    /**
     * Returns true on status 0x00 and otherwise throws, since mapToException never returns false.
     */
    public boolean resetCPU() throws RFIDException {
        HexCommand reply = request(RESET_CPU);
        return mapToException(reply);
    }

    /**
     * Unlike most methods here, it turns any non-OK status into a ReplyException carrying the
     * status in hex, rather than going through mapToException.
     */
    public FirmwareInfo firmwareInfo() throws RFIDException {
        HexCommand reply = request(GET_FIRMWARE_INFO);
        if (reply.hasStatus(STATUS_OK)) {
            return new FirmwareInfo(reply.protocolData());
        }
        throw new ReplyException("error code: " + ByteUtils.byteToHex(reply.status()));
    }

    /**
     * Both constructors call this method, and its FirmwareInfo supplies the new rx_buf and tx_buf.
     */
    public FirmwareInfo getRFFirmware() throws RFIDException {
        // Sub-command 0x00 asks for RF controller info.
        HexCommand reply = request(GET_CONTROLLER_INFO, (byte) 0x00);
        mapToException(reply);
        return new FirmwareInfo(reply.protocolData());
    }

    /**
     * Sends the same command as getRFFirmware but with sub-command 0x02. The status check throws
     * before any parsing happens.
     */
    public FirmwareInfo getUSBFirmware() throws RFIDException {
        HexCommand reply = request(GET_CONTROLLER_INFO, (byte) 0x02);
        mapToException(reply);
        return new FirmwareInfo(reply.protocolData());
    }

    /**
     * Sends sub-command 0x80 of the same command, and parses the protocol data as a DeviceInfo
     * instead.
     */
    public DeviceInfo getDeviceInfo() throws RFIDException {
        HexCommand reply = request(GET_CONTROLLER_INFO, (byte) 0x80);
        mapToException(reply);
        return new DeviceInfo(reply.protocolData());
    }

    /**
     * Uses a time of 0xffff when no time is given.
     */
    public boolean setOutput(LedMode greenMode, LedFrequency greenFrequency, LedMode redMode, LedFrequency redFrequency) throws RFIDException {
        return setOutput(greenMode, greenFrequency, redMode, redFrequency, 0xffff);
    }

    public boolean setOutput(LedMode greenMode, LedFrequency greenFrequency, LedMode redMode, LedFrequency redFrequency, int time) throws RFIDException {
        // Red occupies bits 2 and up, green the low bits. For example, a red byte of 1 and a green
        // byte of 2 pack to (1 << 2) | 2 = 6. Frequencies are packed the same way on the next
        // line.
        byte os = (byte) ((redMode.toByte() << 2) | (greenMode.toByte()));
        byte osf = (byte) ((redFrequency.toByte() << 2) | (greenFrequency.toByte()));
        byte[] timeA = ByteUtils.timeToA(time);
        byte timeMSB = timeA[0];
        byte timeLSB = timeA[1];
        // Returns false instead of throwing when the status is not OK, unlike the methods that use
        // mapToException.
        HexCommand reply = request(SET_OUTPUT, (byte) 0x00, os, (byte) 0x00, osf, timeMSB, timeLSB, (byte) 0x00, (byte) 0x00);
        return reply.hasStatus(STATUS_OK);
    }

    public boolean colorLed(LedColor color) throws RFIDException {
        return colorLed(color, 0xffff, LedFrequency.ONE);
    }

    public boolean colorLed(LedColor color, int time) throws RFIDException {
        return colorLed(color, time, LedFrequency.ONE);
    }

    /**
     * Frequency ONE selects steady ON; any other frequency makes the lit LEDs FLASH. ORANGE lights
     * green and red together, and OFF darkens both.
     */
    public boolean colorLed(LedColor color, int time, LedFrequency frequency) throws RFIDException {
        LedMode lm = LedMode.FLASH;
        if (frequency == LedFrequency.ONE)
            lm = LedMode.ON;
        switch (color) {
            case OFF:
                return setOutput(LedMode.OFF, frequency, LedMode.OFF, frequency, time);
            case GREEN:
                return setOutput(lm, frequency, LedMode.OFF, frequency, time);
            case ORANGE:
                return setOutput(lm, frequency, lm, frequency, time);
            case RED:
                return setOutput(LedMode.OFF, frequency, lm, frequency, time);
            // Reached only by enum constants not listed above. A null color fails earlier, because
            // switching on a null enum throws NullPointerException.
            default:
                throw new IllegalArgumentException("color unknown");
        }
    }

    public boolean resetRF() throws RFIDException {
        HexCommand reply = request(RESET_RF);
        return mapToException(reply);
    }

    /**
     * Returns true or throws, since the status goes through mapToException.
     */
    public boolean setRF(boolean onoff) throws RFIDException {
        HexCommand reply = request(SET_RF, (byte) (onoff ? 0x01 : 0x00));
        return mapToException(reply);
    }

    /**
     * With with_reset, resetRF runs first and throws unless the reader reports status 0x00, so no
     * inventory is sent after a failed reset.
     */
    public HexCommand inventory(boolean with_reset) throws RFIDException {
        if (with_reset)
            resetRF();
        return hostRequest(INVENTORY, (byte) 0x00);
    }

    public HexCommand inventory() throws RFIDException {
        return inventory(false);
    }

    /**
     * Identical to inventory except for the second byte, 0x01 instead of 0x00.
     */
    public HexCommand inventoryMoreData(boolean with_reset) throws RFIDException {
        if (with_reset)
            resetRF();
        return hostRequest(INVENTORY, (byte) 0x01);
    }

    /**
     * Gathers transponders across repeated inventory passes into one Vector. It stops on
     * NO_TRANSPONDER, on an exception, or on a pass that ends without COLLISION.
     */
    public Vector<Transponder> readTransponders(boolean with_reset) throws RFIDException {
        Vector<Transponder> transponders = new Vector<>();
        try {
            for (boolean more_data = true; more_data;) {
                HexCommand reply;
                if (more_data)
                    reply = inventoryMoreData(with_reset);
                else
                    reply = inventory(with_reset);
                // only the first pass resets RF; later passes fetch the rest of the same inventory
                with_reset = false;
                switch (reply.status()) {
                    case RF_ERROR:
                    case COLLISION:
                    case STATUS_OK:
                        // An RF_ERROR reply is only logged, and its data sets are still parsed
                        // like an OK reply.
                        if (reply.hasStatus(RF_ERROR))
                            System.err.println("communication error occurred");
                        // Byte 4 holds the count of 10-byte records, and the reply must be 7 bytes
                        // plus 10 per record. With 2 records the reply must be 27 bytes; otherwise
                        // a ReplyException ends the whole read.
                        int data_sets = ByteUtils.unsignedByteToInt(reply.at(4));
                        if (reply.size() != 7 + 10 * data_sets)
                            throw new ReplyException("size inconsistency");
                        byte[] data = ByteUtils.range(5, reply.size() - 3, reply.toByteArray());
                        System.err.println("data set: " + ByteUtils.byteArrayToHex(data));
                        for (int i = 0; i < data_sets; i++) {
                            // Each Transponder gets this device and the remaining data, which
                            // starts at its own record. The following line drops those 10 bytes so
                            // the next record comes to the front.
                            transponders.add(new Transponder(this, data));
                            data = ByteUtils.range(10, -1, data);
                        }
                        // a collision means more transponders are waiting to be read
                        more_data = reply.hasStatus(COLLISION);
                        break;
                    // Ends the loop without an exception, so transponders from earlier passes are
                    // still returned.
                    case NO_TRANSPONDER:
                        more_data = false;
                    break;
                    default:
                        // Every status that reaches this branch makes mapToException throw, so the
                        // loop ends with that exception.
                        mapToException(reply);
                }
            }
        } catch (NullPointerException e) {
            System.err.println("NullPointerException occurred, ignoring...");
            e.printStackTrace(System.err);
        }
        return transponders;
    }

    public Vector<Transponder> readTransponders() throws RFIDException {
        return readTransponders(false);
    }

    /**
     * Always resets RF before the inventory. It throws NoTransponder when nothing is found, and
     * otherwise returns the first transponder in the order collected.
     */
    public Transponder first() throws RFIDException {
        Vector<Transponder> tags = readTransponders(true);
        if (tags.size() == 0)
            throw new NoTransponder("no transponders in range");
        return tags.firstElement();
    }

    /**
     * Mode byte 0x01 is followed by the serial's bytes, so only the tag with that serial is
     * addressed.
     */
    public boolean select(Serial serial) throws RFIDException {
        byte[] cmd = ByteUtils.concat(new byte[]{SELECT, 0x01}, serial.toByteArray());
        HexCommand reply = hostRequest(cmd);
        return mapToException(reply);
    }

    public boolean stayQuiet(Serial serial) throws RFIDException {
        byte[] cmd = ByteUtils.concat(new byte[]{STAY_QUIET, 0x01}, serial.toByteArray());
        HexCommand reply = hostRequest(cmd);
        return mapToException(reply);
    }

    /**
     * Sends only the command and mode 0x00, with no serial.
     */
    public boolean resetToReadyNonAddressed() throws RFIDException {
        byte non_addressed_mode = 0x00;
        HexCommand reply = hostRequest(RESET_TO_READY, non_addressed_mode);
        return mapToException(reply);
    }

    public boolean resetToReadySelected() throws RFIDException {
        byte selected_mode = 0x02;
        HexCommand reply = hostRequest(RESET_TO_READY, selected_mode);
        return mapToException(reply);
    }

    /**
     * The frame is the command, mode 0x01, then the serial bytes.
     */
    public boolean resetToReadyAddressed(Serial serial) throws RFIDException {
        byte addressed_mode = 0x01;
        byte[] cmd = ByteUtils.concat(new byte[]{RESET_TO_READY, addressed_mode}, serial.toByteArray());
        HexCommand reply = hostRequest(cmd);
        return mapToException(reply);
    }

    /**
     * Validates the sizes, reverses each block, then sends the command, mode 0x00, start address,
     * block count, block size and the data. Returns true or throws.
     */
    public boolean writeNonAddressed(byte[] data, byte db_adr, int db_n, int db_size) throws RFIDException {
        if (data.length > rx_buf - 8)
            throw new CommandException("send buffer full");
        // Each block costs db_size bytes plus one. With rx_buf 128 and db_size 4, db_n_max = 118 /
        // 5 = 23.
        int db_n_max = (rx_buf - 10) / (db_size + 1);
        if (db_n > db_n_max)
            throw new CommandException("db_n too big, given: " + db_n + ", max: " + db_n_max);
        // A db_size of 0 makes this modulo throw ArithmeticException before anything is sent.
        if (data.length % db_size != 0)
            throw new CommandException("invalid data size (inconsistent with db_size)");

        // reverseEvery works block by block using db_size. The read methods apply the same call to
        // reply data.
        data = ByteUtils.reverseEvery(data, db_size);

        byte non_addressed_mode = 0x00;
        // consTo puts the header ahead of data, so cmd is the whole request.
        byte[] cmd = ByteUtils.consTo(data, WRITE_DATABLOCKS, non_addressed_mode, db_adr, (byte) db_n, (byte) db_size);
        HexCommand reply = hostRequest(cmd);
        return mapToException(reply);
    }

    /**
     * Runs the same checks as writeNonAddressed. The frame is the command, mode 0x01, the serial,
     * address, count, size, then the data.
     */
    public boolean writeAddressed(byte[] data, Serial serial, byte db_adr, int db_n, int db_size) throws RFIDException {
        if (data.length > rx_buf - 8)
            throw new CommandException("send buffer full");
        int db_n_max = (rx_buf - 10) / (db_size + 1);
        if (db_n > db_n_max)
            throw new CommandException("db_n too big, given: " + db_n + ", max: " + db_n_max);
        if (data.length % db_size != 0)
            throw new CommandException("invalid data size (inconsistent with db_size)");

        data = ByteUtils.reverseEvery(data, db_size);

        byte addressed_mode = 0x01;
        byte[] cmd = ByteUtils.consTo(serial.toByteArray(), WRITE_DATABLOCKS, addressed_mode);
        cmd = ByteUtils.appendTo(cmd, db_adr, (byte) db_n, (byte) db_size);
        HexCommand reply = hostRequest(ByteUtils.concat(cmd, data));
        return mapToException(reply);
    }

    /**
     * Matches writeNonAddressed except for mode byte 0x02.
     */
    public boolean writeSelected(byte[] data, byte db_adr, int db_n, int db_size) throws RFIDException {
        if (data.length > rx_buf - 8)
            throw new CommandException("send buffer full");
        int db_n_max = (rx_buf - 10) / (db_size + 1);
        if (db_n > db_n_max)
            throw new CommandException("db_n too big, given: " + db_n + ", max: " + db_n_max);
        if (data.length % db_size != 0)
            throw new CommandException("invalid data size (inconsistent with db_size)");

        data = ByteUtils.reverseEvery(data, db_size);

        byte selected_mode = 0x02;
        byte[] cmd = ByteUtils.consTo(data, WRITE_DATABLOCKS, selected_mode, db_adr, (byte) db_n, (byte) db_size);
        HexCommand reply = hostRequest(cmd);
        return mapToException(reply);
    }

    /**
     * Requests db_n blocks from db_adr and returns their bytes, block-reversed, followed by the
     * block count and block size from the reply.
     */
    public byte[] readNonAddressed(byte db_adr, int db_n) throws RFIDException {
        byte non_addressed_mode = 0x00;
        byte[] cmd = new byte[]{READ_DATABLOCKS, non_addressed_mode, db_adr, (byte) db_n};
        HexCommand reply = hostRequest(cmd);
        switch (reply.status()) {
            case STATUS_OK:
                byte[] pd = reply.protocolData();
                if (pd.length < 2)
                    throw new ReplyException("protocol data too small");

                // The first two protocol bytes give the block count and block size the tag
                // actually returned, which may differ from what was requested.
                int rdb_n = ByteUtils.unsignedByteToInt(pd[0]);
                int rdb_size = ByteUtils.unsignedByteToInt(pd[1]);

                pd = ByteUtils.range(2, -1, pd);

                // Each block carries one extra leading byte. For 2 blocks of 4 bytes, 10 bytes
                // must follow the header.
                if (pd.length != rdb_n * (rdb_size + 1))
                    throw new ReplyException("block size inconsistency");

                byte[] data = new byte[rdb_n * rdb_size];
                for (int i = 0; i < rdb_n; i++) {
                    int offset = i * rdb_size;
                    // The source offset skips that leading byte. With rdb_size 4, block 0 comes
                    // from bytes 1–4 and block 1 from bytes 6–9.
                    System.arraycopy(pd, offset + i + 1, data, offset, rdb_size);
                }
                data = ByteUtils.reverseEvery(data, rdb_size);

                return ByteUtils.appendTo(data, (byte) rdb_n, (byte) rdb_size);
            default:
                // Every non-OK status throws here, so a failed read never returns normally.
                mapToException(reply);
        }
        return new byte[0];
    }

    /**
     * Parses the reply exactly as readNonAddressed does. Only the request differs: the serial is
     * inserted between the mode byte 0x01 and the address.
     */
    public byte[] readAddressed(Serial serial, byte db_adr, int db_n) throws RFIDException {
        byte addressed_mode = 0x01;
        byte[] cmd = new byte[]{READ_DATABLOCKS, addressed_mode};
        cmd = ByteUtils.concat(cmd, serial.toByteArray());
        cmd = ByteUtils.appendTo(cmd, db_adr, (byte) db_n);
        HexCommand reply = hostRequest(cmd);
        switch (reply.status()) {
            case STATUS_OK:
                byte[] pd = reply.protocolData();
                if (pd.length < 2)
                    throw new ReplyException("protocol data too small");

                int rdb_n = ByteUtils.unsignedByteToInt(pd[0]);
                int rdb_size = ByteUtils.unsignedByteToInt(pd[1]);

                pd = ByteUtils.range(2, -1, pd);

                if (pd.length != rdb_n * (rdb_size + 1))
                    throw new ReplyException("block size inconsistency");

                byte[] data = new byte[rdb_n * rdb_size];
                for (int i = 0; i < rdb_n; i++) {
                    int offset = i * rdb_size;
                    System.arraycopy(pd, offset + i + 1, data, offset, rdb_size);
                }
                data = ByteUtils.reverseEvery(data, rdb_size);

                return ByteUtils.appendTo(data, (byte) rdb_n, (byte) rdb_size);
            default:
                mapToException(reply);
        }
        return new byte[0];
    }

    /**
     * Matches readNonAddressed except for mode byte 0x02.
     */
    public byte[] readSelected(byte db_adr, int db_n) throws RFIDException {
        byte selected_mode = 0x02;
        byte[] cmd = new byte[]{READ_DATABLOCKS, selected_mode, db_adr, (byte) db_n};
        HexCommand reply = hostRequest(cmd);
        switch (reply.status()) {
            case STATUS_OK:
                byte[] pd = reply.protocolData();
                if (pd.length < 2)
                    throw new ReplyException("protocol data too small");

                int rdb_n = ByteUtils.unsignedByteToInt(pd[0]);
                int rdb_size = ByteUtils.unsignedByteToInt(pd[1]);
                pd = ByteUtils.range(2, -1, pd);

                if (pd.length != rdb_n * (rdb_size + 1))
                    throw new ReplyException("block size inconsistency");

                byte[] data = new byte[rdb_n * rdb_size];
                for (int i = 0; i < rdb_n; i++) {
                    int offset = i * rdb_size;
                    System.arraycopy(pd, offset + i + 1, data, offset, rdb_size);
                }
                data = ByteUtils.reverseEvery(data, rdb_size);

                return ByteUtils.appendTo(data, (byte) rdb_n, (byte) rdb_size);
            default:
                mapToException(reply);
        }
        return new byte[0];
    }

    /**
     * Sends the start address and block count with mode 0x00. Returns true or throws.
     */
    public boolean lockNonAddressed(byte db_adr, int db_n) throws RFIDException {
        byte non_addressed_mode = 0x00;
        byte[] cmd = new byte[]{LOCK_DATABLOCKS, non_addressed_mode, db_adr, (byte) db_n};
        HexCommand reply = hostRequest(cmd);
        return mapToException(reply);
    }

    /**
     * The frame is the command, mode 0x01, the serial, the address and the count.
     */
    public boolean lockAddressed(Serial serial, byte db_adr, int db_n) throws RFIDException {
        byte addressed_mode = 0x01;
        byte[] cmd = new byte[]{LOCK_DATABLOCKS, addressed_mode};
        cmd = ByteUtils.concat(cmd, serial.toByteArray());
        HexCommand reply = hostRequest(ByteUtils.appendTo(cmd, db_adr, (byte) db_n));
        return mapToException(reply);
    }

    /**
     * Matches lockNonAddressed except for mode byte 0x02.
     */
    public boolean lockSelected(byte db_adr, int db_n) throws RFIDException {
        byte selected_mode = 0x02;
        byte[] cmd = new byte[]{LOCK_DATABLOCKS, selected_mode, db_adr, (byte) db_n};
        HexCommand reply = hostRequest(cmd);
        return mapToException(reply);
    }

    /**
     * Returns the raw reply without checking its status, so the caller must inspect it.
     */
    public HexCommand getSystemInfoNonAddressed() throws RFIDException {
        byte non_addressed_mode = 0x00;
        return hostRequest(GET_SYSTEM_INFO, non_addressed_mode);
    }

    /**
     * The serial follows the command and mode 0x01; as with the other system-info calls, the
     * status is not checked.
     */
    public HexCommand getSystemInfoAddressed(Serial serial) throws RFIDException {
        byte addressed_mode = 0x01;
        return hostRequest(ByteUtils.consTo(serial.toByteArray(), GET_SYSTEM_INFO, addressed_mode));
    }

    /**
     * Mode 0x02 form; the raw reply is returned unchecked.
     */
    public HexCommand getSystemInfoSelected() throws RFIDException {
        byte selected_mode = 0x02;
        return hostRequest(GET_SYSTEM_INFO, selected_mode);
    }

    /**
     * Sends no block range. The protocol data is returned only after a status of 0x00, since any
     * other status throws first.
     */
    public byte[] securityStatusNonAddressed() throws RFIDException {
        byte non_addressed_mode = 0x00;
        HexCommand reply = hostRequest(GET_MULTIPLE_BLOCK_SECURITY_STATUS, non_addressed_mode);
        mapToException(reply);
        return reply.protocolData();
    }

    /**
     * Inserts the serial after mode 0x01, and the reply is checked the same way.
     */
    public byte[] securityStatusAddressed(Serial serial) throws RFIDException {
        byte addressed_mode = 0x01;
        HexCommand reply = hostRequest(ByteUtils.consTo(serial.toByteArray(), GET_MULTIPLE_BLOCK_SECURITY_STATUS, addressed_mode));
        mapToException(reply);
        return reply.protocolData();
    }

    /**
     * Mode 0x02 form of the same status request.
     */
    public byte[] securityStatusSelected() throws RFIDException {
        byte selected_mode = 0x02;
        HexCommand reply = hostRequest(GET_MULTIPLE_BLOCK_SECURITY_STATUS, selected_mode);
        mapToException(reply);
        return reply.protocolData();
    }

    public void writeAFI() {
    }

    public void lockAFI() {
    }

    public void writeDSFI() {
    }

    public void lockDSFI() {
    }

    public void readConfigBlock() {
    }

    public void writeConfigBlock() {
    }

    /**
     * Returns true only for status 0x00; every other status throws a subtype of RFIDException. For
     * 0x95 the message quotes protocol data byte 1 as the block.
     */
    private boolean mapToException(HexCommand reply) throws RFIDException {
        switch (reply.status()) {
            case STATUS_OK:
                return true;
            case RF_ERROR:
                throw new RFException("error in RF communication");
            case NO_TRANSPONDER:
                throw new NoTransponder("no transponder found");

            case (byte) 0x95: // ISO 15693 error
                throw new ISOError("ISO 15693 error at block: " + ByteUtils.byteToHex(reply.protocolData()[1]));
            case 0x04: // tags out of range
                throw new AddressException("out of range");
            default:
                throw new ReplyException("error with unknown status: " + ByteUtils.unsignedByteToInt(reply.status()));
        }
    }

    /**
     * Hands the handle back to the driver. The constructors call this when their firmware query
     * fails.
     */
    public void close() {
        Driver.rfid_close(device);
    }
}
