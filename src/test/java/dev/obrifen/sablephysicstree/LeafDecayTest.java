/*
 * Tests how a felled tree's leaves decay inside its sub-level. fellOak fells the example oak,
 * tickUntil drives server ticks through ExampleHost, and leaves counts what the plot still holds.
 * Leaves are expected to go ten per wave every twenty ticks. A final sweep also takes leaves that
 * the decay list never held, and then the sub-level's user data gets a completion flag. A part
 * split off mid-decay is expected to decay on its own.
 */
package dev.obrifen.sablephysicstree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import host.ExampleHost;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LeafDecayTest {
    private final ServerLevel level = new ServerLevel(new HashMap<>());

    @BeforeAll
    static void loadMod() {
        ExampleHost.loadMod();
    }

    /**
     * Fells the example's oak, with one more leaf that no other leaf touches, at (0, 66, -4).
     */
    private ServerSubLevel fellOak() {
        ExampleHost.growOak(level, 0, 0);
        level.setBlock(new BlockPos(0, 66, -4), Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);
        // The empty-handed break at y 65 is expected to fell the tree. The log above the cut, (0,
        // 66, 0), lands at the plot centre, so the isolated leaf sits at the centre plus (0, 0,
        // -4).
        ExampleHost.breakBlock(level, TreeFellingTest.player(ItemStack.EMPTY, false), new BlockPos(0, 65, 0));
        return TreeFellingTest.subLevels(level).get(0);
    }

    private int leaves(ServerSubLevel subLevel) {
        return ExampleHost.blocksIn(subLevel, BlockTags.LEAVES).size();
    }

    /**
     * A target that is already reached ticks nothing, so each later target in a test must be
     * higher than the one before.
     */
    private void tickUntil(long gameTime) {
        while (level.getGameTime() < gameTime) {
            ExampleHost.tick(level);
        }
    }

    @Test
    void leavesDecayTenAWaveThenTheSubLevelIsComplete() {
        ServerSubLevel tree = fellOak();
        BlockPos isolated = tree.getPlot().getCenterBlock().offset(0, 0, -4);
        // 61 is growOak's 64 leaves (25 + 25 + 9 + 5), less the four that the three trunk logs and
        // the oak wood overwrite, plus the isolated leaf.
        assertEquals(61, leaves(tree));

        tickUntil(19);
        assertEquals(61, leaves(tree));
        tickUntil(20);
        assertEquals(51, leaves(tree));
        assertTrue(level.getBlockState(isolated).isAir(), "an isolated leaf goes first");
        assertFalse(tree.playerSink().getSentPackets().isEmpty());

        // 61 leaves take seven waves of ten, at ticks 20 through 140. Completion is expected a few
        // ticks after the last leaf goes, so it is false at 140 and true by 145.
        tickUntil(140);
        assertEquals(0, leaves(tree));
        assertFalse(ExampleHost.isDecayComplete(tree));
        tickUntil(145);
        assertEquals(5, ExampleHost.blocksIn(tree, BlockTags.LOGS).size());
        assertTrue(ExampleHost.isDecayComplete(tree));
        assertTrue(LeafDecayHandler.isTreeDecayObject(tree));
    }

    @Test
    void theFinalSweepRemovesALeafTheListDidNotHold() {
        ServerSubLevel tree = fellOak();
        // The centre's offset(0, -2, 0) matches the world's stump spot (0, 64, 0), which is empty
        // in the plot. A leaf set here after the fell was not among the leaves listed for decay.
        BlockPos unlisted = tree.getPlot().getCenterBlock().offset(0, -2, 0);
        level.setBlock(unlisted, Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);

        tickUntil(140);
        assertEquals(Blocks.OAK_LEAVES, level.getBlockState(unlisted).getBlock());
        tickUntil(200);
        assertTrue(level.getBlockState(unlisted).isAir());
        assertTrue(ExampleHost.isDecayComplete(tree));
    }

    @Test
    void leavesThatSplitOffDecayInTheNewSubLevel() {
        ServerSubLevel tree = fellOak();
        tickUntil(40);
        List<BlockPos> branch = ExampleHost.eastOfTrunk(tree);
        // By tick 40, two waves have left 41 leaves. moved leaves out the oak wood log that
        // eastOfTrunk puts first.
        int moved = branch.size() - 1;

        ServerSubLevel part = SubLevelHeatMapManager.split(level, branch);
        assertEquals(moved, leaves(part));
        assertEquals(41 - moved, leaves(tree));

        tickUntil(60);
        // At tick 60 each sub-level loses its own wave of up to ten. Math.max covers a side with
        // fewer than ten left.
        assertEquals(Math.max(moved - 10, 0), leaves(part));
        assertEquals(Math.max(31 - moved, 0), leaves(tree));
        tickUntil(200);
        assertEquals(0, leaves(part) + leaves(tree));
        assertEquals(1, ExampleHost.blocksIn(part, BlockTags.LOGS).size());
        assertTrue(ExampleHost.isDecayComplete(part));
        assertTrue(ExampleHost.isDecayComplete(tree));
    }
}
