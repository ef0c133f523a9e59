/*
 * Calls the mixin's send hook through GameHost.WovenListener and collects in sent whatever it lets
 * through to the network. A voicechat:update_port packet to a remote player must be replaced by
 * one carrying eldevik.udpPort. A player without an InetSocketAddress, another channel, or an
 * unset port must let the original packet through.
 */
package com.eldevik.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.*;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.GameHost;

class ServerPacketListenerMixinTest {
    /**
     * A loopback InetSocketAddress still counts as remote; only the anonymous SocketAddress in the
     * second test is the local case.
     */
    private static final SocketAddress REMOTE = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    private final List<class_2596<?>> sent = new ArrayList<>();

    private class_2658 send(SocketAddress player, String path) {
        class_2658 packet = GameHost.payload(path, 24454);
        new GameHost.WovenListener(new class_2535(player), sent::add).method_14369(packet, null);
        return packet;
    }

    @AfterEach
    void unsetPort() {
        // Clearing the property keeps the port from leaking into the next test.
        System.clearProperty("eldevik.udpPort");
    }

    @Test
    void remotePlayerIsToldTheRelayPort() {
        System.setProperty("eldevik.udpPort", "40000");
        send(REMOTE, "update_port");
        assertEquals(1, sent.size());
        class_2658 rewritten = (class_2658) sent.get(0);
        assertEquals("voicechat:update_port", rewritten.method_11456().toString());
        assertEquals(40000, rewritten.method_11458().readUnsignedShort());
    }

    @Test
    void localPlayerOtherChannelAndUnsetPortLeaveThePacketAsItWas() {
        System.setProperty("eldevik.udpPort", "40000");
        List<class_2658> originals = new ArrayList<>(List.of(send(new SocketAddress() {}, "update_port"), send(REMOTE, "other")));
        System.clearProperty("eldevik.udpPort");
        originals.add(send(REMOTE, "update_port"));
        // Each of the three sends must have passed on the packet it built, in send order.
        assertEquals(originals, sent);
    }
}
