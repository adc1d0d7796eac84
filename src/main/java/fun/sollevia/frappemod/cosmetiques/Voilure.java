/*
 * Animates and draws a wing cosmetic whose number of blades depends on the level. tick runs at
 * game rate: it eases the opening, recoil and flap amplitude toward targets set by the wearer's
 * state, then spawns, moves and expires particles in eclats. dessiner blends each previous and
 * current value with v.partiel, builds a three-bone chain per side with blades hung on it, and
 * writes the world positions of blade tips and of the wing base into pointes and racine. tick
 * reads those positions to emit particles, so it emits nothing until a draw has set pointesOk.
 */
package fun.sollevia.frappemod.cosmetiques;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Ailes à trois os et jusqu'à huit lames, selon le niveau. */
final class Voilure extends Etat {

    // Lames dessinées selon le niveau.
    static final int[][] LAMES = {{}, {0, 1, 3, 4, 6}, {0, 1, 2, 3, 5, 7},
            {0, 1, 2, 3, 4, 5, 6, 7}, {0, 1, 2, 3, 4, 5, 6, 7}};
    // Os porteur de chaque lame, position de la lame le long de cet os, longueurs des os et des lames
    static final int[] OS_LAME     = {2, 2, 2, 1, 1, 1, 0, 0};
    /**
     * Fraction of the carrying bone's length where each blade is attached; for example, blade 1
     * sits on bone 2 at 0.7 × 0.24 = 0.168 from the bone's start.
     */
    static final float[] F_LAME    = {1f, .7f, .4f, 1f, .62f, .25f, .85f, .45f};
    static final float[] LONG_OS   = {.26f, .30f, .24f};
    /**
     * Blade lengths along the blade's local Y axis, used to locate the tips of blades 0 and 1 and
     * the outline points.
     */
    static final float[] LONG_LAME = {1.02f, .94f, .86f, .76f, .66f, .56f, .47f, .38f};

    // État physique
    float ouv = .1f, ouvPrec = .1f;     // ouverture
    /**
     * Velocity of a damped spring; tick adds to it each tick, so the opening overshoots and
     * settles instead of snapping.
     */
    float v_ouv;                        // vitesse d'ouverture — apporte l'inertie
    float recul, recPrec;               // recul en vol et en sprint
    float amp, ampPrec;                 // amplitude du battement
    float phase, phasePrec;             // phase du battement

    // Particules
    final double[] pointes = new double[12]; // bouts des lames 0 et 1 des deux côtés, en coordonnées monde
    /**
     * Only the positive side's base is stored, and emission from all four tips interpolates toward
     * this single point.
     */
    final double[] racine = new double[3];   // base de l'aile du côté positif, en coordonnées monde
    /**
     * Stays false until the first dessiner call, so tick never emits from the zero-filled pointes.
     */
    boolean pointesOk;
    /**
     * Each entry has nine floats: world position (0–2), velocity (3–5), remaining life (6), kind
     * (7: 2 spiral spark, 1 rising ember, 0 falling spark) and spin angle (8).
     */
    final List<float[]> eclats = new ArrayList<>();
    final Random hasard;

    Voilure(ProtocoleCosmetiques.Objet o) {
        super(o, "voilure");
        // Seeded from the object's seed, so the random sequence depends on that seed.
        hasard = new Random(o.graine());
    }

    /**
     * Maps level 1 to palette 1, level 2 to 5, level 3 to 0 and any other level to 6; tick and
     * dessiner both use it, so they see the same palette.
     */
    private int indicePalette() {
        return niveau() == 1 ? 1 : niveau() == 2 ? 5 : niveau() == 3 ? 0 : 6;
    }

