/*
 * The game renderer's points for the mod: after the hurt bob, the strikes' shake and the human
 * camera's first-person offset; the game's view bob is skipped while that camera replaces it.
 * Once a frame, after the world and before the GUI, the screen layer; at the end of the frame,
 * the film's capture.
 */
package fun.sollevia.frappemod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import fun.sollevia.frappemod.film.Tournage;
import fun.sollevia.frappemod.humain.Humain;
import fun.sollevia.frappemod.rendu.Rendu;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rendu du jeu : secousse et caméra humaine sur la vue, couche écran et fin
 * d'image.
 */
@Mixin(GameRenderer.class)
public abstract class RenduMixin {

    /** bobHurt est appelé à chaque image, même sans balancement de la vue. */
    @Inject(method = "bobHurt", at = @At("TAIL"), require = 0)
    private void sollevia$secousse(CameraRenderState camera, PoseStack pose, CallbackInfo info) {
        Rendu.secousse(pose);
        Humain.appliquerCamera(pose);
    }

    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true, require = 0)
    private void sollevia$balancement(CameraRenderState camera, PoseStack pose, CallbackInfo info) {
        if (Humain.remplaceBalancement()) info.cancel();
    }

    @Inject(method = "render", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V"), require = 0)
    private void sollevia$ecran(DeltaTracker temps, boolean avancer, CallbackInfo info) {
        Rendu.INSTANCE.ecran();
    }

    @Inject(method = "render", at = @At("TAIL"), require = 0)
    private void sollevia$finImage(DeltaTracker temps, boolean avancer, CallbackInfo info) {
        Tournage.finImage();
    }
}
