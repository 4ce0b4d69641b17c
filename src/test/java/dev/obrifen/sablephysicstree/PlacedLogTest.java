/*
 * Tests that logs placed by a player are marked, so that breaking them, or a tree holding one of
 * them, does not fell. Blocks go in through ExampleHost.place, which posts place events, while
 * growOak and setBlock post none. fells breaks the cut log empty-handed and reports a fell as a
 * cancelled break.
 */
package dev.obrifen.sablephysicstree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlacedLogTest {
    private static final BlockPos CUT = new BlockPos(0, 65, 0);
    private static final BlockPos TRUNK = new BlockPos(0, 67, 0);

    private final Map<String, CompoundTag> saveFolder = new HashMap<>();
    private final ServerLevel level = new ServerLevel(saveFolder);

    @BeforeAll
    static void loadMod() {
        ExampleHost.loadMod();
    }

    private static boolean fells(ServerLevel level) {
        return ExampleHost.breakBlock(level, TreeFellingTest.player(ItemStack.EMPTY, false), CUT).isCanceled();
    }

    @Test
    void aPlacedLogPillarBreaksNormally() {
        ExampleHost.place(level, Blocks.OAK_LOG.defaultBlockState(), new BlockPos(0, 64, 0));
        ExampleHost.place(level, Blocks.OAK_LOG.defaultBlockState(), CUT);
        // Two positions in one call post one EntityMultiPlaceEvent. Together with the two single
        // places, every log of the pillar is marked.
        ExampleHost.place(level, Blocks.OAK_LOG.defaultBlockState(), new BlockPos(0, 66, 0), TRUNK);
        ExampleHost.place(level, Blocks.OAK_LEAVES.defaultBlockState(), new BlockPos(1, 67, 0), new BlockPos(-1, 67, 0),
                new BlockPos(0, 67, 1), new BlockPos(0, 67, -1), new BlockPos(0, 68, 0));

        assertFalse(fells(level));

        assertTrue(TreeFellingTest.subLevels(level).isEmpty());
        assertTrue(level.getBlockState(CUT).isAir());
        assertEquals(Blocks.OAK_LOG, level.getBlockState(TRUNK).getBlock());
        assertEquals(Blocks.OAK_LEAVES, level.getBlockState(new BlockPos(0, 68, 0)).getBlock());
    }

    @Test
    void marksSurviveASaveAndReload() {
        ExampleHost.place(level, Blocks.OAK_LOG.defaultBlockState(), TRUNK);
        level.save();

        // reloaded is built on the same map that save() was given. growOak then writes leaves and
        // a log over TRUNK with setBlock, which posts no place event, so only the reloaded mark
        // can stop the fell.
        ServerLevel reloaded = new ServerLevel(saveFolder);
        ExampleHost.growOak(reloaded, 0, 0);
        assertFalse(fells(reloaded));
    }

    @Test
    void aTreeHoldingAnyLogOfAMultiPlaceDoesNotFell() {
        ExampleHost.growOak(level, 0, 0);
        // The tree holds only one of this multi-place's logs; the other is far off at x 30. That
        // one log is expected to be enough to stop the fell.
        ExampleHost.place(level, Blocks.OAK_LOG.defaultBlockState(), new BlockPos(30, 64, 0), TRUNK);

        assertFalse(fells(level));
        assertTrue(TreeFellingTest.subLevels(level).isEmpty());
    }

    @Test
    void aNonLogPlacedOverAMarkClearsIt() {
        ExampleHost.growOak(level, 0, 0);
        ExampleHost.place(level, Blocks.OAK_LOG.defaultBlockState(), TRUNK);
        // The leaves placed over the mark clear it, and the log set back by setBlock carries no
        // mark, so the tree fells.
        ExampleHost.place(level, Blocks.OAK_LEAVES.defaultBlockState(), TRUNK);
        level.setBlock(TRUNK, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);

        assertTrue(fells(level));
    }
}
