/*
 * Animates and draws a headband with moons orbiting the wearer's head. tick runs once per game
 * tick and updates the moon phases, a damped spring on the orbit spread (ecart) and a crouch blend
 * (rassemble). dessiner blends the spread between the last two ticks, places each moon through
 * orbite and draws the metal pieces, moons, halos and trails. It then adds the front glint,
 * victory sparkles and threads to nearby wearers. orbite reads ecartVu, which dessiner sets first,
 * so orbite only gives correct radii after that assignment.
 */
package fun.sollevia.frappemod.cosmetiques;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Diadème : un serre-tête de métal et des lunes en orbite autour de la tête.
 *
 * <p>Chaque lune cumule sa phase {@code phase[i]} à sa propre vitesse
 * d'orbite ; le nombre de lunes dépend du niveau ({@link #LUNES}).
 */
final class Diademe extends Etat {

    /**
     * Moon count indexed by niveau(): level 0 draws none and levels 3 and 4 both draw all seven,
     * the size of phase.
     */
    static final int[] LUNES = { 0, 3, 5, 7, 7 };

    /**
     * All seven phases advance every tick, even when the level draws fewer moons.
     */
    final float[] phase = new float[7];
    /**
     * ecartPrec keeps the previous tick's spread so dessiner can interpolate; vEcart is the
     * spring's velocity.
     */
    float ecart = 1f, ecartPrec = 1f, vEcart;
    /**
     * vitesseOrb is set in tick and reused by dessiner to extrapolate phases; ecartVu is the
     * interpolated spread that orbite scales radii by.
     */
    float rassemble, vitesseOrb, ecartVu;

    Diademe(ProtocoleCosmetiques.Objet objet) {
        super(objet, "diademe");
        for (int i = 0; i < 7; i++) {
            // The seed term shifts every moon by the same amount, e.g. seed 100 gives 3 * 0.07 =
            // 0.21 rad, so wearers with different seeds start out of step.
            phase[i] = i * 0.8975979f + (objet.graine() % 97) * 0.07f;
        }
    }

    @Override
    void tick(Porteur p, Entity joueur) {
        // Speed multiplier: 1, plus p.vitesse/4 capped at 3, plus 2 in victory; e.g. vitesse 8
        // gives 1 + 2 = 3, or 5 in victory.
        vitesseOrb = 1f
                + Math.min(3f, p.vitesse / 4f)
                + (p.victoire > 0 ? 2f : 0f);
        // At multiplier 1, moon 0 gains 0.0425 rad per tick and moon 6 gains 0.0905.
        for (int i = 0; i < 7; i++) {
            // Chaque lune a sa propre vitesse d'orbite.
            phase[i] += (0.85f + 0.16f * i) * vitesseOrb / 20f;
        }
        // Target spread is 1 at rest; the arrival term grows quadratically, e.g. arrivee 25 adds
        // 0.25 * 6 = 1.5.
        float cible = 1f + 0.9f * p.saut + 0.5f * p.reception
                + (p.arrivee > 0 ? (p.arrivee / 50f) * (p.arrivee / 50f) * 6f : 0f);
        // Saved before the spring step so dessiner can blend old and new spread with v.partiel.
        ecartPrec = ecart;
        // Ressort amorti vers l'écart cible.
        vEcart += (cible - ecart) * 0.22f - vEcart * 0.30f;
        // Velocity is updated before position, with gain 0.22 and 30% damping; from ecart 1,
        // target 2, one tick gives vEcart 0.22 and ecart 1.22, and overshoot is possible.
        ecart += vEcart;
        // Moves 15% of the way toward 1 while crouched and toward 0 otherwise, e.g. 0 to 0.15
        // after one crouched tick.
        rassemble += ((p.accroupi ? 1f : 0f) - rassemble) * 0.15f;
    }

    /** Lumière émise à partir du niveau 2 : la lueur de la palette. */
    @Override
    int lumiere(Porteur p) {
        if (niveau() < 2) return 0;
        // Time 0 keeps a prism fallback's light colour steady, though it still depends on the
        // seed.
        Palette pal = palette(0f, P());
        return pal.lueur;
    }

