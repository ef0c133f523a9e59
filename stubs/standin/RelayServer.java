// Stand-in for the relay server: carries datagrams between players at its UDP port and the tunnel's
// one TCP connection, framed as UdpTunnel reads them. Args: TCP port, UDP port (0: any free one).
package standin;

import java.io.*;
import java.net.*;

public class RelayServer {
    public static void main(String[] args) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, loopback);
             DatagramSocket players = new DatagramSocket(Integer.parseInt(args[1]), loopback)) {
            System.out.println("Relay: TCP port " + server.getLocalPort() + ", UDP port " + players.getLocalPort());
            // Accepts one tunnel connection and serves no other.
            Socket tunnel = server.accept();
            DataOutputStream out = new DataOutputStream(tunnel.getOutputStream());
            new Thread(() -> {
                byte[] buf = new byte[65535];
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    while (true) {
                        players.receive(dp);
                        out.writeShort(dp.getLength());
                        out.write(dp.getAddress().getAddress());
                        out.writeShort(dp.getPort());
                        out.write(buf, 0, dp.getLength());
                        out.flush();
                    }
                } catch (IOException ignored) {
                }
            }).start();
            DataInputStream in = new DataInputStream(tunnel.getInputStream());
            try {
                while (true) {
                    byte[] payload = new byte[in.readUnsignedShort()];
                    byte[] ip = new byte[4];
                    in.readFully(ip);
                    int port = in.readUnsignedShort();
                    in.readFully(payload);
                    players.send(new DatagramPacket(payload, payload.length, InetAddress.getByAddress(ip), port));
                }
            } catch (EOFException e) {
                System.out.println("Relay: tunnel closed");
            }
        }
    }
}
