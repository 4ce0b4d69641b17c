// Stand-in for Minecraft's Packet: a message to the clients whose listener type is T.
package net.minecraft.network.protocol;

/**
 * No methods here; Minecraft's Packet has handle(T), which passes the packet to its listener.
 */
public interface Packet<T> {
}
