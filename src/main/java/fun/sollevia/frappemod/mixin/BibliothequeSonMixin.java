/*
 * While Tournage.ACTIF is set, makes the sound library open an OpenAL Soft loopback device instead
 * of a real output, and stores its handle in Tournage.appareil. The other three injections act
 * only when that stored handle is non-zero. They replace the context attributes, give the device a
 * fixed name and report it as never disconnected. openDeviceOrFallback must therefore run and
 * succeed first. If the loopback open returns 0, no return value is set and the game opens its
 * usual device.
 */
package fun.sollevia.frappemod.mixin;

import com.mojang.blaze3d.audio.Library;

import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.film.Tournage;

import java.nio.IntBuffer;

import org.lwjgl.openal.SOFTLoopback;
import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pendant le tournage, fait ouvrir au jeu un périphérique de <em>bouclage</em>
 * d'OpenAL Soft au lieu du haut-parleur, avec ses propres attributs de sortie.
 * Hors tournage, ou si le bouclage ne s'ouvre pas, rien ne change.
 */
@Mixin(Library.class)
public abstract class BibliothequeSonMixin {

    /**
     * Runs at HEAD and returns the loopback handle, which skips the game's own device search
     * entirely.
     */
    @Inject(method = "openDeviceOrFallback", at = @At("HEAD"), cancellable = true, require = 0)
    private static void frappe_orbitale$appareil(String deviceName, String specifier, CallbackInfoReturnable<Long> rappel) {
        // Outside filming nothing is set, so the method runs unchanged.
        if (!Tournage.ACTIF) {
            return;
        }
        // The cast selects the CharSequence overload; a null name requests the default loopback
        // device.
        long appareil = SOFTLoopback.alcLoopbackOpenDeviceSOFT((CharSequence) null);
        // A zero handle means the open failed, so the game falls back to its normal path.
        if (appareil != 0L) {
            Tournage.appareil = appareil;
            FrappeModClient.LOG.info("[frappe_orbitale] tournage : son sur un appareil en boucle");
            rappel.setReturnValue(appareil);
        }
    }

    /** Attributs du contexte sur le bouclage : stéréo, 16 bits, 48 kHz, sans HRTF, limiteur actif. */
    @Inject(method = "createAttributes", at = @At("RETURN"), cancellable = true, require = 0)
    private void frappe_orbitale$attributs(MemoryStack stack, boolean enumerationHrtf, CallbackInfoReturnable<IntBuffer> rappel) {
        // Both conditions are checked so a failed loopback open leaves the game's attributes in
        // place.
        if (Tournage.ACTIF && Tournage.appareil != 0L) {
            // Five key/value pairs plus a terminating 0 fill 11 of the 13 zeroed slots. flip()
            // sets the limit to 11, so only those 11 ints are passed on.
            IntBuffer attributs = stack.callocInt(13);
            attributs.put(6544).put(5377)   // canaux : stéréo
                    .put(6545).put(5122)    // type : entiers 16 bits
                    .put(4103).put(48000)   // fréquence
                    .put(6546).put(0)       // HRTF coupé
                    .put(6554).put(1)       // limiteur de sortie
                    .put(0)
                    .flip();
            // Set at RETURN, so the buffer the game built is discarded in favour of this one.
            rappel.setReturnValue(attributs);
        }
    }

    @Inject(method = "queryDeviceName", at = @At("HEAD"), cancellable = true, require = 0)
    private static void frappe_orbitale$nom(long appareil, CallbackInfoReturnable<String> rappel) {
        // Comparing with the stored handle keeps the real name for any other device.
        if (Tournage.ACTIF && appareil != 0L && appareil == Tournage.appareil) {
            rappel.setReturnValue("Lumio tournage (en boucle)");
        }
    }

    /** Le bouclage n'est jamais débranché : le jeu ne doit pas chercher à rouvrir un appareil. */
    @Inject(method = "isCurrentDeviceDisconnected", at = @At("HEAD"), cancellable = true, require = 0)
    private void frappe_orbitale$branche(CallbackInfoReturnable<Boolean> rappel) {
        // Without this, a disconnection check could make the game try to reopen a device in place
        // of the loopback.
        if (Tournage.ACTIF && Tournage.appareil != 0L) {
            rappel.setReturnValue(false);
        }
    }
}
