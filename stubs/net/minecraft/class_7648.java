// Stand-in for Minecraft's PacketCallbacks interface.
package net.minecraft;

public interface class_7648 {
}
