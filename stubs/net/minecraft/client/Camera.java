/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The view point: follows an entity's eyes, or sits behind it when detached. */
public class Camera {
    private static final Vector3fc FORWARDS = new Vector3f(0.0f, 0.0f, -1.0f);
    private static final Vector3fc UP = new Vector3f(0.0f, 1.0f, 0.0f);
    private static final Vector3fc LEFT = new Vector3f(-1.0f, 0.0f, 0.0f);

    private boolean initialized;
    private Entity entity;
    private Vec3 position = new Vec3(0, 0, 0);
    private float eyeHeight;
    private float eyeHeightOld;
    private boolean detached;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(FORWARDS);
    private final Vector3f up = new Vector3f(UP);
    private final Vector3f left = new Vector3f(LEFT);
    /** Bits set when the rotation changed and derived matrices must be rebuilt. */
    private int matrixPropertiesDirty;

    /** Places the camera for this frame (what the game does each frame before drawing). */
    public void setup(Entity entity, boolean detached, float partial) {
        if (this.entity != entity) {
            eyeHeight = entity.getEyeHeight();
            eyeHeightOld = eyeHeight;
        }
        this.entity = entity;
        this.detached = detached;
        initialized = true;
        alignWithEntity(partial);
    }

    private void alignWithEntity(float partial) {
        eyeHeightOld = eyeHeight;
        eyeHeight = entity.getEyeHeight();
        setRotation(entity.getViewYRot(partial), entity.getViewXRot(partial));
        setPosition(new Vec3(Mth.lerp(partial, entity.xo, entity.getX()),
                Mth.lerp(partial, entity.yo, entity.getY()) + Mth.lerp(partial, eyeHeightOld, eyeHeight),
                Mth.lerp(partial, entity.zo, entity.getZ())));
        if (detached) {
            if (Minecraft.getInstance().options.getCameraType().isMirrored()) {
                setRotation(yRot + 180.0f, -xRot);
            }
            move(-getMaxZoom(4.0f), 0.0f, 0.0f);
        }
    }

    protected void setRotation(float yaw, float pitch) {
        xRot = pitch;
        yRot = yaw;
        rotation.rotationYXZ((float) Math.PI - yaw * Mth.DEG_TO_RAD, -pitch * Mth.DEG_TO_RAD, 0.0f);
        FORWARDS.rotate(rotation, forwards);
        UP.rotate(rotation, up);
        LEFT.rotate(rotation, left);
        matrixPropertiesDirty |= 3;
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Moves along the view: dx forwards, dy up, dz left. */
    protected void move(float dx, float dy, float dz) {
        position = position.add(forwards.x * dx + up.x * dy + left.x * dz,
                forwards.y * dx + up.y * dy + left.y * dz,
                forwards.z * dx + up.z * dy + left.z * dz);
    }

    /** No block collision here: the full distance is allowed. */
    protected float getMaxZoom(float distance) {
        return distance;
    }

    public float calculateFov(float partial) {
        return Minecraft.getInstance().options.fov().get().floatValue();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 position() {
        return position;
    }

    /** Projection times view rotation (no translation), written into dest. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        Minecraft mc = Minecraft.getInstance();
        float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        float far = mc.options.renderDistance().get() * 16.0f * 4.0f;
        return dest.setPerspective(calculateFov(1.0f) * Mth.DEG_TO_RAD, aspect, 0.05f, far)
                .rotate(new Quaternionf(rotation).conjugate());
    }
}
