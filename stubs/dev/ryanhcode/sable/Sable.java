// Stand-in for the Sable physics mod's entry point: HELPER finds the sub-level whose plot holds a position.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        /**
         * A plot holds a position when the position lies in one of the plot's chunks.
         */
        public SubLevel getContaining(Level level, BlockPos pos) {
            ChunkPos chunk = new ChunkPos(pos);
            for (ServerSubLevel subLevel : ((ServerSubLevelContainer) SubLevelContainer.getContainer(level)).getAllSubLevels()) {
                ServerLevelPlot plot = subLevel.getPlot();
                if (plot.getChunk(plot.toLocal(chunk)) != null) {
                    return subLevel;
                }
            }
            return null;
        }
    }
}
