/*
 * After the game draws each online server row in the multiplayer list, hands the row itself, its
 * ServerData, the graphics and the hover flag to EntreeServeur.dessiner.
 */
package fun.sollevia.frappemod.mixin;

import fun.sollevia.frappemod.hub.EntreeServeur;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Enrichit les entrées de la liste des serveurs.
 */
@Mixin(targets = "net.minecraft.client.gui.screens.multiplayer.ServerSelectionList$OnlineServerEntry")
public abstract class ListeServeursMixin {

    @Shadow @Final private ServerData serverData;

    /** Dessine par-dessus la rangée une fois celle-ci dessinée par le jeu. */
    @Inject(method = "extractContent", at = @At("TAIL"))
    private void sollevia$entreeRiche(GuiGraphicsExtractor g, int mx, int my, boolean hoverable, float tickProgress, CallbackInfo ci) {
        // Injected at TAIL so whatever is drawn here lands on top of the game's row.
        EntreeServeur.dessiner(this, serverData, g, hoverable);
    }

}
