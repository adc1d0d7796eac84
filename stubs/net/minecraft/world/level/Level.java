/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** An in-memory world: placed blocks in a map, air everywhere else, uniform light. */
public class Level {
    private static final BlockState AIR = new BlockState(new Block("air"), SoundType.STONE, MapColor.NONE, false);
    private static final FluidState NO_FLUID = new FluidState(true);

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public int minY = -64;
    public int skyLight = 15;
    public int blockLight = 0;
    public long gameTime;
    public boolean clientSide = true;
    public int skyDarken;
    public final DimensionType dimensionType = new DimensionType();
    public final List<Entity> entities = new ArrayList<>();

    public void setBlockAndUpdate(BlockPos pos, BlockState state) {
        blocks.put(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), state);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    public FluidState getFluidState(BlockPos pos) {
        // Every position reports no fluid here, unlike the game.
        return NO_FLUID;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        // Every chunk counts as loaded in this stub.
        return true;
    }

    /** Y just above the highest placed block of the column, or minY if there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Any placed block raises the column, even one with solid false.
        int top = minY;
        for (BlockPos p : blocks.keySet()) {
            if (p.getX() == x && p.getZ() == z) top = Math.max(top, p.getY() + 1);
        }
        return top;
    }

    public int getMinY() {
        return minY;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Light is the same at every position and the position is ignored, unlike the game's lit
        // world.
        return layer == LightLayer.SKY ? skyLight : blockLight;
    }

    public long getGameTime() {
        return gameTime;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public int getSkyDarken() {
        return skyDarken;
    }

    /** The entity with this id among those added to the list, or null. */
    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** True when no block collision shape overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The entity argument is ignored and only block shapes are tested.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    p.set(x, y, z);
                    var shape = getBlockState(p).getCollisionShape(this, p);
                    if (!shape.isEmpty() && shape.bounds().move(x, y, z).intersects(box)) return false;
                }
            }
        }
        return true;
    }

    /** Walks the segment in small steps and stops in the first block with a collision shape. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 d = ctx.to.subtract(ctx.from);
        // Samples points 0.05 apart instead of tracing the ray exactly, so a thin corner can be
        // stepped over. The hit location is the sample point, not the face that was crossed, and
        // the ClipContext block mode is ignored.
        int steps = Math.max(1, (int) Math.ceil(d.length() / 0.05));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= steps; i++) {
            Vec3 at = ctx.from.add(d.scale((double) i / steps));
            p.set(at.x, at.y, at.z);
            if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) {
                return new BlockHitResult(at, new BlockPos(p.getX(), p.getY(), p.getZ()), false);
            }
        }
        return BlockHitResult.miss(ctx.to, BlockPos.containing(ctx.to));
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
