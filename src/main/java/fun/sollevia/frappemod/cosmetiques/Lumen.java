/*
 * A floating companion cosmetic that trails its wearer. tick moves a damped spring point toward a
 * target picked from the wearer's posture. It also records the last 16 positions in queue, tracks
 * the nearest other player and runs the emote timers. dessiner blends the previous and current
 * tick positions by the partial tick, then draws the body, eyes, wings, the level 4 crown, beads
 * taken from the trail, distance outlines and sparks. Everything dessiner reads is written by
 * tick. While x is still NaN, dessiner draws nothing.
 */
package fun.sollevia.frappemod.cosmetiques;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** lumen — compagnon flottant qui suit le porteur. */
final class Lumen extends Etat {

    // perles selon le maillon (0 → 6 lueurs en chapelet).
    static final int[] PERLES = {0, 3, 4, 6, 6};

    // repère + queue tournante (sert aussi de chapelet) ----
    double x = Double.NaN;
    /**
     * ox/oy/oz hold the position from before the latest tick so rendering can interpolate;
     * vx/vy/vz is the velocity added to the position each tick.
     */
    double y, z, ox, oy, oz, vx, vy, vz;
    /**
     * yaw and yawPrec are in degrees, yawPrec being the value before the last tick; cligne,
     * boucle, vrille and salut are set to 1 by tick and decay to 0 at fixed rates; battement is a
     * wing phase in radians that only grows.
     */
    float yaw, yawPrec, cligne, boucle, vrille, salut, battement;
    /**
     * prochainClin counts ticks down to the next blink; attenteSalut counts down between automatic
     * waves and is reset to 400 after each wave.
     */
    int prochainClin = 60, attenteSalut;
    /**
     * Eye-height position of the watched player, only meaningful while interet is true.
     */
    double ix, iy, iz;
    boolean interet;
    /**
     * Sixteen xyz positions stored flat, slot 0 newest; each tick shifts everything one slot, so
     * slot k holds the position from k ticks earlier.
     */
    final double[] queue = new double[16 * 3];
    /**
     * Seeded from the object's seed so the blink rhythm repeats identically for the same object.
     */
    final Random hasard;

    Lumen(ProtocoleCosmetiques.Objet objet) {
        super(objet, "lumen");
        hasard = new Random(objet.graine() * 31L);
    }

    /**
     * Maps level 1 to palette 2, level 2 to 1, level 3 to 3, and any other level, including 0 and
     * 4, to 5.
     */
    private int indicePalette() {
        return switch (niveau()) { case 1 -> 2; case 2 -> 1; case 3 -> 3; default -> 5; };
    }

    // ---- position courante ---------------------------------------

    double[] position() { return new double[] {x, y, z}; }

    @Override
    double[] lumierePos(Porteur porteur) { return position(); }

    @Override
    int lumiere(Porteur porteur) {
        // ticks / 20 turns ticks into seconds, so the light colour follows the same palette cycle
        // as the rendered body.
        return palette(porteur.ticks / 20f, indicePalette()).milieu;
    }

    // ---- simulation ---------------------------------------------

