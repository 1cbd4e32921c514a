/*
 * Stand-in for a Wi-Fi 16 relay board (DeviceType device_WiFi16, read and switched by
 * com.alvotro.drm_30.Device.wifi16Relay_device through Security7.monitoringAndControl).
 * Not the board's firmware: a plain program that answers the 5-byte commands the device
 * class sends, on TCP and on UDP at the same port number, and keeps the 16 relay states
 * from what it is sent.
 *
 *   "ask//"              -> 2 bytes: relays 1..8 in byte 0, relays 9..16 in byte 1, relay 1 = most significant bit
 *   "NN+//" / "NN-//"    -> relay NN (01..16) ON / OFF; answers the first 3 bytes of the command
 *   'x', b1, b2, '/', '/' -> all 16 relays at once (same bit order as the "ask//" answer); answers 'x', b1, b2
 *
 * The byte protocol is the one VCP_device speaks over the FTDI chip; the protocol has no password.
 *
 * Usage: WiFi16Relay [port]   (default 20016, the port of the Wi-Fi 16 template in Security7/Device.java)
 *   mvn -B -q compile exec:java -Dexec.mainClass=standins.WiFi16Relay -Dexec.args="20016"
 */
package standins;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WiFi16Relay {

    public static final int DEFAULT_PORT = 20016;

    /** relay 1 is bit 15, relay 16 is bit 0 */
    private int relays = 0;

    private final ServerSocket tcp;
    private final DatagramSocket udp;

    public WiFi16Relay(int port) throws IOException {
        tcp = new ServerSocket(port);
        udp = new DatagramSocket(port);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        WiFi16Relay board = new WiFi16Relay(port);
        board.start();
        System.out.println("Wi-Fi 16 relay stand-in on TCP and UDP port " + port + "; relays " + board.describe());
    }

    public void start() {
        Thread t = new Thread(this::serveTcp, "wifi16-tcp");
        t.start();
        Thread u = new Thread(this::serveUdp, "wifi16-udp");
        u.start();
    }

    public void stop() {
        try { tcp.close(); } catch (IOException ignored) { }
        udp.close();
    }

    public synchronized int getRelays() {
        return relays;
    }

    /** "ON"/"OFF" of relays 1..16 */
    public synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 16; i++) {
            sb.append(i).append('=').append(((relays >> (16 - i)) & 1) == 1 ? "ON" : "OFF").append(i < 16 ? " " : "");
        }
        return sb.toString();
    }

    /** The answer to one 5-byte command, or null when the command is not one of the board's. */
    public synchronized byte[] answer(byte[] cmd) {
        if (cmd.length < 5 || cmd[3] != '/' || cmd[4] != '/') {
            return null;
        }
        if (cmd[0] == 'a' && cmd[1] == 's' && cmd[2] == 'k') {
            return new byte[]{(byte) (relays >> 8), (byte) relays};
        }
        if (cmd[0] == 'x') {
            relays = ((cmd[1] & 0xFF) << 8) | (cmd[2] & 0xFF);
            System.out.println("all relays: " + describe());
            return new byte[]{cmd[0], cmd[1], cmd[2]};
        }
        if (Character.isDigit(cmd[0]) && Character.isDigit(cmd[1]) && (cmd[2] == '+' || cmd[2] == '-')) {
            int n = (cmd[0] - '0') * 10 + (cmd[1] - '0');
            if (n < 1 || n > 16) {
                return null;
            }
            int bit = 1 << (16 - n);
            if (cmd[2] == '+') {
                relays |= bit;
            } else {
                relays &= ~bit;
            }
            System.out.println("relay " + n + (cmd[2] == '+' ? " ON" : " OFF") + ": " + describe());
            return new byte[]{cmd[0], cmd[1], cmd[2]};
        }
        return null;
    }

    private static String show(byte[] b, int len) {
        return new String(b, 0, len, StandardCharsets.US_ASCII).replaceAll("[^\\x20-\\x7e]", ".")
                + " " + Arrays.toString(Arrays.copyOf(b, len));
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                new Thread(() -> serveTcpClient(s), "wifi16-tcp-client").start();
            } catch (IOException ex) {
                if (!tcp.isClosed()) {
                    System.out.println("TCP: " + ex);
                }
            }
        }
    }

    /** A client may send one command per connection (as the program does) or several. */
    private void serveTcpClient(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] cmd = new byte[5];
            while (true) {
                try {
                    in.readFully(cmd);
                } catch (EOFException eof) {
                    return;
                }
                byte[] reply = answer(cmd);
                System.out.println("TCP " + socket.getRemoteSocketAddress() + " <- " + show(cmd, 5)
                        + (reply == null ? " (unknown, no answer)" : " -> " + Arrays.toString(reply)));
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException ex) {
            // the client went away
        }
    }

    private void serveUdp() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] cmd = Arrays.copyOf(p.getData(), p.getLength());
                byte[] reply = p.getLength() == 5 ? answer(cmd) : null;
                System.out.println("UDP " + p.getSocketAddress() + " <- " + show(cmd, cmd.length)
                        + (reply == null ? " (unknown, no answer)" : " -> " + Arrays.toString(reply)));
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException ex) {
                if (!udp.isClosed()) {
                    System.out.println("UDP: " + ex);
                }
            }
        }
    }
}
