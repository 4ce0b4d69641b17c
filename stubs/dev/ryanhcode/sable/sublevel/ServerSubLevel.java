// Stand-in for Sable's ServerSubLevel: a sub-level on the server, its blocks held in its plot. Its mass
// is one per block held; it counts as removed once its plot holds no block. Its pose is not simulated.
// The player sink keeps the packets sent to the sub-level's players, as no client runs here.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.joml.Quaterniond;

public class ServerSubLevel extends SubLevel {
    private final ServerLevel level;
    private final ServerLevelPlot plot;
    private final Pose pose = new Pose(new Quaterniond());
    private final PlayerSink playerSink = new PlayerSink();
    private CompoundTag userDataTag;
    private UUID splitFromSubLevel;

    public ServerSubLevel(ServerLevel level, ServerLevelPlot plot) {
        this.level = level;
        this.plot = plot;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ServerLevelPlot getPlot() {
        return plot;
    }

    public boolean isRemoved() {
        return getMassTracker().getMass() == 0;
    }

    public MassTracker getMassTracker() {
        return () -> {
            int blocks = 0;
            for (PlotChunkHolder holder : plot.getLoadedChunks()) {
                for (LevelChunkSection section : holder.getChunk().getSections()) {
                    blocks += section.getNonAirCount();
                }
            }
            return blocks;
        };
    }

    public Pose logicalPose() {
        return pose;
    }

    public PlayerSink playerSink() {
        return playerSink;
    }

    public CompoundTag getUserDataTag() {
        return userDataTag;
    }

    public void setUserDataTag(CompoundTag userDataTag) {
        this.userDataTag = userDataTag;
    }

    public UUID getSplitFromSubLevel() {
        return splitFromSubLevel;
    }

    public void setSplitFromSubLevel(UUID splitFromSubLevel) {
        this.splitFromSubLevel = splitFromSubLevel;
    }

    public interface MassTracker {
        double getMass();
    }

    public record Pose(Quaterniond orientation) {
    }

    public static class PlayerSink {
        private final List<Packet<?>> sentPackets = new ArrayList<>();

        public void sendPacket(Packet<?> packet) {
            sentPackets.add(packet);
        }

        public List<Packet<?>> getSentPackets() {
            return sentPackets;
        }
    }
}
