// Stand-in for the relay server: takes the tunnel's one TCP connection on loopback, turns each
// datagram a player sends to its UDP port into a frame [2: length][4: player IPv4][2: player port]
// [payload], and each frame that comes back into a datagram to the player in its header.
// Run with: TCP port, UDP port (0 picks a free one; the ports are printed).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RelayServer {
    public static void main(String[] args) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, loopback);
             DatagramSocket players = new DatagramSocket(Integer.parseInt(args[1]), loopback)) {
            System.out.println("Relay: TCP port " + server.getLocalPort() + ", UDP port " + players.getLocalPort());
            Socket tunnel = server.accept();
            DataOutputStream out = new DataOutputStream(tunnel.getOutputStream());
            Thread fromPlayers = new Thread(() -> {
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
            });
            fromPlayers.setDaemon(true);
            fromPlayers.start();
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
