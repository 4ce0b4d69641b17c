// Stand-in for Minecraft's ItemStack: one item, named by its registry id. A tool (one that can take
// damage) wears by one for each block it mines.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final ResourceLocation item;
    private final int maxDamage;
    private int damage;

    public ItemStack(ResourceLocation item, int maxDamage) {
        this.item = item;
        this.maxDamage = maxDamage;
    }

    public boolean isEmpty() {
        return item == null;
    }

    public int getDamageValue() {
        return damage;
    }

    /**
     * Every damageable stack wears by one here, with no creative exemption and no breaking at its
     * maximum, unlike Minecraft.
     */
    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) {
        if (maxDamage > 0) {
            damage++;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(item);
    }
}
