// Stand-in for Minecraft's ServerPlayNetworkHandler: only the mixin's target.
package net.minecraft;

public class class_3244 {
}
