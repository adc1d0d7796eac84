/*
 * Drives a floating ring cosmetic: tick advances a per-wearer simulation and dessiner renders it.
 * Each tick, tick eases position and velocity toward the wearer, advances spin and tilt, ages and
 * spawns trail links, and updates the landing wave and vertical bounce. dessiner reads that state,
 * blending each previous tick value (ox, rotPrec) with its current one by v.partiel. It draws the
 * ring, then the rune bands, petals, trail, wave, sparks, victory rings and glow bridges to nearby
 * rings. The level picks petal count, the inner ring and light emission.
 */
package fun.sollevia.frappemod.cosmetiques;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import net.minecraft.world.entity.Entity;

/** La Marée : anneau suspendu qui suit le porteur et tourne plus vite avec sa vitesse ;
 *  niv2+ émet de la lumière ; niv3+ anneau intérieur contre-rotatif ; pétales en spirale selon le niveau,
 *  sillage au sol et onde à chaque réception. */
final class Maree extends Etat {
    Maree(ProtocoleCosmetiques.Objet o) { super(o, "maree"); }

    /**
     * Maps level 1→1, 2→3, 3→0 and any other level to 5; lumiere, dessiner and the neighbour
     * bridges pass it as palette's second argument.
     */
    private int P() { return switch (niveau()) { case 1 -> 1; case 2 -> 3; case 3 -> 0; default -> 5; }; }

    /**
     * Below level 2 the ring gives no light; otherwise the light is the lueur colour of the
     * palette sampled at p.ticks / 20.
     */
    @Override int lumiere(Porteur p) { return niveau() >= 2 ? palette(p.ticks / 20f, P()).lueur : 0; }

    // -- état « logique » --
    double x = Double.NaN, y, z, ox, oy, oz, vx, vy, vz;
    /**
     * rot/rotPrec hold the current and previous spin angle; incX/incZ hold the eased tilt toward
     * the walking direction; rebond/vRebond are the offset and velocity of the bounce spring.
     */
    float rot, rotPrec, incX, incZ, rebond, vRebond;
    /**
     * recPrec holds last tick's reception so a jump can be detected; onde runs from 0 to 1 and
     * stops drawing at 1; ondeX/Y/Z fix where the wave started.
     */
    float recPrec; float onde = 1f; double ondeX, ondeY, ondeZ;
    /**
     * Trail storage holds up to 8 links of 4 floats each: x, y, z and a fade going from 1 down to
     * 0.
     */
    final float[] sillage = new float[32];
    int sillageN;
    int tic;

    /**
     * The light sits 0.45 above the ring's logical position for this tick, not the interpolated
     * one.
     */
    @Override double[] lumierePos(Porteur p) { return new double[]{x, y + 0.45, z}; }

