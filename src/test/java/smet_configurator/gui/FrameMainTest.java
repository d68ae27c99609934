/*
 * Drives the full connect-and-send path of FrameMain over TcpLayer, with a thread playing the
 * device on a loopback ServerSocket.
 */
package smet_configurator.gui;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import smet_configurator.TcpLayer;
import smet_configurator.mdo.Device;

public class FrameMainTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test(timeout = 20000)
    public void connectThenSendShowsTheReplyInTheLog() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread device = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Skips the five-byte marker, then reads the length and that many bytes,
                    // payload plus checksum, without checking them.
                    in.readFully(new byte[5]);
                    in.readFully(new byte[in.readInt()]);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // Length 5 covers "pong" and its checksum, so readData returns "pong".
                    out.write(new byte[] {0, 'j', 'a', 'v', 'a', 0, 0, 0, 5, 'p', 'o', 'n', 'g', (byte) Device.CRC("pong".getBytes())});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            device.start();

            FrameMain[] frame = new FrameMain[1];
            // All steps run in one task on the event thread; doClick runs the listeners at once,
            // so connect and send, including the wait for the reply, are done when invokeAndWait
            // returns.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    frame[0] = new FrameMain(new TcpLayer());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // The box is editable under TcpLayer, so connect reads the address from its
                // editor.
                frame[0].comboPort.getEditor().setItem("127.0.0.1:" + server.getLocalPort());
                frame[0].buttonConnect.doClick();
                frame[0].fieldData.setText("ping");
                frame[0].buttonSend.doClick();
            });
            String log = frame[0].areaLog.getText();
            assertTrue(log, log.contains("> ping\n< pong\n"));
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }
}
