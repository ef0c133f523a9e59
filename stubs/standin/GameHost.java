// Stand-in for Minecraft with Fabric Loader: starts the mod, weaves the mixin as Mixin does, sends
// the voice chat port to a remote and a local player as the voice chat mod does, and exits as the
// game does once standard input closes.
package standin;

import com.eldevik.EldeVik;
import com.eldevik.mixin.ServerPacketListenerMixin;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.*;
import java.util.function.Consumer;

import net.minecraft.*;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class GameHost {
    /** class_3244 as woven: the mixin with its shadows filled; a send runs onSend first. */
    public static class WovenListener extends ServerPacketListenerMixin {
        private final Consumer<class_2596<?>> network;

        public WovenListener(class_2535 connection, Consumer<class_2596<?>> network) {
            field_14127 = connection;
            this.network = network;
        }

        @Override
        public void method_14369(class_2596<?> packet, class_7648 listener) {
            CallbackInfo ci = new CallbackInfo("method_14369", true);
            try {
                // Mixin copies onSend into the target; this stub calls it by reflection instead.
                Method onSend = ServerPacketListenerMixin.class.getDeclaredMethod("onSend",
                        class_2596.class, class_7648.class, CallbackInfo.class);
                onSend.setAccessible(true);
                onSend.invoke(this, packet, listener, ci);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (!ci.isCancelled()) network.accept(packet);
        }
    }

    public static void main(String[] args) throws IOException {
        new EldeVik().onInitialize();
        join("Remote player", new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        join("Local player", new SocketAddress() {});
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    public static class_2658 payload(String path, int port) {
        class_2540 data = new class_2540(Unpooled.buffer(2));
        data.writeShort(port);
        return new class_2658(new class_2960("voicechat", path), data);
    }

    private static void join(String player, SocketAddress address) {
        new WovenListener(new class_2535(address), packet -> {
            class_2658 payload = (class_2658) packet;
            System.out.println(player + " receives " + payload.method_11456() + ", port "
                    + payload.method_11458().readUnsignedShort());
        }).method_14369(payload("update_port", Integer.getInteger("eldevik.svcPort", 24454)), null);
    }
}
