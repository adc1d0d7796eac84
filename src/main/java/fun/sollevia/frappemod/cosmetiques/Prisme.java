/*
 * Animates a two-emitter cosmetic whose trailing ribbon takes its colour from the wearer's speed.
 * tick runs once per game tick: it picks a target point for each emitter (behind the vehicle in a
 * kart; near the back, orbiting or spiralling on foot), moves em toward it, pushes em into the
 * per-side history, detects shock events and advances the spark pool. dessiner reads that shared
 * state every frame and interpolates it with the partial tick to draw crystals, ribbons, the ring
 * and sparks. Nothing is drawn until tick has run once, because nh stays 0 until then.
 */
package fun.sollevia.frappemod.cosmetiques;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import java.util.Random;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Le Prisme : deux émetteurs (cristal + bague) qui laissent derrière eux un ruban dont la
 * couleur suit la vitesse du porteur.
 *
 * <p>EN KART : les émetteurs se placent à l'arrière du véhicule, le ruban s'allonge et
 * s'élargit ; la dérive fait jaillir des étincelles et une forte accélération déclenche une
 * onde de choc.
 *
 * <p>À PIED : les émetteurs restent près du dos ; en vitrine, en victoire et à l'immobilité
 * ils passent en orbite autour du porteur.
 *
 * <p>NIVEAU 4 : ruban plus large, second passage blanchi et étincelles à vitesse de sprint.
 */
final class Prisme extends Etat {

    /**
     * Number of history samples kept per emitter; N in dessiner never exceeds it.
     */
    static final int H = 24;
    /**
     * Trail history laid out as (side * H + sample) * 3 + axis; sample 0 is the newest position,
     * so side 1 starts at offset 72.
     */
    final double[] hist = new double[H * 3 * 2];
    /**
     * Current emitter positions, side 0 xyz then side 1 xyz; emPrec holds the previous tick's copy
     * for interpolation.
     */
    final double[] em = new double[6];
    final double[] emPrec = new double[6];
    /**
     * Count of valid history samples, capped at H; 0 means tick has not run yet.
     */
    int nh;
    float rot, rotPrec;
    float vitPrec;
    /**
     * NaN means there is no previous kart yaw, so the first kart tick measures no drift.
     */
    float yawV = Float.NaN;
    /**
     * derive is a smoothed 0..1 drift level; deriveCote is 0 or 1 and picks which emitter throws
     * drift sparks.
     */
    float derive, deriveCote;
    /** Onde de choc : progression 0→1, puis durée de vie restante. */
    float choc = 1f, chocYaw, chocVie;
    /** Centre des émetteurs au moment de l'impact. */
    double chocX, chocY, chocZ;
    /** Vitesses récentes, la plus récente en tête. */
    final float[] vitesses = new float[8];

    /**
     * Capacity of the spark pool; new sparks are dropped once it is full.
     */
    private static final int EMAX = 40;
    /** Étincelles : x, y, z, vx, vy, vz, vie (×7). */
    final float[] et = new float[EMAX * 7];
    /**
     * Number of live sparks, packed at the front of et.
     */
    int ne;
    final Random hasard;
    boolean enKart;

    Prisme(ProtocoleCosmetiques.Objet o) {
        super(o, "prisme");
        // Seeding from the object's seed makes the spark randomness repeat for the same object.
        hasard = new Random(o.graine() * 13L);
    }

    /**
     * Couleur selon la vitesse : cyan teinté de mauve en marchant, bleu clair vers rose vif
     * entre 8 et 16, puis rose vers blanc chaud au-delà.
     */
    static int couleurVitesse(float v) {
        // Example: v = 5 gives (5 - 3) / 5 * 0.4 = 0.16 toward mauve; below 3 the weight clamps to
        // 0, and the weight never goes past 0.4.
        if (v < 8f)  return Palette.melange(0x3FE6FF, 0xC060FF, Math.max(0f, (v - 3f) / 5f) * 0.4f);
        // Example: v = 12 gives weight 0.5 between light blue and hot pink.
        if (v < 16f) return Palette.melange(0x6FD0FF, 0xFF3FC8, (v - 8f) / 8f);
        // Weight reaches 1 at v = 24 and is clamped there.
        return Palette.melange(0xFF3FC8, 0xFFF4E6, Math.min(1f, (v - 16f) / 8f));
    }

