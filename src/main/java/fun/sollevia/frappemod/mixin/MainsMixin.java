/*
 * At the start of first-person hand rendering, chooses between two paths. On one, the whole view
 * is drawn through CorpsVu inside a pushed pose and the game's rendering is cancelled. On the
 * other, the game renders normally, and if the main-hand item uses the frappe:railgun model the
 * pose stack is first shifted and rotated by the values from the effects. That second path does
 * not push, so its transform stays on the stack for the game's drawing that follows.
 */
package fun.sollevia.frappemod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fun.sollevia.frappemod.EssaiAuto;
import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.humain.CorpsVu;
import fun.sollevia.frappemod.humain.Humain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mains en 1re personne : quand les bras sont actifs, le corps vu remplace
 * l'affichage du jeu ; sinon, l'arme "frappe:railgun" en main reçoit le
 * décalage et la rotation des effets.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class MainsMixin {

    private static final Identifier MODELE = Identifier.fromNamespaceAndPath("frappe", "railgun");

    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true, require = 0)
    private void frappe_orbitale$mains(float tickDelta, PoseStack pose, SubmitNodeCollector collector, PlayerRenderState joueur, FirstPersonHandsAndItemsRenderState mains, CallbackInfo info) {
        EssaiAuto.compter("mains (mixin)");
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Three conditions must all hold: arms active, a hand selection present, and CorpsVu not
        // handing this frame back to the game.
        if (Humain.brasActifs() && mains.handRenderSelection != null
                && !CorpsVu.laisserAuJeu(mc.player, mains, joueur.avatarRenderState)) {
            // Balancement des bras selon l'écart entre la vue et son retard.
            pose.pushPose();
            // Tilt is one tenth of the lag; for example viewXRot 30 and xBob 20 give 1 degree.
            pose.rotateDegrees(Axis.XP, (mains.viewXRot - mains.xBob) * 0.1f);
            pose.rotateDegrees(Axis.YP, (mains.viewYRot - mains.yBob) * 0.1f);
            CorpsVu.dessiner(tickDelta, pose, collector, joueur, mains);
            // Popped before cancelling so the caller gets its stack back as it passed it.
            pose.popPose();
            info.cancel();
            return;
        }
        ItemStack inMain = mc.player.getMainHandItem();
        // Matches on the item model component, so any item using that model gets the effect.
        if (inMain.isEmpty() || !MODELE.equals(inMain.get(DataComponents.ITEM_MODEL))) return;
        // Décalage (x, y, z) puis rotations X et Z de l'arme.
        float[] p = FrappeModClient.effets().arme(tickDelta);
        pose.translate(p[0], p[1], p[2]);
        pose.rotateDegrees(Axis.XP, p[3]);
        pose.rotateDegrees(Axis.ZP, p[4]);
    }
}
