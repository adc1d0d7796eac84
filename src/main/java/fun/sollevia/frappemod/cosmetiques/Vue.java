/*
 * Carries the state of one draw: collector, pose stack, camera, rendered entity and detail
 * settings. corps() and tete() each push exactly one pose frame, which the caller must pop.
 * monde() and mondeTete() compute the same transforms for a single point without touching the
 * stack. The other methods turn distance, showcase mode and flags into line widths, sizes, fade-in
 * and effect strength.
 */
package fun.sollevia.frappemod.cosmetiques;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Le cadre d'un dessin : la pile de pose, la caméra, l'entité rendue et les réglages de détail.
 */
final class Vue {
    SubmitNodeCollector c;
    PoseStack pose;
    Fx fx;
    float partiel;
    float t;
    /**
     * Subtracting the camera makes every pose coordinate relative to the camera.
     */
    double cx, cy, cz;                  // caméra (soustraite aux positions monde)
    Entity e;                           // l'entité rendue
    double ex, ey, ez;                  // sa position
    float corpsYaw;                     // lacet du corps ; teteYaw/tetePitch = orientation de la tête
    float teteYaw, tetePitch;
    float echelle = 1f;
    boolean accroupi, premierePersonne, vitrine, nuit, discret, kart;
    int lumiere;
    int detail;                         // 0 = sans particules · 1 = particules réduites · 2 = particules complètes
    float distance;                     // caméra→joueur, en blocs
    boolean complet;

    /** Hauteur de la tête dans le repère du corps (s'accroupir la fait baisser). */
    float teteY() {
        return accroupi ? 1.035f : 1.40625f;
    }

    /** Place le repère du corps : ses pieds, son orientation corps, son échelle. */
    void corps() {
        // Pushes without popping; the caller pops. tete() also pushes through this call, so it
        // needs one pop too.
        pose.pushPose();
        pose.translate((float) (ex - cx), (float) (ey - cy), (float) (ez - cz));
        pose.rotate(new Quaternionf().rotationY((float) Math.toRadians(-corpsYaw)));
        pose.scale(echelle, echelle, echelle);
    }

    /** Place le repère de la tête : hauteur, lacet et tangage relatifs au corps. */
    void tete() {
        corps();
        pose.translate(0, teteY(), 0);
        pose.rotate(new Quaternionf().rotationY((float) Math.toRadians(-(teteYaw - corpsYaw)))
                .rotateX((float) Math.toRadians(tetePitch)));
    }

    /** Position, relative à la caméra, d'un point du repère du corps. */
    Vector3f monde(float x, float y, float z, Vector3f r) {
        // Applies scale, then yaw, then translation, matching the order corps() gives a point.
        r.set(x * echelle, y * echelle, z * echelle).rotateY((float) Math.toRadians(-corpsYaw));
        return r.add((float) (ex - cx), (float) (ey - cy), (float) (ez - cz));
    }

    Vector3f mondeTete(float x, float y, float z, Vector3f r) {
        // Pitch is applied before the head's yaw relative to the body, as in tete(); then the head
        // height is added and the result goes through monde().
        r.set(x, y, z)
                .rotateX((float) Math.toRadians(tetePitch))
                .rotateY((float) Math.toRadians(-(teteYaw - corpsYaw)));
        r.add(0, teteY(), 0);
        return monde(r.x, r.y, r.z, r);
    }

    /** Intensité lumineuse — discret atténue, nuit accentue. */
    float eclat() {
        // At night in discreet mode: 1.35 × 0.2 = 0.27.
        return (nuit ? 1.35f : 1f) * (discret ? .2f : 1f);
    }

    /** Épaisseur de trait qui grandit avec la distance. */
    float trait(float minimum) {
        // With a minimum of 0.014, the distance term takes over beyond about 5.4 blocks.
        return Math.max(minimum, distance * .0026f);
    }

    /** Part du lointain : 0 en deçà de 12 blocs, pleine au-delà de 24 blocs. */
    float loin() {
        // At 18 blocks: (18 − 12) / 12 = 0.5; always 0 in showcase.
        return vitrine ? 0f : Math.max(0f, Math.min(1f, (distance - 12f) / 12f));
    }

    /** Gonflement des pièces — 1 de près, jusqu'à 1,3 au-delà de 40 blocs. */
    float grandeur() {
        // At 27 blocks: 1 + 0.3 × 13/26 = 1.15.
        return vitrine ? 1f : 1f + .3f * Math.max(0f, Math.min(1f, (distance - 14f) / 26f));
    }

    /** Taille de point qui grandit avec la distance. */
    float point(float minimum) {
        return Math.max(minimum, distance * .004f);
    }

    /**
     * Dose d'effets : 0 sans détail, hors passe complète ou en discret ; 0,5 au détail 1, 1,0 au
     * détail 2, réduite au-delà de 24 blocs.
     */
    float dose() {
        if (detail == 0 || !complet || discret) return 0f;
        float d = detail == 1 ? .5f : 1f;
        // At detail 2 and 30 blocks: 1 × 0.4 = 0.4.
        return distance > 24f ? d * .4f : d;
    }

}
