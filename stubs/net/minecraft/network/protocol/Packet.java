/* Stand-in for Minecraft's Packet type. */
package net.minecraft.network.protocol;

public interface Packet<T> {
}
