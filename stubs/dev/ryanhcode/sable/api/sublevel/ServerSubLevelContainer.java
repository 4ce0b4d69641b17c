// Stand-in for Sable's ServerSubLevelContainer: a server level's sub-levels, each given its own plot, and
// the physics system that holds their bodies.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final List<ServerSubLevel> subLevels = new ArrayList<>();
    private final PhysicsSystem physicsSystem = new PhysicsSystem();

    public ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    public List<ServerSubLevel> getAllSubLevels() {
        return subLevels;
    }

    public PhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    public ServerSubLevel allocateSubLevel() {
        ServerSubLevel subLevel = new ServerSubLevel(level, new ServerLevelPlot(level, subLevels.size()));
        subLevels.add(subLevel);
        return subLevel;
    }

    public static class PhysicsSystem {
        private final Map<ServerSubLevel, RigidBodyHandle> handles = new HashMap<>();

        public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
            return handles.computeIfAbsent(subLevel, RigidBodyHandle::new);
        }
    }
}