    @Override
    void tick(Porteur pr, Entity e) {
        // Converts ticks to seconds at Minecraft's 20 ticks per second, which sets the period of
        // the breathing sines.
        float t = pr.ticks / 20f;
        float cibleO = .4f + .05f * (float) Math.sin(t * .9f); // respire au sol
        float cibleR = 0f;
        // The chain fixes priority: showcase, then crouch, flight, airborne, sprint and walk; the
        // overrides after it run later, and the vehicle rule is last, so it always wins.
        if (pr.vitrine()) {
            cibleO = .75f + .2f * (float) Math.sin(t * .7f); // ouverte en vitrine
        } else if (pr.accroupi) {
            cibleO = .12f;                                   // se replie
        } else if (pr.vol) {
            cibleO = 1f; cibleR = 1.2f;                      // déploie en vol
        } else if (!pr.sol && pr.ticksAir > 2) {
            cibleO = pr.vy > 0 ? .85f : 1f;                  // déploie au saut/à la chute
            // Math.max only raises the amplitude; a jump sets at least 0.8 and a fall at least
            // 0.12.
            amp = Math.max(amp, pr.vy > 0 ? .8f : .12f);
        } else if (pr.vitesse > 4.5f) {                      // sprint → s'ouvre un peu
            cibleO = .55f; cibleR = 1f;
        } else if (pr.vitesse > .5f) {
            cibleO = .46f + .06f * (float) Math.sin(t * 4f); // marche
        }

        if (pr.saut > .95f) amp = 1f;                                 // impulsion de saut
        // During a victory the wing stays open and flaps fully once every 33 ticks; on arrival it
        // is open above 22 ticks, half open below, and flaps at 49.
        if (pr.victoire > 0) { cibleO = 1f; if (pr.victoire % 33 == 32) amp = 1f; }
        if (pr.arrivee > 0) { cibleO = pr.arrivee > 22 ? 1f : .5f; if (pr.arrivee == 49) amp = 1f; }
        if (pr.vehicule) cibleO = 0f;

        // The previous values are saved before updating, so dessiner can blend between the two
        // ticks.
        ouvPrec = ouv; recPrec = recul; ampPrec = amp;
        // Spring pull of 0.16 toward the target with 0.32 damping: from ouv 0.1 at rest with
        // target 1, v becomes 0.144 and ouv 0.244, then v 0.219 and ouv 0.463.
        v_ouv += (cibleO - ouv) * .16f - v_ouv * .32f;
        // The clamp allows a small overshoot past fully open or closed.
        ouv = Math.max(-.05f, Math.min(1.08f, ouv + v_ouv));
        // Recoil moves 12% of the remaining gap each tick, with no inertia.
        recul += (cibleR - recul) * .12f;
        // Amplitude decays by 4.5% per tick, so a full flap halves in about 15 ticks.
        amp *= .955f;
        phasePrec = phase;
        // The phase advances faster while the flap is strong, so wing beats speed up after a jump.
        phase += amp > .3f ? .55f : .15f;

        boolean epique = palette(t, indicePalette()) == Palette.TOUTES[6];

        // Éclats : en mouvement, une étincelle tournante part d'un point entre une pointe et la base ;
        // dès le niveau 3, les pointes émettent selon le battement et la vitesse (qui montent à la
        // palette 6, qui retombent sinon).
        if (pointesOk && eclats.size() < 60 && !pr.vehicule
                && ((pr.vitesse > 1f && pr.sol) || (!pr.sol && pr.ticksAir > 6))) {
            // Spawn chance per tick by level; level 0 never spawns a spiral spark.
            float chance = new float[]{0f, .25f, .4f, .6f, .6f}[niveau()];
            if (hasard.nextFloat() < chance) {
                int pointe = hasard.nextInt(4);
                float f = .35f + .65f * hasard.nextFloat();
                // f lies between 0.35 and 1, so the spark starts between the tip (f = 1) and a
                // point 65% of the way to the base.
                double px = pointes[pointe * 3] + (racine[0] - pointes[pointe * 3]) * (1 - f);
                double py = pointes[pointe * 3 + 1] + (racine[1] - pointes[pointe * 3 + 1]) * (1 - f);
                double pz = pointes[pointe * 3 + 2] + (racine[2] - pointes[pointe * 3 + 2]) * (1 - f);
                // A spiral spark drifts down at 0.006 per tick, has life 1 and a random start
                // angle.
                eclats.add(new float[]{(float) px, (float) py, (float) pz, (hasard.nextFloat() - .5f) * .01f, -.006f,
                        (hasard.nextFloat() - .5f) * .01f, 1f, 2f, hasard.nextFloat() * 6.28f});
            }
        }
        if (pointesOk && niveau() >= 3 && eclats.size() < 60) {
            // Strength is the larger of the flap amplitude and speed divided by 6, capped at 1; a
            // speed of 3 gives at least 0.5.
            float force = Math.max(amp, Math.min(1f, pr.vitesse / 6f));
            // With the epic palette there is always one ember, plus a second with chance equal to
            // the strength; otherwise there are two sparks with chance 0.9 × strength, or none.
            int nb = epique ? 1 + (hasard.nextFloat() < force ? 1 : 0) : (hasard.nextFloat() < force * .9f ? 2 : 0);
            for (int k = 0; k < nb; k++) {
                int pointe = hasard.nextInt(4);
                eclats.add(new float[]{(float) pointes[pointe * 3], (float) pointes[pointe * 3 + 1],
                        (float) pointes[pointe * 3 + 2], (hasard.nextFloat() - .5f) * .03f, epique ? .004f : -.01f,
                        (hasard.nextFloat() - .5f) * .03f, 1f, epique ? 1f : 0f, 0f});
            }
        }
        // Iterating backward lets remove(i) run without skipping the next entry.
        for (int i = eclats.size() - 1; i >= 0; i--) {
            float[] q = eclats.get(i);
            // A spiral spark circles with radius 0.004 at 0.18 rad per tick and lasts about 46
            // ticks (0.022 life per tick).
            if (q[7] == 2) { // étincelle tournante — dérive en spirale
                q[8] += .18f;
                q[0] += q[3] + .004f * (float) Math.cos(q[8]);
                q[1] += q[4];
                q[2] += q[5] + .004f * (float) Math.sin(q[8]);
                q[6] -= .022f;
            } else {
                q[0] += q[3]; q[1] += q[4]; q[2] += q[5];
                // Embers fall more slowly and last 40 ticks (0.025 per tick); falling sparks last
                // 20 ticks (0.05 per tick).
                q[4] += q[7] > 0 ? -.0015f : -.002f; // gravité
                q[6] -= q[7] > 0 ? .025f : .05f;
            }
            if (q[6] <= 0f) eclats.remove(i);
        }
    }

