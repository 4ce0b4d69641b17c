// Stand-in for Minecraft's ServerLevel: a level on the server with its game time and saved data.
// tick() advances the game time; save() writes the dirty saved data into the save folder.
package net.minecraft.server.level;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage;
    private long gameTime;

    public ServerLevel(Map<String, CompoundTag> saveFolder) {
        this.dataStorage = new DimensionDataStorage(saveFolder);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        // Only the game time moves here, by one per call; Minecraft's ServerLevel.tick takes a
        // BooleanSupplier and also runs entities, blocks and weather.
        gameTime++;
    }

    public void save() {
        dataStorage.save();
    }

    /**
     * No block here keeps a block entity.
     */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    /**
     * Effects are shown by clients, and none runs here.
     */
    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }
}
