// Stand-in for Minecraft's LongArrayTag: an NBT array of longs.
package net.minecraft.nbt;

/**
 * As a record over an array, two tags with the same longs are equal only if they share the array;
 * Minecraft's LongArrayTag compares contents.
 */
public record LongArrayTag(long[] values) implements Tag {
}
