// Stand-in for Minecraft's Packet interface.
package net.minecraft;

public interface class_2596<T> {
}