    /**
     * Starts from the speed colour and tints it by level; u is the position along the ribbon (0 at
     * the emitter) and only level 3 uses it, cycling hue with time, position and side.
     */
    private int couleur(int cote, float u, float v, float t) {
        int c = couleurVitesse(v);
        return switch (niveau()) {
            case 1 -> c;
            case 2 -> Palette.melange(c, cote == 0 ? 0xFF4FA8 : 0x4FE0FF, 0.55f);
            case 3 -> Palette.melange(c, Palette.hsv(t * 0.35f + u * 0.6f + cote * 0.5f, 0.75f, 1f), 0.7f);
            // Levels 4 and above fall here.
            default -> Palette.melange(c, 0xFFE8B0, 0.35f); // or pâle
        };
    }

    @Override int lumiere(Porteur p) {
        // Below level 2 the cosmetic emits no light.
        return niveau() >= 2 ? couleurVitesse(p.vitesse) : 0;
    }

    @Override double[] lumierePos(Porteur p) {
        // Midpoint of the two emitters, raised by 0.3.
        return new double[] {(em[0] + em[3]) / 2, (em[1] + em[4]) / 2 + 0.3, (em[2] + em[5]) / 2};
    }

    private void etincelle(double x, double y, double z, float vx, float vy, float vz) {
        // When all 40 slots are taken the spark is silently dropped.
        if (ne >= EMAX) return;
        int k = ne * 7;
        et[k] = (float) x; et[k + 1] = (float) y; et[k + 2] = (float) z;
        et[k + 3] = vx; et[k + 4] = vy; et[k + 5] = vz;
        // Life starts at 1 and loses 0.06 per tick, so a spark lasts 17 ticks.
        et[k + 6] = 1f;
        ne++;
    }

