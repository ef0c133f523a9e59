/*
 * Runs the mod against a loopback TCP server that plays the relay and a loopback UDP socket that
 * plays the voice server, both on free ports passed in through system properties. For each of two
 * players it sends a framed datagram down the tunnel and checks that the voice socket gets the
 * bare payload. It then replies and checks that the reply comes back framed with that player's
 * address and port.
 */
package com.eldevik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EldeVikTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private static byte[] frame(byte[] ip, int port, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putShort((short) payload.length).put(ip)
                .putShort((short) port).put(payload).array();
    }

    @Test
    void tunnelCarriesEachPlayersDatagramsBothWays() throws Exception {
        try (ServerSocket relay = new ServerSocket(0, 1, LOOPBACK); DatagramSocket voice = new DatagramSocket(0, LOOPBACK)) {
            relay.setSoTimeout(5000);
            voice.setSoTimeout(5000);
            System.setProperty("eldevik.relay", LOOPBACK.getHostAddress() + ":" + relay.getLocalPort());
            System.setProperty("eldevik.svcPort", String.valueOf(voice.getLocalPort()));
            new EldeVik().onInitialize();
            try (Socket tunnel = relay.accept()) {
                tunnel.setSoTimeout(5000);
                OutputStream out = tunnel.getOutputStream();
                DataInputStream in = new DataInputStream(tunnel.getInputStream());
                // The 300-byte payload needs both length bytes, since 300 exceeds 255.
                byte[][] payloads = {"hello".getBytes(), "x".repeat(300).getBytes()};
                int[] sources = new int[2];
                for (int i = 0; i < 2; i++) {
                    byte[] ip = {127, 0, 0, (byte) (2 + i)};
                    out.write(frame(ip, 40000 + i, payloads[i]));
                    DatagramPacket dp = new DatagramPacket(new byte[65535], 65535);
                    voice.receive(dp);
                    assertArrayEquals(payloads[i], Arrays.copyOf(dp.getData(), dp.getLength()));
                    sources[i] = dp.getPort();
                    // Appending a zero byte makes the reply differ from the request, so an echoed
                    // frame would fail the check below.
                    byte[] reply = Arrays.copyOf(payloads[i], payloads[i].length + 1);
                    voice.send(new DatagramPacket(reply, reply.length, dp.getSocketAddress()));
                    byte[] expected = frame(ip, 40000 + i, reply);
                    assertArrayEquals(expected, in.readNBytes(expected.length));
                }
                // Distinct source ports show that the two players' datagrams reached the voice
                // socket from different local sockets.
                assertNotEquals(sources[0], sources[1]);
            }
        }
    }
}
