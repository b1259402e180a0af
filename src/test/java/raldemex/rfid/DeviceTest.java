package raldemex.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import raldemex.exceptions.DriverException;
import raldemex.exceptions.NoTransponder;
import raldemex.exceptions.RFIDException;
import raldemex.utils.LedColor;
import raldemex.utils.LedFrequency;
import raldemex.utils.LedMode;

/**
 * Device against the stand-in reader (stubs/), whose tags Surefire sets in RFID_TAGS.
 */
public class DeviceTest {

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
        assertEquals(96, device.rx_buf);
        assertEquals(64, device.tx_buf);
        try {
            new Device(1);
            fail("no reader at index 1");
        } catch (DriverException expected) {
        }
    }

    @Test
    public void readerInfo() throws RFIDException {
        assertEquals(96, device.firmwareInfo().getRx_buf());
        assertEquals(0, device.getUSBFirmware().getTx_buf());
        assertEquals("DeviceInfo [dev_id=[00, 00, 15, 69]]", device.getDeviceInfo().toString());
    }

    @Test
    public void rfOffHidesTheTagsUntilACPUReset() throws RFIDException {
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
}
