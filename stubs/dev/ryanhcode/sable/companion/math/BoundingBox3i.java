// Stand-in for Sable's BoundingBox3i: a box of blocks, its max bounds inclusive; expand grows it in place.
package dev.ryanhcode.sable.companion.math;

import java.util.Collection;

import net.minecraft.core.BlockPos;

public class BoundingBox3i implements BoundingBox3ic {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public BoundingBox3i(BoundingBox3ic other) {
        this(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    /**
     * The smallest box that holds every position, or null when there is none.
     */
    public static BoundingBox3i from(Collection<BlockPos> positions) {
        BoundingBox3i box = null;
        for (BlockPos pos : positions) {
            if (box == null) {
                box = new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
            }
            box.minX = Math.min(box.minX, pos.getX());
            box.minY = Math.min(box.minY, pos.getY());
            box.minZ = Math.min(box.minZ, pos.getZ());
            box.maxX = Math.max(box.maxX, pos.getX());
            box.maxY = Math.max(box.maxY, pos.getY());
            box.maxZ = Math.max(box.maxZ, pos.getZ());
        }
        return box;
    }

    public BoundingBox3i expand(int x, int y, int z) {
        minX -= x;
        minY -= y;
        minZ -= z;
        maxX += x;
        maxY += y;
        maxZ += z;
        return this;
    }

    @Override
    public int minX() {
        return minX;
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int minZ() {
        return minZ;
    }

    @Override
    public int maxX() {
        return maxX;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    public int maxZ() {
        return maxZ;
    }
}