    @Override
    void tick(Porteur porteur, Entity sujet) {
        // The low byte of the seed shifts the clock by 0 to 25.5 seconds, so companions with
        // different seeds bob out of step.
        float t = porteur.ticks / 20f + (objet.graine() & 0xff) * 0.1f;
        // Living entities use the body yaw rather than the head yaw, so the shoulder perch does
        // not swing when only the head turns.
        float yawCorps = sujet instanceof LivingEntity vivant ? vivant.yBodyRot : sujet.getYRot();

        // cible selon la posture
        double cx, cy, cz;
        // Target priority: display mode hovers over the feet, then a seat beside the mount, then a
        // 1.15-block orbit 1.6 above after 70 idle ticks, otherwise a perch behind the left
        // shoulder.
        if (porteur.vitrine()) {
            cx = sujet.getX();
            cy = sujet.getY() + 0.10 + 0.06 * Math.sin(t * 2.1);
            cz = sujet.getZ();
        } else if (porteur.vehicule && sujet.getVehicle() != null) {
            Entity monture = sujet.getVehicle();
            // Rotating the offset by the negated mount yaw keeps the seat fixed relative to the
            // way the mount faces.
            Vector3f decalage = new Vector3f(0.42f, 0.55f, -0.15f).rotateY((float) Math.toRadians(-monture.getYRot()));
            cx = monture.getX() + decalage.x;
            cy = monture.getY() + decalage.y + 0.02 * Math.sin(t * 6);
            cz = monture.getZ() + decalage.z;
        } else if (porteur.ticksImmobile > 70) {
            // At 0.55 rad per second, one orbit takes about 11.4 seconds.
            double a = t * 0.55;
            cx = sujet.getX() + 1.15 * Math.cos(a);
            cy = sujet.getY() + 1.6 + 0.15 * Math.sin(t * 1.3);
            cz = sujet.getZ() + 1.15 * Math.sin(a);
        } else {
            Vector3f decalage = new Vector3f(-0.72f, 1.78f, -0.38f).rotateY((float) Math.toRadians(-yawCorps));
            cx = sujet.getX() + decalage.x;
            cy = sujet.getY() + decalage.y + 0.07 * Math.sin(t * 2.3);
            cz = sujet.getZ() + decalage.z;
        }
        // Each tick of arrivee above 40 lifts the target by 0.25; at arrivee 60 it starts 5 blocks
        // high and sinks as arrivee falls.
        if (porteur.arrivee > 40) {
            cy += (porteur.arrivee - 40) * 0.25;   // à l'arrivée, descend d'en haut
        }

        // On the first tick, or when the target jumps more than 12 blocks (Manhattan), the
        // companion snaps there and the whole trail is refilled, so no streak spans the jump.
        if (Double.isNaN(x) || Math.abs(cx - x) + Math.abs(cy - y) + Math.abs(cz - z) > 12) {
            ox = cx; x = cx; oy = cy; y = cy; oz = cz; z = cz;
            for (int i = 0; i < queue.length; i += 3) {
                queue[i] = x; queue[i + 1] = y; queue[i + 2] = z;
            }
        }
        // The pre-move position is saved before integrating, so dessiner blends across exactly
        // this tick's motion.
        ox = x; oy = y; oz = z;
        // Mounted, the spring is stiffer and damped harder so it keeps up with fast mounts. On
        // foot, a target 1 block away from rest gives a first-tick speed of 0.085, which builds
        // gradually.
        double suivi = porteur.vehicule ? 0.35 : 0.085;
        double amortissement = porteur.vehicule ? 0.50 : 0.76;
        vx = vx * amortissement + (cx - x) * suivi;
        vy = vy * amortissement + (cy - y) * suivi;
        vz = vz * amortissement + (cz - z) * suivi;
        // sin(boucle·π) is non-negative while boucle runs from 1 to 0, so the loop only adds lift.
        if (boucle > 0) vy += 0.03 * Math.sin(boucle * Math.PI);   // bond contenu dans l'élan du saut

        x += vx; y += vy; z += vz;

        // chapelet — l'écho de position s'éteint en queue
        System.arraycopy(queue, 0, queue, 3, queue.length - 3);
        // The fresh position goes into slot 0 after the shift, which has just pushed the oldest
        // entry out.
        queue[0] = x; queue[1] = y; queue[2] = z;

        // le sujet le plus proche dans un rayon retenu : l'attention
        interet = false;
        Minecraft mc = Minecraft.getInstance();
        // The bound is a squared distance: only players closer than 6 blocks count, and the
        // nearest one wins.
        double meilleur = 36;   // 6 blocs max
        // In display mode, or with no loaded level, interet stays false and the eyes and yaw
        // ignore other players.
        if (mc.level != null && !porteur.vitrine()) {
            for (Player joueur : mc.level.players()) {
                if (joueur == sujet || joueur.isSpectator()) continue;
                double d2 = joueur.distanceToSqr(x, y, z);
                if (d2 < meilleur) { meilleur = d2; ix = joueur.getX(); iy = joueur.getEyeY(); iz = joueur.getZ(); interet = true; }
            }
        }
        // Short-circuiting means attenteSalut only counts down on ticks that have a watched
        // player, and a wave also needs that player within 4 blocks.
        if (interet && --attenteSalut <= 0 && meilleur < 16) { salut = 1; attenteSalut = 400; }

        // orientation lissée
        double vitesse = Math.sqrt(vx * vx + vz * vz);
        float yawCible = yaw;
        // Moving faster than 0.04 horizontally faces the direction of travel, else the companion
        // faces the watched player, else in display mode it spins 1.2° per tick, else it keeps its
        // yaw.
        if (vitesse > 0.04) {
            yawCible = (float) Math.toDegrees(Math.atan2(-vx, vz));
        } else if (interet) {
            yawCible = (float) Math.toDegrees(Math.atan2(-(ix - x), iz - z));
        } else if (porteur.vitrine()) {
            yawCible = yaw + 1.2f;   // la vitrine tourne la tête doucement
        }
        yawPrec = yaw;
        float delta = (yawCible - yaw) % 360f;
        // Wraps the difference into [-180, 180). For example, yaw 170 toward -170 gives -340, then
        // 200, then 20, so it turns 20° instead of 340°.
        delta = ((delta + 540f) % 360f) - 180f;   // plus court chemin vers la cible
        // Covers 18% of the remaining angle each tick.
        yaw += delta * 0.18f;

        // émotes : boucle au saut, vrille à la victoire, salut
        if (porteur.saut > 0.95f && boucle <= 0) boucle = 1;
        boucle = Math.max(0, boucle - 1 / 18f);
        if (porteur.victoire == 99 || porteur.victoire == 60) vrille = 1;
        vrille = Math.max(0, vrille - 1 / 30f);
        if (porteur.emote > 0 && porteur.emoteId == 1) salut = Math.max(salut, 1);
        salut = Math.max(0, salut - 1 / 40f);

        // tics d'œil et battement d'ailes
        if (--prochainClin <= 0) { cligne = 1; prochainClin = 50 + hasard.nextInt(80); }
        cligne = Math.max(0, cligne - 0.25f);
        // Faster horizontal motion speeds up the wing flapping on top of the base 0.45 rad per
        // tick.
        battement += 0.45 + vitesse * 4;
    }

