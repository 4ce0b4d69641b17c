/*
 * Removes the leaves of a tree SubLevel a few at a time instead of all at once, and keeps the
 * leaves still to remove as packed offsets in the SubLevel's user data tag. Each server level tick
 * does four things in order. It hands leaf lists queued by earlier splits to the SubLevels that
 * now hold them. It runs due whole-plot sweeps and queues sweeps for finished SubLevels that lack
 * one. On every twentieth tick it removes one wave of leaves from each tracked SubLevel. When a
 * list runs out, a final sweep clears leftover leaves from the plot's loaded chunks in up to four
 * passes and then records completion; both static queues are shared by all levels, so each entry
 * carries its level.
 */
package dev.obrifen.sablephysicstree;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlayerChunkSender;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.LoggerFactory;

// Leaf decay via incremental block removal.
public final class LeafDecayHandler {
    /**
     * Keys in the SubLevel user data tag: the offsets still to remove, the tree decay flag (only
     * ever set to true here, never cleared), and the flag written once the final sweep is done.
     */
    private static final String TAG_LEAVES = "tfc_trees_leaves";
    private static final String TAG_TREE_DECAY = "tfc_trees_decay_object";
    private static final String TAG_DECAY_COMPLETE = "tfc_trees_decay_complete";

    /**
     * A wave runs whenever the game time is a multiple of this, e.g. 35 offsets are removed in
     * waves of 10, 10, 10 and 5.
     */
    private static final int DECAY_INTERVAL_TICKS = 20;
    private static final int DECAY_WAVE_SIZE = 10;
    /**
     * The first sweep pass runs 5 ticks after a list empties, and a pass that still removed leaves
     * is repeated 10 ticks later, for at most four passes counting the first.
     */
    private static final int FINAL_SWEEP_DELAY_TICKS = 5;
    private static final int FINAL_SWEEP_VERIFY_DELAY_TICKS = 10;
    private static final int MAX_FINAL_SWEEP_PASSES = 4;
    /**
     * A queued split that no SubLevel has adopted is dropped once the game time passes its queue
     * time plus this many ticks.
     */
    private static final int PENDING_SPLIT_TIMEOUT_TICKS = 20;
    private static final Random RANDOM = new Random();
    /**
     * In-memory queues shared by every level; entries name their level and are only acted on
     * during that level's tick.
     */
    private static final List<PendingSplitDecay> PENDING_SPLITS = new ArrayList<>();
    private static final List<PendingFinalSweep> PENDING_FINAL_SWEEPS = new ArrayList<>();

    private LeafDecayHandler() {}

    /**
     * Without this registration, leaves that leave a SubLevel in a split stay in the parent's list
     * and no pending split is ever queued.
     */
    static void registerSplitListener() {
        SubLevelHeatMapManager.addSplitListener(LeafDecayHandler::onSubLevelSplit);
    }

    // Schedule incremental decay instead of splitting immediately.
    static void scheduleDecay(ServerSubLevel subLevel, BlockPos anchor, Set<BlockPos> leaves) {
        // The flag is set even for an empty leaf set, so scheduleMissingFinalSweeps queues a final
        // sweep for this SubLevel on the next tick.
        markTreeDecayObject(subLevel);
        if (leaves.isEmpty()) {
            return;
        }

        // tickDecay adds each offset to the plot center, so a leaf is found again only if anchor
        // corresponds to that center; e.g. a leaf at anchor plus (2, 1, -1) is looked for at
        // center plus (2, 1, -1).
        long[] offsets = new long[leaves.size()];
        int i = 0;
        for (BlockPos leaf : leaves) {
            offsets[i++] = BlockPos.asLong(
                    leaf.getX() - anchor.getX(),
                    leaf.getY() - anchor.getY(),
                    leaf.getZ() - anchor.getZ());
        }

        // Ordering puts the leaves with the fewest leaf neighbours at the end, which tickDecay
        // takes first; appending keeps offsets already queued in front.
        appendDecay(subLevel, orderLeavesForDecay(offsets));
    }

    /**
     * True once any decay was scheduled or adopted, and it stays true after the decay completes,
     * because the flag is never removed.
     */
    public static boolean isTreeDecayObject(ServerSubLevel subLevel) {
        CompoundTag userData = subLevel.getUserDataTag();
        return userData != null && userData.getBoolean(TAG_TREE_DECAY);
    }

