// Stand-in for Minecraft's ClientGamePacketListener: the client side that takes game packets.
package net.minecraft.network.protocol.game;

/**
 * No methods here; Minecraft's listener declares a handle method for each clientbound game packet.
 */
public interface ClientGamePacketListener {
}
