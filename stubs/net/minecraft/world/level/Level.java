// Stand-in for Minecraft's Level: blocks held in chunks made when first written, and the items dropped.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level {
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final List<ItemStack> drops = new ArrayList<>();

    public LevelChunk getChunkNow(ChunkPos pos) {
        return chunks.get(pos);
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk != null ? chunk.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    /**
     * Unlike Minecraft, flags is ignored, nothing around the block is updated, and true comes back
     * even when the state was already there.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return chunks.computeIfAbsent(new ChunkPos(pos), LevelChunk::new).setBlockState(pos, state);
    }

    public List<ItemStack> getDrops() {
        return drops;
    }
}
