/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final SynchedEntityData entityData = new SynchedEntityData();
    /**
     * Every entity starts with id 0 here until setId is called, whereas the game gives each new
     * entity a distinct id from a counter.
     */
    private int id;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private boolean onGround;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean invisible;
    protected float eyeHeight = 1.62f;
    protected float width = 0.6f;
    protected float height = 1.8f;
    public double fallDistance;
    public boolean wasTouchingWater;
    public boolean removed;
    public Entity vehicle;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** One game tick: the current position and rotation become the previous ones. */
    public void tick() {
        // This stub copies the previous position and rotation and counts tickCount itself; in the
        // game the level does both before calling tick.
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    /**
     * Plays nothing in this stub; the game plays the block's step sound.
     */
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    /**
     * Plays nothing in this stub; the game plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public void setPos(double x, double y, double z) {
        // Only the coordinates change; the game also moves the bounding box and block position.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYRot(float partial) {
        return partial == 1.0f ? yRot : Mth.lerp(partial, yRotO, yRot);
    }

    public float getXRot(float partial) {
        return partial == 1.0f ? xRot : Mth.lerp(partial, xRotO, xRot);
    }

    public float getViewYRot(float partial) {
        return getYRot(partial);
    }

    public float getViewXRot(float partial) {
        return getXRot(partial);
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public double getEyeY() {
        return y + eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, x), Mth.lerp(partial, yo, y) + eyeHeight, Mth.lerp(partial, zo, z));
    }

    /** Unit look vector from pitch and yaw in degrees (yaw 0 faces +Z). */
    public Vec3 getViewVector(float partial) {
        float pitch = getViewXRot(partial) * Mth.DEG_TO_RAD;
        float yaw = -getViewYRot(partial) * Mth.DEG_TO_RAD;
        double c = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * c, -Math.sin(pitch), Math.cos(yaw) * c);
    }

    /** Block the eyes look at within the distance; fluids are never hit by the stand-in world. */
    public HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 from = getEyePosition(partial);
        Vec3 to = from.add(getViewVector(partial).scale(distance));
        // The fluids argument is ignored, unlike the game, which includes fluids when it is true.
        return level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, this));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 v) {
        this.deltaMovement = v;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        // Reads the shift flag directly, whereas the game checks for the crouching pose.
        return shiftKeyDown;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isSpectator() {
        return false;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }
}
