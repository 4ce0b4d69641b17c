// Stand-in for Sable's ServerLevelPlot: a sub-level's region of 8x8 chunks in the same level, far off from
// the level's own blocks and from the other plots. Its chunks are addressed plot-local, (0, 0) at its corner.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerLevelPlot {
    private static final int SIZE = 8;
    private static final int FIRST_CHUNK = 4096;
    private static final int SPACING = 64;

    private final ServerLevel level;
    private final ChunkPos origin;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ServerLevelPlot(ServerLevel level, int index) {
        this.level = level;
        this.origin = new ChunkPos(FIRST_CHUNK + index * SPACING, FIRST_CHUNK);
    }

    public BlockPos getCenterBlock() {
        return new BlockPos(origin.getMinBlockX() + SIZE * 8, 64, origin.getMinBlockZ() + SIZE * 8);
    }

    public ChunkPos toLocal(ChunkPos pos) {
        return new ChunkPos(pos.x() - origin.x(), pos.z() - origin.z());
    }

    /**
     * Null outside the plot, and for a chunk that holds nothing yet.
     */
    public LevelChunk getChunk(ChunkPos local) {
        if (local.x() < 0 || local.z() < 0 || local.x() >= SIZE || local.z() >= SIZE) {
            return null;
        }
        return level.getChunkNow(new ChunkPos(origin.x() + local.x(), origin.z() + local.z()));
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        List<PlotChunkHolder> holders = new ArrayList<>();
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                LevelChunk chunk = getChunk(new ChunkPos(x, z));
                if (chunk != null) {
                    holders.add(new PlotChunkHolder(chunk));
                }
            }
        }
        return holders;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /**
     * The box of the blocks that the plot holds, or null when it holds none.
     */
    public BoundingBox3ic getBoundingBox() {
        List<BlockPos> blocks = new ArrayList<>();
        for (PlotChunkHolder holder : getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            LevelChunkSection[] sections = chunk.getSections();
            for (int index = 0; index < sections.length; index++) {
                for (int i = 0; !sections[index].hasOnlyAir() && i < 4096; i++) {
                    if (!sections[index].getBlockState(i & 15, i >> 8, i >> 4 & 15).isAir()) {
                        blocks.add(new BlockPos(chunk.getPos().getMinBlockX() + (i & 15),
                                (chunk.getSectionYFromSectionIndex(index) << 4) + (i >> 8),
                                chunk.getPos().getMinBlockZ() + (i >> 4 & 15)));
                    }
                }
            }
        }
        return BoundingBox3i.from(blocks);
    }
}
