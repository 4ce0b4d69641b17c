/*
 * Tests felling in the world. Breaking a log above the stump is expected to cancel the break event
 * and move the logs and leaves above the cut into a new Sable sub-level. The cut log drops, the
 * tool wears and the sub-level's body gets a push. player and subLevels are shared with the other
 * test classes. The remaining cases cover when a break stays ordinary: too few or too many logs,
 * or a leafless pillar without a branch_direction property.
 */
package dev.obrifen.sablephysicstree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TreeFellingTest {
    private static final BlockPos CUT = new BlockPos(0, 65, 0);

    private final ServerLevel level = new ServerLevel(new HashMap<>());
    private final ItemStack axe = new ItemStack(new ResourceLocation("minecraft", "iron_axe"), 250);

    @BeforeAll
    static void loadMod() {
        ExampleHost.loadMod();
    }

    /**
     * The player stands at (5.5, 64, 0.5), east of an oak grown at x 0, and looks toward -x. The
     * push asserted later points east, toward this spot.
     */
    static ServerPlayer player(ItemStack tool, boolean creative) {
        return new ServerPlayer(new Vec3(5.5D, 64.0D, 0.5D), new Vec3(-1.0D, 0.0D, 0.0D), tool, creative);
    }

    static List<ServerSubLevel> subLevels(ServerLevel level) {
        return ((ServerSubLevelContainer) SubLevelContainer.getContainer(level)).getAllSubLevels();
    }

    @Test
    void loadingAddsTheSplitListenerAndBreaksReachTheFellerFirst() {
        // ExampleHost.loadMod constructs the mod only once per JVM, so exactly one split listener
        // is expected however many test classes ran first.
        assertEquals(1, SubLevelHeatMapManager.getSplitListeners().size());
        List<BlockEvent.BreakEvent> seenLater = new ArrayList<>();
        // This listener runs at HIGH priority. The feller is expected to see the break first and
        // cancel it, and a cancelled event does not reach a listener like this one, so seenLater
        // must not hold it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, BlockEvent.BreakEvent.class, seenLater::add);
        ExampleHost.growOak(level, 0, 0);

        BlockEvent.BreakEvent event = ExampleHost.breakBlock(level, player(axe, false), CUT);

        assertTrue(event.isCanceled());
        assertFalse(seenLater.contains(event), "a cancelled break goes no further");
    }

    @Test
    void fellingMovesTheTreeAboveTheCutIntoASubLevel() {
        ExampleHost.growOak(level, 0, 0);
        // A birch log touches the trunk at y 66, yet it is expected to stay in the world.
        level.setBlock(new BlockPos(1, 66, 0), Blocks.BIRCH_LOG.defaultBlockState(), Block.UPDATE_ALL);

        assertTrue(ExampleHost.breakBlock(level, player(axe, false), CUT).isCanceled());

        ServerSubLevel tree = subLevels(level).get(0);
        assertEquals(1, subLevels(level).size());
        // The 5 logs are the trunk from y 66 to 69 plus the oak wood branch at (1, 68, 0); the
        // stump at y 64 stays behind. The 60 leaves are growOak's 64 less the four that logs
        // overwrite.
        assertEquals(5, ExampleHost.blocksIn(tree, BlockTags.LOGS).size());
        assertEquals(60, ExampleHost.blocksIn(tree, BlockTags.LEAVES).size());
        assertEquals(Blocks.OAK_LOG, tree.getLevel().getBlockState(tree.getPlot().getCenterBlock()).getBlock());
        assertEquals(Blocks.OAK_LOG, level.getBlockState(new BlockPos(0, 64, 0)).getBlock());
        assertEquals(Blocks.BIRCH_LOG, level.getBlockState(new BlockPos(1, 66, 0)).getBlock());
        assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(new BlockPos(0, 63, 0)).getBlock());
        assertTrue(level.getBlockState(CUT).isAir());
        assertTrue(level.getBlockState(new BlockPos(0, 68, 0)).isAir());
        // The snow at y 71 rested on the top leaf at y 70. Once that leaf has moved, the snow is
        // gone from the world too.
        assertTrue(level.getBlockState(new BlockPos(0, 71, 0)).isAir(), "the snow lost its leaf");
        // Only the cut log drops, and the axe takes one point of wear, as for a single block
        // broken.
        assertEquals("[minecraft:oak_log]", level.getDrops().toString());
        assertEquals(1, axe.getDamageValue());
        assertTrue(LeafDecayHandler.isTreeDecayObject(tree));
        Vector3d velocity = new Vector3d(((ServerSubLevelContainer) SubLevelContainer.getContainer(level))
                .physicsSystem().getPhysicsHandle(tree).getLinearVelocity());
        assertEquals(0.65D, velocity.x, 1.0E-9D, "pushed east, toward the player");
        assertEquals(0.0D, velocity.z, 1.0E-9D);
    }

    @Test
    void tooFewOrTooManyLogsBreakNormally() {
        set(Blocks.OAK_LOG.defaultBlockState(), new BlockPos(0, 64, 0));
        assertBreaksNormally(new BlockPos(0, 64, 0));

        ExampleHost.growOak(level, 20, 0);
        set(Blocks.AIR.defaultBlockState(), new BlockPos(20, 67, 0), new BlockPos(20, 68, 0), new BlockPos(20, 69, 0),
                new BlockPos(21, 68, 0));
        assertBreaksNormally(new BlockPos(20, 65, 0));

        // A 17 by 17 plate of 289 logs at y 65 sits on the log at (40, 64, 0), with four leaves on
        // top. Breaking that log would take too many logs to fell.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                set(Blocks.OAK_LOG.defaultBlockState(), new BlockPos(40 + x, 65, z));
            }
        }
        set(Blocks.OAK_LOG.defaultBlockState(), new BlockPos(40, 64, 0));
        set(Blocks.OAK_LEAVES.defaultBlockState(), new BlockPos(40, 66, 0), new BlockPos(40, 66, 1),
                new BlockPos(40, 66, 2), new BlockPos(40, 66, 3));
        assertBreaksNormally(new BlockPos(40, 64, 0));
    }

    @Test
    void aLeaflessPillarFellsOnlyWithABranchDirectionLog() {
        set(Blocks.OAK_LOG.defaultBlockState(), new BlockPos(0, 64, 0), new BlockPos(0, 65, 0), new BlockPos(0, 66, 0));
        assertBreaksNormally(new BlockPos(0, 64, 0));

        // Three oak logs without leaves broke normally above. The same pillar with
        // branch_direction set to trunk is expected to fell, and both logs above the cut at y 64
        // land in the sub-level.
        Property<String> branch = new Property<>("branch_direction", "none", "trunk");
        Block palmLog = new Block(new ResourceLocation("othermod", "palm_log"), Set.of(BlockTags.LOGS), false, branch);
        set(palmLog.defaultBlockState().setValue(branch, "trunk"),
                new BlockPos(10, 64, 0), new BlockPos(10, 65, 0), new BlockPos(10, 66, 0));
        assertTrue(ExampleHost.breakBlock(level, player(axe, false), new BlockPos(10, 64, 0)).isCanceled());
        assertEquals(2, ExampleHost.blocksIn(subLevels(level).get(0), BlockTags.LOGS).size());
    }

    @Test
    void aCreativePlayerGetsNoDropsAndNoWear() {
        ExampleHost.growOak(level, 0, 0);

        assertTrue(ExampleHost.breakBlock(level, player(axe, true), CUT).isCanceled());

        assertTrue(level.getBlockState(CUT).isAir());
        assertTrue(level.getDrops().isEmpty());
        assertEquals(0, axe.getDamageValue());
    }

    /**
     * setBlock posts no place event, so logs set here count as natural, not as placed by a player.
     */
    private void set(BlockState state, BlockPos... positions) {
        for (BlockPos pos : positions) {
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }
    }

    /**
     * Reads the block above first, then checks three things: the break was not cancelled, the
     * level holds no sub-level at all, and the block above is unchanged. The empty check also
     * covers earlier calls in the same test.
     */
    private void assertBreaksNormally(BlockPos pos) {
        BlockState before = level.getBlockState(pos.above());
        assertFalse(ExampleHost.breakBlock(level, player(axe, false), pos).isCanceled());
        assertTrue(subLevels(level).isEmpty());
        assertEquals(before, level.getBlockState(pos.above()));
    }
}
