/*
 * While Tournage.ACTIF is set, cuts short both timer updates so each frame counts exactly
 * Tournage.PAS ticks, whatever real time has passed. The fractional part carries over in
 * deltaTickResidual. If PAS were 0.4, successive frames would return 0, 0, then 1, leaving 0.2.
 */
package fun.sollevia.frappemod.mixin;

import fun.sollevia.frappemod.film.Tournage;

import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pendant le tournage, l'horloge du jeu avance d'un pas fixe par image
 * ({@code Tournage.PAS}) au lieu de suivre le temps réel.
 */
@Mixin(DeltaTracker.Timer.class)
public abstract class MinuterieMixin {

    @Shadow private float deltaTicks;
    @Shadow private float deltaTickResidual;
    @Shadow private float realtimeDeltaTicks;
    @Shadow private long lastMs;
    @Shadow private long lastUiMs;

    @Inject(method = "advanceGameTime", at = @At("HEAD"), cancellable = true, require = 0)
    private void frappe_orbitale$temps(long gameTime, CallbackInfoReturnable<Integer> cir) {
        if (!Tournage.ACTIF) return;
        this.deltaTicks = Tournage.PAS;
        // Keeping lastMs current means the normal clock measures from the last frame once filming
        // ends, not from when it began.
        this.lastMs = gameTime;
        this.deltaTickResidual += this.deltaTicks;
        // The cast truncates, so only whole ticks are returned and the remainder stays below 1.
        int ticks = (int)this.deltaTickResidual;
        this.deltaTickResidual -= ticks;
        cir.setReturnValue(ticks);
    }

    /** Le temps de l'interface suit le même pas fixe. */
    @Inject(method = "advanceRealTime", at = @At("HEAD"), cancellable = true, require = 0)
    private void frappe_orbitale$tempsReel(long realTimeMs, CallbackInfo info) {
        if (!Tournage.ACTIF) return;
        this.realtimeDeltaTicks = Tournage.PAS;
        // Updated for the same reason as lastMs; cancelling skips the game's real-time
        // measurement.
        this.lastUiMs = realTimeMs;
        info.cancel();
    }
}
