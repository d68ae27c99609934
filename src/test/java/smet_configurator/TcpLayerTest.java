/*
 * Tests TcpLayer against a loopback ServerSocket that plays the device, and the error path on an
 * address nothing listens on. closeDialogSoon, shared with SerialTest, dismisses the modal error
 * dialog as a user would, so that init can return and throw.
 */
package smet_configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import smet_configurator.mdo.Device;

public class TcpLayerTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test(timeout = 10000)
    public void roundTripAndAddressRemembered() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        // Port 0 picks a free port, and a backlog of one lets init connect before accept is
        // called.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String address = "127.0.0.1:" + server.getLocalPort();
            TcpLayer layer = new TcpLayer();
            layer.init(Collections.<String, Object>singletonMap("comName", address));
            try (Socket device = server.accept()) {
                layer.writeData("hi".getBytes());
                // Five marker bytes, four length bytes, two payload bytes and the checksum make
                // 12.
                byte[] wire = new byte[12];
                new DataInputStream(device.getInputStream()).readFully(wire);
                assertArrayEquals(new byte[] {0, 'J', 'A', 'V', 'A', 0, 0, 0, 3, 'h', 'i', (byte) Device.CRC("hi".getBytes())}, wire);

                byte crc = (byte) Device.CRC("ok".getBytes());
                // The stray 'x' before the marker checks that readData skips to it; all 13 bytes
                // are awaited before reading.
                device.getOutputStream().write(new byte[] {'x', 0, 'j', 'a', 'v', 'a', 0, 0, 0, 3, 'o', 'k', crc});
                assertTrue(layer.waitForData(13, 2000));
                assertArrayEquals("ok".getBytes(), layer.readData());
                device.getOutputStream().write(new byte[] {0, 'j', 'a', 'v', 'a', 0, 0, 0, 3, 'o', 'K', crc});
                try {
                    layer.readData();
                    fail("took a corrupted packet");
                } catch (IOException e) {
                    assertEquals("CRC error", e.getMessage());
                }
            }
            layer.close();
            // Reloading from the file shows the address was written out, not just kept in memory.
            Factory.loadProperties();
            assertEquals(address, Factory.getUserProperties().getProperty("smet.ip"));
        }
    }

    @Test(timeout = 10000)
    public void unreachableAddressShowsADialogAndThrows() throws Exception {
        int port;
        // Opening and closing a server socket gives a free port that then refuses connections.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Thread closer = closeDialogSoon();
        try {
            new TcpLayer().init(Collections.<String, Object>singletonMap("comName", "127.0.0.1:" + port));
            fail("connected to a closed port");
        } catch (SmetException expected) {
        }
        // If the thread is still running after five seconds, no dialog ever appeared.
        closer.join(5000);
        assertFalse("no error dialog", closer.isAlive());
    }

    /**
     * Closes the next error dialog that shows, as a user presses OK.
     */
    public static Thread closeDialogSoon() {
        // Polls every 50 ms for any showing JDialog and disposes the first one found, which ends
        // the modal wait in showMessageDialog.
        Thread closer = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        w.dispose();
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, the thread does not keep the JVM running when no dialog comes.
        closer.setDaemon(true);
        closer.start();
        return closer;
    }
}
