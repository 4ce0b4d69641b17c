// Stand-in for Minecraft's LevelChunk: a column of sections over the level's height, -64 to 319.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private static final int MIN_SECTION = -4;
    private static final int SECTION_COUNT = 24;

    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[SECTION_COUNT];

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
        for (int i = 0; i < SECTION_COUNT; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - MIN_SECTION;
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + MIN_SECTION;
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= SECTION_COUNT) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * True here for any height in range; Minecraft's version takes an isMoving flag and returns
     * the previous state, or null when unchanged.
     */
    public boolean setBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= SECTION_COUNT) {
            return false;
        }
        sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
        return true;
    }
}
