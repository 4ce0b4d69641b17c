/*
 * Wires the mod into the NeoForge event bus when constructed. Placement events feed the tracking
 * of placed logs, log breaks are routed to tree felling, and every post level tick is forwarded to
 * the leaf decay handler.
 */
package dev.obrifen.sablephysicstree;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@Mod(SablePhysicsTree.MOD_ID)
public final class SablePhysicsTree {
    public static final String MOD_ID = "sable_physics_tree";

    public SablePhysicsTree() {
        LeafDecayHandler.registerSplitListener();

        // Highest priority runs this listener before other break listeners, so a felling that
        // cancels the break has done so before they see the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, BlockEvent.BreakEvent.class, TreeFellingPhysicsHandler::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, TreeFellingPhysicsHandler::onBlockPlaced);
        NeoForge.EVENT_BUS.addListener(BlockEvent.EntityMultiPlaceEvent.class, TreeFellingPhysicsHandler::onBlocksPlaced);
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, LeafDecayHandler::onLevelTick);
    }
}
