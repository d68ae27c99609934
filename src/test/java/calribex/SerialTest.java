/*
 * The pty pair and both device streams are created once for the class and shared, so each test
 * must leave no unread bytes on either side. A fresh RsLayer is opened on the port before each
 * test and closed after it. The writeData and readData tests use the same framing as TcpLayer. The
 * comm tests drive layer.rs directly and see a bare four-byte length prefix with no marker or
 * checksum.
 */
package calribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import smet_configurator.Factory;
import smet_configurator.SmetException;
import smet_configurator.TcpLayerTest;
import smet_configurator.mdo.Device;

/**
 * RsLayer and Comm over a pty pair from socat: the program opens one end, the test reads and
 * writes the other as a plain file.
 */
public class SerialTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static Process socat;
    static String port;
    static FileInputStream deviceIn;
    static FileOutputStream deviceOut;

    RsLayer layer;

    @BeforeClass
    public static void startPtyPair() throws Exception {
        // socat links ttyA and ttyB, so whatever is written to one end is read from the other.
        port = new File(folder.getRoot(), "ttyA").getPath();
        File other = new File(folder.getRoot(), "ttyB");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + other).start();
        // Waits up to 100 times 50 ms, five seconds in all, for socat to create both links.
        for (int i = 0; i < 100 && !(new File(port).exists() && other.exists()); i++) {
            Thread.sleep(50);
        }
        deviceIn = new FileInputStream(other);
        deviceOut = new FileOutputStream(other);
        // Adds the link path to the serial ports that RXTX looks at.
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
        System.setProperty("user.home", folder.getRoot().getPath());
        // Starts from empty settings, because no file exists yet in the new home folder.
        Factory.loadProperties();
    }

    @AfterClass
    public static void stopPtyPair() throws IOException {
        deviceIn.close();
        deviceOut.close();
        socat.destroy();
    }

    @Before
    public void open() throws SmetException {
        layer = new RsLayer();
        layer.init(Collections.<String, Object>singletonMap("comName", port));
    }

    @After
    public void close() {
        layer.close();
    }

    @Test
    public void listsThePortsAndRemembersTheOneOpened() throws Exception {
        Factory.loadProperties();
        // The open in the @Before method stored the port as "smet.rs" in the settings file.
        assertEquals(port, Factory.getUserProperties().getProperty("smet.rs"));
        layer.close(); // an open port is not listed
        JComboBox<String> box = new JComboBox<String>();
        layer.init(Collections.<String, Object>singletonMap("initComboBox", box));
        // The remembered port comes back as the box's selection.
        assertEquals(port, box.getSelectedItem());
    }

    @Test
    public void missingPortShowsADialogAndThrows() throws Exception {
        // The error dialog is modal and would block init forever; the closer thread dismisses it.
        Thread closer = TcpLayerTest.closeDialogSoon();
        try {
            new RsLayer().init(Collections.<String, Object>singletonMap("comName", port + "X"));
            fail("opened a missing port");
        } catch (SmetException expected) {
        }
        // A closer still running after five seconds never found a dialog.
        closer.join(5000);
        assertFalse("no error dialog", closer.isAlive());
    }

    @Test(timeout = 10000)
    public void writeDataPutsMarkerLengthPayloadAndChecksumOnTheLine() throws Exception {
        layer.writeData("hi".getBytes());
        // Length 3 counts the two payload bytes plus the checksum.
        byte[] expected = {0, 'J', 'A', 'V', 'A', 0, 0, 0, 3, 'h', 'i', (byte) Device.CRC("hi".getBytes())};
        assertArrayEquals(expected, readDevice(expected.length));
    }

    @Test(timeout = 10000)
    public void readDataSkipsToTheMarkerAndChecksTheChecksum() throws Exception {
        byte crc = (byte) Device.CRC("ok".getBytes());
        // The leading 'x' 0 'j' 'x' is noise: the marker search drops it and succeeds from the
        // second zero.
        deviceOut.write(new byte[] {'x', 0, 'j', 'x', 0, 'j', 'a', 'v', 'a', 0, 0, 0, 3, 'o', 'k', crc});
        assertArrayEquals("ok".getBytes(), layer.readData());

        // The capital 'K' changes the payload, so the checksum made for "ok" no longer matches.
        deviceOut.write(new byte[] {0, 'j', 'a', 'v', 'a', 0, 0, 0, 3, 'o', 'K', crc});
        try {
            layer.readData();
            fail("took a corrupted packet");
        } catch (IOException e) {
            assertEquals("CRC error", e.getMessage());
        }

        // 256 bytes with no zero use up every marker attempt at one byte each.
        byte[] noMarker = new byte[256];
        Arrays.fill(noMarker, (byte) 'x');
        deviceOut.write(noMarker);
        try {
            layer.readData();
            fail("read without a marker");
        } catch (IOException e) {
            assertEquals("invalide header", e.getMessage());
        }
    }

    @Test(timeout = 10000)
    public void waitForDataTellsWhetherDataCame() throws Exception {
        // Nothing is on the line yet, so the wait times out after 200 ms.
        assertFalse(layer.waitForData(1, 200));
        deviceOut.write(1);
        assertTrue(layer.waitForData(1, 2000));
        // Reads the byte back so that it does not reach the next test.
        layer.rs.recData(1);
    }

    @Test(timeout = 10000)
    public void commLittleEndianPrefixBothWays() throws Exception {
        // In little-endian, the prefix for a one-byte payload is 01 00 00 00.
        layer.rs.setEndianHeader(Comm.LITTLE_ENDIAN);
        layer.rs.sendData(new byte[] {7});
        assertArrayEquals(new byte[] {1, 0, 0, 0, 7}, readDevice(5));
        // Read little-endian, 02 01 00 00 is 2 + 256 = 258, the number of zero bytes that follow.
        deviceOut.write(new byte[] {2, 1, 0, 0});
        deviceOut.write(new byte[258]);
        assertEquals(258, layer.rs.recData().length);
    }

    @Test(timeout = 10000)
    public void commRejectsABadLengthAndTimesOut() throws Exception {
        // Taken big-endian, as the fail message expects, the first prefix is 65536 and the second
        // has its sign bit set; no payload follows either one.
        for (byte[] prefix : new byte[][] {{0, 1, 0, 0}, {(byte) 0x80, 0, 0, 0}}) {
            deviceOut.write(prefix);
            try {
                layer.rs.recData();
                fail("took a length over 65535");
            } catch (IOException e) {
                assertTrue(e.getMessage().startsWith("Packed length error"));
            }
        }
        // A 300 ms timeout makes the silent line fail fast instead of running into the test's
        // timeout.
        layer.rs.setTimeout(300);
        try {
            layer.rs.recData(1);
            fail("read from a silent line");
        } catch (IOException e) {
            assertEquals("Read timed out", e.getMessage());
        }
    }

    private static byte[] readDevice(int length) throws IOException {
        byte[] data = new byte[length];
        // read may return fewer bytes than asked for, so this loops until the count is reached.
        for (int n = 0; n < length; ) {
            n += deviceIn.read(data, n, length - n);
        }
        return data;
    }
}
