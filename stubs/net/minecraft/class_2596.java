// Stand-in for Minecraft's Packet interface (runtime name kept).
package net.minecraft;

public interface class_2596<T> {
}