    @Override
    void tick(Porteur p, Entity e) {
        float t = p.ticks / 20f;
        // Must happen before em is updated so dessiner can interpolate from last tick's positions.
        System.arraycopy(em, 0, emPrec, 0, 6);
        enKart = p.vehicule && e.getVehicle() != null;
        /* Positions visées des émetteurs (côtés gauche/droit). */
        double[] pt = new double[6];
        /* Progression de la victoire (0→1), -1 hors victoire. */
        float boost = p.victoire > 0 ? (100 - p.victoire) / 100f : -1f;
        if (enKart) {
            Entity v = e.getVehicle();
            float vy = v.getYRot();
            for (int i = 0; i < 2; i++) {
                // Offsets 0.48 to each side, 0.32 up and 0.92 behind the vehicle, turned by its
                // yaw.
                Vector3f loc = new Vector3f(i == 0 ? 0.48f : -0.48f, 0.32f, -0.92f)
                        .rotateY((float) Math.toRadians(-vy)); // yaw Minecraft : antihoraire
                pt[i * 3] = v.getX() + loc.x; pt[i * 3 + 1] = v.getY() + loc.y; pt[i * 3 + 2] = v.getZ() + loc.z;
            }
            // Dérive : écart de cap d'un tick à l'autre, lissé ; le côté suit le sens du virage.
            if (!Float.isNaN(yawV)) {
                // Wraps the yaw change into -180..180: vy = 10, yawV = 350 gives (-340 + 540) %
                // 360 - 180 = 20.
                float dy = ((vy - yawV) % 360 + 540) % 360 - 180;
                // Moves 30% toward 1 while turning over 3.2 degrees per tick above speed 6, else
                // toward 0; from 0 it reads 0.3 then 0.51, so sparks start on the second drifting
                // tick.
                derive += ((Math.abs(dy) > 3.2f && p.vitesse > 6f ? 1f : 0f) - derive) * 0.3f;
                // Below 0.5 degrees the previous side is kept.
                if (Math.abs(dy) > 0.5f) deriveCote = dy > 0 ? 1f : 0f;
            }
            yawV = vy;
            // Remembered for dessiner, which falls back to it for the crystal yaw and ring
            // orientation.
            chocYaw = vy;
        } else {
            yawV = Float.NaN;
            /* Orientation du corps. */
            float corps = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
            // Ramps from 0 at 40 still ticks to 1 at 70; 55 ticks gives 0.5.
            float cF = Math.max(0f, Math.min(1f, (p.ticksImmobile - 40) / 30f));
            for (int i = 0; i < 2; i++) {
                Vector3f loc = new Vector3f(i == 0 ? 0.12f : -0.12f, 0.12f, -0.2f)
                        .rotateY((float) Math.toRadians(-corps));
                double tx = e.getX() + loc.x, ty = e.getY() + loc.y, tz = e.getZ() + loc.z; // au repos : dans le dos
                if (p.vitrine()) { // vitrine : orbite autour du porteur
                    double a2 = t * 2.2 + i * Math.PI;
                    tx = e.getX() + 0.42 * Math.cos(a2);
                    ty = e.getY() + 0.35 + 0.12 * Math.sin(t * 3f + i);
                    tz = e.getZ() + 0.42 * Math.sin(a2);
                } else if (boost >= 0f) { // victoire : vrille rapide qui monte au-dessus de la tête
                    // Radius shrinks from 0.5 to 0.35 as the victory progresses.
                    double a2 = t * 7f + i * Math.PI, r2 = 0.5 - 0.15 * boost;
                    tx = e.getX() + r2 * Math.cos(a2);
                    // Climbs 2.3 above the base and peaks once boost reaches 0.625.
                    ty = e.getY() + 0.2 + 2.3 * Math.min(1f, boost * 1.6f);
                    tz = e.getZ() + r2 * Math.sin(a2);
                } else if (cF > 0f) {
                    // Immobile : les émetteurs glissent peu à peu vers une orbite autour du corps.
                    double a2 = t * 1.3 + i * Math.PI, r2 = 0.42;
                    // Blends the resting point toward the orbit by cF, so cF = 0.5 lands halfway.
                    tx += ((e.getX() + r2 * Math.cos(a2)) - tx) * cF;
                    ty += (e.getY() + 0.45 + 0.08 * Math.sin(t * 2f + i * 2) - ty) * cF;
                    tz += ((e.getZ() + r2 * Math.sin(a2)) - tz) * cF;
                }
                pt[i * 3] = tx; pt[i * 3 + 1] = ty; pt[i * 3 + 2] = tz;
            }
            // Saut : deux petites bouffées divergentes sous les émetteurs.
            if (p.saut > 0.95f) {
                // Ten puffs alternate between the two target points.
                for (int i = 0; i < 10; i++)
                    etincelle(pt[(i % 2) * 3], pt[(i % 2) * 3 + 1], pt[(i % 2) * 3 + 2],
                            (hasard.nextFloat() - .5f) * .08f, 0.04f + hasard.nextFloat() * .05f,
                            (hasard.nextFloat() - .5f) * .08f);
            }
            // Fin de victoire : gerbe d'étincelles depuis les émetteurs.
            if (p.victoire == 1) {
                // Spawned from em, which still holds last tick's positions at this point.
                for (int i = 0; i < 24; i++)
                    etincelle(em[(i % 2) * 3], em[(i % 2) * 3 + 1], em[(i % 2) * 3 + 2],
                            (hasard.nextFloat() - .5f) * .16f, (hasard.nextFloat() - .3f) * .12f,
                            (hasard.nextFloat() - .5f) * .16f);
            }
        }
        // Premier tick ou téléportation d'un émetteur : on remplit l'historique sur place.
        boolean reset = Double.isNaN(em[0]) || nh == 0
                || Math.abs(pt[0] - em[0]) + Math.abs(pt[1] - em[1]) + Math.abs(pt[2] - em[2]) > 6;
        for (int i = 0; i < 6; i++) {
            // Reset or kart: snap to the target; otherwise close 55% of the gap each tick.
            if (reset || enKart) em[i] = pt[i]; // en kart : suivi direct, aucune latence
            else em[i] += (pt[i] - em[i]) * 0.55; // latence douce = elle suit, ne colle pas
        }
        if (reset) {
            // Without this copy the first frame would interpolate from stale or zero positions.
            System.arraycopy(em, 0, emPrec, 0, 6);
            // Fills every sample of both sides with the current point so the ribbon starts
            // collapsed instead of stretching from the old spot.
            for (int i = 0; i < 2; i++) for (int k = 0; k < H; k++)
                System.arraycopy(em, i * 3, hist, (i * H + k) * 3, 3);
            // Set to 1 so the increment below leaves 2 valid samples after a reset.
            nh = 1;
        }
        // Historique : décalage du tampon (index 0 = à l'émetteur, fin = derrière).
        for (int i = 0; i < 2; i++) {
            // Overlapping copy within the same array shifts samples 0..22 to 1..23;
            // System.arraycopy handles overlap, and the oldest sample falls off the end.
            System.arraycopy(hist, i * H * 3, hist, i * H * 3 + 3, (H - 1) * 3);
            System.arraycopy(em, i * 3, hist, i * H * 3, 3);
        }
        nh = Math.min(H, nh + 1);
        // Impact : turbo 29, ou pic d'accélération en kart par rapport à la vitesse d'il y a 6 ticks.
        System.arraycopy(vitesses, 0, vitesses, 1, vitesses.length - 1);
        // vitesses[6] then holds the speed from six ticks ago.
        vitesses[0] = p.vitesse;
        boolean frappe = p.turbo == 29
                || (enKart && p.vitesse - vitesses[6] > 4.5f && chocVie <= 0);
        if (frappe) {
            choc = 0f; chocVie = 1f;
            // Anchored at the emitters' midpoint so the ring stays where the impact happened.
            chocX = (em[0] + em[3]) / 2; chocY = (em[1] + em[4]) / 2; chocZ = (em[2] + em[5]) / 2;
        }
        // choc reaches 1 after 12 ticks, which hides the ring; chocVie runs 30 ticks.
        choc = Math.min(1f, choc + 0.083333336f);
        chocVie = Math.max(0f, chocVie - 0.033333335f);
        // Dérive : gerbe d'étincelles sous l'émetteur du côté du virage.
        if (enKart && derive > 0.5f && ne < EMAX) {
            // Truncates 0 or 1 into the emitter index.
            int cc = (int) deriveCote;
            for (int i = 0; i < 2; i++)
                etincelle(em[cc * 3], em[cc * 3 + 1] - 0.25, em[cc * 3 + 2],
                        (hasard.nextFloat() - .5f) * .1f, 0.05f + hasard.nextFloat() * .06f, (hasard.nextFloat() - .5f) * .1f);
        }
        /* Niveau 4 : étincelles ponctuelles à l'émetteur gauche dès que le porteur va vite. */
        if (niveau() == 4 && (enKart ? p.vitesse > 10f : p.vitesse > 4.5f) && hasard.nextFloat() < 0.5f)
            etincelle(em[0], em[1], em[2], (hasard.nextFloat() - .5f) * .04f, 0.02f, (hasard.nextFloat() - .5f) * .04f);
        // Étincelles : avancent, retombent, s'éteignent. Swap-remove à reculons (safe).
        for (int i = ne - 1; i >= 0; i--) {
            // Walking backwards means the spark swapped in from the end was already updated this
            // tick, so none moves twice.
            int k = i * 7;
            et[k] += et[k + 3]; et[k + 1] += et[k + 4]; et[k + 2] += et[k + 5];
            et[k + 4] -= 0.008f; // gravité
            et[k + 6] -= 0.06f;
            if (et[k + 6] <= 0) {
                // Copies the last live spark over the dead one; when it is already last it copies
                // onto itself.
                System.arraycopy(et, (ne - 1) * 7, et, k, 7);
                ne--;
            }
        }
        rotPrec = rot;
        // Spin speeds up with the wearer's speed; dessiner interpolates between rotPrec and rot.
        rot += 0.12f + p.vitesse * 0.01f;
    }