    // ---- rendu ---------------------------------------------------

    @Override
    void dessiner(Vue vue, Porteur porteur) {
        Palette palette = palette(vue.t, indicePalette());
        float alpha = vue.partiel;
        // Positions are taken relative to the camera, blending the previous and current tick by
        // the partial tick.
        float px = (float) (ox + (x - ox) * alpha - vue.cx);
        float py = (float) (oy + (y - oy) * alpha - vue.cy);
        float pz = (float) (oz + (z - oz) * alpha - vue.cz);
        // Before the first tick x is NaN; the NaN coordinates computed above are never used.
        if (Double.isNaN(x)) return;

        // en première personne : latéral et bas, le fée est un compagnon, pas un écran
        float repli = 0, ddx = 0, ddy = 0, ddz = 0;
        // The fold turns on as the companion moves toward the view centre: align is the cosine to
        // the view direction, ramping from 0.47 to 0.82, times a distance factor that is 1 within
        // 2.5 blocks and 0 beyond 4. Smoothstep then eases it; align 0.82 at 2 blocks gives repli
        // 1.
        if (vue.premierePersonne) {
            Vector3f vers = vue.fx.orientation.transform(new Vector3f(0, 0, -1));
            Vector3f droite = vue.fx.droite(new Vector3f());
            Vector3f haut = vue.fx.haut(new Vector3f());
            float d = (float) Math.sqrt(px * px + py * py + pz * pz);
            float align = d > 1e-3f ? (px * vers.x + py * vers.y + pz * vers.z) / d : 1;
            float t01 = Math.max(0, Math.min(1, (align - 0.47f) / 0.35f))
                    * Math.max(0, Math.min(1, (4f - d) / 1.5f));
            repli = t01 * t01 * (3 - 2 * t01);
            if (repli > 0) {
                // The anchor goes on whichever side of the screen the companion already sits.
                float cote = (px * droite.x + py * droite.y + pz * droite.z) >= 0 ? 1 : -1;
                // point d'ancrage sur le côté, en arrière et un peu bas
                float ux = droite.x * 0.6f * cote - vers.x * 0.5f - haut.x * 0.15f;
                float uy = droite.y * 0.6f * cote - vers.y * 0.5f - haut.y * 0.15f;
                float uz = droite.z * 0.6f * cote - vers.z * 0.5f - haut.z * 0.15f;
                // The shift is kept so beads and trail move with the body.
                ddx = (ux - px) * repli; ddy = (uy - py) * repli; ddz = (uz - pz) * repli;
                px += ddx; py += ddy; pz += ddz;
            }
        }

        // Flickers between 80% and 100% of the view's brightness.
        float eclat = vue.eclat() * (0.8f + 0.2f * (float) Math.sin(vue.t * 3.4f));
        float vitesse = (float) Math.sqrt(vx * vx + vz * vz);
        // Same shortest-path wrap as in tick, so the rendered yaw never spins the long way between
        // ticks.
        float yawRendu = yawPrec + (((yaw - yawPrec) % 360f + 540f) % 360f - 180f) * alpha;
        // Outside display mode the size grows by a quarter of vue.loin(), and a full fold shrinks
        // it to 40%.
        float taille = 1.35f * vue.grandeur() * (vue.vitrine ? 1.0f : 1 + 0.25f * vue.loin())
                * (1 - 0.6f * repli);   // rétrécit en repli

        vue.pose.pushPose();
        vue.pose.translate(px, py, pz);
        // While vrille decays from 1 to 0, this adds 720°, which is two full turns over 30 ticks.
        vue.pose.rotate(new Quaternionf().rotationY((float) Math.toRadians(-yawRendu + vrille * 720f)));
        vue.pose.rotate(new Quaternionf().rotationX(
                Math.min(0.5f, vitesse * 2.5f) + (boucle > 0 ? (float) (Math.PI * 2 * (1 - boucle)) : 0)));   // bond : un tour
        vue.pose.scale(taille, taille, taille);

        int argent = Palette.melange(0xFFFFFF, palette.pointe, 0.35f);
        // The core colour is 25% brighter at night.
        int or = Palette.fois(palette.milieu, eclat * (vue.nuit ? 1.25f : 1));

        // le cœur pulsant
        vue.pose.pushPose();
        // The core swells and shrinks by 8% at 6 rad per second.
        float pulse = 1 + 0.08f * (float) Math.sin(vue.t * 6);
        vue.pose.scale(0.8f * pulse, 0.8f * pulse, 0.8f * pulse);
        modele.dessiner(vue.c, vue.pose, "coeur", vue.lumiere, or, 0xFF, 0, null);
        vue.pose.popPose();

        // côtes et coque
        modele.dessiner(vue.c, vue.pose, "cotes", vue.lumiere, palette.metal, 0xFF,
                Palette.fois(palette.lueur, 0.35f * eclat), null);
        modele.dessiner(vue.c, vue.pose, "coque", vue.lumiere, argent, 0xBE,
                Palette.fois(palette.lueur, 0.35f * eclat), null);

        // les yeux glissent vers le joueur regardé, et clignent
        vue.pose.pushPose();
        float dx = 0;
        if (interet) {
            float cible = (float) Math.toDegrees(Math.atan2(-(ix - x), iz - z));
            // Signed shortest angle from the body's facing to the watched player; 60° maps to the
            // 0.012 cap, and the result is clamped to ±0.012.
            dx = -(((cible - yawRendu) % 360f + 540f) % 360f - 180f);
            dx = Math.max(-0.012f, Math.min(0.012f, dx / 60f * 0.012f));
        }
        // Translating before and after the scale squashes the eyes around height 0.035; at cligne
        // 1 the factor would be -0.2, so it is clamped to 12%.
        vue.pose.translate(dx, 0.035f, 0);
        vue.pose.scale(1, Math.max(0.12f, 1 - cligne * 1.2f), 1);
        vue.pose.translate(0, -0.035f, 0);
        modele.dessiner(vue.c, vue.pose, "yeux", vue.lumiere, 0xFFFFFF, 0xFF, 0xF0F8FF, null);
        vue.pose.popPose();

        // ailes — battement plus ample au repos qu'en mouvement
        float amplitude = (float) Math.sin(battement) * (vitesse > 0.08f ? 12f : 22f);
        // Scaling x by -1 mirrors the right wing into the left; only the right wing (cote 1)
        // waves.
        for (int cote = -1; cote <= 1; cote += 2) {
            vue.pose.pushPose();
            vue.pose.scale(cote, 1, 1);
            vue.pose.translate(0.12f, 0.02f, -0.02f);
            // The wave swings through two full cycles while salut decays, its swing shrinking as
            // salut falls.
            float brassee = cote > 0 && salut > 0 ? 55f * (float) Math.sin(salut * Math.PI * 4) * salut : 0;
            vue.pose.rotate(new Quaternionf()
                    .rotationZ((float) Math.toRadians(-62f + amplitude + brassee - (vitesse > 0.08f ? 35f : 0)))
                    .rotateY((float) Math.toRadians(30f + (vitesse > 0.08f ? 25f : 0))));
            modele.dessiner(vue.c, vue.pose, "nageoire", vue.lumiere, argent, 0xAA,
                    Palette.fois(palette.lueur, 0.8f * eclat), null);
            vue.pose.popPose();
        }

        // niveau 4 : couronne tournante
        if (niveau() == 4) {
            vue.pose.pushPose();
            vue.pose.translate(0, 0.255f + 0.015f * (float) Math.sin(vue.t * 2), 0);
            vue.pose.rotate(new Quaternionf().rotationY(vue.t * 0.8f));
            modele.dessiner(vue.c, vue.pose, "couronne", vue.lumiere, palette.metal, 0xFF,
                    Palette.fois(palette.lueur, 0.8f * eclat), null);
            vue.pose.popPose();
        }
        vue.pose.popPose();   // corps

        // les perles — selon le maillon, la longueur du chapelet
        int nb = PERLES[niveau()];
        // Bead i reads slot 2+2i, capped at 15, and blends toward the next older slot by 1-alpha;
        // bead 2 uses slots 6 and 7.
        for (int i = 0; i < nb; i++) {
            int base = Math.min(15, 2 + i * 2) * 3;
            int suivant = Math.min(15, 3 + i * 2) * 3;
            float bx = (float) (queue[base] + (queue[suivant] - queue[base]) * (1 - alpha) - vue.cx) + ddx;
            // Beads hang 0.2 body sizes below the trail and sway out of phase.
            float by = (float) (queue[base + 1] + (queue[suivant + 1] - queue[base + 1]) * (1 - alpha) - vue.cy)
                    - 0.20f * taille + 0.02f * (float) Math.sin(vue.t * 4 - i) + ddy;
            float bz = (float) (queue[base + 2] + (queue[suivant + 2] - queue[base + 2]) * (1 - alpha) - vue.cz) + ddz;
            // Each bead's radius is 12% of the first bead's radius smaller than the one before.
            float r = 0.028f * taille * (1 - i * 0.12f);
            vue.pose.pushPose();
            vue.pose.translate(bx, by, bz);
            vue.pose.scale(r, r, r);
            modele.dessiner(vue.c, vue.pose, "perle", vue.lumiere, Palette.fois(or, 1 - i * 0.08f), 0xFF, 0, null);
            vue.pose.popPose();
            if (vue.detail > 0) {
                // The glow around each bead fades along the chain.
                vue.fx.carre(bx, by, bz, vue.point(r * 5), Fx.POINT,
                        Palette.fois(palette.milieu, 0.3f * eclat * (1 - (float) i / nb)), 0);
            }
        }

        // de loin : contours du corps, du sommet et de la traîne
        float loin = vue.loin();
        if (loin > 0 && vue.detail > 0) {
            Vector3f droite = vue.fx.droite(new Vector3f());
            Vector3f haut = vue.fx.haut(new Vector3f());
            // Twelve points trace an ellipse 0.15 wide and 0.17 tall (times taille) in the plane
            // facing the camera.
            int c = 12;
            float[] anneau = new float[c * 3];
            float r = 0.15f * taille, ay = 0.17f * taille;
            for (int i = 0; i < c; i++) {
                float a = (float) (Math.PI * 2 * i / c);
                float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                anneau[i * 3] = px + droite.x * r * ca + haut.x * ay * sa;
                anneau[i * 3 + 1] = py + droite.y * r * ca + haut.y * ay * sa;
                anneau[i * 3 + 2] = pz + droite.z * r * ca + haut.z * ay * sa;
            }
            int couleurAura = Palette.fois(Palette.melange(palette.metal, palette.milieu, 0.5f),
                    0.8f * loin * Math.max(1, eclat));
            vue.fx.contour(anneau, c, true, vue.trait(0.016f), couleurAura);

            // chevron au-dessus du corps
            float[] aile = {px - droite.x * 0.07f * taille + haut.x * 0.20f * taille,
                    py - droite.y * 0.07f * taille + haut.y * 0.20f * taille,
                    pz - droite.z * 0.07f * taille + haut.z * 0.20f * taille,
                    px + haut.x * 0.27f * taille, py + haut.y * 0.27f * taille, pz + haut.z * 0.27f * taille,
                    px + droite.x * 0.07f * taille + haut.x * 0.20f * taille,
                    py + droite.y * 0.07f * taille + haut.y * 0.20f * taille,
                    pz + droite.z * 0.07f * taille + haut.z * 0.20f * taille};
            vue.fx.contour(aile, 3, false, vue.trait(0.016f), couleurAura);

            // la traîne suit l'historique des positions
            int v = Math.min(8, nb + 2);
            float[] traine = new float[v * 3];
            for (int i = 0; i < v; i++) {
                int base = Math.min(15, i * 2) * 3;
                traine[i * 3] = (float) (queue[base] - vue.cx) + ddx;
                traine[i * 3 + 1] = (float) (queue[base + 1] - vue.cy) - 0.20f * taille + ddy;
                traine[i * 3 + 2] = (float) (queue[base + 2] - vue.cz) + ddz;
            }
            // The first vertex is pinned just under the interpolated shell, so the line starts at
            // the body rather than at the raw slot 0.
            traine[0] = px; traine[1] = py - 0.17f * taille; traine[2] = pz;   // se cale sous la coque
            vue.fx.contour(traine, v, false, vue.trait(0.014f),
                    Palette.fois(palette.milieu, 0.6f * loin * eclat));
        }

        // The halo and sparks below need detail enabled.
        if (vue.detail == 0) return;
        // halo central
        float astre = Math.max(vue.point(0.20f), (vue.nuit ? 0.8f : 0.55f) * (1 - 0.55f * vue.loin()));
        vue.fx.carre(px, py, pz, astre, Fx.POINT, Palette.fois(palette.milieu, 0.45f * eclat), 0);

        // étincelles : en vrille, en boucle, à l'arrivée, ou la nuit dès le niveau 3
        float dose = vue.dose();
        if (dose > 0 && (vrille > 0 || boucle > 0 || porteur.arrivee > 30 || vue.nuit && niveau() >= 3)) {
            // A spin or an arrival gives 14 sparks, otherwise 6, scaled by dose.
            int n = (int) ((vrille > 0 || porteur.arrivee > 30 ? 14 : 6) * dose);
            for (int i = 0; i < n; i++) {
                // An angle step of 2.4 rad scatters the sparks around the body, and each radius
                // cycles between 0.25 and 0.6.
                float angle = i * 2.4f + vue.t * 2;
                float rayon = 0.25f + 0.35f * ((i * 0.37f + vue.t * 0.5f) % 1f);
                vue.fx.carre(px + rayon * (float) Math.cos(angle), py + 0.3f * (float) Math.sin(vue.t * 3 + i),
                        pz + rayon * (float) Math.sin(angle), 0.07f, Fx.ETINCELLE,
                        Palette.fois(palette.pointe, 0.8f * eclat), angle);
            }
        }
    }
}
