// Stand-in for Minecraft's CustomPayloadS2CPacket: a channel and its data.
package net.minecraft;

public class class_2658 implements class_2596<Object> {
    private final class_2960 channel;
    private final class_2540 data;

    public class_2658(class_2960 channel, class_2540 data) {
        this.channel = channel;
        this.data = data;
    }

    public class_2960 method_11456() {
        return channel;
    }

    public class_2540 method_11458() {
        return data;
    }
}
