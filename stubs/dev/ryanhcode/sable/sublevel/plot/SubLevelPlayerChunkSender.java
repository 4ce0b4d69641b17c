// Stand-in for Sable's SubLevelPlayerChunkSender: sends a plot chunk to a sub-level's players.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public final class SubLevelPlayerChunkSender {
    private SubLevelPlayerChunkSender() {
    }

    public static void sendChunk(Consumer<Packet<? super ClientGamePacketListener>> sink, LevelLightEngine lightEngine,
            LevelChunk chunk) {
        // Ignores lightEngine, unlike the game's packet, which also carries light data.
        sink.accept(new ClientboundLevelChunkWithLightPacket(chunk.getPos()));
    }
}
