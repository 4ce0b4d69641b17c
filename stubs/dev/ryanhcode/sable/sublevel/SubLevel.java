// Stand-in for Sable's SubLevel: a piece of the world that moves on its own, known by a unique id.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

public abstract class SubLevel {
    private final UUID uniqueId = UUID.randomUUID();

    public UUID getUniqueId() {
        return uniqueId;
    }
}
