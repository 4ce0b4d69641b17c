// Stand-in for Minecraft's Holder: a reference is a registered value's key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/**
 * Holds only its key here; Minecraft's Holder.Reference also holds the registered value, which
 * value() returns.
 */
public interface Holder<T> {
    record Reference<T>(ResourceKey<T> key) implements Holder<T> {
    }
}
