// Stand-in for Minecraft's Player: where a player stands, where it looks and what it holds.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class Player {
    private final Vec3 position;
    private final Vec3 lookAngle;
    private final ItemStack mainHand;

    public Player(Vec3 position, Vec3 lookAngle, ItemStack mainHand) {
        this.position = position;
        this.lookAngle = lookAngle;
        this.mainHand = mainHand;
    }

    public double getX() {
        return position.x;
    }

    public double getZ() {
        return position.z;
    }

    /**
     * Returned as given at construction; Minecraft computes the look angle from the entity's
     * current pitch and yaw.
     */
    public Vec3 getLookAngle() {
        return lookAngle;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }
}
