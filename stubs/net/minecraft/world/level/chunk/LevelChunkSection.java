// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states, all air until one is set.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAirCount;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * useLocks is ignored and only the non-air count is kept, while Minecraft also counts ticking
     * blocks and fluids.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        int index = index(x, y, z);
        BlockState previous = getBlockState(x, y, z);
        states[index] = state;
        nonAirCount += (state.isAir() ? 0 : 1) - (previous.isAir() ? 0 : 1);
        return previous;
    }

    public boolean hasOnlyAir() {
        return nonAirCount == 0;
    }

    public int getNonAirCount() {
        return nonAirCount;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }
}