    private static void markTreeDecayObject(ServerSubLevel subLevel) {
        CompoundTag tag = subLevel.getUserDataTag();
        if (tag == null) {
            tag = new CompoundTag();
            subLevel.setUserDataTag(tag);
        }
        tag.putBoolean(TAG_TREE_DECAY, true);
    }

    /**
     * Handles only server levels that have a Sable server container; everything else returns at
     * once.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
            return;
        }

        // Hand decay queued by earlier splits over to the SubLevels that now hold those leaves.
        adoptPendingSplits(level, container);
        // Sweeps are processed every tick, not just on wave ticks, so their 5- and 10-tick delays
        // hold; processing them before scheduleMissingFinalSweeps means a SubLevel finished this
        // tick already carries the complete flag and is not queued again.
        processPendingFinalSweeps(level, container, level.getGameTime());
        scheduleMissingFinalSweeps(container);

        long gameTime = level.getGameTime();
        // E.g. at game time 40 a wave runs; from 41 to 59 only the split and sweep steps above
        // run.
        if (gameTime % DECAY_INTERVAL_TICKS != 0) {
            return;
        }

        // Iterates over a snapshot of the container's SubLevels rather than the live collection.
        for (ServerSubLevel subLevel : new ArrayList<>(container.getAllSubLevels())) {
            if (subLevel.isRemoved()) {
                continue;
            }

            CompoundTag userData = subLevel.getUserDataTag();
            if (userData == null || !userData.contains(TAG_LEAVES)) {
                continue;
            }

            // A failure in one SubLevel is logged and the remaining SubLevels still get their
            // wave.
            try {
                tickDecay(subLevel, userData);
            } catch (Exception e) {
                LoggerFactory.getLogger(SablePhysicsTree.MOD_ID)
                        .error("Leaf decay failed for SubLevel {}", subLevel, e);
            }
        }
    }

    /**
     * Takes the last DECAY_WAVE_SIZE offsets, which orderLeavesForDecay filled with the least
     * surrounded leaves, turns those that are still leaves into air, resends each changed chunk to
     * the SubLevel's players, and writes back the untouched front of the list.
     */
    private static void tickDecay(ServerSubLevel subLevel, CompoundTag userData) {
        long[] offsets = userData.getLongArray(TAG_LEAVES);
        // getLongArray yields an empty array for a present but empty list, and that case is
        // finished the same way as a list emptied by a wave.
        if (offsets.length == 0) {
            scheduleFinalSweep(subLevel);
            userData.remove(TAG_LEAVES);
            return;
        }

        ServerLevelPlot plot = subLevel.getPlot();
        BlockPos plotCenter = plot.getCenterBlock();
        BlockState air = Blocks.AIR.defaultBlockState();
        // E.g. 23 offsets give count 10, reading indexes 13 to 22 and keeping 0 to 12; 4 offsets
        // give count 4 and empty the list.
        int count = Math.min(DECAY_WAVE_SIZE, offsets.length);

        Map<ChunkPos, LevelChunk> modifiedChunks = new HashMap<>();
        for (int i = offsets.length - count; i < offsets.length; i++) {
            BlockPos offset = BlockPos.of(offsets[i]);
            BlockPos localPos = plotCenter.offset(offset);
            ChunkPos localChunk = plot.toLocal(new ChunkPos(localPos));
            LevelChunk chunk = plot.getChunk(localChunk);
            // Offsets whose chunk is absent or whose block is no longer a leaf are skipped but
            // still dropped from the list below, so they are not tried again by later waves.
            if (chunk == null || !chunk.getBlockState(localPos).is(BlockTags.LEAVES)) {
                continue;
            }

            // The leaf is written straight into the chunk section, so players only see the change
            // through the chunk resend below.
            removeLeafWithoutSplitting(chunk, localPos, air);
            modifiedChunks.put(localChunk, chunk);
        }

        // The map is keyed by plot-local chunk, so each chunk is sent once per wave however many
        // of its leaves went.
        if (!modifiedChunks.isEmpty()) {
            Consumer<Packet<? super ClientGamePacketListener>> sink =
                    p -> subLevel.playerSink().sendPacket(p);
            for (LevelChunk chunk : modifiedChunks.values()) {
                SubLevelPlayerChunkSender.sendChunk(sink, plot.getLightEngine(), chunk);
            }
        }

        long[] remaining = new long[offsets.length - count];
        System.arraycopy(offsets, 0, remaining, 0, remaining.length);
        if (remaining.length == 0) {
            scheduleFinalSweep(subLevel);
            userData.remove(TAG_LEAVES);
        } else {
            userData.put(TAG_LEAVES, new LongArrayTag(remaining));
        }
    }