    @Override
    void tick(Porteur p, Entity rendu) {
        tic++;
        double tx = rendu.getX();
        double ty = rendu.getY() + 0.06;
        double tz = rendu.getZ();
        if (p.vitrine()) ty = rendu.getY() + 0.25;   // plus haut en vitrine
        // Arrival lifts the target by the square of arrivee/50 times 2.6: arrivee 50 gives +2.6,
        // arrivee 25 gives +0.65.
        if (p.arrivee > 0) ty += (p.arrivee / 50.0) * (p.arrivee / 50.0) * 2.6;
        // A NaN x means the first tick. It and any jump over 8 blocks in Manhattan distance snap
        // the ring onto the target with zero velocity, so it never streaks across the world.
        if (Double.isNaN(x) || Math.abs(tx - x) + Math.abs(ty - y) + Math.abs(tz - z) > 8.0) { ox = x = tx; oy = y = ty; oz = z = tz; vx = vy = vz = 0; }
        // The previous position is saved before integrating, so dessiner can interpolate between
        // the two ticks.
        ox = x; oy = y; oz = z;
        // Damped spring: horizontally it keeps 55% of its velocity and closes 32% of the gap each
        // tick. A target 1 block away gives vx = 0.32 on the first tick.
        vx = vx * 0.55 + (tx - x) * 0.32;
        vz = vz * 0.55 + (tz - z) * 0.32;
        // Vertical follow is softer (16% pull, 60% retention), so height lags more than horizontal
        // motion.
        vy = vy * 0.6 + (ty - y) * 0.16;
        x += vx;
        y += vy;
        z += vz;

        // ralentit un brin quand le porteur est arrêté depuis longtemps
        float immo = Math.max(0f, Math.min(1f, (p.ticksImmobile - 40) / 60f));
        // immo stays 0 until 40 still ticks, then ramps to 1 at 100 ticks.
        rotPrec = rot;
        // Base spin 0.018 plus up to 0.05 from speed, which caps near vitesse 8.3. Full stillness
        // halves both, and arrival and victory add their own boosts.
        rot += (0.018f + Math.min(0.05f, p.vitesse * 0.006f)) * (1f - 0.5f * immo) + (p.arrivee > 0 ? p.arrivee * 0.004f : 0f)
                + (p.victoire > 0 ? 0.03f : 0f);
        // Tilt grows with speed up to 0.11 at vitesse 6; each tick incX/incZ close 15% of the gap
        // to it.
        float inc = 0.11f * Math.min(1f, p.vitesse / 6f);
        incX += (p.dirX * inc - incX) * 0.15f;
        incZ += (p.dirZ * inc - incZ) * 0.15f;

        // sillage (maillons qui s'estompent)
        for (int i = 0; i < sillageN; i++) sillage[i * 4 + 3] -= 0.07f;
        int k = 0;
        // In-place compaction keeps the links in order and drops faded ones. At 0.07 per tick, a
        // link lasts 15 ticks.
        for (int i = 0; i < sillageN; i++) if (sillage[i * 4 + 3] > 0f) { if (k != i) System.arraycopy(sillage, i * 4, sillage, k * 4, 4); k++; }
        sillageN = k;
        // A link is added every 4th tick while running on foot, never beyond the 8 slots.
        if (p.vitesse > 1.5f && !p.vehicule && tic % 4 == 0 && sillageN < 8) {
            sillage[sillageN * 4] = (float) x; sillage[sillageN * 4 + 1] = (float) y; sillage[sillageN * 4 + 2] = (float) z; sillage[sillageN * 4 + 3] = 1f;
            sillageN++;
        }

        // onde de frappe : lancée sur le saut de réception, puis elle s'élargit en s'estompant en ~14 tics
        if (p.reception > recPrec + 0.2f) { onde = 0f; ondeX = rendu.getX(); ondeY = rendu.getY(); ondeZ = rendu.getZ(); vRebond = 0.05f + 0.07f * p.reception; }
        recPrec = p.reception;
        // The wave advances 1/14 per tick and clamps at 1, which marks it as idle.
        onde = Math.min(1f, onde + 1f / 14f);
        // rebond vertical : ressort amorti lancé par la réception
        vRebond -= rebond * 0.25f + vRebond * 0.18f;
        rebond = Math.max(-0.03f, rebond + vRebond);
    }

