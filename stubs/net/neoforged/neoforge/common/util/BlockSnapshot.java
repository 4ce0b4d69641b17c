// Stand-in for NeoForge's BlockSnapshot: a position in a level; its current state is what stands there now.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stores no replaced state, unlike NeoForge's snapshot.
 */
public record BlockSnapshot(Level level, BlockPos pos) {
    public BlockPos getPos() {
        return pos;
    }

    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }
}