    // Wait a short delay before performing the terminal whole-plot sweep.
    private static void scheduleFinalSweep(ServerSubLevel subLevel) {
        UUID subLevelId = subLevel.getUniqueId();
        // Allows at most one queued sweep per SubLevel id; a request made while one is queued,
        // even one waiting for a later pass, is ignored.
        for (PendingFinalSweep sweep : PENDING_FINAL_SWEEPS) {
            if (sweep.subLevelId().equals(subLevelId)) {
                return;
            }
        }

        // The first pass is numbered 0 and is due FINAL_SWEEP_DELAY_TICKS after the current time
        // of the SubLevel's level.
        PENDING_FINAL_SWEEPS.add(new PendingFinalSweep(
                subLevelId, subLevel.getLevel(), subLevel.getLevel().getGameTime() + FINAL_SWEEP_DELAY_TICKS, 0));
    }

    // Queue a final sweep for decay objects whose offset list is finished but not yet marked complete.
    private static void scheduleMissingFinalSweeps(ServerSubLevelContainer container) {
        // Runs every tick, so any SubLevel that is flagged, has no leaf list and is not complete
        // gets a sweep even when nothing queued one, e.g. after scheduleDecay with an empty set.
        for (ServerSubLevel subLevel : new ArrayList<>(container.getAllSubLevels())) {
            if (subLevel.isRemoved()) {
                continue;
            }

            CompoundTag userData = subLevel.getUserDataTag();
            if (userData != null
                    && userData.getBoolean(TAG_TREE_DECAY)
                    && !userData.contains(TAG_LEAVES)
                    && !userData.getBoolean(TAG_DECAY_COMPLETE)) {
                scheduleFinalSweep(subLevel);
            }
        }
    }

    /**
     * A pass that still removes leaves is requeued 10 ticks later, and a pass that removes none,
     * or the fourth pass, marks the SubLevel complete; e.g. passes removing 6, 2 and 0 leaves run
     * at t, t+10 and t+20, and the third one sets the complete flag.
     */
    private static void processPendingFinalSweeps(Level level, ServerSubLevelContainer container, long gameTime) {
        if (PENDING_FINAL_SWEEPS.isEmpty()) {
            return;
        }

        List<ServerSubLevel> subLevels = new ArrayList<>(container.getAllSubLevels());
        // Requeued sweeps are held here and added after the loop, because adding to
        // PENDING_FINAL_SWEEPS while its iterator is open would throw
        // ConcurrentModificationException.
        List<PendingFinalSweep> rescheduled = new ArrayList<>();

        Iterator<PendingFinalSweep> pending = PENDING_FINAL_SWEEPS.iterator();
        while (pending.hasNext()) {
            PendingFinalSweep sweep = pending.next();
            // Sweeps of SubLevels in other levels wait for those levels' ticks.
            if (sweep.level() != level || sweep.dueGameTime() > gameTime) {
                continue;
            }

            ServerSubLevel target = findSubLevel(subLevels, sweep.subLevelId());
            // A sweep whose SubLevel is missing or removed is dropped without marking anything.
            if (target != null && !target.isRemoved()) {
                int removed = removeRemainingLeaves(target);
                // pass + 1 < 4 allows requeueing only from passes 0, 1 and 2; pass 3 falls through
                // and clears the marker even if it removed leaves.
                if (removed > 0 && sweep.pass() + 1 < MAX_FINAL_SWEEP_PASSES) {
                    pending.remove();
                    rescheduled.add(new PendingFinalSweep(
                            sweep.subLevelId(),
                            sweep.level(),
                            gameTime + FINAL_SWEEP_VERIFY_DELAY_TICKS,
                            sweep.pass() + 1));
                    continue;
                }

                if (removed == 0 || sweep.pass() + 1 >= MAX_FINAL_SWEEP_PASSES) {
                    clearDecayMarker(target);
                }
            }

            pending.remove();
        }

        PENDING_FINAL_SWEEPS.addAll(rescheduled);
    }

