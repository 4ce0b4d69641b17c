// Stand-in for Minecraft's Block: a registered block with its tags, properties and drops. Blocks that
// need support (snow) cannot survive over air. Each block drops itself.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final int UPDATE_ALL = 3;
    private static final List<Block> REGISTRY = new ArrayList<>();

    private final Holder.Reference<Block> holder;
    private final Set<TagKey<Block>> tags;
    private final boolean needsSupport;
    private final BlockState defaultState;

    public Block(ResourceLocation id, Set<TagKey<Block>> tags, boolean needsSupport, Property<?>... properties) {
        this.holder = new Holder.Reference<>(new ResourceKey<>(id));
        this.tags = tags;
        this.needsSupport = needsSupport;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().get(0));
        }
        this.defaultState = new BlockState(this, values);
        REGISTRY.add(this);
    }

    /**
     * Here the block's index in creation order, shared by all its states; Minecraft's Block.getId
     * numbers each block state.
     */
    public static int getId(BlockState state) {
        return REGISTRY.indexOf(state.getBlock());
    }

    /**
     * Tool, player and position are ignored here, unlike Minecraft, which rolls the block's loot
     * table and spawns item entities at pos.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity,
            Player player, ItemStack tool) {
        level.getDrops().add(new ItemStack(state.getBlock().holder.key().location(), 0));
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return holder;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public Set<TagKey<Block>> getTags() {
        return tags;
    }

    public boolean needsSupport() {
        return needsSupport;
    }

    @Override
    public String toString() {
        return holder.key().location().toString();
    }
}
