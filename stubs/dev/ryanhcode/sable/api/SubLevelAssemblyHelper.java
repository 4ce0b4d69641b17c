// Stand-in for Sable's SubLevelAssemblyHelper: moves blocks out of the level into a new sub-level's plot,
// the anchor at the plot's centre block, and leaves air behind.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks,
            BoundingBox3ic bounds) {
        ServerSubLevel subLevel = ((ServerSubLevelContainer) SubLevelContainer.getContainer(level)).allocateSubLevel();
        BlockPos center = subLevel.getPlot().getCenterBlock();
        Map<BlockPos, BlockState> states = new HashMap<>();
        for (BlockPos pos : blocks) {
            states.put(pos, level.getBlockState(pos));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        states.forEach((pos, state) -> level.setBlock(
                center.offset(pos.getX() - anchor.getX(), pos.getY() - anchor.getY(), pos.getZ() - anchor.getZ()),
                state, Block.UPDATE_ALL));
        return subLevel;
    }
}