    @Override
    void dessiner(Vue v, Porteur pr) {
        // In first person nothing is drawn, so pointes and racine keep their last values.
        if (v.premierePersonne) return;
        Palette p = palette(v.t, indicePalette());
        float o = ouvPrec + (ouv - ouvPrec) * v.partiel;
        float rec = recPrec + (recul - recPrec) * v.partiel;
        if (v.kart) o = Math.min(o, .02f); // pliée contre la carcasse
        float l = v.eclat() * (.8f + .2f * o);
        // The flap offset stays between -amp and +amp and drives every bone and blade angle.
        float bat = (ampPrec + (amp - ampPrec) * v.partiel) * (float) Math.sin(phasePrec + (phase - phasePrec) * v.partiel);

        int[] lames = LAMES[niveau()];
        // At detail 0 the membrane uses a fixed 0.6 factor, ignoring the brightness l.
        int membrane = v.detail == 0 ? Palette.fois(p.lueur, .6f) : Palette.fois(p.lueur, l);

        Vector3f tmp = new Vector3f();
        float loin = v.loin();
        float grandeur = v.grandeur();
        // Eight three-float slots; only created when the distant fade is active and detail is
        // above 0.
        float[] contour = loin > 0f && v.detail > 0 ? new float[24] : null; // bouts des lames, pour le contour au lointain
        float[] poly = new float[6];

        // Side -1 and side 1 share the same code; the negative x scale below mirrors the left
        // wing.
        for (int cote = -1; cote <= 1; cote += 2) {
            int nbc = 0;
            // corps() pushes a pose that is popped at the end of each side's pass.
            v.corps();
            if (v.vitrine) v.pose.translate(0, -.55f, 0);
            if (v.accroupi) {
                // Pivots 0.5 rad about X around height 0.8 by translating, rotating and
                // translating back.
                v.pose.translate(0, .8f, -.02f); v.pose.rotate(new Quaternionf().rotationX(.5f)); v.pose.translate(0, -.8f, 0);
            }
            v.pose.translate(cote * .07f, v.accroupi ? 1.08f : 1.22f, -.16f);
            v.pose.scale(cote * grandeur, grandeur, grandeur);

            // Angles des trois os
            float a0 = Voilure.lerp(62f, 8f, o) + 22f * rec - 10f * bat;
            v.pose.rotate(new Quaternionf().rotationY((float) Math.toRadians(a0)).rotateX((float) Math.toRadians(-6f * rec)));
            float[] angles = {Voilure.lerp(-24f, 28f, o) + 24f * bat,
                    Voilure.lerp(-62f, 12f, o) + 15f * bat,
                    Voilure.lerp(-88f, -4f, o) + 8f * bat};

            // Each bone starts where the previous one ends; os[k] keeps its start and direction so
            // blades can be attached along it later.
            float px = 0, py = 0;
            float[][] os = new float[3][4];
            for (int k = 0; k < 3; k++) {
                float r = (float) Math.toRadians(angles[k]);
                float dx = (float) Math.cos(r), dy = (float) Math.sin(r);
                os[k] = new float[]{px, py, dx, dy};
                v.pose.pushPose();
                v.pose.translate(px, py, 0);
                // When Pieces.loin is set, the joints are skipped and the membrane loop below runs
                // zero times.
                if (!Pieces.loin) {
                    modele.dessiner(v.c, v.pose, "noeud", v.lumiere, p.metal, 255, Palette.fois(membrane, .5f), null);
                }
                v.pose.rotate(new Quaternionf().rotationZ(r));
                modele.dessiner(v.c, v.pose, "os" + k, v.lumiere, p.metal, 255, Palette.fois(membrane, .4f), null);
                v.pose.popPose();
                px += dx * LONG_OS[k];
                py += dy * LONG_OS[k];
            }

            // Cinq lames de membrane, portées par les deux premiers os
            for (int j = 0; j < (Pieces.loin ? 0 : 5); j++) {
                // Membranes 0–2 sit on bone 0 at 0.3, 0.6 and 0.9 of its length; membranes 3–4 sit
                // on bone 1 at 0.4 and 0.8.
                int k = j < 3 ? 0 : 1;
                float t = j < 3 ? .3f + .3f * j : .4f + .4f * (j - 3);
                float xa = os[k][0] + os[k][2] * LONG_OS[k] * t, ya = os[k][1] + os[k][3] * LONG_OS[k] * t;
                float r = Voilure.lerp(-96f, -62f - j * 9f, o) - 4f * bat;
                v.pose.pushPose();
                // Each membrane is pushed 0.003 further back so the layers stack in a fixed depth
                // order.
                v.pose.translate(xa, ya, -.07f - j * .003f);
                v.pose.rotate(new Quaternionf().rotationZ((float) Math.toRadians(r - 90f)));
                v.pose.scale(.9f, .62f, 1f);
                modele.dessiner(v.c, v.pose, "lame7", v.lumiere, 0xFFFFFF, 235, Palette.fois(membrane, .7f), p);
                v.pose.popPose();
            }
            // Position monde de la base de l'aile, côté positif
            if (cote > 0) {
                // The pose is at the wing base, relative to the camera; adding the camera position
                // gives world coordinates.
                v.pose.last().pose().transformPosition(0, 0, 0, tmp);
                racine[0] = tmp.x + v.cx; racine[1] = tmp.y + v.cy; racine[2] = tmp.z + v.cz;
            }
            for (int ii = 0; ii < lames.length; ii++) {
                float[] o_ = os[OS_LAME[lames[ii]]];
                // The attach point is the bone's start plus its direction times the bone length
                // times F_LAME; blade 3 has fraction 1, so it sits at the end of bone 1.
                float dx = o_[0] + o_[2] * LONG_OS[OS_LAME[lames[ii]]] * F_LAME[lames[ii]];
                float dy = o_[1] + o_[3] * LONG_OS[OS_LAME[lames[ii]]] * F_LAME[lames[ii]];
                // Blade angles fan from -92 − 1.5i closed to -6 − 13.5i open; the flap weighs less
                // on higher blades (1 − i/8).
                float r = Voilure.lerp(-92f - lames[ii] * 1.5f, -6f - lames[ii] * 13.5f, o)
                        + 2.5f * (float) Math.sin(v.t * 3.1f + lames[ii]) - 6f * bat * (1f - lames[ii] / 8f);
                // Spreads blades around Y, symmetric about index 3.5; fully open, blade 0 turns
                // -10° and blade 7 turns +10°.
                float event = Voilure.lerp(4f, 10f, o) * (lames[ii] - 3.5f) / 3.5f;
                v.pose.pushPose();
                v.pose.translate(dx, dy, -.012f - lames[ii] * .006f);
                v.pose.rotate(new Quaternionf().rotationZ((float) Math.toRadians(r - 90f))
                        .rotateY((float) Math.toRadians(event)));
                modele.dessiner(v.c, v.pose, "lame" + lames[ii], v.lumiere, 0xFFFFFF, 225, membrane, p);

                // Bouts des lames paires et de la dernière, pour le contour au lointain
                if (contour != null && (lames[ii] % 2 == 0 || lames[ii] == 7) && nbc < 8) {
                    // Only blades 0, 2, 4, 6 and 7 qualify, so each side records at most five
                    // points; each tip is taken at 97% of the blade length.
                    Matrix4f mat4 = v.pose.last().pose();
                    mat4.transformPosition(0, LONG_LAME[lames[ii]] * .97f, 0, tmp);
                    contour[nbc * 3] = tmp.x; contour[nbc * 3 + 1] = tmp.y; contour[nbc * 3 + 2] = tmp.z;
                    nbc++;
                    // Trait de la base au bout de la lame
                    poly[3] = tmp.x; poly[4] = tmp.y; poly[5] = tmp.z;
                    // Draws a two-point line from blade base to tip, whose alpha scales with loin
                    // so it fades in between 12 and 24 blocks.
                    mat4.transformPosition(0, 0, 0, tmp);
                    poly[0] = tmp.x; poly[1] = tmp.y; poly[2] = tmp.z;
                    v.fx.contour(poly, 2, false, v.trait(.014f), Palette.fois(p.degrade(.3f + lames[ii] / 12f), .55f * loin * l));
                }
                // Bouts des lames 0 et 1 — points d'émission des éclats
                if (lames[ii] <= 1) {
                    v.pose.last().pose().transformPosition(0, LONG_LAME[lames[ii]], 0, tmp);
                    // Slots 0–1 hold the negative side and 2–3 the positive side; positive side
                    // blade 1 → slot 3 → pointes[9..11].
                    int ip = (cote < 0 ? 0 : 2) + lames[ii];
                    pointes[ip * 3] = tmp.x + v.cx; pointes[ip * 3 + 1] = tmp.y + v.cy; pointes[ip * 3 + 2] = tmp.z + v.cz;
                    if (v.detail > 0 && v.complet) {
                        v.fx.carre(tmp.x, tmp.y, tmp.z, v.point(.28f), Fx.POINT, Palette.fois(p.lueur, .35f * l * (.5f + .5f * o)), 0f);
                    }
                }
                v.pose.popPose();
            }
            // Contour reliant les bouts des lames, au lointain
            if (contour != null && nbc > 1) {
                v.fx.contour(contour, nbc, false, v.trait(.022f), Palette.fois(Palette.melange(p.lueur, p.pointe, .4f), .85f * loin * l));
            }
            v.pose.popPose();
        }

        pointesOk = true; // les positions des pointes sont connues

        // Attache dans le dos
        v.corps();
        if (v.vitrine) v.pose.translate(0, -.55f, 0);
        // The back attachment is drawn in its own corps() frame after both sides.
        v.pose.translate(0, v.accroupi ? 1f : 1.22f, v.accroupi ? -.3f : -.14f);
        // Rotates half a turn about Y.
        v.pose.rotate(new Quaternionf().rotationY((float) Math.PI));
        modele.dessiner(v.c, v.pose, "attache", v.lumiere, p.metal, 255, membrane, null);
        v.pose.popPose();

        // Éclats, rubans en kart, onde de victoire
        if (v.dose() <= 0f) return;
        // Particles are stored in world coordinates, so the camera position is subtracted before
        // drawing.
        for (float[] q : eclats) {
            float fondu = q[6];
            if (q[7] == 2) { // étincelle tournante
                // A spiral spark keeps full strength until its life falls below 0.4, then fades
                // linearly.
                float vie = Math.min(1f, fondu * 2.5f);
                v.fx.carre((float) (q[0] - v.cx), (float) (q[1] - v.cy), (float) (q[2] - v.cz), .075f, Fx.ETINCELLE,
                        Palette.fois(p.pointe, .75f * vie * l), q[8]);
            } else {
                // Embers use a fixed colour constant and falling sparks use the palette tip
                // colour; both fade with life.
                int c = q[7] > 0 ? Palette.fois(0xFF8A2A, fondu * 1.1f) : Palette.fois(p.pointe, fondu * .9f);
                v.fx.carre((float) (q[0] - v.cx), (float) (q[1] - v.cy), (float) (q[2] - v.cz),
                        q[7] > 0 ? .07f : .09f, q[7] > 0 ? Fx.POINT : Fx.ETINCELLE, c, fondu * 3f);
            }
        }
        // Slots 0 and 2 are blade 0's tip on the negative and positive sides.
        if (v.kart && pr.vitesse > 3f && pointesOk) {
            // Un ruban par aile, depuis le bout de la lame 0
            for (int cote = 0; cote < 4; cote += 2) {
                int n = 10;
                float[] arc = new float[n * 3];
                float[] larg = new float[n];
                int[] cou = new int[n];
                for (int i = 0; i < n; i++) {
                    int rang = Math.min(11, i);
                    // Each ribbon point is the tip offset by the displacement between history
                    // entry i and entry 0, so the ribbon follows past positions.
                    arc[i * 3] = (float) (pointes[cote * 3] - v.cx) + (pr.histo[rang * 3] - pr.histo[0]);
                    arc[i * 3 + 1] = (float) (pointes[cote * 3 + 1] - v.cy) + (pr.histo[rang * 3 + 1] - pr.histo[1]);
                    arc[i * 3 + 2] = (float) (pointes[cote * 3 + 2] - v.cz) + (pr.histo[rang * 3 + 2] - pr.histo[2]);
                    // Width tapers from 0.16 at the tip to 0.016 at the tenth point.
                    larg[i] = .16f * (1f - (float) i / n);
                    // The colour is masked to RGB before it is faded toward the tail.
                    cou[i] = p.degrade((float) i / n) & 0xFFFFFF;
                    cou[i] = Palette.fois(cou[i], .8f * (1f - (float) i / n));
                }
                v.fx.ruban(arc, n, larg, cou, v.t * 3f);
            }
        }
        if (pr.victoire > 0) {
            // With victoire % 33 at 0 the ring has radius 3.6 and alpha 0; at 32, the tick of the
            // full flap, it has radius about 0.69 and alpha about 0.68.
            float f = 1f - (pr.victoire % 33) / 33f;
            v.fx.plat((float) (v.ex - v.cx), (float) (v.ey - v.cy) + .04f, (float) (v.ez - v.cz),
                    .6f + 3f * f, Fx.ONDE, Palette.fois(p.lueur, .7f * (1f - f)), 0f);
        }
    }

    /**
     * Not clamped: an opening below 0 or above 1 extrapolates the angles past their end values.
     */
    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
