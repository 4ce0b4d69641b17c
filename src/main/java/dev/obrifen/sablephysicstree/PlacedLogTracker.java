/*
 * Keeps a saved set of block positions marked as placed logs for each server level, stored as
 * packed longs in that level's data storage and saved only after a call has changed the set.
 */
package dev.obrifen.sablephysicstree;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class PlacedLogTracker extends SavedData {
    private static final String DATA_NAME = "sable_physics_tree_placed_logs";
    private static final String POSITIONS_KEY = "positions";
    /**
     * The null third argument gives this data no data-fixer type.
     */
    private static final Factory<PlacedLogTracker> FACTORY =
            new Factory<>(PlacedLogTracker::new, PlacedLogTracker::load, null);

    private final Set<Long> positions = new HashSet<>();

    /**
     * Loads the data saved under DATA_NAME or creates an empty tracker, and returns the same
     * instance on later calls for that level.
     */
    static PlacedLogTracker get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static PlacedLogTracker load(CompoundTag tag, HolderLookup.Provider registries) {
        PlacedLogTracker tracker = new PlacedLogTracker();
        for (long pos : tag.getLongArray(POSITIONS_KEY)) {
            tracker.positions.add(pos);
        }
        return tracker;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        long[] savedPositions = new long[positions.size()];
        int index = 0;
        for (long pos : positions) {
            savedPositions[index++] = pos;
        }
        tag.putLongArray(POSITIONS_KEY, savedPositions);
        return tag;
    }

    /**
     * setDirty runs only when the set actually changed, so marking or clearing the same position
     * again does not trigger a save.
     */
    void markPlaced(BlockPos pos) {
        if (positions.add(pos.asLong())) {
            setDirty();
        }
    }

    void clear(BlockPos pos) {
        if (positions.remove(pos.asLong())) {
            setDirty();
        }
    }

    /**
     * Compares packed coordinates, so any BlockPos with the same x, y and z matches.
     */
    boolean isPlaced(BlockPos pos) {
        return positions.contains(pos.asLong());
    }
}
