// Stand-in for Minecraft's PacketCallbacks interface (runtime name kept).
package net.minecraft;

public interface class_7648 {
}
