/*
 * Attaches skinned glTF models to entities by id, animates them, and draws them on the client.
 * Each model is loaded once per name and cached. Each entity gets an Instance that holds its
 * animation clocks, head-tracking angles, sound timers and scratch pose buffers. tick advances
 * that state once per game tick: it measures speed, picks an idle, walk or run clip, plays sounds
 * and turns the heads toward the player. dessiner runs each frame and calls poser, which skins
 * every vertex on the CPU into the instance's pos/nor arrays, then submits geometry callbacks that
 * read those arrays through sommets.
 */
package fun.sollevia.frappemod.modele;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.Sons;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Rend les modèles GLB skinnés attachés aux entités. Côté client uniquement. */
public final class Modeles {

    /**
     * Single shared renderer; every method works on the two maps below, so all callers see the
     * same attached models.
     */
    public static final Modeles INSTANCE = new Modeles();

    /** Quand vrai, aucun modèle n'est dessiné. */
    public boolean masque;

    /**
     * An empty Optional is stored for a name that failed to load, so a bad file is logged and read
     * once rather than on every attach.
     */
    private final Map<String, Optional<Gltf>> cache = new HashMap<>();
    /**
     * Keyed by entity id, so each entity has at most one model, and attaching again replaces its
     * state from scratch.
     */
    private final Map<Integer, Instance> instances = new HashMap<>();

    /**
     * Mutable per-entity state. tick writes the clocks and angles; poser and sommets read them and
     * fill the scratch arrays.
     */
    static final class Instance {
        final int entite;
        final String nom;
        final Gltf g;
        final float echelle;
        final Identifier tex;
        final Identifier yeux; // null si pas de calque d'yeux
        // animation automatique en cours (déduite de la vitesse), avec fondu de poids
        Gltf.Animation auto, autoPrec;
        /**
         * fondu rises 0.2 per tick, so a clip change cross-fades over 5 ticks; poidsForce is the
         * blend weight of the forced clip.
         */
        float tAuto, tAutoPrec, fondu = 1f, poidsForce;
        // cadence de l'animation automatique, posée par tick
        float rapportMarche = 1f;
        // animation forcée (prioritaire)
        Gltf.Animation forcee;
        float tForcee, vitForcee = 1f;
        boolean boucleForcee;
        // suivi du mouvement (lissé) et yeux suiveurs
        double xPrec = Double.NaN, zPrec, vitesse;
        /**
         * Counts consecutive ticks in which the entity could not be found in the level.
         */
        int absent;
        float teteYaw, tetePitch;
        // os de tête détectés à l'import et leurs angles lissés
        final int[] tetes;
        /**
         * Per head bone: t* are the smoothed angles applied in poser, and c* are the target angles
         * picked at each fixation.
         */
        final float[] tYaw, tPitch, cYaw, cPitch;
        int prochaineSaccade;
        final Random hasard;
        // audio : pas au sol (son et volume redéfinissables par fichier) et souffle au repos
        String sonPas = "", sonSouffle = "";
        float volumePas = 1.2f;
        int prochainSouffle = 60;
        // scratch de pose
        final Vector3f[] T, S, T2, S2;
        final Quaternionf[] R, R2;
        final Matrix4f[] G, J;
        final float[] pos, nor;

