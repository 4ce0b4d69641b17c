// Stand-in for Minecraft's ServerPlayer: a player on the server, in survival or creative mode.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final boolean creative;

    public ServerPlayer(Vec3 position, Vec3 lookAngle, ItemStack mainHand, boolean creative) {
        super(position, lookAngle, mainHand);
        this.creative = creative;
    }

    /**
     * Fixed at construction here; Minecraft's ServerPlayer reads its current game mode, which can
     * change.
     */
    public boolean isCreative() {
        return creative;
    }
}
