/*
 * Implements the communicator layer over one serial port through Comm. init either lists the
 * available ports into a combo box or opens the named port at 57600 baud, 8 data bits, 2 stop
 * bits, no parity, with big-endian length headers. writeData sends a 5-byte marker and then a
 * length-prefixed payload ending in a one-byte CRC. readData scans the input for a marker, reads
 * one length-prefixed frame and checks the CRC of its final byte. close must follow a successful
 * init for the port to be released.
 */
package calribex;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import smet_configurator.CommunicatorLayer;
import smet_configurator.Factory;
import smet_configurator.SmetException;
import smet_configurator.mdo.Device;

public class RsLayer implements CommunicatorLayer {
    
    /**
     * Null until init opens a port, so every I/O method needs a prior successful init call.
     */
    Comm rs;

    @Override
    public void init(Map<String, Object> configuration) throws SmetException {
        JComboBox box = (JComboBox) configuration.get("initComboBox");
        
        if (box != null) {
            ArrayList<CommPortIdentifier> list = Comm.getSerialPorts();
            for (int i = 0; i < list.size(); i++) {
                CommPortIdentifier c = list.get(i);
                box.addItem(c.getName());
            }
            String com = Factory.getUserProperties().getProperty("smet.rs");
            if (com != null) {
                box.setSelectedItem(com);
            }
        } else {

            String com = (String) configuration.get("comName");
            try {
                if (com == null) {
                    throw new IOException("no select com");
                }
                rs = new Comm(com);
                rs.setTimeout(1000);
                rs.setPrintLog(false);
                // Header and byte order are set after the port opens; Comm's constructor had left
                // them as little-endian with the header on.
                rs.openPort(57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
                rs.setHeader(true);
                rs.setEndianHeader(Comm.BIG_ENDIAN);
                // The port name is saved only after a successful open, so the next combo-box init
                // preselects it.
                Factory.getUserProperties().put("smet.rs", com);
                Factory.storeProperties();
            } catch (IOException e) {
                // The user sees an error dialog, and the failure is rethrown as SmetException with
                // the original as its cause.
                String str;
                if (com != null) {
                    str = String.format("%s wydaje sie byc zajety.\n%s", com, e.getMessage());
                } else {
                    str = "Nie wybrano portu.\n" + e.getMessage();
                }
                JOptionPane.showMessageDialog(Factory.getPanelMain(), str, "B\u0142\u0105d otwarcia portu", JOptionPane.ERROR_MESSAGE);
                throw new SmetException(e.getMessage(), e);
            }
        }
    }

    @Override
    public int availableToRead() throws IOException {
        return rs.availableToRead();
    }

    @Override
    public byte[] readData() throws IOException {
        // Any bytes before the marker are discarded; after it comes a Comm frame of four-byte
        // big-endian length plus data.
        synchronize();
        byte[] data = rs.recData();

        // The last byte of the frame is the checksum; it is compared with the low 8 bits of
        // Device.CRC over the rest, and only the rest is returned.
        byte crcRecv = data[data.length - 1];
        byte[] receiveCopy = new byte[data.length - 1];
        System.arraycopy(data, 0, receiveCopy, 0, receiveCopy.length);
        if (crcRecv != (byte) Device.CRC(receiveCopy)) {
            throw new IOException("CRC error");
        }
        return receiveCopy;
    }

    @Override
    public boolean writeData(byte[] data) throws IOException {
        rs.setHeader(false);
        // The marker is a zero byte followed by the bytes of "JAVA", sent with no length prefix
        // because the header flag is off.
        byte[] header = new byte[5];
        System.arraycopy("JAVA".getBytes(), 0, header, 1, 4);
        rs.sendData(header);

        rs.setHeader(true);
        // One CRC byte is appended, so the length prefix written by sendData counts the payload
        // plus this byte.
        byte crc = (byte) Device.CRC(data);
        byte[] toSend = new byte[data.length + 1];
        System.arraycopy(data, 0, toSend, 0, data.length);
        toSend[toSend.length - 1] = crc;
        return rs.sendData(toSend);
    }

    @Override
    public boolean waitForData(int minAvailableBytes, int timeoutMilis) throws IOException, InterruptedException {
        boolean available = false;
        long timestampBegin = new Date().getTime();

        while (true) {
            if (timestampBegin + timeoutMilis > new Date().getTime()) {
                if (rs.availableToRead() >= minAvailableBytes) {
                    available = true;
                    break;
                } else {
                    Thread.sleep(10);
                }
            } else {
                break;
            }
        }
        return available;
    }

    @Override
    public void close() {
        if (rs != null) {
            rs.close();
        }
    }
    
    // Reads byte by byte until the header sequence is matched, giving up after 256 attempts.
    private void synchronize() throws IOException {
        byte[] header = {0, 'j', 'a', 'v', 'a'};
        // A mismatch restarts the marker, from its second byte when the mismatched byte is its
        // first. Each byte read can itself time out.
        int start = 0;
        for (int k = 0; k < 256; k++) {
            for (int i = start; i < header.length; i++) {
                byte b = rs.recData(1)[0];
                if (b == header[i]) {
                    if (i == header.length - 1) {
                        return;
                    }
                } else {
                    // For example, after 0 and 'j', a third byte of 0 fails against 'a'. Because
                    // it equals header[0], the next attempt starts at index 1 and expects 'j'.
                    start = b == header[0] ? 1 : 0;
                    break;
                }
            }
        }

        // Reached after 256 attempts with no full match; a single attempt can consume several
        // bytes.
        throw new IOException("invalide header");
    }

    @Override
    public int getMaxError() {
        // Fixed value for this layer, returned whatever the port state.
        return 40;
    }
}