    /** Indice de palette de repli selon le niveau. */
    private int P() {
        // Levels 0 and 4 fall to index 6; dessiner compares the palette with Palette.TOUTES[6] to
        // pick the prism look.
        return switch (niveau()) {
            case 1 -> 1;
            case 2 -> 5;
            case 3 -> 0;
            default -> 6;
        };
    }

    /**
     * Writes moon i's offset from the orbit centre into dest, before scaling by grad, and returns
     * dest for chaining.
     */
    private Vector3f orbite(int i, int n, float phi, Porteur p, float victoire, Vector3f dest) {
        // Rayon, inclinaison et nœud propres à chaque lune.
        float rayon = (0.40f + 0.045f * (i % 2)) * ecartVu;
        // Inclination cycles through 12, 21 and 30 degrees.
        float incl = (float) Math.toRadians(12 + 9 * (i % 3));
        float nœud = i * 0.89f;

        float angle = phi;
        // Below 0.01 the crouch blend is skipped entirely.
        if (rassemble > 0.01f) {
            // Accroupi, chaque lune se range à son intervalle devant le joueur.
            angle = lerpAngle(phi, 1.5707964f + (i - (n - 1) / 2f) * 0.42f, rassemble);
        }
        // Point on a flat circle with a ±0.02 vertical wobble at twice the phase, then tilted and
        // turned to the moon's own plane.
        dest.set(
                rayon * (float) Math.cos(angle),
                0.02f * (float) Math.sin(phi * 2f + i),
                rayon * (float) Math.sin(angle));
        dest.rotateX(incl).rotateY(nœud);

        // While crouched, the tilted point is also pulled toward an untilted spot 0.08 below
        // centre, so the gathered moons line up level.
        if (rassemble > 0.01f) {
            dest.lerp(new Vector3f(rayon * (float) Math.cos(angle), -0.08f,
                    rayon * (float) Math.sin(angle)), rassemble);
        }
        if (victoire > 0) {
            // En victoire, les lunes glissent vers un cercle vertical au-dessus de la tête.
            float arc = i * (float) (Math.PI * 2 / n) + phi * 0.6f;
            Vector3f en = new Vector3f(0.42f * (float) Math.cos(arc),
                    0.55f + 0.42f * (float) Math.sin(arc),
                    0f).rotateY(phi * 0.4f);
            dest.lerp(en, victoire);
        }
        return dest;
    }

    private static float lerpAngle(float a, float b, float t) {
        // Shortest signed difference wrapped into [-π, π): adding 3π makes the value positive
        // before the second modulo. For a = 0.1 and b = 6.2 this gives about -0.183, so the blend
        // turns backwards.
        float d = (float) (((b - a) % (Math.PI * 2) + Math.PI * 3) % (Math.PI * 2) - Math.PI);
        return a + d * t;
    }

