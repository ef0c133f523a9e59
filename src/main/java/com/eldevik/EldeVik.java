/*
 * When eldevik.relay holds host:port, connects to that relay over TCP and runs a UdpTunnel on the
 * connection with the eldevik.svcPort value (24454 when unset), stopping it from a JVM shutdown
 * hook; without the property nothing starts. getUdpPort reads eldevik.udpPort afresh on each call.
 */
package com.eldevik;

import com.eldevik.client.UdpTunnel;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's entry point; its settings are JVM system properties, listed in the README. */
public class EldeVik implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("eldevik");

    /** The relay's public UDP port, 0 when unset. */
    public static int getUdpPort() {
        return Integer.getInteger("eldevik.udpPort", 0);
    }

    @Override
    public void onInitialize() {
        String relay = System.getProperty("eldevik.relay");
        if (relay == null) return;
        // The last colon does the split, so "a:b:25000" gives host "a:b" and port 25000.
        int colon = relay.lastIndexOf(':');
        try {
            Socket connection = new Socket(relay.substring(0, colon), Integer.parseInt(relay.substring(colon + 1)));
            UdpTunnel tunnel = new UdpTunnel(connection, Integer.getInteger("eldevik.svcPort", 24454),
                    Executors.newCachedThreadPool());
            tunnel.start();
            Runtime.getRuntime().addShutdownHook(new Thread(tunnel::stop));
        } catch (IOException e) {
            // A failed connection is only logged, and no tunnel runs.
            LOGGER.warn("[FaronRelay] Relay {} unreachable: {}", relay, e.getMessage());
        }
    }
}