    @Override
    void dessiner(Vue vue, Porteur p) {
        // No history yet, nothing to draw.
        if (nh == 0) return;
        final float t = vue.t, pt = vue.partiel, loin = vue.loin();
        float eclat = vue.eclat() * (0.85f + 0.15f * (float) Math.sin(t * 4f)); // intensité pulsée lente
        float v = p.vitesse;
        /* Immobilité : passage progressif en orbite, le ruban reste en partie visible. */
        float entre = Math.max(0f, Math.min(1f, (p.ticksImmobile - 40) / 30f));
        boolean vitrineBoucle = p.victoire > 0 && !enKart;
        // Kart: 0.35 at rest, full at speed 6.5. On foot: full from speed 4, at least 0.55 times
        // the stillness ramp, and full during a victory.
        float vis = enKart ? Math.min(1f, 0.35f + v / 10f) // grandit avec la vitesse, pleine puissance ~10 b/s
                : Math.max(Math.max(Math.min(1f, (v - 1.5f) / 2.5f), 0.55f * entre), vitrineBoucle ? 1f : 0f);
        if (vue.vitrine) vis = 0.8f; // vitrine : trace nette dès l'arrêt
        // Number of ribbon points; 24 in a kart uses the whole history.
        int N = enKart ? 24 : (vitrineBoucle || vue.vitrine) ? 16 : entre > 0.5f ? 10 : 13;
        // Épaisseur : plus large en kart, gonflée par la distance (×(1+0.8·loin)) pour rester lisible.
        float w0 = Math.max((enKart ? 0.15f * (1f + 0.6f * chocVie) * (niveau() == 4 ? 1.3f : 1f) : 0.065f * (niveau() == 4 ? 1.3f : 1f)) * (1f + 0.8f * loin), vue.trait(0.03f)); // ×1.3 au niveau 4 : ruban plus large
        float roll = rotPrec + (rot - rotPrec) * pt;
        for (int i = 0; i < 2; i++) {
            // Emitter position between ticks, relative to the view centre.
            float bx = (float) (emPrec[i * 3] + (em[i * 3] - emPrec[i * 3]) * pt - vue.cx);
            float by = (float) (emPrec[i * 3 + 1] + (em[i * 3 + 1] - emPrec[i * 3 + 1]) * pt - vue.cy);
            float bz = (float) (emPrec[i * 3 + 2] + (em[i * 3 + 2] - emPrec[i * 3 + 2]) * pt - vue.cz);
            // Yaw du brin : direction sur les trois derniers échantillons de la trace.
            float dx = (float) (hist[i * H * 3] - hist[i * H * 3 + 9]);
            float dz = (float) (hist[i * H * 3 + 2] - hist[i * H * 3 + 11]);
            // Under 0.01 blocks of travel the direction is unreliable, so the last kart yaw is
            // used.
            float yaw = dx * dx + dz * dz > 1.0E-4f
                    ? (float) Math.atan2(dx, dz) : (float) Math.toRadians(-chocYaw);
            float s = (enKart ? 1.35f : 0.75f) * vue.grandeur();
            vue.pose.pushPose();
            vue.pose.translate(bx, by, bz);
            // Le cristal s'oriente selon la trace et tourne sur lui-même.
            vue.pose.rotate(new Quaternionf().rotationY(yaw).rotateZ(roll));
            vue.pose.scale(s, s, s);
            int c = couleur(i, 0f, v, t);
            modele.dessiner(vue.c, vue.pose, "cristal", vue.lumiere,
                    Palette.melange(0xFFFFFF, c, 0.35f), 200, Palette.fois(c, eclat), null);
            modele.dessiner(vue.c, vue.pose, "bague", vue.lumiere, niveau() == 4 ? 0xF2D08A : 0x8C90A6,
                    255, Palette.fois(c, 0.7f * eclat), null);
            vue.pose.popPose();
            // With no detail the glow, ribbons, ring, sparks and far points are all skipped.
            if (vue.detail == 0) continue; // sans détail : cristal seul
            // Lueur à la pointe, taille minimale fixe (lisible de près comme de loin).
            vue.fx.carre(bx, by, bz, Math.max(vue.point(0.12f), enKart ? 0.45f : 0.22f), Fx.POINT,
                    Palette.fois(c, 0.55f * eclat * (0.5f + 0.5f * vis)), 0f);
            if (vis <= 0.02f) continue;
            // Ruban : premier point à l'émetteur interpolé, puis l'historique décalé de (1 - partiel).
            float[] a = new float[N * 3];
            float[] w = new float[N];
            int[] k = new int[N];
            // The head uses the interpolated emitter so the ribbon stays attached to the crystal.
            a[0] = bx; a[1] = by; a[2] = bz;
            for (int n = 1; n < N; n++) {
                // Indices clamp to nh - 1, so a short history repeats its oldest sample and the
                // tail bunches up.
                int f = Math.min(nh - 1, n), g = i * H * 3;
                int s1 = g + f * 3, s2 = g + Math.min(nh - 1, f + 1) * 3;
                // At partial 0 each point sits one sample older, matching the head at emPrec; at
                // partial 1 it is exactly sample n.
                a[n * 3] = (float) (hist[s1] + (hist[s2] - hist[s1]) * (1 - pt) - vue.cx);
                a[n * 3 + 1] = (float) (hist[s1 + 1] + (hist[s2 + 1] - hist[s1 + 1]) * (1 - pt) - vue.cy);
                a[n * 3 + 2] = (float) (hist[s1 + 2] + (hist[s2 + 2] - hist[s1 + 2]) * (1 - pt) - vue.cz);
            }
            for (int n = 0; n < N; n++) {
                float u = n / (float) (N - 1);
                // At the tail (u = 1) width is still 15% of w0.
                w[n] = w0 * (1f - 0.85f * u); // effilé, jamais dissous (fin encore épaisse)
                // Brightness falls by (1 - u) and reaches zero at the last point.
                k[n] = Palette.fois(couleur(i, u, v, t), 0.9f * vis * eclat * (1f - u) * (1f - u * 0.3f));
            }
            vue.fx.ruban(a, N, w, k, t * 3f + i);
            /* Niveau 4 ou onde de choc en cours : second passage plus fin et blanchi. */
            if (niveau() == 4 || chocVie > 0f) {
                for (int n = 0; n < N; n++) {
                    // Second pass is 40% as wide and 60% blended to white.
                    w[n] *= 0.4f;
                    k[n] = Palette.fois(Palette.melange(k[n], 0xFFFFFF, 0.6f), 1.1f);
                }
                vue.fx.ruban(a, N, w, k, t * 5f + i);
            }
        }
        if (vue.detail == 0) return;
        // Onde de choc : anneau qui s'élargit et s'estompe.
        if (choc < 1f) vue.fx.debout((float) (chocX - vue.cx), (float) (chocY - vue.cy), (float) (chocZ - vue.cz),
                0.6f + 2.2f * choc, Fx.ANNEAU,
                Palette.fois(couleur(0, 0f, v + 8f, t), 0.9f * (1f - choc)), (float) Math.toRadians(chocYaw));
        /* Les étincelles suivent la couleur actuelle de la trace. */
        if (vue.dose() > 0f) for (int i = 0; i < ne; i++)
            vue.fx.carre(et[i * 7] - (float) vue.cx, et[i * 7 + 1] - (float) vue.cy, et[i * 7 + 2] - (float) vue.cz,
                    0.07f, Fx.ETINCELLE, Palette.fois(couleur(i % 2, 0.2f, v + 6f, t), et[i * 7 + 6] * eclat),
                    et[i * 7 + 6] * 4f);
        // De loin à pied, les émetteurs sont soulignés par un point.
        if (loin > 0.5f && !enKart) for (int i = 0; i < 2; i++)
            vue.fx.carre((float) (em[i * 3] - vue.cx), (float) (em[i * 3 + 1] - vue.cy), (float) (em[i * 3 + 2] - vue.cz),
                    vue.point(0.1f), Fx.POINT, Palette.fois(couleur(i, 0f, v, t), eclat), 0f);
    }
}
