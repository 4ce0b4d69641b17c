// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk's blocks and light, sent to
// clients. It keeps only the chunk's position, as no client reads it here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

/**
 * Minecraft's packet is built from the LevelChunk, a LevelLightEngine and two light BitSets, not
 * from a ChunkPos.
 */
public record ClientboundLevelChunkWithLightPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
}
