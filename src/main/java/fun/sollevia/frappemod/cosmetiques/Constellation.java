/*
 * Keeps a wearer's constellation trail as two bounded float arrays, stars (eight floats each) and
 * shards (five floats each). tick ages and compacts both, then places stars from steps, jumps,
 * landings, arrival, victory or the showcase orbit, all through poser, which drops the oldest
 * record when full and also emits shards. dessiner turns the arrays into ground lines, glyphs,
 * rings, halos, sparks and modelled shards. During a victory the newest stars are pulled into a
 * circle above the wearer. The newest star is also linked to the newest star of nearby wearers
 * whose object at index 4 is a Constellation.
 */
package fun.sollevia.frappemod.cosmetiques;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

/**
 * La traînée de constellation : des étoiles posées au sol au fil des pas, reliées par un trait.
 *
 *   Dès le niveau 2, la traînée éclaire autour du porteur.
 *   Dès le niveau 3, chaque étoile lâche deux éclats au lieu d'un, et des étincelles apparaissent.
 *   Au niveau 4, chaque étoile porte un halo.
 *
 * Rien n'est dessiné en kart.
 */
final class Constellation extends Etat {

    /**
     * At most 20 stars; beyond that the oldest is dropped.
     */
    static final int MAX = 20;
    /**
     * Only the first n records are live, ordered oldest to newest.
     */
    final float[] et = new float[MAX * 8]; // x y z age vie taille rot brillante
    int n;
    /**
     * At most eight live shards, removed after 20 ticks.
     */
    final float[] ec = new float[8 * 5];  // x y z age rot
    int nEc;
    /**
     * NaN means no previous position; the next tick then measures zero distance instead of a jump.
     */
    double dernX = Double.NaN;
    double dernZ;
    /**
     * Horizontal distance walked since the last step star.
     */
    float parcours;
    /**
     * Landing value from the previous tick, used to detect a rise of more than 0.2.
     */
    float recPrec;
    /**
     * Flips between 1 and -1 on each step star so stars fall on alternate sides of the path.
     */
    int cote = 1;
    final Random hasard;
    float victoireDepart = -1;

    Constellation(ProtocoleCosmetiques.Objet objet) {
        super(objet, "constellation");
        // Seeded from the object's seed, so rotations and shard offsets repeat for the same
        // object.
        hasard = new Random(objet.graine() * 7L);
    }

    private int teinte() {
        return switch (niveau()) { case 1 -> 1; case 2 -> 5; case 3 -> 0; default -> 4; };
    }

    @Override
    int lumiere(Porteur porteur) {
        // Gives light only from level 2 with at least one star, using the palette glow at the
        // wearer's time.
        return n > 0 && niveau() >= 2
                ? palette(porteur.ticks / 20f, teinte()).lueur : 0;
    }

    @Override
    double[] lumierePos(Porteur porteur) {
        return new double[]{porteur.x, porteur.y + 0.4, porteur.z};
    }

    private void poser(double x, double y, double z, float taille, boolean brillante, int vie) {
        // When full, shifts every record down one slot, dropping the oldest, so the new star lands
        // at index 19.
        if (n >= MAX) {
            System.arraycopy(et, 8, et, 0, (MAX - 1) * 8);
            n = MAX - 1;
        }
        int i = n * 8;
        et[i] = (float) x;
        et[i + 1] = (float) y;
        et[i + 2] = (float) z;
        et[i + 3] = 0;
        et[i + 4] = vie;
        et[i + 5] = taille;
        et[i + 6] = hasard.nextFloat() * 6.28f;
        et[i + 7] = brillante ? 1 : 0;
        n++;
        // From level 3 each star emits two shards; shards overflow the same way at eight.
        int combien = niveau() >= 3 ? 2 : 1;
        for (int k = 0; k < combien; k++) {
            if (nEc >= 8) {
                System.arraycopy(ec, 5, ec, 0, 7 * 5);
                nEc = 7;
            }
            int j = nEc * 5;
            // Shards scatter up to 0.125 blocks around the star on x and z.
            ec[j] = (float) x + (hasard.nextFloat() - 0.5f) * 0.25f;
            ec[j + 1] = (float) y;
            ec[j + 2] = (float) z + (hasard.nextFloat() - 0.5f) * 0.25f;
            ec[j + 3] = 0;
            ec[j + 4] = hasard.nextFloat() * 6.28f;
            nEc++;
        }
    }

