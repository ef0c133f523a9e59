package com.eldevik.mixin;

import com.eldevik.EldeVik;

import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;

import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_3244;
import net.minecraft.class_7648;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts the outgoing custom payload packet 'voicechat:update_port' on the
 * server-side packet listener and replaces its content with the UDP port
 * reported by {@link EldeVik#getUdpPort()}.
 */
@Mixin(class_3244.class)
public abstract class ServerPacketListenerMixin {
    @Shadow protected class_2535 field_14127;

    /**
     * Per-thread flag, so a send on one thread does not suppress rewriting on another.
     */
    private static final ThreadLocal<Boolean> REWRITING = ThreadLocal.withInitial(() -> false);
    private static final String SVC_CHANNEL = "voicechat:update_port";

    @Shadow public abstract void method_14369(class_2596<?> packet, class_7648 listener);

    @Inject(method = "method_14369(Lnet/minecraft/class_2596;Lnet/minecraft/class_7648;)V",
            at = @At("HEAD"), cancellable = true)
    private void onSend(class_2596<?> packet, class_7648 listener, CallbackInfo ci) {
        if (REWRITING.get()) return; // guard against recursion when we forward the rewritten packet

        // Only rewrite packets going over a real network connection.
        if (!(field_14127.method_10755() instanceof InetSocketAddress)) return;

        int port = EldeVik.getUdpPort();
        // A non-positive port is treated as unset, and the packet is left unchanged.
        if (port <= 0) return;

        if (!(packet instanceof class_2658 payload)) return;
        if (!payload.method_11456().toString().equals(SVC_CHANNEL)) return;

        // Rewrite: cancel the original and send a replacement whose buffer
        // holds only our port as a short.
        class_2540 newBuf = new class_2540(Unpooled.buffer(2));
        // writeShort keeps only the low 16 bits, so ports up to 65535 fit; a receiver reading a
        // signed short sees ports above 32767 as negative.
        newBuf.writeShort(port);

        // Cancelling at HEAD stops the original payload from being sent; only the replacement goes
        // out.
        ci.cancel();
        // The flag must be set before the nested send and cleared in finally, so an exception in
        // the send cannot leave this thread skipping every later packet.
        REWRITING.set(true);
        try {
            this.method_14369(new class_2658(payload.method_11456(), newBuf), listener);
        } finally {
            REWRITING.set(false);
        }
    }
}
