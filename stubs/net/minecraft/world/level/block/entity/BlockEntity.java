// Stand-in for Minecraft's BlockEntity: extra data that some blocks keep. No block here has one.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
