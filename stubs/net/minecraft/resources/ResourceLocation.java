// Stand-in for Minecraft's ResourceLocation: a namespaced name such as minecraft:oak_log.
package net.minecraft.resources;

/**
 * No check on namespace or path here; Minecraft's ResourceLocation rejects characters outside its
 * allowed set.
 */
public record ResourceLocation(String namespace, String path) {
    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
