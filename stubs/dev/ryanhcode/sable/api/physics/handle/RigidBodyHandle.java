// Stand-in for Sable's RigidBodyHandle: a sub-level's body. Nothing is simulated: an impulse changes the
// body's velocity by impulse / mass.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final ServerSubLevel subLevel;
    private final Vector3d linearVelocity = new Vector3d();

    public RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public void applyImpulseAtPoint(Vector3dc point, Vector3dc impulse) {
        linearVelocity.fma(1.0D / subLevel.getMassTracker().getMass(), impulse);
    }

    public Vector3dc getLinearVelocity() {
        return linearVelocity;
    }
}
