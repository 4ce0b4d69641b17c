// Stand-in for Minecraft's Blocks: the vanilla blocks that the example and the tests build with.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

public final class Blocks {
    public static final Block AIR = block("air", Set.of(), false);
    public static final Block GRASS_BLOCK = block("grass_block", Set.of(), false);
    /**
     * Here snow survives on any non-air block, while Minecraft's needs a full top face below, with
     * a few tagged exceptions.
     */
    public static final Block SNOW = block("snow", Set.of(), true);
    public static final Block OAK_LOG = block("oak_log", Set.of(BlockTags.LOGS), false);
    public static final Block OAK_WOOD = block("oak_wood", Set.of(BlockTags.LOGS), false);
    public static final Block OAK_LEAVES = block("oak_leaves", Set.of(BlockTags.LEAVES), false);
    public static final Block BIRCH_LOG = block("birch_log", Set.of(BlockTags.LOGS), false);

    private Blocks() {
    }

    private static Block block(String name, Set<TagKey<Block>> tags, boolean needsSupport) {
        return new Block(new ResourceLocation("minecraft", name), tags, needsSupport);
    }
}