        Instance(int entite, String nom, Gltf g, float echelle) {
            this.entite = entite; this.nom = nom; this.g = g; this.echelle = echelle;
            tex = Identifier.fromNamespaceAndPath("frappe_orbitale",
                    "textures/sollevia/modeles/" + nom + ".png");
            // calque d'yeux facultatif, utilisé seulement si la ressource existe
            var calqueYeux = Identifier.fromNamespaceAndPath("frappe_orbitale",
                    "textures/sollevia/modeles/" + nom + "_yeux.png");
            yeux = Minecraft.getInstance().getResourceManager().getResource(calqueYeux).isPresent()
                    ? calqueYeux : null;
            int n = g.noeuds.size();
            T = vec(n); S = vec(n); T2 = vec(n); S2 = vec(n);
            R = quat(n); R2 = quat(n);
            G = new Matrix4f[n];
            for (int i = 0; i < n; i++) G[i] = new Matrix4f();
            J = new Matrix4f[g.peau.length];
            for (int i = 0; i < J.length; i++) J[i] = new Matrix4f();
            pos = new float[g.nbSommets * 3];
            nor = new float[g.nbSommets * 3];
            // Starts on the "repos" clip; this is null if the model has no clip of that name.
            auto = g.animations.get("repos");
            var tl = new ArrayList<Integer>();
            for (int i = 0; i < n; i++) {
                var s = g.noeuds.get(i).nom;
                // A head bone is a node named exactly "tete" or "tete_" followed by digits, kept
                // in node order, so index 0 is the first such node.
                if (s.equals("tete") || s.matches("tete_\\d+")) tl.add(i);
            }
            tetes = tl.stream().mapToInt(Integer::intValue).toArray();
            tYaw = new float[tetes.length]; tPitch = new float[tetes.length];
            cYaw = new float[tetes.length]; cPitch = new float[tetes.length];
            // Seeded from the entity id, so the same entity gets the same saccade and breath
            // sequence each time it is attached; for example, id 3 gives seed 23757.
            hasard = new Random(entite * 7919L);
            // valeurs du modèle, le fichier JSON peut les redéfinir
            sonPas = g.sonPas; sonSouffle = g.sonSouffle; volumePas = g.volumePas;
            // An optional JSON sidecar can override the model's sound settings. If the file is
            // missing or the JSON or its types are bad, the exception is swallowed, and any keys
            // read before the failure are kept.
            try (var in = Minecraft.getInstance().getResourceManager().open(
                    Identifier.fromNamespaceAndPath("frappe_orbitale", "modeles/" + nom + ".json"))) {
                var jo = JsonParser.parseString(new String(in.readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                if (jo.has("pas")) sonPas = jo.get("pas").getAsString();
                if (jo.has("souffle")) sonSouffle = jo.get("souffle").getAsString();
                if (jo.has("volume_pas")) volumePas = jo.get("volume_pas").getAsFloat();
            } catch (Exception ignore) {}
        }

        static Vector3f[] vec(int n) {
            var a = new Vector3f[n];
            for (int i = 0; i < n; i++) a[i] = new Vector3f();
            return a;
        }

        static Quaternionf[] quat(int n) {
            var a = new Quaternionf[n];
            for (int i = 0; i < n; i++) a[i] = new Quaternionf();
            return a;
        }
    }

    /**
     * True when an instance exists for this entity id, whether or not it is drawn this frame.
     */
    public boolean remplace(int id) {
        return instances.containsKey(id);
    }

    public int nombre() {
        return instances.size();
    }

    /**
     * Reads the .glb the first time a name is asked for and remembers either the parsed model or
     * the failure.
     */
    Optional<Gltf> charger(String nom) {
        return cache.computeIfAbsent(nom, k -> {
            var id = Identifier.fromNamespaceAndPath("frappe_orbitale", "modeles/" + k + ".glb");
            try (var in = Minecraft.getInstance().getResourceManager().open(id)) {
                var g = Gltf.lire(in.readAllBytes());
                FrappeModClient.LOG.info("[frappe_orbitale] modele {} : {} sommets, {} articulations, animations {}",
                        k, g.nbSommets, g.peau.length, g.animations.keySet());
                return Optional.of(g);
            } catch (Exception e) {
                FrappeModClient.LOG.warn("[frappe_orbitale] modele {} illisible : {}", k, e.toString());
                return Optional.<Gltf>empty();
            }
        });
    }

    /**
     * A null or empty name detaches. Scale ≤ 0 becomes 1 and scale is capped at 8. If the model
     * cannot load, any existing instance is left as it was.
     */
    public void attacher(int id, String nom, float echelle) {
        if (nom == null || nom.isEmpty()) {
            instances.remove(id);
            return;
        }
        charger(nom).ifPresent(g -> instances.put(id,
                new Instance(id, nom, g, echelle <= 0 ? 1f : Math.min(8f, echelle))));
    }

    /**
     * An empty name clears the forced clip, an unknown clip name is ignored, bit 0 of drapeaux
     * turns on looping, and a speed ≤ 0 becomes 1. A new clip always restarts from time 0.
     */
    public void jouer(int id, String animation, float vitesse, int drapeaux) {
        var i = instances.get(id);
        if (i == null) return;
        if (animation == null || animation.isEmpty()) {
            i.forcee = null;
            return;
        }
        var a = i.g.animations.get(animation);
        if (a == null) return;
        i.forcee = a;
        i.tForcee = 0;
        i.vitForcee = vitesse <= 0 ? 1f : vitesse;
        i.boucleForcee = (drapeaux & 1) != 0;
    }

    public void toutRetirer() {
        instances.clear();
    }

    /**
     * Runs once per game tick, at 20 per second, which the /20 time steps and *20 speed factors
     * below assume.
     */
    public void tick(Minecraft client) {
        if (client.level == null) {
            instances.clear();
            return;
        }
        // Iterates over a copy because instances can be removed inside the loop.
        for (var i : new ArrayList<>(instances.values())) {
            var e = client.level.getEntity(i.entite);
            if (e == null || e.isRemoved()) {
                // tolère une absence transitoire (~5 min), puis évince
                if (e == null && i.xPrec == i.xPrec && ++i.absent > 6000) instances.remove(i.entite);
                continue;
            }
            i.absent = 0;
            // vitesse lissée ; un téléport (> 40 blocs/s) est ignoré
            double v = Double.isNaN(i.xPrec) ? 0 : Math.hypot(e.getX() - i.xPrec, e.getZ() - i.zPrec) * 20;
            if (v > 40) v = 0;
            i.vitesse += (v - i.vitesse) * 0.4;
            i.xPrec = e.getX();
            i.zPrec = e.getZ();

            // animation automatique : vitesse réelle = repos < 0,35, marche, course ≥ 4,2
            var cible = i.g.animations.get(i.vitesse < 0.35 ? "repos"
                    : (i.vitesse < 4.2 ? "marche" : "course"));
            // Falls back to "repos" when the chosen clip is missing; it can still be null if that
            // clip is missing too.
            if (cible == null) cible = i.g.animations.get("repos");
            if (cible != i.auto) {
                // Keeps the old clip and its time so poser can fade out from it, restarting the
                // fade at 0.
                i.autoPrec = i.auto; i.tAutoPrec = i.tAuto; i.auto = cible; i.tAuto = 0; i.fondu = 0;
            }
            i.fondu = Math.min(1f, i.fondu + 0.2f);

            // la vitesse de déplacement ajuste la cadence de l'animation
            i.rapportMarche = 1f;
            // Ratio of actual speed to the clip's nominal speed, clamped to 0.4–2.2. For example,
            // speed 3 on a clip with vitesse 2 gives 1.5, so the clip advances 0.075 s per tick.
            if (i.auto != null && i.auto.vitesse > 0)
                i.rapportMarche = (float) Math.max(0.4, Math.min(2.2, i.vitesse / i.auto.vitesse));
            // sons de pas : on compare la position AVANT / APRÈS l'avance, à la cadence réelle
            float tAvant = i.tAuto;
            if (i.auto != null)
                i.tAuto = (i.tAuto + i.rapportMarche / 20f) % Math.max(0.05f, i.auto.duree);
            if (i.autoPrec != null)
                i.tAutoPrec = (i.tAutoPrec + 1f / 20f) % Math.max(0.05f, i.autoPrec.duree);
            // Footsteps play only while moving and with no forced clip.
            if (i.auto != null && i.forcee == null && i.vitesse > 0.35) {
                for (float t : i.auto.pas) {
                    // If the clock wrapped, a step mark counts when it is after the old time or at
                    // or before the new one. For example, with duration 1, old time 0.95 and new
                    // time 0.02, marks at 0.98 and 0.01 both fire.
                    boolean dedans = i.tAuto >= tAvant ? (t > tAvant && t <= i.tAuto)
                            : (t > tAvant || t <= i.tAuto);
                    // With no per-model step sound, the first sound name is used if it exists,
                    // otherwise the second. Volume is raised ×1.33 when running and pitch is
                    // 0.85–0.95.
                    if (dedans)
                        Sons.jouer(i.sonPas.isEmpty() ? (Sons.existe("monstre/pas_lourds")
                                ? "monstre/pas_lourds" : "horreur/pas_lourd") : i.sonPas,
                                e.getX(), e.getY(), e.getZ(),
                                i.volumePas * (i.vitesse > 4.2 ? 1.33f : 1f),
                                0.85f + 0.1f * (float) Math.random(), 1);
                }
            }

            // animation forcée : poids monte à sa mise en place, se retire seule si non bouclée
            if (i.forcee != null) {
                // Advances at the requested speed. A non-looping clip clears itself once it passes
                // its duration.
                i.tForcee += i.vitForcee / 20f;
                if (i.tForcee >= i.forcee.duree) {
                    if (i.boucleForcee) i.tForcee %= i.forcee.duree; else i.forcee = null;
                }
            }
            // The weight reaches 1 in 3 ticks and falls to 0 in 5. Once forcee is null, the
            // falling weight only dims head tracking in poser, since that clip is no longer
            // sampled.
            i.poidsForce = i.forcee != null ? Math.min(1f, i.poidsForce + 0.34f)
                    : Math.max(0f, i.poidsForce - 0.2f);

            // angles de tête vers le joueur, appliqués à chaque os de tête
            if (client.player != null && i.tetes.length > 0) {
                double dx = client.player.getX() - e.getX();
                double dz = client.player.getZ() - e.getZ();
                // Vertical offset from the player's eyes to a point at 90% of the scaled model
                // height.
                double dy = client.player.getEyeY()
                        - (e.getY() + i.g.hauteur * i.echelle * 0.9);
                float cible0 = 0, cibleP = 0;
                // Bearing to the player relative to the entity's yaw. The next line wraps it into
                // [-180, 180); for example, 270 becomes -90 and -190 becomes 170.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz)) - e.getYRot();
                yaw = ((yaw % 360) + 540) % 360 - 180;
                // A player more than 100° off to the side gives a target of 0 (look ahead);
                // otherwise yaw is clamped to ±70, and pitch to ±40 below.
                if (Math.abs(yaw) < 100) cible0 = Math.max(-70, Math.min(70, yaw));
                cibleP = Math.max(-40, Math.min(40,
                        (float) Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)))));

                // réglages du modèle : amplitude des saccades et force du suivi
                float saccades = i.g.saccades, suivi = i.g.suivi;
                // Countdown to the next fixation. The interval is 4 + nextInt(4 + 18·saccades), so
                // saccades 0.5 gives 4 to 16 ticks; at or below 0.05 the interval is 1.
                boolean fixation = --i.prochaineSaccade <= 0;
                if (fixation) i.prochaineSaccade = saccades > 0.05f
                        ? 4 + i.hasard.nextInt(Math.max(1, (int) (4 + 18 * saccades))) : 1;
                for (int k = 0; k < i.tetes.length; k++) {
                    // décalage alterné pour les têtes secondaires, aucun pour la première
                    float sign = k == 0 ? 0 : (k % 2 == 0 ? -1 : 1) * (8f + 6f * k);
                    // le suivi répond par « fixations » : l'angle cible ne bouge qu'à chaque pose,
                    // et l'animation approche jusque-là, sans le tremblement à chaque tick
                    if (fixation || saccades <= 0.05f) {
                        // The target is scaled by suivi, plus Gaussian jitter proportional to
                        // saccades. It is recomputed every tick when saccades are negligible.
                        i.cYaw[k] = (cible0 + sign) * suivi + (float) i.hasard.nextGaussian() * 6f * saccades;
                        i.cPitch[k] = cibleP * suivi + (float) i.hasard.nextGaussian() * 4f * saccades;
                    }
                    // facteur de lissage vers l'angle cible
                    float lis = saccades > 0.05f ? (fixation ? 0.75f : 0.55f)
                            : (0.25f - 0.04f * Math.min(4, k));
                    i.tYaw[k] += (i.cYaw[k] - i.tYaw[k]) * lis;
                    i.tPitch[k] += (i.cPitch[k] - i.tPitch[k]) * lis;
                }
                // The first head's smoothed angles are exposed as the instance's overall head
                // angles.
                i.teteYaw = i.tYaw[0];
                i.tetePitch = i.tPitch[0];
            }

