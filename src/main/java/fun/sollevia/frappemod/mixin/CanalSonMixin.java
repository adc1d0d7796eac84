/*
 * Keeps each OpenAL source's acoustic setting current by calling Acoustique.regler with the source
 * id and whether the source is listener-relative. This happens when play starts and on every
 * fourth position update while the source is playing. The relative flag is read back from OpenAL
 * on each call rather than stored.
 */
package fun.sollevia.frappemod.mixin;

import com.mojang.blaze3d.audio.Channel;

import fun.sollevia.frappemod.son.Acoustique;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tient le réglage acoustique de chaque source à jour : au lancement, puis
 * régulièrement pendant ses déplacements.
 */
@Mixin(Channel.class)
public abstract class CanalSonMixin {

    @Shadow @Final private int source;
    /**
     * Counts every setSelfPosition call on this channel. If it wraps past Integer.MAX_VALUE, the
     * modulo-4 cadence still holds because 2^32 is divisible by 4.
     */
    @Unique private int frappe_orbitale$compte;

    @Shadow public abstract boolean playing();

    /** Lancement d'une source : réglage selon qu'elle est relative à l'auditeur ou non. */
    @Inject(method = "play", at = @At("HEAD"), require = 0)
    private void frappe_orbitale$jouer(CallbackInfo info) {
        Acoustique.regler(source, AL10.alGetSourcei(source, AL10.AL_SOURCE_RELATIVE) == AL10.AL_TRUE);
    }

    /** Déplacement de la source : nouveau réglage une fois sur quatre, si elle joue. */
    @Inject(method = "setSelfPosition", at = @At("RETURN"), require = 0)
    private void frappe_orbitale$bouger(Vec3 position, CallbackInfo info) {
        // Calls 4, 8, 12 and so on go through; the other three in each group return here.
        if (++frappe_orbitale$compte % 4 != 0) {
            return;
        }
        // The counter has already advanced, so updates to a stopped channel still use up turns.
        if (!playing()) {
            return;
        }
        Acoustique.regler(source, AL10.alGetSourcei(source, AL10.AL_SOURCE_RELATIVE) == AL10.AL_TRUE);
    }
}
