// A stand-in for the device, which is not here: it is no device and knows none of its commands.
// It listens on 127.0.0.1:PORT, takes one connection after another, and answers each packet that
// the program writes (00 'J' 'A' 'V' 'A', big-endian length, payload and checksum byte) with
// 00 'j' 'a' 'v' 'a', the same length and the same bytes, printing the payload as text.
// Run: java stubs/DeviceStandIn.java PORT

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DeviceStandIn {

    public static void main(String[] args) throws IOException {
        byte[] marker = {0, 'J', 'A', 'V', 'A'};
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    while (true) {
                        // Skip to the marker; a mismatch restarts it.
                        for (int i = 0; i < marker.length; ) {
                            byte b = in.readByte();
                            i = b == marker[i] ? i + 1 : (b == marker[0] ? 1 : 0);
                        }
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        System.out.println(new String(data, 0, data.length - 1, StandardCharsets.UTF_8));
                        out.write(new byte[] {0, 'j', 'a', 'v', 'a'});
                        out.writeInt(data.length);
                        out.write(data);
                        out.flush();
                    }
                } catch (IOException e) {
                    System.out.println("connection closed");
                }
            }
        }
    }
}