    /**
     * TAG_TREE_DECAY stays set; appendDecay and putDecayOffsets remove the complete flag again if
     * new leaves arrive.
     */
    private static void clearDecayMarker(ServerSubLevel subLevel) {
        CompoundTag userData = subLevel.getUserDataTag();
        if (userData == null) {
            return;
        }

        userData.remove(TAG_LEAVES);
        // Keep a persistent completed marker so full chunk scans are not repeated
        // after a world load or if the in-memory pending-sweep queue is lost.
        userData.putBoolean(TAG_DECAY_COMPLETE, true);
        if (userData.isEmpty()) {
            subLevel.setUserDataTag(new CompoundTag());
        }
    }

    /**
     * Linear search by unique id that returns null when no SubLevel in the snapshot has that id.
     */
    private static ServerSubLevel findSubLevel(List<ServerSubLevel> subLevels, UUID subLevelId) {
        for (ServerSubLevel subLevel : subLevels) {
            if (subLevelId.equals(subLevel.getUniqueId())) {
                return subLevel;
            }
        }
        return null;
    }

    // Final catch-all sweep for anything the incremental list missed.
    private static int removeRemainingLeaves(ServerSubLevel subLevel) {
        return removeRemainingLeavesExcept(subLevel, null);
    }

    /**
     * Checks every block of each non-empty section in the plot's loaded chunks and turns each leaf
     * into air unless its packed position is in excludedBlocks, where null excludes nothing; it
     * returns how many leaves it removed.
     */
    private static int removeRemainingLeavesExcept(ServerSubLevel subLevel, Set<Long> excludedBlocks) {
        ServerLevelPlot plot = subLevel.getPlot();
        BlockState air = Blocks.AIR.defaultBlockState();
        Map<ChunkPos, LevelChunk> scannedChunks = new HashMap<>();
        Map<ChunkPos, LevelChunk> modifiedChunks = new HashMap<>();
        int removed = 0;

        for (PlotChunkHolder holder : plot.getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                continue;
            }

            ChunkPos chunkPos = chunk.getPos();
            ChunkPos localChunk = plot.toLocal(chunkPos);
            // Every scanned chunk is kept so that, when nothing was removed, all of them are
            // resent below.
            scannedChunks.put(localChunk, chunk);
            LevelChunkSection[] sections = chunk.getSections();
            for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                LevelChunkSection section = sections[sectionIndex];
                if (section == null || section.hasOnlyAir()) {
                    continue;
                }

                // Shifting the section Y left by 4 multiplies it by 16, e.g. section Y -4 gives
                // minY -64 and section Y 2 gives 32.
                int minY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            BlockState state = section.getBlockState(x, y, z);
                            if (state.is(BlockTags.LEAVES)) {
                                // Built from the chunk's own position, the same frame in which
                                // excludedBlocks is looked up.
                                BlockPos pos = new BlockPos(
                                        chunkPos.getMinBlockX() + x,
                                        minY + y,
                                        chunkPos.getMinBlockZ() + z);
                                if (excludedBlocks != null && excludedBlocks.contains(pos.asLong())) {
                                    continue;
                                }
                                removeLeafWithoutSplitting(chunk, pos, air);
                                modifiedChunks.put(localChunk, chunk);
                                removed++;
                            }
                        }
                    }
                }
            }
        }

        // When no leaf was removed, every scanned chunk is resent instead, so even a pass that
        // finds nothing refreshes the players' copy of the plot.
        Map<ChunkPos, LevelChunk> chunksToSend = modifiedChunks.isEmpty() ? scannedChunks : modifiedChunks;
        if (!chunksToSend.isEmpty()) {
            Consumer<Packet<? super ClientGamePacketListener>> sink =
                    p -> subLevel.playerSink().sendPacket(p);
            for (LevelChunk chunk : chunksToSend.values()) {
                SubLevelPlayerChunkSender.sendChunk(sink, plot.getLightEngine(), chunk);
            }
        }
        return removed;
    }

    /**
     * Sets the state in the chunk section directly instead of going through Level.setBlock, so no
     * neighbour updates, block-change handling or light updates run, and callers must resend the
     * chunk themselves.
     */
    private static void removeLeafWithoutSplitting(LevelChunk chunk, BlockPos localPos, BlockState air) {
        int sectionIndex = chunk.getSectionIndex(localPos.getY());
        LevelChunkSection[] sections = chunk.getSections();
        // Positions outside the chunk's section range are ignored.
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return;
        }

        LevelChunkSection section = sections[sectionIndex];
        if (section == null) {
            return;
        }

        // & 15 keeps the position within the 16-block section, also for negatives, e.g. x -3 gives
        // 13 and y 70 gives 6; false skips the section's locking.
        section.setBlockState(localPos.getX() & 15, localPos.getY() & 15, localPos.getZ() & 15, air, false);
    }

    /**
     * The first split block becomes the anchor and the SubLevel containing it the parent; the
     * parent's tracked offsets that fall inside the split are moved into a PendingSplitDecay,
     * re-based on the anchor, and adoptPendingSplits later hands it to the new SubLevel.
     */
    private static void onSubLevelSplit(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks) {
        if (blocks.isEmpty()) {
            return;
        }

        if (level instanceof ServerLevel serverLevel
                && SubLevelContainer.getContainer(serverLevel) instanceof ServerSubLevelContainer container) {
            // Queued splits are adopted first, so leaves from an earlier split are already in
            // their SubLevel's list before this split divides that list.
            adoptPendingSplits(serverLevel, container);
        }

        BlockPos anchor = blocks.iterator().next();
        SubLevel containing = Sable.HELPER.getContaining(level, anchor);
        if (!(containing instanceof ServerSubLevel parent)) {
            return;
        }

        // The parent may itself hold leaves from an earlier split that are still queued, and
        // taking them into its list now lets them be divided with the rest.
        adoptPendingSplit(parent);
        CompoundTag userData = parent.getUserDataTag();
        // A parent that neither tracks leaves nor carries the tree flag is ignored, so splits of
        // unrelated SubLevels queue nothing.
        if (userData == null || (!userData.contains(TAG_LEAVES) && !userData.getBoolean(TAG_TREE_DECAY))) {
            return;
        }

        long[] offsets = userData.getLongArray(TAG_LEAVES);
        Set<Long> splitBlocks = new HashSet<>();
        for (BlockPos block : blocks) {
            splitBlocks.add(block.asLong());
        }

        BlockPos parentCenter = parent.getPlot().getCenterBlock();
        List<Long> remaining = new ArrayList<>(offsets.length);
        List<Long> splitLeaves = new ArrayList<>();
        // Each offset resolves against the parent's plot center; e.g. with center (8, 64, 8),
        // anchor (10, 60, 8) and offset (3, 0, 0), the leaf at (11, 64, 8) leaves with the split
        // if it is in blocks and is queued as (1, 4, 0), and otherwise stays as (3, 0, 0).
        for (long packedOffset : offsets) {
            BlockPos oldOffset = BlockPos.of(packedOffset);
            BlockPos oldLocalPos = parentCenter.offset(oldOffset);
            if (splitBlocks.contains(oldLocalPos.asLong())) {
                splitLeaves.add(BlockPos.asLong(
                        oldLocalPos.getX() - anchor.getX(),
                        oldLocalPos.getY() - anchor.getY(),
                        oldLocalPos.getZ() - anchor.getZ()));
            } else {
                remaining.add(packedOffset);
            }
        }
        // When no tracked offset lay in the split, e.g. for a flagged tree whose list has already
        // emptied, the split blocks that are leaves in the parent's plot are used instead.
        if (splitLeaves.isEmpty()) {
            splitLeaves.addAll(collectLeafOffsets(parent.getPlot(), anchor, blocks));
        }
        if (splitLeaves.isEmpty()) {
            return;
        }

        // Every tracked leaf left with the split, so the parent only needs its final sweep.
        if (offsets.length > 0 && remaining.isEmpty()) {
            scheduleFinalSweep(parent);
        }

        // A parent that was only flagged gets no list; otherwise its list is replaced by the
        // offsets that stayed, and an empty result removes the key.
        if (offsets.length > 0) {
            putDecayOffsets(parent, toLongArray(remaining));
        }

        // The queued offsets are ordered again within their own set, and the entry expires
        // PENDING_SPLIT_TIMEOUT_TICKS after the parent level's current time.
        PENDING_SPLITS.add(new PendingSplitDecay(parent.getUniqueId(), orderLeavesForDecay(toLongArray(splitLeaves)),
                level, parent.getLevel().getGameTime() + PENDING_SPLIT_TIMEOUT_TICKS));
    }

    /**
     * Returns offsets from anchor for those blocks that read as leaves in the plot; blocks with no
     * chunk are skipped.
     */
    private static List<Long> collectLeafOffsets(
            ServerLevelPlot plot,
            BlockPos anchor,
            Collection<BlockPos> blocks) {
        List<Long> leaves = new ArrayList<>();
        for (BlockPos block : blocks) {
            BlockState state = getBlockState(plot, block);
            if (state != null && state.is(BlockTags.LEAVES)) {
                leaves.add(BlockPos.asLong(
                        block.getX() - anchor.getX(),
                        block.getY() - anchor.getY(),
                        block.getZ() - anchor.getZ()));
            }
        }
        return leaves;
    }

    private static void adoptPendingSplits(ServerLevel level, ServerSubLevelContainer container) {
        if (PENDING_SPLITS.isEmpty()) {
            return;
        }

        List<ServerSubLevel> subLevels = new ArrayList<>(container.getAllSubLevels());
        Iterator<PendingSplitDecay> pending = PENDING_SPLITS.iterator();
        while (pending.hasNext()) {
            PendingSplitDecay split = pending.next();
            // Entries of other levels wait for those levels' ticks.
            if (split.level() != level) {
                continue;
            }

            ServerSubLevel target = findSplitTarget(subLevels, split);
            // Splits with no matching SubLevel stay queued and are retried on every tick until
            // they expire.
            if (target == null) {
                // E.g. an entry with expiry 120 is still tried at 120 and is dropped at 121 if no
                // target is found then.
                if (level.getGameTime() > split.expiryGameTime()) {
                    pending.remove();
                }
                continue;
            }

            // The adopted offsets are appended, so the new SubLevel's waves take them before older
            // entries of its own list.
            appendDecay(target, split.offsets());
            pending.remove();
        }
    }

    /**
     * Hands to subLevel every queued split from another parent in the same level whose offsets
     * resolve to at least one leaf in subLevel's plot; unlike findSplitTarget, it does not check
     * the recorded split origin.
     */
    private static void adoptPendingSplit(ServerSubLevel subLevel) {
        if (PENDING_SPLITS.isEmpty() || subLevel.isRemoved()) {
            return;
        }

        Iterator<PendingSplitDecay> pending = PENDING_SPLITS.iterator();
        while (pending.hasNext()) {
            PendingSplitDecay split = pending.next();
            // A split is never handed back to the SubLevel it came from, nor to another level.
            if (split.parentId().equals(subLevel.getUniqueId()) || split.level() != subLevel.getLevel()) {
                continue;
            }

            if (containsPendingLeaf(subLevel, split.offsets())) {
                appendDecay(subLevel, split.offsets());
                pending.remove();
            }
        }
    }

    /**
     * Skips removed SubLevels, the parent itself and any SubLevel recorded as split from a
     * different parent. A candidate recorded as split from this parent that holds one of the
     * leaves is returned at once. Otherwise the last candidate with no recorded origin that holds
     * one is returned, or null if there is none.
     */
    private static ServerSubLevel findSplitTarget(List<ServerSubLevel> subLevels, PendingSplitDecay split) {
        ServerSubLevel fallback = null;
        for (ServerSubLevel subLevel : subLevels) {
            if (subLevel.isRemoved() || split.parentId().equals(subLevel.getUniqueId())) {
                continue;
            }

            UUID splitFrom = subLevel.getSplitFromSubLevel();
            if (splitFrom != null && !split.parentId().equals(splitFrom)) {
                continue;
            }

            if (containsPendingLeaf(subLevel, split.offsets())) {
                if (split.parentId().equals(splitFrom)) {
                    return subLevel;
                }
                fallback = subLevel;
            }
        }
        return fallback;
    }

    /**
     * Stops at the first offset that resolves to a leaf; an empty array gives false.
     */
    private static boolean containsPendingLeaf(ServerSubLevel subLevel, long[] offsets) {
        ServerLevelPlot plot = subLevel.getPlot();
        BlockPos plotCenter = plot.getCenterBlock();
        for (long packedOffset : offsets) {
            BlockPos offset = BlockPos.of(packedOffset);
            BlockPos localPos = plotCenter.offset(offset);
            BlockState state = getBlockState(plot, localPos);
            if (state != null && state.is(BlockTags.LEAVES)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the plot has no chunk for the position, which callers treat as not a leaf.
     */
    private static BlockState getBlockState(ServerLevelPlot plot, BlockPos localPos) {
        ChunkPos localChunk = plot.toLocal(new ChunkPos(localPos));
        LevelChunk chunk = plot.getChunk(localChunk);
        return chunk != null ? chunk.getBlockState(localPos) : null;
    }

    /**
     * Adds offsets after those already listed, e.g. [a, b] plus [c, d] gives [a, b, c, d], and
     * because tickDecay takes from the end, the new ones go first; it also flags the SubLevel and
     * clears the complete flag so a finished tree decays again.
     */
    private static void appendDecay(ServerSubLevel subLevel, long[] offsets) {
        // An empty array changes nothing, not even the flags.
        if (offsets.length == 0) {
            return;
        }

        CompoundTag tag = subLevel.getUserDataTag();
        if (tag == null) {
            tag = new CompoundTag();
            subLevel.setUserDataTag(tag);
        }

        tag.putBoolean(TAG_TREE_DECAY, true);
        tag.remove(TAG_DECAY_COMPLETE);
        long[] existing = tag.getLongArray(TAG_LEAVES);
        long[] combined = new long[existing.length + offsets.length];
        System.arraycopy(existing, 0, combined, 0, existing.length);
        System.arraycopy(offsets, 0, combined, existing.length, offsets.length);
        tag.put(TAG_LEAVES, new LongArrayTag(combined));
    }

    /**
     * Replaces the list instead of adding to it, and flags the SubLevel as appendDecay does.
     */
    private static void putDecayOffsets(ServerSubLevel subLevel, long[] offsets) {
        CompoundTag tag = subLevel.getUserDataTag();
        if (tag == null) {
            tag = new CompoundTag();
            subLevel.setUserDataTag(tag);
        }

        tag.putBoolean(TAG_TREE_DECAY, true);
        tag.remove(TAG_DECAY_COMPLETE);
        if (offsets.length == 0) {
            tag.remove(TAG_LEAVES);
        } else {
            tag.put(TAG_LEAVES, new LongArrayTag(offsets));
        }
    }

    private static long[] toLongArray(List<Long> values) {
        long[] result = new long[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Sorts by how many other offsets lie among each offset's 26 neighbours, most first, so
     * tickDecay, which takes from the end, removes exposed leaves before enclosed ones; e.g. a
     * leaf with 3 neighbours sorts after one with 20 and goes earlier. Ties use a random key drawn
     * once per offset, which keeps the comparator consistent for Arrays.sort, and duplicate
     * offsets stay in the output and share one key.
     */
    private static long[] orderLeavesForDecay(long[] offsets) {
        Set<Long> leaves = new HashSet<>();
        Map<Long, Integer> randomOrder = new HashMap<>();
        for (long offset : offsets) {
            leaves.add(offset);
            randomOrder.put(offset, RANDOM.nextInt());
        }

        Long[] ordered = new Long[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            ordered[i] = offsets[i];
        }

        Arrays.sort(ordered, (a, b) -> {
            int neighborCompare = Integer.compare(
                    countLeafNeighbors(leaves, BlockPos.of(b)),
                    countLeafNeighbors(leaves, BlockPos.of(a)));
            if (neighborCompare != 0) {
                return neighborCompare;
            }

            return Integer.compare(randomOrder.get(a), randomOrder.get(b));
        });

        long[] result = new long[offsets.length];
        for (int i = 0; i < ordered.length; i++) {
            result[i] = ordered[i];
        }
        return result;
    }

    /**
     * Counts the face, edge and corner neighbours that are in leaves, so the result is 0 to 26.
     */
    private static int countLeafNeighbors(Set<Long> leaves, BlockPos offset) {
        int count = 0;
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }

                    if (leaves.contains(BlockPos.asLong(offset.getX() + x, offset.getY() + y, offset.getZ() + z))) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Offsets are relative to the split anchor and wait for a SubLevel in level, other than
     * parentId, that holds one of them.
     */
    private record PendingSplitDecay(UUID parentId, long[] offsets, Level level, long expiryGameTime) {}

    /**
     * pass counts from 0, and dueGameTime is compared with the game time of level.
     */
    private record PendingFinalSweep(UUID subLevelId, Level level, long dueGameTime, int pass) {}
}
