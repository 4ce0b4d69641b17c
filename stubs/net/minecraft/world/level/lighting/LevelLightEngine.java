// Stand-in for Minecraft's LevelLightEngine: the light data sent with a chunk. Light is not computed here.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
