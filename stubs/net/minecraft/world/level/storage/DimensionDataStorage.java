// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name. The save folder is a map
// of tags by name that outlives the level, so a level made again over it loads what was saved.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saveFolder;
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };

    public DimensionDataStorage(Map<String, CompoundTag> saveFolder) {
        this.saveFolder = saveFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            CompoundTag saved = saveFolder.get(key);
            // The stored tag reaches the deserializer as it is, while Minecraft reads it from a
            // file and upgrades it with the factory's DataFixTypes.
            return saved != null ? factory.deserializer().apply(saved, registries) : factory.constructor().get();
        });
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                saveFolder.put(name, data.save(new CompoundTag(), registries));
                data.setDirty(false);
            }
        });
    }
}
