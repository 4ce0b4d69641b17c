// Stand-in for Minecraft's DataFixTypes: which data fixers upgrade a saved file. No fixer runs here.
package net.minecraft.util.datafix;

/**
 * No constants here; Minecraft's DataFixTypes has one for each kind of saved file.
 */
public enum DataFixTypes {
}
