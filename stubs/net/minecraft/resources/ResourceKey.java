// Stand-in for Minecraft's ResourceKey: the registry name of a registered value.
package net.minecraft.resources;

/**
 * Holds only the location, so keys from different registries with one location are equal;
 * Minecraft's ResourceKey also names its registry.
 */
public record ResourceKey<T>(ResourceLocation location) {
}
