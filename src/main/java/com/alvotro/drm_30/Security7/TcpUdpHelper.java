package com.alvotro.drm_30.Security7;

import com.alvotro.drm_30.Enums.Protocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;

public class TcpUdpHelper {

    String ip;
    String port;
    Protocol protocol;
    String readTimeout;
    String connectTimeout;
    int retries;
    com.alvotro.drm_30.Device.Device device;

    public TcpUdpHelper(String IP, String Port, Protocol protocol, String readTimeout, String connectTimeout, com.alvotro.drm_30.Device.Device dev, int Retries) {
        ip = IP;
        port = Port;
        this.protocol = protocol;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        device = dev;
        retries = Retries;
    }

    private boolean isAborted() {
        return device.isDisconnect() || device.isCancelReading() || device.isCancelWriting();
    }

    //<editor-fold defaultstate="collapsed" desc="send command">
    /**
     * Sends one command to the device over TCP or UDP and reads its answer.
     * Repeats until it succeeds, the device is cancelled or the retries run
     * out.
     *
     * @param Command the bytes to send
     * @param answerLength how many bytes the device answers
     * @return the device answer
     * @throws com.alvotro.drm_30.Security2.WebDocument
     * @throws com.alvotro.drm_30.Security2.Device
     */
    public byte[] sendCommand(byte[] Command, int answerLength) throws com.alvotro.drm_30.Security2.WebDocument,
            com.alvotro.drm_30.Security2.Device {
        int i = 0;
        while (i < retries) {
            if (isAborted() == true) {
                throw new com.alvotro.drm_30.Security2.Device();
            }

            try {
                OfflineDocument._checkDevice((Object) (protocol + " " + ip + ":" + port + " " + new String(Command, Charset.forName("US-ASCII"))));
                byte[] response;
                if (protocol == Protocol.UDP) {
                    response = sendUdp(Command, answerLength);
                } else {
                    response = sendTcp(Command, answerLength);
                }
                OfflineDocument._checkDevice((Object) Arrays.toString(response));
                return response;
            } catch (Exception ex) {
                device.updateRetryStatus(String.valueOf(i + 1));
                i++;
            }
        }
        throw new com.alvotro.drm_30.Security2.WebDocument();
    }

    private byte[] sendTcp(byte[] Command, int answerLength) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), Integer.parseInt(connectTimeout));
            socket.setSoTimeout(Integer.parseInt(readTimeout));

            OutputStream out = socket.getOutputStream();
            out.write(Command);
            out.flush();

            InputStream in = socket.getInputStream();
            byte[] response = new byte[answerLength];
            int read = 0;
            while (read < answerLength) {
                int n = in.read(response, read, answerLength - read);
                if (n < 0) {
                    throw new com.alvotro.drm_30.Security2.WebDocument();
                }
                read += n;
            }
            return response;
        }
    }

    private byte[] sendUdp(byte[] Command, int answerLength) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(Integer.parseInt(readTimeout));
            socket.send(new DatagramPacket(Command, Command.length, InetAddress.getByName(ip), Integer.parseInt(port)));

            byte[] buffer = new byte[512];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            socket.receive(answer);
            if (answer.getLength() < answerLength) {
                throw new com.alvotro.drm_30.Security2.WebDocument();
            }
            return Arrays.copyOf(answer.getData(), answerLength);
        }
    }
    //</editor-fold>
}