    @Override
    void tick(Porteur porteur, Entity entite) {
        // La nuit, les étoiles vivent plus longtemps.
        boolean nuit = Porteur.nuit(Minecraft.getInstance());
        int vie = nuit ? 130 : 80;

        for (int i = 0; i < n; i++) {
            // Immobile, la dernière étoile posée ne vieillit pas ; les autres continuent de
            // s'éteindre.
            if (i != n - 1 || porteur.ticksImmobile <= 10) et[i * 8 + 3] += 1;
        }
        int ecrites = 0;
        // Compacts in place: survivors are copied down over expired stars, keeping their order,
        // and n becomes the survivor count.
        for (int i = 0; i < n; i++) {
            // Pendant la victoire, aucune étoile ne s'éteint.
            if (et[i * 8 + 3] >= et[i * 8 + 4] && porteur.victoire <= 0) continue;
            if (ecrites != i) System.arraycopy(et, i * 8, et, ecrites * 8, 8);
            ecrites++;
        }
        n = ecrites;
        for (int i = 0; i < nEc; i++) ec[i * 5 + 3] += 1;
        ecrites = 0;
        for (int i = 0; i < nEc; i++) {
            // Shards live exactly 20 ticks.
            if (ec[i * 5 + 3] >= 20f) continue;
            if (ecrites != i) System.arraycopy(ec, i * 5, ec, ecrites * 5, 5);
            ecrites++;
        }
        nEc = ecrites;

        double x = entite.getX();
        double y = entite.getY() + 0.02;
        double z = entite.getZ();

        // Showcase: a star every 9 ticks on a circle of radius 0.55, each 0.9 radians further on
        // (tick 18 gives angle 1.8), and nothing else runs.
        if (porteur.vitrine()) {
            if (porteur.ticks % 9 == 0) {
                double a = (porteur.ticks / 9) * 0.9;
                poser(x + 0.55 * Math.cos(a), y + 0.05, z + 0.55 * Math.sin(a), 0.4f, false, 72);
            }
            return;
        }

        // At arrival value 49, seven stars are placed on a ring of radius 0.8.
        if (porteur.arrivee == 49) {
            for (int i = 0; i < 7; i++) {
                double a = i * Math.PI * 2 / 7;
                poser(x + 0.8 * Math.cos(a), y, z + 0.8 * Math.sin(a), 0.42f, false, vie);
            }
        }

        // Clearing dernX while riding makes the first tick afterwards measure zero instead of the
        // whole ridden distance.
        if (porteur.vehicule) {
            dernX = Double.NaN;
            return;
        }
        if (Double.isNaN(dernX)) {
            dernX = x;
            dernZ = z;
        }
        if (porteur.sol) {
            // Distance accumulates only on the ground; above speed 4.5 steps are 1.25 apart
            // instead of 0.85.
            parcours += (float) Math.hypot(x - dernX, z - dernZ);
            float pas = porteur.vitesse > 4.5f ? 1.25f : 0.85f;
            if (parcours > pas) {
                parcours = 0;
                cote = -cote;
                // (-dirZ, dirX) is perpendicular to the movement direction; it is normalised with
                // a floor of 0.001 against division by zero and offsets the star 0.17 to the
                // current side, with a size such as 0.36 + 0.14 = 0.5 at speed 4, capped at 0.6.
                float pvx = -porteur.dirZ, pvz = porteur.dirX;
                float l = (float) Math.max(0.001, Math.hypot(pvx, pvz));
                poser(x + cote * 0.17 * pvx / l, y, z + cote * 0.17 * pvz / l,
                        0.36f + Math.min(0.24f, porteur.vitesse * 0.035f), false, vie);
            }
        }
        // Updated every tick, airborne or not, so walked distance always counts from the latest
        // position.
        dernX = x;
        dernZ = z;

        if (porteur.saut > 0.95f) poser(x, y, z, 0.45f, false, vie);

        // A landing rise above 0.2 places one bright star living 20 ticks longer; landing value 1
        // gives size 1.2.
        if (porteur.reception > recPrec + 0.2f) {
            poser(x, y, z, 0.7f + 0.5f * porteur.reception, true, vie + 20);
        }
        recPrec = porteur.reception;

        if (porteur.victoire == 99) {
            // Un cercle de sept étoiles si la trace est trop maigre.
            victoireDepart = 0;
            if (n < 5) {
                for (int i = 0; i < 7; i++) {
                    double a = i * Math.PI * 2 / 7;
                    poser(x + 0.9 * Math.cos(a), y, z + 0.9 * Math.sin(a), 0.4f, false, vie);
                }
            }
        }
    }