    @Override
    void dessiner(Vue v, Porteur p) {
        // Nothing is drawn in kart view or before the first tick has set x.
        if (v.kart || Double.isNaN(x)) return;
        var pal = palette(v.t, P());
        // position interpolée, relative à la caméra
        float px = (float) (ox + (x - ox) * v.partiel - v.cx);
        float py = (float) (oy + (y - oy) * v.partiel - v.cy);
        float pz = (float) (oz + (z - oz) * v.partiel - v.cz);
        // A slow pulse scales the view's brightness between 0.85 and 1.0.
        float eclat = v.eclat() * (0.85f + 0.15f * (float) Math.sin(v.t * 2f));
        float immo = Math.max(0f, Math.min(1f, (p.ticksImmobile - 40) / 60f));
        // echelle is floored at 0.6 so the ring never shrinks below that factor.
        float s = v.grandeur() * (v.vitrine ? 1.2f : 1f) * (float) Math.max(0.6, v.echelle);   // échelle ×1.2 en vitrine
        py += rebond + 0.12f * immo;                       // rebond, et l'anneau monte un peu quand le porteur reste immobile
        float rotR = rotPrec + (rot - rotPrec) * v.partiel;   // rotation interpolée entre deux tics

        // =========== MODÈLE : l'anneau (suspendu, incliné selon la marche, en rotation) ===========
        float loin = v.loin();
        // The outer pose carries the position and walking tilt shared by both rings; the inner
        // push adds spin and scale only for the main ring.
        v.pose.pushPose();
        v.pose.translate(px, py, pz);
        v.pose.rotate(new org.joml.Quaternionf().rotationZ(-incX).rotateX(incZ));
        v.pose.pushPose();
        v.pose.rotate(new org.joml.Quaternionf().rotationY(rotR));
        v.pose.scale(s, s, s);
        int anneauCoul = v.detail == 0 ? Palette.fois(pal.lueur, 0.6f)        // détail minimal : lueur fixe atténuée
                : Palette.fois(pal.lueur, eclat * (0.8f + 0.3f * immo));
        modele.dessiner(v.c, v.pose, "anneau", v.lumiere, pal.metal, 0xFF, anneauCoul, null);
        v.pose.popPose();
        if (niveau() >= 3) {       // anneau intérieur : petit anneau oblique qui contre-tourne
            v.pose.pushPose();
            v.pose.translate(0, 0.09f + 0.03f * (float) Math.sin(v.t * 1.3f), 0);
            v.pose.rotate(new org.joml.Quaternionf().rotationY(-rotR * 1.6f).rotateX(0.16f));   // contre-rotation (1.6× la vitesse de l'anneau principal)
            v.pose.scale(0.74f * s, 0.74f * s, 0.74f * s);
            // l'anneau intérieur est toujours rendu en version « loin »
            boolean lp = Pieces.loin; Pieces.loin = true;
            modele.dessiner(v.c, v.pose, "anneau", v.lumiere, Palette.melange(pal.metal, pal.milieu, 0.35f),
                    0xFF, Palette.fois(pal.pointe, eclat * 0.8f), null);
            Pieces.loin = lp;
            v.pose.popPose();
        }
        v.pose.popPose();
        if (v.detail == 0) { /* détail minimal : l'anneau seul, sans effets */ }
        else {
        // =========== EFFETS : bandes de runes, pétales, sillage, onde, étincelles ===========
        float sL = Math.max(0.075f * s, v.trait(0.03f));     // largeur minimale du trait pour rester lisible de loin
        // The rune band uses 18 segments when loin exceeds 0.5 and 28 otherwise; it brightens with
        // stillness.
        v.fx.cercle(px, py + 0.014f, pz, 0.5f * s, sL, loin > 0.5f ? 18 : 28, Fx.BANDE_RUNES, Palette.fois(pal.lueur, 0.85f * eclat * (0.85f + 0.35f * immo)), -v.t * 0.12f, 6f, incX, incZ);
        // A wider soft band fades in only as the view gets far.
        if (loin > 0f) v.fx.cercle(px, py + 0.02f, pz, 0.6f * s, v.trait(0.025f), 20, Fx.BANDE_DOUCE, Palette.fois(pal.lueur, 0.6f * loin * eclat), 0f, 1f, incX, incZ);
        if (niveau() >= 3)    // bande de runes intérieure
            v.fx.cercle(px, py + 0.1f, pz, 0.38f * s, 0.05f * s, 20, Fx.BANDE_RUNES, Palette.fois(pal.pointe, 0.6f * eclat), v.t * 0.2f, 4f, incX, incZ);

        // vortex de pétales, nombre selon le niveau
        int nP = PETALES[niveau()];
        // victoire : les pétales tournent plus vite et montent plus haut
        float flambe = p.victoire > 0 ? Math.min(1f, Math.min(p.victoire, 100 - p.victoire) / 15f) : 0f;
        // flambe ramps up and down over the victory count: victoire 95 gives 5/15 ≈ 0.33, and any
        // value from 15 to 85 gives 1.
        float vCadence = 0.22f + 0.25f * flambe + 0.4f * p.saut;   // saut : les pétales fusent plus vite
        float ascension = 1.25f + 0.6f * immo + 0.8f * flambe - 0.35f * Math.min(1f, p.vitesse / 6f);   // à grande vitesse, les pétales montent moins haut
        for (int i = 0; i < nP; i++) {
            // Petals are evenly staggered by i/nP. The low three bits of objet.graine() shift
            // every phase by up to 0.7.
            float t = (v.t * vCadence + (float) i / nP + (objet.graine() & 7) * 0.1f) % 1f;       // progression de vie 0→1
            float ang = i * (float) (Math.PI * 2 / nP) + v.t * 0.9f + t * 2.6f;                   // rotation + spirale intérieure
            // The radius shrinks from 0.52 s to 0.22 s as the petal ages, giving an inward spiral.
            float rayon = (0.52f - 0.3f * t) * s;
            float ppx = px + rayon * (float) Math.cos(ang) - p.dirX * t * 0.5f * Math.min(1f, p.vitesse / 5f);   // traînent derrière en course
            float ppz = pz + rayon * (float) Math.sin(ang) - p.dirZ * t * 0.5f * Math.min(1f, p.vitesse / 5f);
            float ppy = py + 0.05f + t * ascension * s;
            // Fade is 0 at birth and death and peaks at t = 0.5.
            float fondu = (float) Math.sin(Math.PI * t);                                          // apparition/disparition douce
            int coulP = Palette.fois(Palette.melange(pal.pointe, pal.lueur, t), 0.95f * fondu * eclat);
            // Below 0.6 of loin petals are 3D models; beyond it they become flat points.
            if (loin < 0.6f) {       // pétale 3D de près, particule plus loin
                v.pose.pushPose();
                v.pose.translate(ppx, ppy, ppz);
                v.pose.rotate(new org.joml.Quaternionf().rotationY(-ang).rotateX(0.5f + t).rotateZ(t * 3f));
                float ps = (0.9f + 0.3f * fondu) * s;
                v.pose.scale(ps, ps, ps);
                modele.dessiner(v.c, v.pose, "petale", v.lumiere, coulP, 0xFF, 0, null);
                v.pose.popPose();
            } else v.fx.carre(ppx, ppy, ppz, v.point(0.08f), Fx.POINT, coulP, 0f);
        }

        // dose gates sparks and bridges; a value of 0 turns both off.
        float surv = v.dose();
        for (int i = 0; i < sillageN; i++) {
            float la = sillage[i * 4 + 3];
            // Trail rings widen as they fade, from 1.16 s at full strength to 1.45 s when gone.
            v.fx.plat((float) (sillage[i * 4] - v.cx), (float) (sillage[i * 4 + 1] - v.cy) + 0.012f, (float) (sillage[i * 4 + 2] - v.cz),
                    1.16f * s * (1.25f - 0.25f * la), Fx.ANNEAU, Palette.fois(pal.milieu, 0.5f * la * eclat), rotR);
        }
        // The wave radius grows from 0.8 to 4.0 while its colour fades to black.
        if (onde < 1f)   // onde d'impact : anneau qui s'élargit et s'efface
            v.fx.plat((float) (ondeX - v.cx), (float) (ondeY - v.cy) + 0.02f, (float) (ondeZ - v.cz),
                    0.8f + 3.2f * onde, Fx.ONDE, Palette.fois(pal.lueur, 0.8f * (1f - onde) * eclat), 0f);

        // étincelles qui montent (la nuit, ou toujours au niveau 4)
        if (surv > 0f && (v.nuit || niveau() == 4)) {
            // Up to 10 sparks at full dose.
            int n = (int) (10f * surv);
            for (int i = 0; i < n; i++) {
                float t = (v.t * 0.18f + i * 0.377f) % 1f;
                float ang = i * 2.4f + v.t * 0.3f;
                float r = (0.55f + 0.5f * ((i * 0.618f) % 1f)) * s;
                float scint = 0.5f + 0.5f * (float) Math.sin(v.t * 5f + i * 1.7f);
                v.fx.carre(px + r * (float) Math.cos(ang), py + 1.7f * t, pz + r * (float) Math.sin(ang),
                        0.06f, Fx.ETINCELLE, Palette.fois(pal.pointe, 0.7f * scint * (float) Math.sin(Math.PI * t) * eclat), ang);
            }
        }

        // victoire : anneaux qui montent depuis l'anneau
        if (flambe > 0f) {
            // Three rings staggered by a third each loop 2.2 times over the victory.
            float m = (100 - p.victoire) / 100f;    // 0 → 1 pendant la victoire
            for (int i = 0; i < 3; i++) {
                float t = (m * 2.2f + i / 3f) % 1f;
                v.fx.plat(px, py + 2.3f * t, pz, 1.3f * s * (1f - 0.35f * t), Fx.ANNEAU,
                        Palette.fois(pal.lueur, 0.9f * flambe * (float) Math.sin(Math.PI * t)), v.t);
            }
        }

        // passerelle de lueur vers chaque Marée proche, tracée une seule fois par paire
        if (surv > 0f && !v.vitrine) {
            for (Porteur o2 : p.proches) {
                // Only neighbours whose entite is not lower are drawn, so each pair gets one
                // bridge. The neighbour must carry a Maree in slot 3 that has ticked at least
                // once.
                if (o2.entite < p.entite || !(o2.objets.get(3) instanceof Maree mv) || Double.isNaN(mv.x)) continue;
                float ox2 = (float) (mv.ox + (mv.x - mv.ox) * v.partiel - v.cx);
                float oy2 = (float) (mv.oy + (mv.y - mv.oy) * v.partiel - v.cy);
                float oz2 = (float) (mv.oz + (mv.z - mv.oz) * v.partiel - v.cz);
                // The bridge mixes both rings' lueur colours half and half.
                var palO = mv.palette(v.t, mv.P());
                int coulP = Palette.fois(Palette.melange(pal.lueur, palO.lueur, 0.5f), 0.55f * eclat);
                v.fx.traitSol(px, py + 0.02f, pz, ox2, oy2 + 0.02f, oz2, 0.14f, coulP, -v.t * 0.8f);
            }
        }
        }
    }

    /**
     * Petal count indexed by level, 0 through 4.
     */
    static final int[] PETALES = {0, 4, 6, 8, 10};
}
