/*
 * After the keyboard is read each tick, replaces the result with commands from
 * Humain.commandesPilote. This happens only when that array is present, has at least seven entries
 * and its seventh entry is above 0.5.
 */
package fun.sollevia.frappemod.mixin;

import fun.sollevia.frappemod.humain.Humain;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Si le pilotage expose des commandes actives, elles remplacent celles du
 * clavier. Sans commandes ({@code null}), le clavier reste maître.
 */
@Mixin(KeyboardInput.class)
public abstract class EntreeMixin extends ClientInput {

    @Inject(method = "tick", at = @At("RETURN"), require = 0)
    private void frappe_orbitale$pilote(CallbackInfo info) {
        float[] commandes = Humain.commandesPilote();
        // Index 6 is the on switch, which is why at least seven entries are required.
        if (commandes == null || commandes.length < 7 || commandes[6] < 0.5f) {
            return;
        }
        // Each command counts as pressed when above 0.5.
        boolean avant = commandes[0] > 0.5f;
        boolean saut = commandes[1] > 0.5f;
        boolean course = commandes[2] > 0.5f;
        boolean accroupi = commandes.length > 5 && commandes[5] > 0.5f;
        // Only forward, jump, sneak and sprint can be set; backward, left and right are forced to
        // false.
        this.keyPresses = new Input(avant, false, false, false, saut, accroupi, course);
        // No sideways movement; full forward when avant is set, otherwise standing still.
        this.moveVector = new Vec2(0f, avant ? 1f : 0f);
    }
}
