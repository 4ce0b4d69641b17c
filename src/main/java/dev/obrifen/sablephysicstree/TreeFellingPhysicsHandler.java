/*
 * Turns a chopped tree into one physics sub-level that falls. When a log breaks on the server,
 * onBlockBreak stops unless the cut and every connected log above it are absent from
 * PlacedLogTracker. It then flood-fills matching logs above the cut, gathers nearby leaves and
 * tests the shape as a tree. It assembles logs and leaves into a sub-level anchored at the lowest
 * log, then cancels the vanilla break and performs it by hand. Finally it clears attachments that
 * can no longer survive, schedules leaf decay and tips the tree over. The placement handlers keep
 * PlacedLogTracker current, and the static scratch vectors are overwritten on every impulse call.
 */
package dev.obrifen.sablephysicstree;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.joml.Vector3d;

public final class TreeFellingPhysicsHandler {
    /**
     * A log search that passes MAX_LOGS returns an empty set, which fails MIN_LOGS, so an
     * oversized structure breaks normally.
     */
    private static final int MAX_LOGS = 256;
    /**
     * An overflowing leaf search returns an empty set. Since MIN_LEAVES is 0 this never aborts on
     * its own, but the generic-tree test then fails unless some log has a natural branch
     * direction.
     */
    private static final int MAX_LEAVES = 768;
    /**
     * Serves both as the expansion of the leaf search box and as the Euclidean reach from a log. A
     * leaf offset (2,2,2) from a log gives 12 ≤ 16 and is kept, while (3,3,0) gives 18 and is not.
     */
    private static final int LEAF_SEARCH_RADIUS = 4;
    /**
     * One block beyond the tree bounds, so blocks touching the tree's outer faces are rechecked
     * after it leaves the world.
     */
    private static final int ATTACHMENT_CLEANUP_RADIUS = 1;
    private static final int MIN_LOGS = 2;
    private static final int MIN_LEAVES = 0;
    private static final int MIN_GENERIC_TREE_LEAVES = 4;

    /**
     * Multiplied by the sub-level mass, so heavier trees get a proportionally larger push.
     */
    private static final double INITIAL_FALL_POINT_IMPULSE = 0.65D;

    /**
     * Scratch vectors reused by applyInitialFallImpulse. Every call sets them before reading, so
     * nothing carries over between calls.
     */
    private static final Vector3d WORLD_FALL_DIRECTION = new Vector3d();
    private static final Vector3d WORLD_TOP_IMPULSE = new Vector3d();
    private static final Vector3d LOCAL_TOP_IMPULSE = new Vector3d();
    private static final Vector3d LOCAL_TOP_POINT = new Vector3d();

