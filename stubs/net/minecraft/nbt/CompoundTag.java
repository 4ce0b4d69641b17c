// Stand-in for Minecraft's CompoundTag: named NBT values. Booleans are kept as bytes, as NBT keeps them.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void remove(String key) {
        values.remove(key);
    }

    /**
     * Returns nothing here, while Minecraft's CompoundTag.put returns the tag it replaced.
     */
    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Byte value && value != 0;
    }

    public void putLongArray(String key, long[] value) {
        put(key, new LongArrayTag(value));
    }

    public long[] getLongArray(String key) {
        return values.get(key) instanceof LongArrayTag tag ? tag.values() : new long[0];
    }
}
