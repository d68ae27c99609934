/*
 * Carries device packets over a TCP socket in the same framing the serial tests expect. init has
 * two modes. With a combo box, it makes the box editable and preselects the saved "smet.ip"
 * address. With a "host:port" string, it connects and stores that address. The streams opened on
 * connecting are used by availableToRead, readData, writeData and waitForData, so those need a
 * successful connecting init first. writeData sends the uppercase marker, while readData, through
 * synchronize, looks for the lowercase one.
 */
package smet_configurator;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import smet_configurator.mdo.Device;

/**
 * TCP transport to a "host:port" address. The bytes on the wire are those of the serial
 * transport: a marker, a big-endian length prefix, the payload and one checksum byte.
 */
public class TcpLayer implements CommunicatorLayer {

    /**
     * Null until init connects; closing the socket in close also ends both streams.
     */
    Socket socket;
    DataInputStream in;
    DataOutputStream out;

    @Override
    public void init(Map<String, Object> configuration) throws SmetException {
        JComboBox box = (JComboBox) configuration.get("initComboBox");

        if (box != null) {
            box.setEditable(true);
            String ip = Factory.getUserProperties().getProperty("smet.ip");
            if (ip != null) {
                box.setSelectedItem(ip);
            }
        } else {

            String ip = (String) configuration.get("comName");
            try {
                if (ip == null) {
                    throw new IOException("no select address");
                }
                int colon = ip.lastIndexOf(':');
                if (colon < 0) {
                    throw new IOException("no port in " + ip);
                }
                // A non-numeric or out-of-range port raises an IllegalArgumentException, which is
                // caught below with the connection errors.
                socket = new Socket(ip.substring(0, colon), Integer.parseInt(ip.substring(colon + 1)));
                // Reads then block at most one second; a silent line ends readData with a
                // SocketTimeoutException, which is an IOException.
                socket.setSoTimeout(1000);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                // Saved only once the connection is open, so a failed address never replaces the
                // remembered one.
                Factory.getUserProperties().put("smet.ip", ip);
                Factory.storeProperties();
            } catch (IOException | IllegalArgumentException e) {
                String str;
                if (ip != null) {
                    str = String.format("%s nie odpowiada.\n%s", ip, e.getMessage());
                } else {
                    str = "Nie podano adresu.\n" + e.getMessage();
                }
                // The modal dialog blocks this thread until dismissed, and only then is the
                // exception thrown, so callers need not show one themselves.
                JOptionPane.showMessageDialog(Factory.getPanelMain(), str, "B\u0142\u0105d po\u0142\u0105czenia", JOptionPane.ERROR_MESSAGE);
                throw new SmetException(e.getMessage(), e);
            }
        }
    }

    @Override
    public int availableToRead() throws IOException {
        return in.available();
    }

    @Override
    public byte[] readData() throws IOException {
        synchronize();
        // Read big-endian, so 00 00 00 03 gives 3: two payload bytes and the checksum.
        int length = in.readInt();
        if (length < 0 || length > 0xFFFF) {
            throw new IOException("Packed length error: " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        // The last byte is the checksum.
        byte[] payload = Arrays.copyOf(data, data.length - 1);
        // Only the low eight bits of Device.CRC over the payload are compared; the marker and
        // length are not covered.
        if (data[data.length - 1] != (byte) Device.CRC(payload)) {
            throw new IOException("CRC error");
        }
        return payload;
    }

    @Override
    public boolean writeData(byte[] data) throws IOException {
        // The buffered stream holds all parts until flush, so for "hi" the line gets 00 'J' 'A'
        // 'V' 'A' 00 00 00 03 'h' 'i' and the CRC byte in one go.
        out.write(new byte[] {0, 'J', 'A', 'V', 'A'});
        out.writeInt(data.length + 1);
        out.write(data);
        out.write((byte) Device.CRC(data));
        out.flush();
        return true;
    }

    @Override
    public boolean waitForData(int minAvailableBytes, int timeoutMilis) throws IOException, InterruptedException {
        // Polls every 10 ms, and a timeout of zero or less returns false without checking. True
        // only means enough bytes are buffered, not that a whole packet has arrived.
        long timestampEnd = System.currentTimeMillis() + timeoutMilis;
        while (System.currentTimeMillis() < timestampEnd) {
            if (in.available() >= minAvailableBytes) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Override
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(TcpLayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    // Skips to the marker as RsLayer does: a mismatch restarts it, from its second byte when the
    // mismatched byte is its first, 256 attempts at most.
    private void synchronize() throws IOException {
        // For example, with 00 00 'j' 'a' 'v' 'a' the second zero mismatches 'j' at index 1, so
        // the next attempt starts at index 1 and matches the rest.
        byte[] header = {0, 'j', 'a', 'v', 'a'};
        int start = 0;
        // An attempt can consume just one byte, so 256 bytes with no zero among them end in the
        // exception below.
        for (int k = 0; k < 256; k++) {
            byte b;
            for (int i = start; (b = in.readByte()) == header[i]; i++) {
                if (i == header.length - 1) {
                    return;
                }
            }
            start = b == header[0] ? 1 : 0;
        }
        throw new IOException("invalide header");
    }

    @Override
    public int getMaxError() {
        return 40;
    }
}
