// Stand-in for Sable's SubLevelHeatMapManager: keeps the split listeners. split() plays Sable's split of a
// sub-level that fell apart: the listeners hear of the moving blocks first, then those blocks move into a
// new sub-level whose plot centre holds the first of them, recorded as split from the parent.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class SubLevelHeatMapManager {
    private static final List<SplitListener> SPLIT_LISTENERS = new ArrayList<>();

    private SubLevelHeatMapManager() {
    }

    public static void addSplitListener(SplitListener listener) {
        SPLIT_LISTENERS.add(listener);
    }

    public static List<SplitListener> getSplitListeners() {
        return SPLIT_LISTENERS;
    }

    public static ServerSubLevel split(ServerLevel level, List<BlockPos> blocks) {
        BoundingBox3i bounds = BoundingBox3i.from(blocks);
        for (SplitListener listener : SPLIT_LISTENERS) {
            listener.onSplit(level, bounds, blocks);
        }
        ServerSubLevel parent = (ServerSubLevel) Sable.HELPER.getContaining(level, blocks.get(0));
        ServerSubLevel part = SubLevelAssemblyHelper.assembleBlocks(level, blocks.get(0), blocks, bounds);
        part.setSplitFromSubLevel(parent.getUniqueId());
        return part;
    }

    public interface SplitListener {
        void onSplit(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks);
    }
}
