// Stand-in for Minecraft's HolderLookup: Provider is the registry access handed to saved data.
package net.minecraft.core;

public interface HolderLookup {
    /**
     * No methods here; Minecraft's Provider looks up registries by their key.
     */
    interface Provider {
    }
}