    private TreeFellingPhysicsHandler() {
    }

    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        trackPlacedBlock(level, event.getPos(), event.getPlacedBlock());
    }

    /**
     * Each snapshot's current state is what now stands at that position, so each placed part is
     * tracked individually.
     */
    public static void onBlocksPlaced(BlockEvent.EntityMultiPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        for (BlockSnapshot snapshot : event.getReplacedBlockSnapshots()) {
            trackPlacedBlock(level, snapshot.getPos(), snapshot.getCurrentState());
        }
    }

    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        BlockPos cutPos = event.getPos();
        if (!isLog(event.getState())) {
            return;
        }

        // A log that was placed by an entity is only untracked and then breaks normally.
        PlacedLogTracker placedLogs = PlacedLogTracker.get(level);
        if (placedLogs.isPlaced(cutPos)) {
            placedLogs.clear(cutPos);
            return;
        }

        if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
            return;
        }

        // If the cut log is not connected to at least two matching logs above it, the break
        // proceeds as usual.
        Set<BlockPos> logs = collectUpperLogs(level, cutPos, event.getState());
        if (logs.size() < MIN_LOGS) {
            return;
        }

        // One tracked log anywhere in the connected set cancels felling for the whole structure,
        // for example a build resting on a natural trunk.
        if (containsPlacedLog(placedLogs, logs)) {
            return;
        }

        BoundingBox3i bounds = BoundingBox3i.from(logs);
        if (bounds == null) {
            return;
        }

        Set<BlockPos> leaves = collectLeaves(level, logs, bounds);
        if (leaves.size() < MIN_LEAVES) {
            return;
        }

        if (!isNaturalTreeStructure(event.getState(), logs, leaves, level)) {
            return;
        }

        // Picked from the log set computed above, before any blocks move.
        BlockPos anchor = chooseAnchor(logs, cutPos);

        Set<BlockPos> allBlocks = new HashSet<>(logs);
        allBlocks.addAll(leaves);

        // Bounds are captured before assembly and grown by one block so the cleanup pass reaches
        // the neighbours of the outermost tree blocks.
        BoundingBox3i allBounds = BoundingBox3i.from(allBlocks);
        BoundingBox3i cleanupBounds = new BoundingBox3i(allBounds).expand(
                ATTACHMENT_CLEANUP_RADIUS,
                ATTACHMENT_CLEANUP_RADIUS,
                ATTACHMENT_CLEANUP_RADIUS
        );

        ServerSubLevel subLevel = SubLevelAssemblyHelper.assembleBlocks(
                level,
                anchor,
                allBlocks,
                allBounds
        );
        if (subLevel == null || subLevel.isRemoved()) {
            return;
        }

        // Cancelling happens only after a successful assembly, so a failed assembly leaves the
        // vanilla break untouched. Once cancelled, the break's effects must be reproduced by
        // removeCutBlock.
        event.setCanceled(true);

        // The cut block becomes air before cleanup, so the canSurvive checks see the stump already
        // gone.
        removeCutBlock(level, cutPos, event.getState(), event.getPlayer());
        cleanupUnsupportedAttachments(level, cleanupBounds);

        LeafDecayHandler.scheduleDecay(subLevel, anchor, leaves);
        applyInitialFallImpulse(container, subLevel, cutPos, event.getPlayer());
    }

    /**
     * A non-log placement clears any earlier mark, so a position re-occupied by another block does
     * not stay flagged.
     */
    private static void trackPlacedBlock(ServerLevel level, BlockPos pos, BlockState state) {
        PlacedLogTracker placedLogs = PlacedLogTracker.get(level);
        if (isLog(state)) {
            placedLogs.markPlaced(pos);
        } else {
            placedLogs.clear(pos);
        }
    }

    private static boolean containsPlacedLog(PlacedLogTracker placedLogs, Set<BlockPos> logs) {
        for (BlockPos log : logs) {
            if (placedLogs.isPlaced(log)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts as soon as the cut log or any collected log has a branch_direction other than none.
     * Otherwise at least four leaves are needed, so a bare three-log pillar is rejected.
     */
    private static boolean isNaturalTreeStructure(BlockState cutState, Set<BlockPos> logs, Set<BlockPos> leaves, ServerLevel level) {
        if (isNaturalBranch(branchDirectionName(cutState))) {
            return true;
        }

        for (BlockPos log : logs) {
            if (isNaturalBranch(branchDirectionName(level.getBlockState(log)))) {
                return true;
            }
        }

        return leaves.size() >= MIN_GENERIC_TREE_LEAVES;
    }

    private static void removeCutBlock(ServerLevel level, BlockPos pos, BlockState state, Player player) {
        // Read before the block becomes air, because drops need it afterwards.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack tool = player != null ? player.getMainHandItem() : ItemStack.EMPTY;
        boolean creative = player instanceof ServerPlayer serverPlayer && serverPlayer.isCreative();

        level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        // Creative players get no drops and no tool use, as in a normal creative break.
        if (!creative) {
            // setBlock does not drop anything, so drops are produced here explicitly.
            Block.dropResources(state, level, pos, blockEntity, player, tool);

            if (player instanceof ServerPlayer serverPlayer && !tool.isEmpty()) {
                tool.mineBlock(level, state, pos, serverPlayer);
            }
        }
    }

    /**
     * Breadth-first search over all 26 neighbours, limited to positions above the cut so the stump
     * and anything at its level stay out. Connectivity is judged by canConnectTreeLog, and every
     * step compares against the cut log's state.
     */
    private static Set<BlockPos> collectUpperLogs(ServerLevel level, BlockPos cutPos, BlockState referenceState) {
        Set<BlockPos> logs = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        int minY = cutPos.getY() + 1;

        // Seeds come from the 3×3 columns one and two layers above the cut, tested against the cut
        // position and state.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 1; y <= 2; y++) {
                    BlockPos seed = cutPos.offset(x, y, z);
                    BlockState seedState = level.getBlockState(seed);
                    if (canConnectTreeLog(cutPos, referenceState, seed, seedState, referenceState)) {
                        queue.add(seed.immutable());
                    }
                }
            }
        }

        // The loop runs while the set holds at most MAX_LOGS. A 300-log structure stops after 257
        // entries and is then cleared below.
        while (!queue.isEmpty() && logs.size() <= MAX_LOGS) {
            BlockPos pos = queue.removeFirst();
            // Positions queued more than once are skipped here, because add returns false for
            // them.
            if (pos.getY() < minY || !logs.add(pos)) {
                continue;
            }

            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }

                        BlockPos next = pos.offset(x, y, z);
                        BlockState currentState = level.getBlockState(pos);
                        BlockState nextState = level.getBlockState(next);
                        if (next.getY() >= minY && !logs.contains(next) && canConnectTreeLog(pos, currentState, next, nextState, referenceState)) {
                            queue.add(next.immutable());
                        }
                    }
                }
            }
        }

        if (logs.size() > MAX_LOGS) {
            logs.clear();
        }

        return logs;
    }

    /**
     * Scans every position in the log bounds grown by four blocks. Any leaf-tagged block within
     * reach of a log is kept, whatever tree it belongs to.
     */
    private static Set<BlockPos> collectLeaves(ServerLevel level, Set<BlockPos> logs, BoundingBox3ic logBounds) {
        Set<BlockPos> leaves = new HashSet<>();
        BoundingBox3i searchBounds = new BoundingBox3i(logBounds).expand(LEAF_SEARCH_RADIUS, LEAF_SEARCH_RADIUS, LEAF_SEARCH_RADIUS);

        // The size guards stop the scan once the set exceeds MAX_LEAVES, and it is then cleared
        // below.
        for (int x = searchBounds.minX(); x <= searchBounds.maxX() && leaves.size() <= MAX_LEAVES; x++) {
            for (int y = searchBounds.minY(); y <= searchBounds.maxY() && leaves.size() <= MAX_LEAVES; y++) {
                for (int z = searchBounds.minZ(); z <= searchBounds.maxZ() && leaves.size() <= MAX_LEAVES; z++) {
                    BlockPos pos = new BlockPos(x, y, z);

                    if (isLeaf(level.getBlockState(pos)) && isNearAnyLog(pos, logs)) {
                        leaves.add(pos);
                    }
                }
            }
        }

        if (leaves.size() > MAX_LEAVES) {
            leaves.clear();
        }

        return leaves;
    }

    /**
     * Removes every non-air block in the box that is neither log nor leaf and now fails
     * canSurvive. The scan runs in x, y, z order, and setting air drops nothing.
     */
    private static void cleanupUnsupportedAttachments(ServerLevel level, BoundingBox3ic bounds) {
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);

                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || isLog(state) || isLeaf(state) || state.canSurvive(level, pos)) {
                        continue;
                    }

                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * Chooses the lowest log, breaking ties by squared distance to the cut. With the cut at
     * (0,0,0), logs at (0,1,0) and (1,1,0) score 1 and 2, so (0,1,0) wins.
     */
    private static BlockPos chooseAnchor(Set<BlockPos> logs, BlockPos cutPos) {
        BlockPos anchor = null;

        for (BlockPos log : logs) {
            if (anchor == null
                    || log.getY() < anchor.getY()
                    || log.getY() == anchor.getY() && log.distSqr(cutPos) < anchor.distSqr(cutPos)) {
                anchor = log;
            }
        }

        // The fallback applies only when the log set is empty.
        return anchor != null ? anchor : cutPos.above();
    }

    private static void applyInitialFallImpulse(ServerSubLevelContainer container, ServerSubLevel subLevel, BlockPos cutPos, Player player) {
        BoundingBox3ic localBounds = subLevel.getPlot().getBoundingBox();
        if (localBounds == null || localBounds.volume() <= 0) {
            return;
        }

        Vec3 cutCenter = cutPos.getCenter();

        // The horizontal direction runs from the cut centre toward the player, so the push moves
        // the top toward them. Without a player it is +X.
        if (player != null) {
            WORLD_FALL_DIRECTION.set(player.getX() - cutCenter.x, 0.0D, player.getZ() - cutCenter.z);
        } else {
            WORLD_FALL_DIRECTION.set(1.0D, 0.0D, 0.0D);
        }

        // A player standing straight above the cut gives a zero vector. The reversed horizontal
        // look direction is used instead, and +X remains if the player looks straight down.
        if (WORLD_FALL_DIRECTION.lengthSquared() < 1.0E-6D && player != null) {
            Vec3 look = player.getLookAngle();
            WORLD_FALL_DIRECTION.set(-look.x, 0.0D, -look.z);
        }

        if (WORLD_FALL_DIRECTION.lengthSquared() < 1.0E-6D) {
            WORLD_FALL_DIRECTION.set(1.0D, 0.0D, 0.0D);
        }

        WORLD_FALL_DIRECTION.normalize();

        // Maximum coordinates are inclusive block indices, hence the +1. For min 0 and max 2 the
        // centre is 1.5, the middle of three blocks.
        double centerX = (localBounds.minX() + localBounds.maxX() + 1.0D) * 0.5D;
        double centerZ = (localBounds.minZ() + localBounds.maxZ() + 1.0D) * 0.5D;

        // Pushing at the middle of the top block layer, in plot-local coordinates, adds torque
        // that tips the body over.
        LOCAL_TOP_POINT.set(
                centerX,
                localBounds.maxY() + 0.5D,
                centerZ
        );

        double mass = subLevel.getMassTracker().getMass();
        // For a mass of 200 the world impulse has magnitude 130 along the fall direction.
        WORLD_TOP_IMPULSE.set(WORLD_FALL_DIRECTION).mul(mass * INITIAL_FALL_POINT_IMPULSE);
        // The impulse is rotated into the body's local frame to match the local application point.
        subLevel.logicalPose().orientation().transformInverse(WORLD_TOP_IMPULSE, LOCAL_TOP_IMPULSE);

        RigidBodyHandle handle = container.physicsSystem().getPhysicsHandle(subLevel);
        handle.applyImpulseAtPoint(LOCAL_TOP_POINT, LOCAL_TOP_IMPULSE);
    }

    /**
     * Inclusive test on all six faces.
     */
    private static boolean isInside(BoundingBox3ic bounds, BlockPos pos) {
        return pos.getX() >= bounds.minX()
                && pos.getY() >= bounds.minY()
                && pos.getZ() >= bounds.minZ()
                && pos.getX() <= bounds.maxX()
                && pos.getY() <= bounds.maxY()
                && pos.getZ() <= bounds.maxZ();
    }

    private static boolean isNearAnyLog(BlockPos pos, Set<BlockPos> logs) {
        for (BlockPos log : logs) {
            // The per-axis checks are a quick prefilter. The final squared-distance test limits
            // the reach to a sphere of radius four.
            if (Math.abs(pos.getX() - log.getX()) <= LEAF_SEARCH_RADIUS
                    && Math.abs(pos.getY() - log.getY()) <= LEAF_SEARCH_RADIUS
                    && Math.abs(pos.getZ() - log.getZ()) <= LEAF_SEARCH_RADIUS
                    && pos.distSqr(log) <= LEAF_SEARCH_RADIUS * LEAF_SEARCH_RADIUS) {
                return true;
            }
        }

        return false;
    }

    private static boolean isLog(BlockState state) {
        return state.is(BlockTags.LOGS);
    }

    /**
     * The target must match the cut log's type. Logs with no natural branch direction on either
     * side connect freely, for example two plain logs without the property. Two logs that both
     * carry the property with none do not connect. Otherwise one side's direction must point at
     * the other.
     */
    private static boolean canConnectTreeLog(BlockPos fromPos, BlockState fromState, BlockPos toPos,
            BlockState toState, BlockState referenceState) {
        if (!isSameLogType(toState, referenceState)) {
            return false;
        }

        String fromBranch = branchDirectionName(fromState);
        String toBranch = branchDirectionName(toState);
        if (fromBranch != null && toBranch != null && !isNaturalBranch(fromBranch) && !isNaturalBranch(toBranch)) {
            return false;
        }

        if (!isNaturalBranch(fromBranch) && !isNaturalBranch(toBranch)) {
            return true;
        }

        return branchConnects(toBranch, fromPos, toPos) || branchConnects(fromBranch, toPos, fromPos);
    }

    /**
     * Matches any property named branch_direction and returns its value's serialized name, or null
     * when the block has none.
     */
    private static String branchDirectionName(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if ("branch_direction".equals(property.getName())) {
                return propertyValueName(state, property);
            }
        }

        return null;
    }

    private static <T extends Comparable<T>> String propertyValueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static boolean isNaturalBranch(String branch) {
        return branch != null && !"none".equals(branch);
    }

    /**
     * Direction words in the name set the step per axis: east/west on X, up/down/trunk on Y,
     * south/north on Z. For up_east at (5,10,5), the root must be (6,11,5). A trunk value instead
     * matches a root reached along any one of those axes alone.
     */
    private static boolean branchConnects(String branch, BlockPos root, BlockPos branchPos) {
        if (!isNaturalBranch(branch)) {
            return false;
        }

        int dx = branch.contains("east") ? 1 : branch.contains("west") ? -1 : 0;
        int dy = branch.startsWith("up") ? 1 : branch.startsWith("down") || branch.startsWith("trunk") ? -1 : 0;
        int dz = branch.contains("south") ? 1 : branch.contains("north") ? -1 : 0;

        if (branch.startsWith("trunk")) {
            return branchPos.offset(dx, 0, 0).equals(root)
                    || branchPos.offset(0, dy, 0).equals(root)
                    || branchPos.offset(0, 0, dz).equals(root);
        }

        return branchPos.offset(dx, dy, dz).equals(root);
    }

    /**
     * Requires the logs tag and an equal wood family. Every property of the reference whose name
     * marks a tree type, and which the state also has, must hold the same value.
     */
    private static boolean isSameLogType(BlockState state, BlockState referenceState) {
        if (!isLog(state)) {
            return false;
        }

        String stateFamily = woodFamilyKey(state.getBlock().builtInRegistryHolder().key().location());
        String referenceFamily = woodFamilyKey(referenceState.getBlock().builtInRegistryHolder().key().location());
        if (stateFamily == null || referenceFamily == null || !stateFamily.equals(referenceFamily)) {
            return false;
        }

        for (Property<?> property : referenceState.getProperties()) {
            if (!state.hasProperty(property) || !isTreeTypeProperty(property.getName())) {
                continue;
            }

            if (!hasSamePropertyValue(state, referenceState, property)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Takes the last path segment, removes a stripped_ prefix and then each listed suffix in turn.
     * stripped_oak_wood and oak_log both give minecraft:oak. Keeping the namespace separates
     * same-named woods from different mods.
     */
    private static String woodFamilyKey(ResourceLocation id) {
        if (id == null) {
            return null;
        }

        String path = id.getPath();
        String[] parts = path.split("/");
        // Splitting a path made only of slashes yields no parts, so the whole path is used.
        String name = parts.length == 0 ? path : parts[parts.length - 1];

        name = stripPrefix(name, "stripped_");
        name = stripSuffix(name, "_log");
        name = stripSuffix(name, "_wood");
        name = stripSuffix(name, "_stem");
        name = stripSuffix(name, "_hyphae");

        return id.getNamespace() + ":" + name;
    }

    private static String stripPrefix(String value, String prefix) {
        return value.startsWith(prefix) ? value.substring(prefix.length()) : value;
    }

    private static String stripSuffix(String value, String suffix) {
        return value.endsWith(suffix) ? value.substring(0, value.length() - suffix.length()) : value;
    }

    /**
     * Substring match, so a name such as wood_type or tree_variant counts.
     */
    private static boolean isTreeTypeProperty(String name) {
        return name.contains("wood") || name.contains("tree") || name.contains("species") || name.contains("variant");
    }

    private static <T extends Comparable<T>> boolean hasSamePropertyValue(BlockState state, BlockState referenceState, Property<T> property) {
        return state.getValue(property).equals(referenceState.getValue(property));
    }

    private static boolean isLeaf(BlockState state) {
        return state.is(BlockTags.LEAVES);
    }
}
