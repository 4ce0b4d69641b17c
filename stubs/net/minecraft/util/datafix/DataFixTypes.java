// Stand-in for Minecraft's DataFixTypes: which data fixers upgrade a saved file.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