    /** Monte en trois ticks, puis s'éteint en puissance 0.7 jusqu'à la fin de sa vie. */
    private static float eclat(float age, float vie) {
        // Age 1 gives 0.33; age 40 of life 80 gives 0.5^0.7, about 0.62; from age equal to life on
        // it gives 0.
        if (age < 3f) return age / 3f;
        return (float) Math.pow(Math.max(0, 1 - age / vie), 0.7);
    }

    @Override
    void dessiner(Vue v, Porteur porteur) {
        // && binds tighter than ||, so this skips karts and the case where both arrays are empty.
        if (v.kart || n == 0 && nEc == 0) return;
        Palette p = palette(v.t, teinte());
        float vive = v.eclat() * (0.85f + 0.15f * (float) Math.sin(v.t * 2.6f));
        float g = v.grandeur();
        // Glyph index is level minus one, clamped to 0..3.
        int pixel = Math.max(0, Math.min(3, niveau() - 1));
        float loin = v.loin();
        // Avancée de la victoire : monte de 0 à 1 sur les 18 premiers ticks, redescend sur les 18
        // derniers.
        float avance = porteur.victoire > 0
                ? Math.min(1f, Math.min(porteur.victoire, 100 - porteur.victoire) / 18f) : 0;
        // aller reaches 1 at speed 6; repos rises from 0 at 60 still ticks to 1 at 100.
        float aller = Math.min(1f, porteur.vitesse / 6f);
        float repos = Math.max(0, Math.min(1f, (porteur.ticksImmobile - 60) / 40f));
        // Offset of the wearer's eye from the camera, the centre of the victory circle.
        float ox = (float) (v.ex - v.cx);
        float oy = (float) (v.ey - v.cy);
        float oz = (float) (v.ez - v.cz);

        // Positions affichées des étoiles ; pendant la victoire, les dernières posées sont
        // attirées en cercle au-dessus du porteur.
        float[] positions = new float[n * 3];
        float[] clarte = new float[n];
        // At most the nine newest stars join the victory circle.
        int groupe = Math.min(n, 9);
        for (int i = 0; i < n; i++) {
            int o = i * 8;
            float epx = et[o] - (float) v.cx, epy = et[o + 1] - (float) v.cy,
                    epz = et[o + 2] - (float) v.cz;
            float c = eclat(et[o + 3], et[o + 4]);
            int rang = n - 1 - i; // 0 = la dernière posée
            if (avance > 0 && rang < groupe) {
                // Circle slots are evenly spaced by rank and turn with time; odd ranks sit 0.12
                // further out.
                float a = (float) (rang * 2 * Math.PI / groupe + v.t * 0.7f);
                float r = 0.45f + 0.12f * (rang % 2);
                float ax = ox + r * (float) Math.cos(a);
                float ay = oy + 2.35f + 0.16f * (float) Math.sin(rang * 1.9f + v.t);
                float az = oz + r * (float) Math.sin(a);
                // Smoothstep of avance, so the pull eases in and out: avance 0.25 gives about
                // 0.156, 0.5 gives 0.5.
                float m = avance * avance * (3 - 2 * avance);
                epx += (ax - epx) * m;
                epy += (ay - epy) * m;
                epz += (az - epz) * m;
                c = Math.max(c, avance);
            }
            // A still wearer's newest star pulses between 0.5 and 1.
            if (i == n - 1 && porteur.ticksImmobile > 10)
                c = Math.max(c, 0.75f + 0.25f * (float) Math.sin(v.t * 3));
            positions[i * 3] = epx;
            positions[i * 3 + 1] = epy;
            positions[i * 3 + 2] = epz;
            clarte[i] = c;
        }

        if (v.detail > 0) {
            // La guirlande des étoiles, qui s'illumine quand on va vite ou qu'on attend.
            float epais = Math.max(0.035f + 0.02f * aller, v.trait(0.02f));
            for (int i = 1; i < n; i++) {
                float c0 = clarte[i - 1], c1 = clarte[i];
                float dx = positions[i * 3] - positions[i * 3 - 3], dz = positions[i * 3 + 2] - positions[i * 3 - 1];
                if (dx * dx + dz * dz > 6.5f && avance == 0) continue; // pas de ruban en travers de la map
                // Segment brightness follows the dimmer end, raised by speed and by rest.
                float e = Math.min(c0, c1) * (0.55f + 0.45f * aller + 0.4f * repos);
                int ruban = Palette.fois(p.milieu, 0.75f * e * vive);
                // A segment whose two ends both belong to the circle gets an outline instead of a
                // ground line.
                if (avance > 0 && (n - 1 - i) < groupe - 1) {
                    // entre deux étoiles du cercle, un contour
                    v.fx.contour(new float[]{
                            positions[i * 3 - 3], positions[i * 3 - 2], positions[i * 3 - 1],
                            positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]},
                            2, false, v.trait(0.025f), Palette.fois(p.lueur, 0.8f * avance * vive));
                } else {
                    v.fx.traitSol(positions[i * 3 - 3], positions[i * 3 - 2] + 0.012f, positions[i * 3 - 1],
                            positions[i * 3], positions[i * 3 + 1] + 0.012f, positions[i * 3 + 2],
                            epais, ruban, -v.t * 0.5f);
                }
            }
            for (int i = 0; i < n; i++) {
                int o = i * 8;
                float c = clarte[i];
                // Nearly dark stars are skipped.
                if (c <= 0.01f) continue;
                // New stars start 1.4 times larger and shrink to normal size over three ticks;
                // distance scales them by 1 + 0.7 loin.
                float taille = et[o + 5] * g * (1 + 0.7f * loin)
                        * (et[o + 3] < 3 ? 1.4f - 0.4f * et[o + 3] / 3f : 1f);
                if (i == n - 1 && porteur.ticksImmobile > 10)
                    taille *= 1f + 0.12f * (float) Math.sin(v.t * 3);
                boolean cortege = avance > 0 && (n - 1 - i) < groupe;
                // Bright stars use factor 1.1, others 0.9.
                int c2 = Palette.fois(p.lueur, (et[o + 7] > 0 ? 1.1f : 0.9f) * c * vive);
                if (cortege) {
                    // étoile du cercle de victoire : un carré
                    v.fx.carre(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2],
                            Math.max(0.3f, v.point(0.2f)), Fx.GLYPHE[pixel], c2, v.t + i);
                    continue;
                }
                v.fx.plat(positions[i * 3], positions[i * 3 + 1] + 0.014f, positions[i * 3 + 2],
                        Math.max(taille, v.point(0.25f)), Fx.GLYPHE[pixel], c2, et[o + 6]);
                // anneau de naissance qui se dilate et cède
                if (et[o + 7] > 0 && et[o + 3] < 16) {
                    // The ring grows from 0.6 to 3.0 and fades out over 16 ticks.
                    float f = et[o + 3] / 16f;
                    v.fx.plat(positions[i * 3], positions[i * 3 + 1] + 0.016f, positions[i * 3 + 2],
                            0.6f + 2.4f * f, Fx.ANNEAU,
                            Palette.fois(p.pointe, 0.8f * (1 - f)), 0);
                }
                if (niveau() == 4) {
                    // halo sous chaque étoile, qui tourne lentement
                    v.fx.plat(positions[i * 3], positions[i * 3 + 1] + 0.01f, positions[i * 3 + 2],
                            taille * 2.6f, Fx.NUEE,
                            Palette.fois(Palette.melange(p.milieu, 0xB060FF, 0.4f), 0.4f * c * vive),
                            et[o + 6] + v.t * 0.2f);
                }
                // From level 3, sparks show on roughly one star in five at a time, the chosen
                // stars shifting as time advances.
                if (niveau() >= 3 && v.dose() > 0 && (i * 7 + (int) (v.t * 3)) % 5 == 0) {
                    v.fx.carre(positions[i * 3], positions[i * 3 + 1] + 0.12f + 0.1f * (float) Math.sin(v.t * 4 + i),
                            positions[i * 3 + 2], 0.07f, Fx.ETINCELLE, Palette.fois(p.pointe, 0.8f * c), v.t + i);
                }
            }
            // Relie la dernière étoile à celle d'un porteur proche, une seule fois par paire.
            if (!v.vitrine && n > 0) for (Porteur autre : porteur.proches) {
                // Skips wearers with a lower entity id, so only the lower-id wearer of a pair
                // draws the link.
                if (autre.entite < porteur.entite) continue;
                if (!(autre.objets.get(4) instanceof Constellation c2) || c2.n == 0) continue;
                // Uses the newest star of each trail; the other trail's position is taken raw,
                // without its victory pull.
                int o = (n - 1) * 8, o2 = (c2.n - 1) * 8;
                float bx = c2.et[o2] - (float) v.cx, by = c2.et[o2 + 1] - (float) v.cy,
                        bz = c2.et[o2 + 2] - (float) v.cz;
                float d = (bx - positions[(n - 1) * 3]) * (bx - positions[(n - 1) * 3]) +
                        (bz - positions[(n - 1) * 3 + 2]) * (bz - positions[(n - 1) * 3 + 2]);
                if (d > 49f) continue; // au-delà de sept blocs, pas de couture
                // Link brightness follows the dimmer of the two newest stars.
                float e = Math.min(eclat(et[o + 3], et[o + 4]),
                        eclat(c2.et[o2 + 3], c2.et[o2 + 4]));
                v.fx.traitSol(positions[(n - 1) * 3], positions[(n - 1) * 3 + 1] + 0.013f,
                        positions[(n - 1) * 3 + 2], bx, by + 0.013f, bz, 0.05f,
                        Palette.fois(Palette.melange(p.lueur, c2.palette(v.t, c2.teinte()).lueur, 0.5f),
                                0.7f * e * vive), -v.t);
            }
        }

        // Shards are modelled only when near and the shared distance flag is off, or always in
        // showcase.
        if (loin < 0.7f && !Pieces.loin || v.vitrine) {
            // Les éclats de la pose, dessinés en modèle.
            for (int i = 0; i < nEc; i++) {
                int o = i * 5;
                float age = ec[o + 3];
                // arc runs from 0 to 1 over a shard's 20 ticks, smoothed by the partial tick; the
                // hop starts 0.03 below the star and peaks 0.10 above it at mid-life.
                float arc = (age + v.partiel) / 20f;
                float saut = 0.13f * (float) Math.sin(Math.PI * arc) - 0.03f;
                v.pose.pushPose();
                v.pose.translate(ec[o] - (float) v.cx, ec[o + 1] - (float) v.cy + saut,
                        ec[o + 2] - (float) v.cz);
                v.pose.rotate(new Quaternionf().rotationY(ec[o + 4] + arc * 2)
                        .rotateX(0.3f));
                // Scale swells from 0.75 to 1 at mid-life and back.
                float e = 0.75f + 0.25f * (float) Math.sin(Math.PI * arc);
                v.pose.scale(e, e, e);
                modele.dessiner(v.c, v.pose, "eclat", v.lumiere,
                        Palette.melange(0xFFFFFF, p.pointe, 0.4f), 200,
                        Palette.fois(p.lueur, 0.9f * vive), null);
                v.pose.popPose();
            }
        }
    }
}
