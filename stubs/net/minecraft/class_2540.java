// Stand-in for Minecraft's PacketByteBuf, which wraps a netty ByteBuf.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_2540 {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    public ByteBuf writeShort(int value) {
        return parent.writeShort(value);
    }

    public int readUnsignedShort() {
        return parent.readUnsignedShort();
    }
}