            // souffles à intervalles irréguliers quand la bête se tient coite
            if (!i.sonSouffle.isEmpty() && i.vitesse < 0.35 && i.forcee == null
                    && --i.prochainSouffle <= 0) {
                i.prochainSouffle = 70 + i.hasard.nextInt(60);
                Sons.jouer(i.sonSouffle, e.getX(), e.getY() + i.g.hauteur * i.echelle * 0.8, e.getZ(),
                        0.9f, 0.9f + 0.2f * i.hasard.nextFloat(), 1);
            }
        }
    }

    /**
     * Called per frame; delta is the fraction of a tick elapsed since the last tick.
     */
    public void dessiner(SubmitNodeCollector cmd, PoseStack pose,
                         double camX, double camY, double camZ, float delta) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || instances.isEmpty() || masque) return;
        for (var i : instances.values()) {
            var e = client.level.getEntity(i.entite);
            if (e == null) continue;
            // Interpolates between the previous and current tick positions so motion is smooth
            // between ticks.
            double x = e.xo + (e.getX() - e.xo) * delta;
            double y = e.yo + (e.getY() - e.yo) * delta;
            double z = e.zo + (e.getZ() - e.zo) * delta;
            // Skips models more than 128 blocks from the camera horizontally; height is not
            // checked.
            if ((x - camX) * (x - camX) + (z - camZ) * (z - camZ) > 128 * 128) continue;
            float corps = e instanceof LivingEntity l
                    ? l.yBodyRotO + (l.yBodyRot - l.yBodyRotO) * delta
                    : e.getYRot(delta);
            // Must run before the submissions so pos/nor hold this frame's pose.
            poser(i, delta);
            // Light is sampled at 60% of the scaled model height rather than at the feet.
            int lum = LightCoordsUtil.getLightCoords(client.level,
                    BlockPos.containing(x, y + i.g.hauteur * i.echelle * 0.6, z));
            // Uses the hurt overlay while a living entity's hurtTime is positive.
            int recouv = e instanceof LivingEntity v && v.hurtTime > 0
                    ? OverlayTexture.pack(OverlayTexture.u(0), OverlayTexture.v(true))
                    : OverlayTexture.NO_OVERLAY;

            pose.pushPose();
            pose.translate((float) (x - camX), (float) (y - camY), (float) (z - camZ));
            // The body yaw is negated to turn the model around Y to face the entity's heading.
            pose.rotate(new Quaternionf().rotationY((float) Math.toRadians(-corps)));
            pose.scale(i.echelle, i.echelle, i.echelle);
            cmd.submitCustomGeometry(pose, RenderTypes.entityCutout(i.tex),
                    (p, buf) -> sommets(i, p, buf, lum, recouv, 0xFFFFFFFF));
            // yeux brillants : calque distinct rendu pleine luminosité
            if (i.yeux != null)
                cmd.submitCustomGeometry(pose, RenderTypes.eyes(i.yeux),
                        (p, buf) -> sommets(i, p, buf, 0x00F000F0,
                                OverlayTexture.NO_OVERLAY,
                                0xFFFFFFFF));
            pose.popPose();
        }
    }

    /** Échantillonne les pistes (fondus de blend croisé), résout les globales puis la peau. */
    private void poser(Instance i, float delta) {
        // Samples the primary clip, blends the fade and forced clips, adds head tracking, resolves
        // global matrices, then skins every vertex.
        var g = i.g;
        int n = g.noeuds.size();
        // temps fractionnaires entre ticks pour une interpolation fluide à la fréquence d'images
        float dt = delta / 20f;
        g.echantillonner(i.auto, i.auto == null ? 0
                : (i.tAuto + dt * i.rapportMarche) % Math.max(0.05f, i.auto.duree), i.T, i.R, i.S);
        // Blends toward the old clip with weight 1 − fondu; for example, fondu 0.4 keeps 60% of
        // the old pose.
        if (i.fondu < 1f && i.autoPrec != null) {
            g.echantillonner(i.autoPrec, (i.tAutoPrec + dt) % Math.max(0.05f, i.autoPrec.duree),
                    i.T2, i.R2, i.S2);
            melanger(i, 1f - i.fondu);
        }
        if (i.poidsForce > 0 && i.forcee != null) {
            // Forced time is clamped to the duration, not wrapped, and blended after the fade so
            // it applies on top of the combined pose.
            g.echantillonner(i.forcee, Math.min(i.forcee.duree, i.tForcee + dt * i.vitForcee),
                    i.T2, i.R2, i.S2);
            melanger(i, i.poidsForce);
        }
        // suivi du regard : rotation ajoutée aux os de tête, atténuée par l'animation forcée
        if (i.poidsForce < 0.5f) {
            // Weight 0 gives full tracking, 0.25 gives half, and 0.5 or more gives none.
            float facteur = 1f - i.poidsForce * 2f;
            for (int k = 0; k < i.tetes.length; k++) {
                var q = new Quaternionf().rotationY((float) Math.toRadians(i.tYaw[k] * facteur))
                        .rotateX((float) Math.toRadians(-i.tPitch[k] * facteur));
                // prémultiplie la rotation locale du nœud de tête
                i.R[i.tetes[k]].premul(q);
            }
        }
        // Each joint matrix is the global matrix of its node times its inverse bind matrix.
        g.globales(i.T, i.R, i.S, i.G);
        for (int k = 0; k < g.peau.length; k++)
            i.J[k].set(i.G[g.peau[k]]).mul(g.inverses[k]);

        var p = new Vector3f();
        var n2 = new Vector3f();
        var pp = new Vector3f();
        var nn = new Vector3f();
        // Linear blend skinning with up to four weights per vertex. A vertex whose weights are all
        // zero ends at the origin with a zero normal.
        for (int v = 0; v < g.nbSommets; v++) {
            pp.zero();
            nn.zero();
            for (int k = 0; k < 4; k++) {
                float w = g.poids[v * 4 + k];
                if (w <= 0) continue;
                // With no skin, an identity matrix is used; a joint index past the end is clamped
                // to the last joint.
                var m = g.peau.length == 0 ? new Matrix4f()
                        : i.J[Math.min(g.peau.length - 1, g.articulations[v * 4 + k])];
                m.transformPosition(g.positions[v * 3], g.positions[v * 3 + 1], g.positions[v * 3 + 2], p);
                pp.fma(w, p);
                m.transformDirection(g.normales[v * 3], g.normales[v * 3 + 1], g.normales[v * 3 + 2], n2);
                nn.fma(w, n2);
            }
            i.pos[v * 3] = pp.x; i.pos[v * 3 + 1] = pp.y; i.pos[v * 3 + 2] = pp.z;
            // Normalises only when the blended normal is not near zero, which avoids dividing by
            // zero.
            if (nn.lengthSquared() > 1e-8f) nn.normalize();
            i.nor[v * 3] = nn.x; i.nor[v * 3 + 1] = nn.y; i.nor[v * 3 + 2] = nn.z;
        }
    }

    /**
     * Moves each node toward the second sample by w: w = 0 keeps the primary pose and w = 1 takes
     * the second.
     */
    private static void melanger(Instance i, float w) {
        for (int k = 0; k < i.T.length; k++) {
            i.T[k].lerp(i.T2[k], w);
            i.S[k].lerp(i.S2[k], w);
            i.R[k].slerp(i.R2[k], w);
        }
    }

    /** Émet chaque triangle comme un quad dégénéré (troisième sommet répété). */
    private static void sommets(Instance i, PoseStack.Pose p, VertexConsumer buf,
                                int lum, int recouv, int argb) {
        var g = i.g;
        var v = new Vector3f();
        var nn = new Vector3f();
        int[] idx = g.indices;
        // Reads pos/nor as left by the last poser call. Indices that do not complete a triangle
        // are ignored; within a triangle, c = 3 repeats corner 2 through min(c, 2).
        for (int t = 0; t + 2 < idx.length; t += 3) {
            for (int c = 0; c < 4; c++) {
                int src = idx[t + Math.min(c, 2)];
                p.pose().transformPosition(i.pos[src * 3], i.pos[src * 3 + 1], i.pos[src * 3 + 2], v);
                p.transformNormal(i.nor[src * 3], i.nor[src * 3 + 1], i.nor[src * 3 + 2], nn);
                buf.addVertex(v.x, v.y, v.z, argb, g.uv[src * 2], g.uv[src * 2 + 1],
                        recouv, lum, nn.x, nn.y, nn.z);
            }
        }
    }
}