    @Override
    void dessiner(Vue v, Porteur p) {
        // Nothing is drawn in first person, moons included.
        if (v.premierePersonne) return;
        Palette pal = palette(v.t, P());
        // Must come before any orbite call in this method.
        ecartVu = ecartPrec + (ecart - ecartPrec) * v.partiel;
        int n = LUNES[niveau()];
        // Brightness pulses between 0.70 and 1.00 of v.eclat().
        float vie = v.eclat() * (0.85f + 0.15f * (float) Math.sin(v.t * 2.2f));
        boolean prisme = pal == Palette.TOUTES[6];

        // Pièces de métal, posées sur la tête (sur le corps en vitrine).
        v.pose.pushPose();
        // Showcase uses a fixed 1.5 scale on the body; worn, the pieces sit on the head and scale
        // with grandeur().
        if (v.vitrine) {
            v.corps();
            v.pose.translate(0f, 0.10f, 0f);
            v.pose.rotate(new Quaternionf().rotationX((float) Math.toRadians(-14)));
            v.pose.scale(1.5f, 1.5f, 1.5f);
        } else {
            v.tete();
            v.pose.translate(0f, 0.58f, 0f);
            v.pose.rotate(new Quaternionf().rotationX((float) Math.toRadians(-8)));
            v.pose.scale(1.1f * v.grandeur(), 1.1f * v.grandeur(), 1.1f * v.grandeur());
        }
        // Contour du serre-tête : un anneau autour du crâne.
        float loin = v.loin();
        if (loin > 0f && v.detail > 0) {
            // Ring points go through the current pose matrix, so they follow the same head
            // transform as the models.
            Matrix4f mat = v.pose.last().pose();
            int nc = 14;
            float[] serre = new float[nc * 3];
            Vector3f q = new Vector3f();
            // k = 0 lies at +Z, the front of the ring.
            for (int k = 0; k < nc; k++) {
                double ang = Math.PI * 2 * k / nc;
                mat.transformPosition(0.262f * (float) Math.sin(ang), 0.012f,
                        0.262f * (float) Math.cos(ang), q);
                serre[k * 3] = q.x;
                serre[k * 3 + 1] = q.y;
                serre[k * 3 + 2] = q.z;
            }
            // Half metal, half glow; Math.max keeps the vie factor from dimming the ring below 1.
            int gemme = Palette.fois(Palette.melange(pal.metal, pal.lueur, 0.5f),
                    (prisme ? 0.9f : 0.75f) * loin * Math.max(1f, vie));
            v.fx.contour(serre, nc, true, v.trait(0.020f), gemme);
            // La pointe frontale.
            float[] long_ = new float[9];
            Vector3f iti = new Vector3f();
            // Left base, raised tip, right base: an open V.
            mat.transformPosition(-0.034f, 0.03f, 0.262f, iti);
            long_[0] = iti.x; long_[1] = iti.y; long_[2] = iti.z;
            mat.transformPosition(0f, 0.25f, 0.24f, iti);
            long_[3] = iti.x; long_[4] = iti.y; long_[5] = iti.z;
            mat.transformPosition(0.034f, 0.03f, 0.262f, iti);
            long_[6] = iti.x; long_[7] = iti.y; long_[8] = iti.z;
            v.fx.contour(long_, 3, false, v.trait(0.020f), gemme);
            // Deux traits latéraux, de part et d'autre de la pointe.
            for (int c = -1; c <= 1; c += 2) {
                // c = -1 and 1 place the strokes on the ring 45 degrees to either side of the
                // front.
                float lat = (float) Math.sin(c * Math.PI / 4);
                mat.transformPosition(0.262f * lat, 0.03f, 0.262f * (float) Math.cos(Math.PI / 4), iti);
                long_[0] = iti.x; long_[1] = iti.y; long_[2] = iti.z;
                mat.transformPosition(0.25f * lat, 0.17f, 0.25f * (float) Math.cos(Math.PI / 4), iti);
                long_[3] = iti.x; long_[4] = iti.y; long_[5] = iti.z;
                v.fx.contour(long_, 2, false, v.trait(0.016f), Palette.fois(gemme, 0.8f));
            }
        }
        // At detail 0 the glow is a fixed 0.6 instead of following the pulse.
        int extra = v.detail == 0 ? Palette.fois(pal.lueur, 0.6f) : Palette.fois(pal.lueur, vie);
        modele.dessiner(v.c, v.pose, "bande", v.lumiere, pal.metal, 255, extra, null);
        modele.dessiner(v.c, v.pose, "fleches", v.lumiere, pal.metal, 255,
                Palette.fois(extra, 0.8f), null);
        modele.dessiner(v.c, v.pose, "gemme", v.lumiere, pal.milieu, 255,
                Palette.fois(pal.lueur, vie * 1.1f), null);
        // Two pops against the single explicit push above.
        v.pose.popPose();
        v.pose.popPose();

        // Centre de l'orbite, au-dessus de la tête.
        Vector3f centre = new Vector3f();
        Vector3f k = new Vector3f();
        Vector3f tmp = new Vector3f();
        // Moon scale: 1.5 in showcase, otherwise 1.1 times echelle and grandeur.
        float grad = v.vitrine ? 1.5f : 1.1f * v.echelle * v.grandeur();
        // Offsets are later rotated by -corpsYaw - yaw, which reduces to -teteYaw when worn, so
        // moons follow the head's heading.
        float yaw = v.vitrine ? 0f : v.teteYaw - v.corpsYaw;
        if (v.vitrine) v.monde(0, 0.12f, 0, centre);
        else v.monde(0, v.teteY() + 0.65f, 0, centre);
        // Point d'ancrage frontal sur la tête.
        Vector3f nuque = new Vector3f();
        if (v.vitrine) nuque.set(centre);
        else v.mondeTete(0, 0.58f, 0.31f, nuque);

        // Envelope that ramps over the first and last 12 ticks of a 100-tick victory, e.g.
        // p.victoire 6 or 94 gives 0.5.
        float victoire = p.victoire > 0
                ? Math.min(1f, Math.min(p.victoire, 100 - p.victoire) / 12f) : 0f;
        // Traînes seulement en mouvement rapide, au niveau 4 ou en victoire.
        float dose = v.dose();
        boolean tournoie = dose > 0 && (p.vitesse > 3.2f || niveau() == 4 || victoire > 0);
        // Trail buffers are shared and overwritten for each moon.
        float[] traine = new float[8 * 3];
        float[] trTaille = new float[8];
        int[] trCoul = new int[8];
        for (int i = 0; i < n; i++) {
            // Extrapolates the tick phase by the partial tick with the same step tick uses, so
            // orbits move smoothly between ticks.
            float phiI = phase[i] + (0.85f + 0.16f * i) * vitesseOrb * v.partiel / 20f;
            orbite(i, n, phiI, p, victoire, k).mul(grad).rotateY((float) Math.toRadians(-v.corpsYaw - yaw));
            tmp.set(centre).add(k);
            // Moon size cycles over 0.034, 0.041 and 0.048 times grad.
            float g = (0.034f + 0.007f * (i % 3)) * grad;
            v.pose.pushPose();
            v.pose.translate(tmp.x, tmp.y, tmp.z);
            v.pose.rotate(new Quaternionf().rotationY(phiI * 0.7f));
            v.pose.scale(g, g, g);
            // Teinte de la lune ; sans lueur pour le prisme.
            int lune = prisme ? 0x2A2433 : Palette.melange(0xEEEEF6, pal.pointe, 0.25f);
            modele.dessiner(v.c, v.pose, "lune", v.lumiere, lune, 255,
                    prisme ? 0 : Palette.fois(pal.lueur, 0.55f * vie), null);
            v.pose.popPose();
            // Halo de la lune.
            if (v.detail > 0) {
                // The prism draws a ring-shaped halo when loin() is below 0.5.
                v.fx.carre(tmp.x, tmp.y, tmp.z, v.point((prisme ? 0.20f : 0.16f) * grad),
                        prisme && v.loin() < 0.5f ? Fx.ANNEAU : Fx.POINT,
                        Palette.fois(pal.lueur, (prisme ? 0.9f : 0.55f) * vie), phiI);
            }

            // Traîne de la lune, décalée selon l'historique des positions du porteur.
            if (v.detail > 0 && tournoie) {
                int qt = 7;
                for (int q = 0; q < qt; q++) {
                    // Each trail sample lags the moon by 0.16 * vitesseOrb rad per step.
                    orbite(i, n, phiI - q * 0.16f * vitesseOrb, p, victoire, k).mul(grad)
                            .rotateY((float) Math.toRadians(-v.corpsYaw - yaw));
                    // With qt at 7, h reaches only 6, so the cap at 11 never triggers; offsets
                    // relative to histo[0] stretch the trail along the wearer's past path.
                    int h = Math.min(11, q);
                    traine[q * 3] = centre.x + k.x
                            + (p.histo[h * 3] - p.histo[0]) * 0.6f;
                    traine[q * 3 + 1] = centre.y + k.y
                            + (p.histo[h * 3 + 1] - p.histo[1]) * 0.6f;
                    traine[q * 3 + 2] = centre.z + k.z
                            + (p.histo[h * 3 + 2] - p.histo[2]) * 0.6f;
                    // Size and colour fade linearly, from full at q = 0 to 1/7 at q = 6.
                    trTaille[q] = g * 1.6f * (1f - (float) q / qt);
                    trCoul[q] = Palette.fois(pal.lueur, 0.7f * vie * (1f - (float) q / qt));
                }
                v.fx.ruban(traine, qt, trTaille, trCoul, v.t * 2f + i);
            }
        }

        // Detail 0 stops after the moons.
        if (v.detail == 0) return;
        // Éclat frontal.
        v.fx.carre(nuque.x, nuque.y, nuque.z, v.point(0.22f * grad), Fx.POINT,
                Palette.fois(pal.lueur, 0.7f * vie), 0f);
        if (niveau() >= 2) {
            v.fx.carre(nuque.x, nuque.y, nuque.z, 0.34f * grad, Fx.ETINCELLE,
                    Palette.fois(pal.pointe, 0.55f * vie), v.t * 0.8f);
        }
        if (niveau() >= 3 && !v.vitrine) {
            // Anneau plat au sommet du crâne.
            Vector3f som = new Vector3f();
            v.mondeTete(0, 0.58f, 0, som);
            v.fx.plat(som.x, som.y, som.z, 0.95f * grad, Fx.ANNEAU,
                    Palette.fois(pal.lueur, 0.35f * vie), v.t * 0.3f);
        }
        if (victoire > 0 && dose > 0) {
            for (int i = 0; i < 10; i++) {
                float ang = i * 0.628f + v.t * 3f;
                // Sparkle ring shrinks from radius 0.80 to 0.30 as victoire reaches 1.
                float r = 0.30f + 0.50f * (1f - victoire);
                v.fx.carre(centre.x + r * (float) Math.cos(ang),
                        centre.y + 0.55f + 0.30f * (float) Math.sin(v.t * 5f + i),
                        centre.z + r * (float) Math.sin(ang),
                        0.12f, Fx.ETINCELLE, Palette.fois(pal.pointe, victoire), ang);
            }
        }
        if (dose > 0 && !v.vitrine) {
            for (Porteur o : p.proches) {
                // Only the wearer with the lower or equal entity id draws a thread, so each pair
                // gets one.
                if (o.entite < p.entite) continue; // Le lien se tisse d'un côté.
                // The other wearer needs a Diademe in object slot 1.
                if (!(o.objets.get(1) instanceof Diademe)) continue;
                // Target offsets are taken from v.cx, v.cy and v.cz.
                float dx = (float) (o.x - v.cx);
                float dy = (float) (o.y + 1.97 - v.cy); // Hauteur de la tête, pas des pieds.
                float dz = (float) (o.z - v.cz);
                int nf = 12;
                float[] fil = new float[nf * 3];
                float[] ftaille = new float[nf];
                int[] fcoul = new int[nf];
                for (int q = 0; q < nf; q++) {
                    float f = q / (nf - 1f);
                    // Parabola that is 0 at both ends and 1 at f = 0.5, raising the thread's
                    // middle by 0.45.
                    float arc = 4f * f * (1f - f);
                    fil[q * 3] = nuque.x + (dx - nuque.x) * f;
                    fil[q * 3 + 1] = nuque.y + (dy - nuque.y) * f + 0.45f * arc;
                    fil[q * 3 + 2] = nuque.z + (dz - nuque.z) * f;
                    ftaille[q] = 0.035f;
                    // Vague lumineuse qui parcourt le fil.
                    float vague = 0.5f + 0.5f * (float) Math.sin(v.t * 5f - f * 12f);
                    // The sin(f·π) factor fades the thread to black at both ends.
                    fcoul[q] = Palette.fois(pal.lueur,
                            0.35f * (0.4f + 0.6f * vague) * (float) Math.sin(f * Math.PI));
                }
                v.fx.ruban(fil, nf, ftaille, fcoul, -v.t);
            }
        }
    }
}
