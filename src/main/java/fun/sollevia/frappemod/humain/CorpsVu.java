package fun.sollevia.frappemod.humain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fun.sollevia.frappemod.EssaiAuto;
import fun.sollevia.frappemod.FrappeModClient;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rendu à la première personne du corps du joueur : bras, objets tenus et, tête baissée,
 * jambes, avec les poses de {@link Bras}. Certains cas restent au rendu du jeu
 * (voir {@link #laisserAuJeu}).
 */
public final class CorpsVu {
    private CorpsVu() {}

    /**
     * Reused on every frame, refilled by updateForLiving in dessiner before anything is drawn, so
     * nothing from a previous frame is shown.
     */
    private static final ItemStackRenderState OBJET_D = new ItemStackRenderState();
    private static final ItemStackRenderState OBJET_G = new ItemStackRenderState();
    private static final Identifier RAILGUN = Identifier.fromNamespaceAndPath("frappe", "railgun");

    /** Échelle du modèle joueur dans la vue. */
    private static final float ECHELLE = 0.9375f;
    /** Longueur de référence du bras, de l'épaule à la main. */
    private static final float POING = 0.5625f;

    /** Poignée et pommeau de l'épée, dans le repère de l'objet. */
    private static final Vector3f PRISE = new Vector3f(-0.28f, -0.28f, 0);
    private static final Vector3f POMMEAU = new Vector3f(-0.41f, -0.41f, 0);

    /** Matrices de normales des deux mains. */
    private static final Matrix3f NORMALES_D = normales(1);
    private static final Matrix3f NORMALES_G = normales(-1);

    private static Matrix3f normales(float sens) {
        return new Matrix3f()
            .rotateY((float) Math.toRadians(45 * sens))
            .rotateZ((float) Math.toRadians(120 * sens))
            .rotateX((float) Math.toRadians(200))
            .rotateY((float) Math.toRadians(-135 * sens));
    }

    /** Au jeu : carte en main, lunette, invisibilité, attaque tournoyante, railgun, ou objet
     *  en cours d'utilisation autre qu'un arc ou une arbalète. */
    public static boolean laisserAuJeu(LocalPlayer joueur, FirstPersonHandsAndItemsRenderState main,
                                       AvatarRenderState etat) {
        // etat is checked for null before its fields are read; main is read without a check.
        if (etat == null || main.isScoping || etat.isInvisible || etat.isAutoSpinAttack) return true;
        ItemStack dd = joueur.getMainHandItem();
        ItemStack de = joueur.getOffhandItem();
        if (dd.has(DataComponents.MAP_ID) || de.has(DataComponents.MAP_ID)) return true;
        // Only the main-hand item is compared with the railgun model.
        if (RAILGUN.equals(dd.get(DataComponents.ITEM_MODEL))) return true;
        if (joueur.isUsingItem()) {
            ItemStack u = joueur.getUseItem();
            // Drawing a bow or loading a crossbow stays with this renderer, because the arm poses
            // handle both.
            return !u.is(Items.BOW) && !u.is(Items.CROSSBOW);
        }
        return false;
    }

    public static void dessiner(float tick, PoseStack pose, SubmitNodeCollector soumis,
                                PlayerRenderState joueur, FirstPersonHandsAndItemsRenderState main) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer lui = mc.player;
        AvatarRenderState etat = joueur.avatarRenderState;
        AvatarRenderer<?> rendu = mc.getEntityRenderDispatcher().getRenderer(etat);
        PlayerModel modele = (PlayerModel) rendu.getModel();
        Identifier peau = etat.skin.body().texturePath();
        int lumiere = etat.lightCoords;
        // Any arm other than LEFT, null included, counts as right-handed.
        boolean droitier = etat.mainArm != HumanoidArm.LEFT;

        // objets dans les mains : droite, puis gauche
        ItemStack principal = lui.getMainHandItem();
        ItemStack secondaire = lui.getOffhandItem();
        ItemStack objD = droitier ? principal : secondaire;
        ItemStack objG = droitier ? secondaire : principal;
        int poseBras = Humain.poseCourante();
        // à deux mains sur la garde : la main secondaire lâche son objet
        boolean deuxMains = Humain.BRAS.garde(tick) > 0.05f && Humain.BRAS.poseVue() == 1;
        // Emptied before the model update so the off hand draws nothing while both hands hold the
        // guard.
        if (deuxMains) {
            if (droitier) objG = ItemStack.EMPTY;
            else objD = ItemStack.EMPTY;
        }
        mc.getItemModelResolver().updateForLiving(OBJET_D, objD, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, lui);
        mc.getItemModelResolver().updateForLiving(OBJET_G, objG, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, lui);

        float tangage = Mth.lerp(tick, lui.xRotO, lui.getXRot());
        float tangageRad = (float) Math.toRadians(tangage);
        float coup = main.attackHand == InteractionHand.MAIN_HAND ? etat.swingAnimation : 0f;
        // Lowering is swapScale times (1 - height): height 1 gives 0, height 0.4 with scale 1
        // gives 0.6.
        float baisseP = main.mainHandSwapScale * (1f - Mth.lerp(tick, main.oldMainHandHeight, main.mainHandHeight));
        float baisseS = main.offHandSwapScale * (1f - Mth.lerp(tick, main.oldOffHandHeight, main.offHandHeight));

        // tension de l'arbalète en cours de chargement
        float charge = -1f;
        // charge stays -1 unless a crossbow is being loaded. Example: 10 ticks used plus 0.5
        // partial over a 25-tick duration gives 0.42, capped at 1. The max(1) keeps a zero
        // duration from dividing by zero.
        if (lui.isUsingItem() && lui.getUseItem().is(Items.CROSSBOW) && !CrossbowItem.isCharged(lui.getUseItem()))
            charge = Math.min(1f, (lui.getTicksUsingItem() + tick)
                / Math.max(1f, CrossbowItem.getChargeDuration(lui.getUseItem(), lui)));
        boolean arc = principal.is(Items.BOW);

        // angles des deux bras, calculés pour un droitier ; miroir pour un gaucher
        float[] la = Humain.anglesBras(tick, tangageRad, coup, droitier ? baisseP : baisseS, droitier ? baisseS : baisseP, charge, arc);
        if (!droitier) {
            // Mirror for a left-hander: the arms swap, the Y and Z angles change sign, and X is
            // kept.
            la = new float[]{la[3], -la[4], -la[5], la[0], -la[1], -la[2]};
        }
        boolean vise = poseBras != 0;

        // images advances only while EssaiAuto.ACTIF, because && stops first; one frame in 40 is
        // logged.
        if (EssaiAuto.ACTIF && images++ % 40 == 0)
            FrappeModClient.LOG.info("[frappe_orbitale] bras : tangage {} vitesse {} course {} pose {} garde {} angles {}",
                String.format("%.0f", tangage), String.format("%.3f", Humain.CAMERA.vitesse(tick)),
                String.format("%.2f", Humain.CAMERA.course(tick)), poseBras, String.format("%.2f", Humain.BRAS.garde(tick)),
                Arrays.toString(la));

        pose.pushPose();
        float recul = Humain.BRAS.recul(tick);
        pose.translate(0.0f, 0.0f, 0.07f * recul);   // recul : les mains reculent
        pose.rotateDegrees(Axis.XP, tangage);
        float ecart = Mth.wrapDegrees(Mth.lerp(tick, lui.yHeadRotO, lui.yHeadRot) - Mth.lerp(tick, lui.yBodyRotO, lui.yBodyRot));
        // Body lag follows 30% of the head-to-body yaw gap, capped at ±10°. A 40° gap gives 12,
        // clamped to 10. It is skipped while aiming.
        if (!vise) pose.rotateDegrees(Axis.YP, Mth.clamp(ecart * 0.3f, -10.0f, 10.0f));
        // tête baissée, les mains avancent un peu
        float bas = Math.max(0.0f, (float) Math.sin(tangageRad));
        pose.translate(0.0f, -lui.getEyeHeight(), 0.1f * bas);
        // Flips X and Y into model space before scaling; the translate below happens after the
        // scale.
        pose.scale(-1.0f, -1.0f, 1.0f);
        pose.scale(ECHELLE, ECHELLE, ECHELLE);
        pose.translate(0.0f, -1.501f, 0.0f);

        // les jambes n'apparaissent qu'en regardant vers le bas au-delà de 35°, en fondu sur 25°
        float apparitionJambes = Mth.clamp((tangage - 35f) / 25f, 0f, 1f);
        if (apparitionJambes > 0.01f) {
            // Alpha goes in the top byte over white RGB: 0.5 gives 127, so 0x7FFFFFFF.
            int teinte = ((int) (apparitionJambes * 255f) << 24) | 0x00FFFFFF;
            double phase = Humain.CAMERA.phase(tick);
            // Speed over 0.22 is capped at 1, then scaled by 0.55 to 0.9 with course. Speed 0.11
            // with course 0 gives 0.275 rad.
            float amplitude = Math.min(1f, Humain.CAMERA.vitesse(tick) / 0.22f)
                * (0.55f + 0.35f * Humain.CAMERA.course(tick));
            float balancier = (float) Math.sin(phase);
            modele.rightPants.visible = etat.showRightPants;
            modele.leftPants.visible = etat.showLeftPants;
            partie(soumis, pose, modele.rightLeg, -1.9f, 12f, 0, balancier * amplitude, 0, 0, 0, 1f, peau, lumiere, teinte);
            // The legs swing in opposite phase.
            partie(soumis, pose, modele.leftLeg, 1.9f, 12f, 0, -balancier * amplitude, 0, 0, 0, 1f, peau, lumiere, teinte);
        }

        modele.rightSleeve.visible = etat.showRightSleeve;
        modele.leftSleeve.visible = etat.showLeftSleeve;

        // transformation de l'objet de droite, reprise pour placer la main gauche
        Matrix4f transfObj = new Matrix4f();
        // The twist goes only to the main-hand arm, with its sign reversed on the left.
        float vD = droitier ? Humain.BRAS.vrille : 0f, vG = droitier ? 0f : -Humain.BRAS.vrille;
        partie(soumis, pose, modele.rightArm, -5f, 2f, 0, la[0], la[1], la[2], vD, 1f, peau, lumiere, 0xFFFFFFFF);
        // épée en main, arme sortie : la lame pivote avec la garde
        float lameCuisse = objD.is(ItemTags.SWORDS) && vise && droitier
            ? 50f * Humain.BRAS.garde(tick) : 0f;
        objet(soumis, pose, OBJET_D, -5f, la[0], la[1], la[2], vD, 1f, true, lumiere, transfObj, lameCuisse);
        // à deux mains : la main gauche saisit la poignée sous la main droite, depuis l'épaule,
        // et le bras s'étire pour l'atteindre
        float etireG = 1f;
        if (deuxMains && droitier && !objD.isEmpty() && objD.is(ItemTags.SWORDS)) {
            // The grip and pommel are carried by the right item's transform plus a fixed offset,
            // rotation and 0.85 scale into pose space, the same space as the shoulder below.
            Matrix4f transfEpee = new Matrix4f(transfObj).translate(0, 0.25f, 0.03125f)
                .rotate(new Quaternionf().rotationXYZ(0, (float) Math.toRadians(-90), (float) Math.toRadians(55)))
                .scale(0.85f);
            Vector3f points = transfEpee.transformPosition(new Vector3f(PRISE));
            Vector3f pointe = transfEpee.transformPosition(new Vector3f(POMMEAU));
            Vector3f segment = new Vector3f(points).sub(pointe).normalize();
            // The target lies 0.24 back from the grip towards the pommel, plus a small fixed
            // nudge.
            Vector3f cible = new Vector3f(points).fma(-0.24f, segment).add(0.02f, 0.02f, 0.03f);
            // The left shoulder attach point, 5 and 2 pixels, matches the partie call for the left
            // arm.
            Vector3f epaule = new Vector3f(5f / 16f, 2f / 16f, 0f);
            Vector3f vers = new Vector3f(cible).sub(epaule);
            float bras = vers.length();
            vers.normalize();
            // The clamp keeps acos inside its domain when rounding pushes y past ±1.
            float bx = -(float) Math.acos(Mth.clamp(vers.y, -1f, 1f));
            float s = (float) Math.sin(bx);
            // Near sin 0 the arm points straight up or down and yaw is undefined, so the current
            // angles are kept.
            if (Math.abs(s) > 1e-3f) {
                float by = (float) Math.atan2(vers.x / s, vers.z / s);
                float part = Humain.BRAS.garde(tick);
                la[3] = Mth.lerp(part, la[3], bx);
                la[4] = Mth.lerp(part, la[4], by);
                la[5] = Mth.lerp(part, la[5], 0f);
                // Stretch is distance over the 0.5625 arm length, clamped to 0.8..1.25: 0.65 gives
                // 1.156. Everything here is blended by guard.
                etireG = Mth.lerp(part, 1f, Mth.clamp(bras / 0.5625f, 0.8f, 1.25f));
            }
        }
        partie(soumis, pose, modele.leftArm, 5f, 2f, 0, la[3], la[4], la[5], vG, etireG, peau, lumiere, 0xFFFFFFFF);
        objet(soumis, pose, OBJET_G, 5f, la[3], la[4], la[5], vG, etireG, false, lumiere, null);
        pose.popPose();
    }

    /** Un membre du modèle joueur : point d'attache en pixels, rotation ZYX puis vrille,
     *  étirement vertical. */
    private static void partie(SubmitNodeCollector soumis, PoseStack pose, ModelPart membre,
                               float px, float py, float pz, float rx, float ry, float rz,
                               float twist, float etire, Identifier texture, int lumiere, int couleur) {
        pose.pushPose();
        // Attach points are in pixels; 16 pixels make one block.
        pose.translate(px / 16f, py / 16f, pz / 16f);
        pose.rotate(new Quaternionf().rotationZYX(rz, ry, rx).rotateY(twist));
        if (etire != 1f) pose.scale(1f, etire, 1f);
        // The part's own pose is cleared so only the pose stack places it, and it is forced
        // visible.
        membre.resetPose();
        membre.setPos(0, 0, 0);
        membre.setRotation(0, 0, 0);
        membre.visible = true;
        // Arms are attached at ±5 pixels and legs at ±1.9, so this test picks out the arms.
        if (Math.abs(px) > 4f) { // bras : normales tournées vers l'avant
            pose.last().normal().set(new Matrix3f().rotationX((float) Math.toRadians(-90)).mul(pose.last().normal()));
        }
        // Translucent so the leg alpha fade can show.
        soumis.submitModelPart(membre, pose, RenderTypes.entityTranslucent(texture), lumiere, OverlayTexture.NO_OVERLAY, null, couleur);
        pose.popPose();
    }

    private static void objet(SubmitNodeCollector soumis, PoseStack pose, ItemStackRenderState etat,
                              float px, float rx, float ry, float rz, float twist, float etire,
                              boolean droite, int lumiere, Matrix4f sortie) {
        objet(soumis, pose, etat, px, rx, ry, rz, twist, etire, droite, lumiere, sortie, 0f);
    }

    /** Un objet tenu, placé au bout du membre. {@code sortie}, si fournie, reçoit la même
     *  transformation ; {@code lameCuisse} fait pivoter la lame, en degrés. */
    private static void objet(SubmitNodeCollector soumis, PoseStack pose, ItemStackRenderState etat,
                              float px, float rx, float ry, float rz, float twist, float etire,
                              boolean droite, int lumiere, Matrix4f sortie, float lameCuisse) {
        pose.pushPose();
        // 0.125 is 2/16, the same height as the arm attach point.
        pose.translate(px / 16f, 0.125f, 0);
        pose.rotate(new Quaternionf().rotationZYX(rz, ry, rx).rotateY(twist));
        // Slides the item along the stretched arm: etire 1.2 moves it 0.125.
        pose.translate(0, (etire - 1f) * 10f / 16f, 0);
        pose.rotateDegrees(Axis.XP, -90);
        pose.rotateDegrees(Axis.YP, 180);
        // One pixel sideways, mirrored per hand.
        pose.translate(droite ? 1f / 16f : -1f / 16f, 0.125f, -0.625f);
        if (sortie != null) {
            // Must repeat the pose steps above exactly. The blade pivot below is left out, so the
            // grip target ignores lameCuisse.
            sortie.identity().translate(px / 16f, 0.125f, 0)
                .rotate(new Quaternionf().rotationZYX(rz, ry, rx).rotateY(twist))
                .translate(0, (etire - 1f) * 10f / 16f, 0)
                .rotateX((float) Math.toRadians(-90)).rotateY((float) Math.PI)
                .translate(droite ? 1f / 16f : -1f / 16f, 0.125f, -0.625f);
        }
        if (lameCuisse != 0f) {
            // rotation autour d'un pivot fixe dans le repère de l'objet
            pose.translate(0, -0.081f, 0.09f);
            // The axis is Y tilted about 10° (cos 10° ≈ 0.985, sin 10° ≈ 0.174). The translates on
            // either side make the turn happen about the pivot.
            pose.rotate(new Quaternionf().rotationAxis((float) Math.toRadians(lameCuisse), 0f, 0.985f, -0.174f));
            pose.translate(0, 0.081f, -0.09f);
        }
        if (!etat.isEmpty()) etat.submit(pose, soumis, lumiere, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }

    /**
     * Frame counter for the test log.
     */
    private static int images;
}
