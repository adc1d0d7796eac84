/*
 * Runs after the game places the camera each frame and overrides the result. While a cinematic is
 * running, Cine.pose returns an absolute position and angles. Otherwise, in detached mode, poseVue
 * rebuilds the camera from the entity's interpolated position using the angles, height, distance
 * and side shift from Vue.pose. Roll from Vue.roulis is then added to whichever pose won, by
 * rotating the shadowed quaternion and recomputing the three direction vectors from it. The field
 * of view goes through Vue.champ on its own.
 */
package fun.sollevia.frappemod.mixin;

import fun.sollevia.frappemod.scene.Cine;
import fun.sollevia.frappemod.scene.Vue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * La caméra personnalisée et son champ.
 *
 * <p>Priorité : pose cinématique ({@code Cine}) > vue réglée en caméra
 * détachée ({@code Vue}) > le jeu. Le roulis s'applique dans tous les cas.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow private Entity entity;
    @Shadow private Vec3 position;
    @Shadow private float eyeHeight;
    @Shadow private float eyeHeightOld;
    @Shadow private boolean detached;
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow @Final private Quaternionf rotation;
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;
    @Shadow private int matrixPropertiesDirty;

    /**
     * Fixed unit axes that the quaternion rotates to rebuild forwards, up and left.
     */
    @Shadow @Final private static Vector3fc FORWARDS;
    @Shadow @Final private static Vector3fc UP;
    @Shadow @Final private static Vector3fc LEFT;

    @Shadow protected abstract void setRotation(float yaw, float pitch);
    @Shadow protected abstract void setPosition(Vec3 position);
    @Shadow protected abstract void move(float dx, float dy, float dz);
    @Shadow protected abstract float getMaxZoom(float worldZoomFactor);

    /** Après le placement standard : pose cinématique ou vue réglée, puis roulis. */
    @Inject(method = "alignWithEntity", at = @At("RETURN"), require = 0)
    private void sollevia$vue(float partial, CallbackInfo info) {
        if (entity == null) return;
        // Array layout: [0..2] position, [3] yaw, [4] pitch; null means no cinematic is playing.
        double[] c = Cine.pose(partial);
        if (c != null) {
            setRotation((float) c[3], (float) c[4]);
            setPosition(new Vec3(c[0], c[1], c[2]));
        } else if (detached) {
            // In first person with no cinematic, only the roll below applies.
            poseVue(partial);
        }
        float inclinaison = Vue.roulis(partial);
        if (inclinaison != 0f) {
            // Roulis appliqué à la rotation complète, puis re-projeté sur les trois axes.
            rotation.rotateZ(inclinaison * Mth.DEG_TO_RAD);
            // rotation was changed in place, so the three vectors must be re-derived from it, or
            // they would still describe the unrolled camera.
            FORWARDS.rotate(rotation, forwards);
            UP.rotate(rotation, up);
            LEFT.rotate(rotation, left);
            // Marque les propriétés dérivées de la matrice à recalculer.
            matrixPropertiesDirty |= 3;
        }
    }

    /** Vue réglée en caméra détachée (hors vue de face) : angles, hauteur, décalage latéral et recul. */
    private void poseVue(float partial) {
        // Front (mirrored) view is left to the game.
        if (Minecraft.getInstance().options.getCameraType().isMirrored()) return;
        // Layout: [0] yaw, [1] pitch, [2] extra height, [3] distance, [4] side shift; null keeps
        // the game's detached pose.
        float[] m = Vue.pose(entity.getViewYRot(partial), entity.getViewXRot(partial), partial);
        if (m == null) return;
        double x = Mth.lerp(partial, entity.xo, entity.getX());
        // The height offset is added on top of the interpolated eye height, so m[2] = 0 puts the
        // camera at eye level.
        double y = Mth.lerp(partial, entity.yo, entity.getY())
                + Mth.lerp(partial, eyeHeightOld, eyeHeight) + m[2];
        double z = Mth.lerp(partial, entity.zo, entity.getZ());
        setRotation(m[0], m[1]);
        setPosition(new Vec3(x, y, z));
        // Offsets of 0.001 or less are skipped as negligible.
        if (Math.abs(m[4]) > 0.001f) move(0f, 0f, m[4]);
        // Moves back along the view by the distance returned from getMaxZoom, whose input is
        // floored at 0.5; m[3] = 0.2 gives getMaxZoom(0.5).
        move(-getMaxZoom(Math.max(0.5F, m[3])), 0f, 0f);
    }

    /** Champ de vision : celui du jeu, éventuellement remplacé par {@code Vue}. */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true, require = 0)
    private void sollevia$champ(float partial, CallbackInfoReturnable<Float> cir) {
        float champ = cir.getReturnValueF();
        float nouveau = Vue.champ(champ, partial);
        // The return value is replaced only when Vue.champ changes it.
        if (nouveau != champ) cir.setReturnValue(nouveau);
    }
}
