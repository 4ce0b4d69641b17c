// The example host. It plays the game's part, which cannot run here: it constructs the mod as NeoForge
// constructs the @Mod class, builds a level, posts the events that the game would post (a player placing
// and breaking blocks, the server's level ticks) and triggers Sable's split, then prints what came of it.
// The tests reach the mod through the same helpers.
package host;

import dev.obrifen.sablephysicstree.SablePhysicsTree;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class ExampleHost {
    private static boolean modLoaded;

    private ExampleHost() {
    }

    public static void main(String[] args) {
        loadMod();
        System.out.println("Loaded " + SablePhysicsTree.MOD_ID + "; split listeners: "
                + SubLevelHeatMapManager.getSplitListeners().size());
        ServerLevel level = new ServerLevel(new HashMap<>());
        ServerSubLevelContainer container = (ServerSubLevelContainer) SubLevelContainer.getContainer(level);

        // Job 2: a survival player east of a natural oak breaks its second trunk log.
        growOak(level, 0, 0);
        level.setBlock(new BlockPos(1, 66, 0), Blocks.BIRCH_LOG.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack axe = new ItemStack(new ResourceLocation("minecraft", "iron_axe"), 250);
        ServerPlayer player = new ServerPlayer(new Vec3(5.5D, 64.0D, 0.5D), new Vec3(-1.0D, 0.0D, 0.0D), axe, false);
        BlockEvent.BreakEvent fell = breakBlock(level, player, new BlockPos(0, 65, 0));
        ServerSubLevel tree = container.getAllSubLevels().get(0);
        System.out.println("Break cancelled: " + fell.isCanceled() + "; sub-level holds "
                + blocksIn(tree, BlockTags.LOGS).size() + " logs and " + blocksIn(tree, BlockTags.LEAVES).size()
                + " leaves");
        System.out.println("Stump: " + level.getBlockState(new BlockPos(0, 64, 0)) + "; birch log: "
                + level.getBlockState(new BlockPos(1, 66, 0)) + "; snow spot: "
                + level.getBlockState(new BlockPos(0, 71, 0)));
        System.out.println("Drops: " + level.getDrops() + "; axe wear: " + axe.getDamageValue()
                + "; velocity: " + container.physicsSystem().getPhysicsHandle(tree).getLinearVelocity());

        // Job 3: a player builds a log pillar with leaves, one block at a time and one multi-place step.
        place(level, Blocks.OAK_LOG.defaultBlockState(), new BlockPos(20, 64, 0));
        place(level, Blocks.OAK_LOG.defaultBlockState(), new BlockPos(20, 65, 0));
        place(level, Blocks.OAK_LOG.defaultBlockState(), new BlockPos(20, 66, 0), new BlockPos(20, 67, 0));
        place(level, Blocks.OAK_LEAVES.defaultBlockState(), new BlockPos(19, 67, 0), new BlockPos(21, 67, 0),
                new BlockPos(20, 67, 1), new BlockPos(20, 67, -1), new BlockPos(20, 68, 0));
        BlockEvent.BreakEvent pillar = breakBlock(level, player, new BlockPos(20, 65, 0));
        System.out.println("Placed pillar: cancelled " + pillar.isCanceled() + ", sub-levels still "
                + container.getAllSubLevels().size() + ", broken log now " + level.getBlockState(new BlockPos(20, 65, 0))
                + ", log above " + level.getBlockState(new BlockPos(20, 66, 0)) + ", drops " + level.getDrops());

        // Jobs 4 and 5: the felled tree's leaves decay; part way through, its eastern branch splits off.
        ServerSubLevel branch = null;
        while (!isDecayComplete(tree) || branch != null && !isDecayComplete(branch)) {
            tick(level);
            if (level.getGameTime() == 50) {
                branch = SubLevelHeatMapManager.split(level, eastOfTrunk(tree));
                System.out.println("Tick 50: split the eastern branch off the tree");
            }
            if (level.getGameTime() % 20 == 0) {
                System.out.println("Tick " + level.getGameTime() + ": tree " + describe(tree)
                        + (branch != null ? "; branch " + describe(branch) : ""));
            }
        }
        System.out.println("Tick " + level.getGameTime() + ": decay complete; tree " + describe(tree)
                + "; branch " + describe(branch));
    }

    /**
     * NeoForge constructs the @Mod class once; the bus and the handlers keep static state.
     */
    public static synchronized void loadMod() {
        if (!modLoaded) {
            new SablePhysicsTree();
            modLoaded = true;
        }
    }

    /**
     * Grows a natural oak on grass, set directly as world generation sets it: a trunk of six logs on x, z,
     * an oak wood branch east at the fifth, 60 leaves around the top and snow resting on the top leaf.
     */
    public static void growOak(ServerLevel level, int x, int z) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                set(level, new BlockPos(x + dx, 63, z + dz), Blocks.GRASS_BLOCK);
            }
        }
        for (int y = 67; y <= 70; y++) {
            int radius = y < 69 ? 2 : 1;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (y < 70 || dx == 0 || dz == 0) {
                        set(level, new BlockPos(x + dx, y, z + dz), Blocks.OAK_LEAVES);
                    }
                }
            }
        }
        for (int y = 64; y <= 69; y++) {
            set(level, new BlockPos(x, y, z), Blocks.OAK_LOG);
        }
        set(level, new BlockPos(x + 1, 68, z), Blocks.OAK_WOOD);
        set(level, new BlockPos(x, 71, z), Blocks.SNOW);
    }

    private static void set(ServerLevel level, BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * A player places the state at each position in one action, so the game posts one EntityPlaceEvent,
     * or one EntityMultiPlaceEvent for several blocks.
     */
    public static void place(ServerLevel level, BlockState state, BlockPos... positions) {
        List<BlockSnapshot> snapshots = new ArrayList<>();
        for (BlockPos pos : positions) {
            level.setBlock(pos, state, Block.UPDATE_ALL);
            snapshots.add(new BlockSnapshot(level, pos));
        }
        // This stub ignores a cancelled place event and leaves the blocks set; in the game,
        // NeoForge puts the earlier blocks back.
        NeoForge.EVENT_BUS.post(snapshots.size() == 1
                ? new BlockEvent.EntityPlaceEvent(snapshots.get(0))
                : new BlockEvent.EntityMultiPlaceEvent(snapshots));
    }

    /**
     * A player breaks a block: the game posts the BreakEvent and, unless a listener cancelled it, breaks
     * the block, drops it (not in creative) and wears the tool.
     */
    public static BlockEvent.BreakEvent breakBlock(ServerLevel level, ServerPlayer player, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (!event.isCanceled()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            if (!player.isCreative()) {
                // This stub drops for any non-creative player and passes no block entity; the game
                // drops only when the player can harvest the block's state.
                Block.dropResources(state, level, pos, null, player, player.getMainHandItem());
                player.getMainHandItem().mineBlock(level, state, pos, player);
            }
        }
        return event;
    }

    /**
     * One server tick of the level: its game time advances, then the server posts LevelTickEvent.Post.
     */
    public static void tick(ServerLevel level) {
        // Only LevelTickEvent.Post is posted here; the game's server also posts LevelTickEvent.Pre
        // before the level ticks.
        level.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
    }

    public static List<BlockPos> blocksIn(ServerSubLevel subLevel, TagKey<Block> tag) {
        List<BlockPos> blocks = new ArrayList<>();
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box == null) {
            return blocks;
        }
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (subLevel.getLevel().getBlockState(new BlockPos(x, y, z)).is(tag)) {
                        blocks.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        return blocks;
    }

    public static boolean isDecayComplete(ServerSubLevel subLevel) {
        return subLevel.getUserDataTag() != null && subLevel.getUserDataTag().getBoolean("tfc_trees_decay_complete");
    }

    /**
     * The branch log east of the trunk first, then every leaf east of it.
     */
    public static List<BlockPos> eastOfTrunk(ServerSubLevel tree) {
        BlockPos center = tree.getPlot().getCenterBlock();
        List<BlockPos> blocks = new ArrayList<>(List.of(center.offset(1, 2, 0)));
        for (BlockPos leaf : blocksIn(tree, BlockTags.LEAVES)) {
            if (leaf.getX() > center.getX()) {
                blocks.add(leaf);
            }
        }
        return blocks;
    }

    private static String describe(ServerSubLevel subLevel) {
        return blocksIn(subLevel, BlockTags.LOGS).size() + " logs, " + blocksIn(subLevel, BlockTags.LEAVES).size()
                + " leaves, " + subLevel.playerSink().getSentPackets().size() + " chunk packets sent"
                + (isDecayComplete(subLevel) ? ", complete" : "");
    }
}
