/*
 * Before any entity plays a step sound, asks Pas.jouer with the entity, position and block state.
 * A true result cancels the game's sound; false leaves it to play.
 */
package fun.sollevia.frappemod.mixin;

import fun.sollevia.frappemod.son.Pas;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sons de pas personnalisés : si {@code Pas} joue le sien, celui du jeu est annulé.
 */
@Mixin(Entity.class)
public abstract class PasMixin {

    @Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true, require = 0)
    private void frappe_orbitale$pas(BlockPos pos, BlockState state, CallbackInfo info) {
        // The double cast is needed because the mixin class is not statically an Entity.
        if (Pas.jouer((Entity)(Object)this, pos, state)) info.cancel();
    }
}
