/*
 * Tests Device end to end. open builds a fresh Device before each test and close releases it
 * afterwards. Helpers turn inventories into hex serial lists, pick a tag by position, and check
 * that no tag is selected. The tests cover the info queries, RF and CPU resets, LEDs, quiet and
 * ready states, block write, read and lock in all three addressing modes, and system info.
 */
package raldemex.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import raldemex.exceptions.CommandException;
import raldemex.exceptions.DriverException;
import raldemex.exceptions.ISOError;
import raldemex.exceptions.NoTransponder;
import raldemex.exceptions.RFIDException;
import raldemex.utils.ByteUtils;
import raldemex.utils.LedColor;
import raldemex.utils.LedFrequency;
import raldemex.utils.LedMode;

/**
 * Device against the stand-in reader (stubs/), whose tags Surefire sets in RFID_TAGS.
 */
public class DeviceTest {

    /**
     * These are the expected UIDs in inventory order, written in lowercase hex as
     * BigInteger.toString(16) gives them.
     */
    private static final String[] TAGS = { "e004010000000001", "e004010000000002", "e004010000000003",
            "e004010000000004", "e004010000000005", "e004010000000006", "e004010000000007" };

    private Device device;

    @Before
    public void open() throws RFIDException {
        device = new Device();
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void openingTakesTheReadersBufferSizesAndAMissingReaderThrows() throws RFIDException {
        // These are the same 96 that firmwareInfo reports, so opening takes the buffer sizes from
        // the reader.
        assertEquals(96, device.rx_buf);
        assertEquals(64, device.tx_buf);
        try {
            // There is no reader at index 1, so the constructor throws DriverException.
            new Device(1);
            fail("no reader at index 1");
        } catch (DriverException expected) {
        }
    }

    @Test
    public void readerInfo() throws RFIDException {
        assertEquals(96, device.firmwareInfo().getRx_buf());
        // The USB firmware reply gives TX-BUF as 0, unlike the controller's 64.
        assertEquals(0, device.getUSBFirmware().getTx_buf());
        assertEquals("DeviceInfo [dev_id=[00, 00, 15, 69]]", device.getDeviceInfo().toString());
    }

    @Test
    public void rfOffHidesTheTagsUntilACPUReset() throws RFIDException {
        // With RF off, an RF reset does not bring the tags back; only resetCPU does, after which
        // first finds a tag again.
        assertTrue(device.setRF(false));
        assertTrue(device.resetRF());
        try {
            device.first();
            fail("RF is off");
        } catch (NoTransponder expected) {
        }
        assertTrue(device.resetCPU());
        device.first();
    }

    @Test
    public void leds() throws RFIDException {
        assertTrue(device.colorLed(LedColor.ORANGE, 10, LedFrequency.TWO));
        assertTrue(device.setOutput(LedMode.FLASH, LedFrequency.EIGHT, LedMode.OFF, LedFrequency.ONE));
    }

    /**
     * Maps each tag of an inventory, in the reader's order, to its hex serial so the list can be
     * compared with TAGS.
     */
    private List<String> inventory() throws RFIDException {
        List<String> serials = new ArrayList<>();
        for (Transponder t : device.readTransponders())
            serials.add(t.getSerial().toInteger().toString(16));
        return serials;
    }

    private Serial tag(int i) throws RFIDException {
        // Returns the serial at position i of an inventory taken with readTransponders(true).
        return device.readTransponders(true).get(i).getSerial();
    }

    private void assertNoneSelected() throws RFIDException {
        try {
            // A read in selected mode finds no tag when none is selected, and so throws
            // NoTransponder.
            device.readSelected((byte) 0, 1);
            fail("no tag is selected");
        } catch (NoTransponder expected) {
        }
    }

    @Test
    public void inventoryGivesEveryTagInOrderAcrossAMoreDataReply() throws RFIDException {
        // The list must match TAGS in order, even though, as the test name says, it arrives across
        // a more-data reply.
        assertEquals(List.of(TAGS), inventory());
        assertEquals(TAGS[0], device.first().getSerial().toInteger().toString(16));
    }

    @Test
    public void stayQuietHidesATagAndResetToReadyBringsItBack() throws RFIDException {
        // Taken before stayQuiet, while tag 0 still answers the inventory.
        Serial first = tag(0);
        assertTrue(device.select(tag(1)));
        assertTrue(device.stayQuiet(first));
        // The quiet tag 0 drops out, leaving TAGS[1] to TAGS[6].
        assertEquals(List.of(TAGS).subList(1, 7), inventory());
        // non-addressed: the first tag that is not quiet, the selected one
        assertTrue(device.resetToReadyNonAddressed());
        // After that reset, no tag is selected any more.
        assertNoneSelected();
        assertTrue(device.resetToReadyAddressed(first));
        // The addressed reset wakes the quiet tag, so all seven tags are listed again.
        assertEquals(List.of(TAGS), inventory());
        assertTrue(device.select(first));
        assertTrue(device.resetToReadySelected());
        assertNoneSelected();
    }

    @Test
    public void aWriteThenAReadOfTheSameBlocksGivesTheDataBack() throws RFIDException {
        byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8 };
        assertTrue(device.writeNonAddressed(data, (byte) 0, 2, 4));
        // The non-addressed write reached tag 0. The read gives back the eight written bytes
        // followed by 2 and 4, the count and size passed to the write.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 2, 4 }, device.readAddressed(tag(0), (byte) 0, 2));
        assertTrue(device.writeAddressed(data, tag(1), (byte) 3, 2, 4));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 2, 4 }, device.readAddressed(tag(1), (byte) 3, 2));
        // Block 3 of tag 0 was never written, so it reads as four zero bytes, then 1 and 4 for the
        // one block of size 4.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 4 }, device.readNonAddressed((byte) 3, 1));
        assertTrue(device.select(tag(2)));
        // Writes two blocks starting at block 26 on the selected third tag.
        assertTrue(device.writeSelected(data, (byte) 26, 2, 4));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 2, 4 }, device.readSelected((byte) 26, 2));
    }

    @Test
    public void aLockedBlockShowsInTheSecurityStatusAndRefusesAWrite() throws RFIDException {
        assertTrue(device.lockNonAddressed((byte) 1, 1));
        assertTrue(device.lockAddressed(tag(1), (byte) 2, 1));
        assertTrue(device.select(tag(2)));
        assertTrue(device.lockSelected((byte) 3, 1));
        // Of the first five bytes, the 28 is the same in all three replies, and byte k+1 is block
        // k. Each mode's lock shows at its own block on its own tag: block 1, 2 or 3.
        assertArrayEquals(new byte[] { 28, 0, 1, 0, 0 }, ByteUtils.range(0, 4, device.securityStatusNonAddressed()));
        assertArrayEquals(new byte[] { 28, 0, 0, 1, 0 }, ByteUtils.range(0, 4, device.securityStatusAddressed(tag(1))));
        assertArrayEquals(new byte[] { 28, 0, 0, 0, 1 }, ByteUtils.range(0, 4, device.securityStatusSelected()));
        try {
            // Block 3 of the selected tag was locked above, so the tag's ISO error surfaces as
            // ISOError.
            device.writeSelected(new byte[4], (byte) 3, 1, 4);
            fail("block 3 is locked");
        } catch (ISOError expected) {
        }
        assertTrue(device.setRF(false));
        try {
            // With RF off no tag answers, so the call throws NoTransponder rather than ISOError.
            device.securityStatusNonAddressed();
            fail("RF is off: no tag answers");
        } catch (NoTransponder expected) {
        }
    }

    @Test
    public void systemInfoCarriesTheTagsUid() throws RFIDException {
        Serial second = tag(1);
        // Bytes 1 to 8 of the system info's protocol data are the UID in the same order Serial
        // keeps; the non-addressed query reached tag 0.
        assertArrayEquals(tag(0).toByteArray(), ByteUtils.range(1, 8, device.getSystemInfoNonAddressed().protocolData()));
        assertArrayEquals(second.toByteArray(), ByteUtils.range(1, 8, device.getSystemInfoAddressed(second).protocolData()));
        assertTrue(device.select(second));
        assertArrayEquals(second.toByteArray(), ByteUtils.range(1, 8, device.getSystemInfoSelected().protocolData()));
    }

    @Test(expected = CommandException.class)
    public void aWriteThatDoesNotFillWholeBlocksThrows() throws RFIDException {
        // Three bytes cannot fill one 4-byte block, so the write throws CommandException.
        device.writeNonAddressed(new byte[] { 1, 2, 3 }, (byte) 0, 1, 4);
    }
}
