/*
 * Relays UDP datagrams between a framed TCP stream and a UDP service on the loopback address.
 * start submits readLoop to the pool; readLoop decodes each frame and forwards its payload from a
 * UDP socket kept for that client's address. The first frame from a new address also starts a
 * responseReader task for that socket, which wraps each reply in a frame and writes it back on the
 * shared TCP stream. The running flag and the socket map are shared by all these tasks, and stop
 * ends them by clearing the flag and closing sockets.
 */
package com.eldevik.client;

import com.eldevik.EldeVik;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Carries UDP datagrams for a local UDP service over a TCP connection.
 *
 * <p>Frame format (relay server → here): {@code [2: payloadLen] [4: playerIP] [2: playerPort] [N: payload]}
 * <p>Response frame (here → relay server): same 8-byte header, source param = client IP/port.
 */
public class UdpTunnel {

    private final Socket tcpConn;
    private final int svcUdpPort;
    private final ExecutorService pool;
    /**
     * Read by readLoop and every responseReader task on pool threads, so volatile makes stop's
     * write visible to them.
     */
    private volatile boolean running = true;

    // key = "ip.ip.ip.ip:clientPort" → socket used to send to and receive from the local service
    private final Map<String, DatagramSocket> clientSockets = new ConcurrentHashMap<>();
    /**
     * Several responseReader tasks can write to the one TCP output stream, and this lock keeps
     * each frame's bytes contiguous.
     */
    private final Object writeLock = new Object();

    public UdpTunnel(Socket tcpConn, int svcUdpPort, ExecutorService pool) {
        this.tcpConn = tcpConn;
        this.svcUdpPort = svcUdpPort;
        this.pool = pool;
    }

    public void start() {
        pool.submit(this::readLoop);
    }

    public void stop() {
        // The flag is cleared before closing, so the exceptions that closing causes in the loops
        // are not logged as errors.
        running = false;
        closeQuietly(tcpConn);
        clientSockets.values().forEach(DatagramSocket::close);
    }

    // ---- TCP frame read loop ----

    private void readLoop() {
        try {
            DataInputStream dis = new DataInputStream(tcpConn.getInputStream());
            while (running) {
                // An end-of-stream or socket error here throws IOException, which ends the loop;
                // the 16-bit length caps a payload at 65535 bytes.
                int payloadLen = dis.readUnsignedShort();
                byte[] ip = new byte[4];
                dis.readFully(ip);
                int clientPort = dis.readUnsignedShort();
                byte[] payload = new byte[payloadLen];
                dis.readFully(payload);

                String key = toKey(ip, clientPort);
                DatagramSocket sock = clientSockets.get(key);
                // A socket closed by stop is replaced, which also starts a fresh responseReader
                // for it.
                if (sock == null || sock.isClosed()) {
                    sock = new DatagramSocket();
                    clientSockets.put(key, sock);
                    final DatagramSocket finalSock = sock;
                    final byte[] clientIp = ip.clone();
                    pool.submit(() -> responseReader(finalSock, clientIp, clientPort));
                }

                // Replies from the service come back to this per-client socket, which is how
                // responseReader knows which client address to put in the frame.
                DatagramPacket dp = new DatagramPacket(payload, payload.length,
                        InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), svcUdpPort);
                sock.send(dp);
            }
        } catch (IOException e) {
            // After stop, errors from the closed socket are expected and stay silent.
            if (running) {
                EldeVik.LOGGER.warn("[FaronRelay] UDP tunnel read error: {}", e.getMessage());
            }
        }
    }

    // ---- Response reader (local service → TCP tunnel) ----

    private void responseReader(DatagramSocket sock, byte[] clientIp, int clientPort) {
        // 65535 matches the largest length the 2-byte frame header can carry.
        byte[] buf = new byte[65535];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        try {
            while (running) {
                sock.receive(dp);
                sendFrame(clientIp, clientPort, dp.getData(), dp.getLength());
            }
        } catch (IOException ignored) {
        }
    }

    private void sendFrame(byte[] clientIp, int clientPort, byte[] data, int length) throws IOException {
        byte[] frame = new byte[8 + length];
        // Big-endian length, e.g. 300 gives bytes 0x01 then 0x2C.
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        System.arraycopy(clientIp, 0, frame, 2, 4);
        frame[6] = (byte) (clientPort >> 8);
        frame[7] = (byte) clientPort;
        System.arraycopy(data, 0, frame, 8, length);
        // write then flush must not interleave with another thread's frame.
        synchronized (writeLock) {
            tcpConn.getOutputStream().write(frame);
            tcpConn.getOutputStream().flush();
        }
    }

    // ---- Helpers ----

    private static String toKey(byte[] ip, int port) {
        // Masking with 0xFF reads each byte as unsigned, e.g. byte -64 becomes 192.
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF) + ":" + port;
    }

    private static void closeQuietly(Socket s) {
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }
}
