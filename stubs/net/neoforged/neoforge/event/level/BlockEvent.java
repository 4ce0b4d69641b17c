// Stand-in for NeoForge's BlockEvent: the events the game posts when a player breaks or places blocks.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /**
     * Posted before a player breaks a block. Cancelling it keeps the block from breaking.
     */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    /**
     * Posted after a block was placed; the snapshot's position now holds the placed block.
     */
    public static class EntityPlaceEvent extends BlockEvent {
        /**
         * Takes only the snapshot; NeoForge's constructor also takes the placed-against block and
         * the placing entity.
         */
        public EntityPlaceEvent(BlockSnapshot snapshot) {
            super(snapshot.level(), snapshot.getPos(), snapshot.getCurrentState());
        }

        public BlockState getPlacedBlock() {
            return getState();
        }
    }

    /**
     * Posted after one action placed several blocks, such as both halves of a door.
     */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> snapshots;

        /**
         * Takes only the snapshots; NeoForge's constructor also takes the placed-against block and
         * the entity.
         */
        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots) {
            super(snapshots.get(0));
            this.snapshots = snapshots;
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return snapshots;
        }
    }
}
