/*
 * Wraps one serial port for length-framed binary exchange. The constructor finds the port by exact
 * name among serial ports, opens it and takes its streams, and openPort must then set the line
 * parameters. sendData can prefix a four-byte length in the configured byte order. recData() reads
 * such a prefix and then exactly that many bytes through recData(int), which polls the input
 * stream every 100 ms until the instance timeout runs out. The header, endian, timeout and log
 * fields are shared by both directions, so changing them between calls changes how the following
 * frames are written or parsed.
 */
package calribex;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Comm implements SerialPortEventListener {

    /**
     * Values for endianHeader. Only LITTLE_ENDIAN is tested; any other value, BIG_ENDIAN included,
     * selects most-significant-byte-first order.
     */
    public static final int LITTLE_ENDIAN = 1;
    public static final int BIG_ENDIAN = 2;

    private InputStream inputStream;
    private OutputStream outputStream;
    private SerialPort serialPort;

    private boolean header;
    private boolean printLog;
    private int endianHeader;
    private int timeout;

    /**
     * Sets the defaults first (no logging, 5000 ms timeout, header on, little-endian) so the
     * setters work even if opening fails. Throws IOException when no serial port has exactly this
     * name, when the port stays busy through the 2000 ms open wait, or when the streams or
     * listener cannot be set up. The line parameters are not set here, so call openPort next.
     */
    public Comm(String portName) throws IOException {
        this.setPrintLog(false);
        this.setTimeout(5000);
        this.setHeader(true);
        this.setEndianHeader(LITTLE_ENDIAN);
        CommPortIdentifier portId = findPort(portName);
        if (portId == null) {
            throw new IOException("no port " + portName);
        }
        try {
            serialPort = (SerialPort) portId.open("SimpleReadApp", 2000);
        } catch (PortInUseException exc) {
            throw new IOException(exc.getMessage());
        }
        try {
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        } catch (IOException exc) {
            throw new IOException(exc.getMessage());
        }
        serialPort.notifyOnOutputEmpty(true);
        try {
            // RXTX accepts a single listener per port, so registering a second one fails with
            // TooManyListenersException, which is rethrown as IOException carrying only its
            // message.
            serialPort.addEventListener(this);
        } catch (TooManyListenersException exc) {
            throw new IOException(exc.getMessage());
        }
    }

    /**
     * If the driver rejects the settings, the port is closed and IOException is thrown.
     */
    public void openPort(int baudRate, int dataBit, int stopBit, int parity) throws IOException {

        // The arguments are gnu.io SerialPort constants such as DATABITS_8, STOPBITS_2 and
        // PARITY_NONE; baudRate is the plain bit rate.
        try {
            serialPort.setSerialPortParams(baudRate, dataBit, stopBit, parity);
        } catch (UnsupportedCommOperationException ex) {
            close();
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Closes the port before its streams. A failure while closing a stream is logged rather than
     * thrown, so callers cannot tell whether the close succeeded.
     */
    public void close() {
        if (serialPort != null) {
            serialPort.close();
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(Comm.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Called on the RXTX event thread for the events enabled in the constructor; only
     * DATA_AVAILABLE is matched, and it then falls through to default.
     */
    @Override
    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    int readToClean1 = inputStream.available();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Comm.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    int readToClean2 = inputStream.available();
                } catch (IOException ex) {
                }
            default:
                break;
        }
    }

    /**
     * Returns true whenever the write does not throw; a null array is rejected with IOException
     * before anything is written.
     */
    public boolean sendData(byte data[]) throws IOException {

        if (data == null) {
            throw new IOException("Data to send is null");
        }
        // The log line shows the payload decoded as UTF-8, then every byte as two-digit hex, for
        // example "0x0A 0xFF".
        if (isPrintLog()) {
            try {
                System.out.print("SEND: " + new String(data, "UTF-8") + "       ");
                for (int i = 0; i < data.length; i++) {
                    System.out.print(String.format("0x%1$02X ", data[i]));
                }
                System.out.println(" ");
            } catch (UnsupportedEncodingException ex) {
            }
        }

        if (isHeader()) {
            // For a 3-byte payload, little-endian writes 03 00 00 00 and big-endian writes 00 00
            // 00 03, followed by the payload.
            int dLength = data.length;
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            // Any value other than LITTLE_ENDIAN produces big-endian order.
            if (getEndianHeader() == LITTLE_ENDIAN) {

                byteArrayOS.write((byte) dLength);
                byteArrayOS.write((byte) (dLength >> 8));
                byteArrayOS.write((byte) (dLength >> 16));
                byteArrayOS.write((byte) (dLength >> 24));
            } else {
                byteArrayOS.write((byte) (dLength >> 24));
                byteArrayOS.write((byte) (dLength >> 16));
                byteArrayOS.write((byte) (dLength >> 8));
                byteArrayOS.write((byte) dLength);
            }
            byteArrayOS.write(data);
            // The prefix and the payload go out in one write call instead of two.
            this.outputStream.write(byteArrayOS.toByteArray());
        } else {
            this.outputStream.write(data);
        }
        return true;
    }

    /**
     * Always reads a four-byte length prefix, whatever isHeader says, so the sender must have
     * framed the data with a length header.
     */
    public byte[] recData() throws IOException {

        int length;
        if (this.getEndianHeader() == LITTLE_ENDIAN) {
            // Each recData(1) call consumes one byte, and Java evaluates the operands left to
            // right, so the first byte received is the least significant. Masking with 0xFF stops
            // bytes of 0x80 and above from sign-extending. For example, bytes 02 01 00 00 give
            // 0x0102 = 258.
            length = ((0x000000FF & recData(1)[0])
                    + ((0x000000FF & recData(1)[0]) << 8)
                    + ((0x000000FF & recData(1)[0]) << 16)
                    + ((0x000000FF & recData(1)[0]) << 24));
        } else {
            length = (((0x000000FF & recData(1)[0]) << 24)
                    + ((0x000000FF & recData(1)[0]) << 16)
                    + ((0x000000FF & recData(1)[0]) << 8)
                    + (0x000000FF & recData(1)[0]));
        }

        // Limits a frame to 65535 bytes. A top byte of 0x80 or more makes the int negative, and
        // the check below 0 catches that.
        if (length < 0 || length > 0xFFFF) {
            throw new IOException("Packed length error: " + length);
        }
        return recData(length);
    }

    /**
     * Blocks until exactly length bytes have been read, or until the timeout budget is used up.
     */
    public byte[] recData(int length) throws IOException {

        byte data[] = new byte[length];
        int readed = 0;
        int readTimeoutCount = 0;

        do {
            try {
                int available = inputStream.available();
                if (available >= length) {
                    if (available > (length - readed)) {
                        available = length - readed;
                    }
                    available = inputStream.read(data, readed, available);
                    readTimeoutCount = 0;
                    readed += available;
                }
                // Each pass that does not finish sleeps 100 ms and then raises an internal "Read
                // timed out" IOException, which the catch below counts instead of passing it on.
                if ((readed != length)) {
                    Thread.sleep(100);
                    throw new IOException("Read timed out");
                }
            } catch (IOException ex) {
                // Any other IOException from the stream is passed on at once.
                if (ex.getMessage().equals("Read timed out") == false) {
                    throw ex;
                } else {
                    readTimeoutCount++;
                    // Prints progress only on counts above 10 that divide the timeout; with the
                    // default 5000 ms that is counts 20, 25, 40 and 50.
                    if (getTimeout() % readTimeoutCount == 0 && readTimeoutCount > 10) {
                        System.out.println("Read timed out: Comm.java: " + readTimeoutCount);
                    }
                    // With RsLayer's 1000 ms timeout, the 11th failed pass in a row rethrows,
                    // after about 1.1 s. A successful read resets the count to zero.
                    if (readTimeoutCount > (getTimeout() / 100)) {
                        throw ex;
                    }
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(Comm.class.getName()).log(Level.SEVERE, null, ex);
            }
        } while (readed != length);

        if (isPrintLog()) {
            try {
                System.out.print("REC: " + new String(data, "UTF-8") + "       ");
                for (int i = 0; i < data.length; i++) {
                    System.out.print(String.format("0x%1$02X ", data[i]));
                }
                System.out.println(" ");
            } catch (UnsupportedEncodingException ex) {
            }
        }

        return data;
    }

    public boolean isPrintLog() {
        return printLog;
    }

    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getEndianHeader() {
        return endianHeader;
    }

    public void setEndianHeader(int endianHeader) {
        this.endianHeader = endianHeader;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    /**
     * Returns the first port whose name matches exactly, or null, which the constructor turns into
     * an IOException.
     */
    private CommPortIdentifier findPort(String str) {
        ArrayList<CommPortIdentifier> comPorts = getSerialPorts();
        for (int i = 0; i < comPorts.size(); i++) {
            CommPortIdentifier c = comPorts.get(i);
            if (c.getName().equals(str)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, in the order the driver enumerates the ports, and keeps only
     * serial-type ports.
     */
    public static ArrayList<CommPortIdentifier> getSerialPorts() {
        Enumeration portIdList = CommPortIdentifier.getPortIdentifiers();
        ArrayList<CommPortIdentifier> commPorts = new ArrayList<CommPortIdentifier>();
        while (portIdList.hasMoreElements()) {
            CommPortIdentifier portId
                    = (CommPortIdentifier) portIdList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                commPorts.add(portId);
            }
        }
        return commPorts;
    }

    public int availableToRead() throws IOException {
        return inputStream.available();
    }
}
