/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block as placed: solid blocks are full cubes, the others have no collision. */
public class BlockState {
    private static final VoxelShape FULL = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    private static final VoxelShape EMPTY = new VoxelShape(null);

    private final Block block;
    private final SoundType soundType;
    private final MapColor mapColor;
    private final boolean solid;

    public BlockState(Block block, SoundType soundType, MapColor mapColor, boolean solid) {
        this.block = block;
        this.soundType = soundType;
        this.mapColor = mapColor;
        this.solid = solid;
    }

    public Block getBlock() {
        return block;
    }

    public SoundType getSoundType() {
        return soundType;
    }

    public MapColor getMapColor(Level level, BlockPos pos) {
        return mapColor;
    }

    /**
     * Gives a full cube or nothing from one flag and ignores level and position, whereas the game
     * returns each block's own shape, such as a slab's half cube.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return solid ? FULL : EMPTY;
    }

    public boolean isSolidRender() {
        return solid;
    }

    public boolean canOcclude() {
        return solid;
    }

    @Override
    public String toString() {
        return String.valueOf(block);
    }
}
