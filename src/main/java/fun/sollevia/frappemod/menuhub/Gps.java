/*
 * Client-side guidance toward one target at a time, either fixed coordinates or a friend
 * identified by UUID, all held in static fields. suivre stores the target and computes a route,
 * and tick runs each game tick to follow the friend, detect arrival and decide when to recompute
 * through recalculer. dessinerMonde runs each frame: through avancerImage it updates prog, progVu
 * and horsTrace, which tick then reads, and it submits ground chevrons, a rotating beam and rings.
 * dessinerHud reads progVu and the smoothed heading capVu to draw a banner and an on-screen marker
 * or edge arrow. recalculer and suivre's immediate computation both read mc.player, so they only
 * run once a player exists.
 */
package fun.sollevia.frappemod.menuhub;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Guidage GPS jusqu'à un waypoint ou un ami : trajet au sol dans le monde, bandeau et
 * flèche dans le HUD.
 */
final class Gps {
    /**
     * Only static members are used; no instance is ever made.
     */
    private Gps() {}

    /* le monde */
    static final Identifier CHEVRON = Identifier.fromNamespaceAndPath("minaxmenu", "textures/monde/chevron.png");
    /**
     * soumettre selects CHEVRON, ANNEAU and FAISCEAU by the type code 0, 1 or 2 stored at index 17
     * of each quad.
     */
    static final Identifier ANNEAU = Identifier.fromNamespaceAndPath("minaxmenu", "textures/monde/anneau.png");
    static final Identifier FAISCEAU = Identifier.fromNamespaceAndPath("minaxmenu", "textures/monde/faisceau.png");
    /**
     * additif fills this lazily, so each texture gets one RenderType that is reused on every
     * frame.
     */
    private static final Map<Identifier, RenderType> TYPES = new HashMap<>();

    /* l'état */
    static String nom;
    /**
     * A non-null value switches to friend mode: arrival never ends guidance, the target follows
     * the friend, and blue replaces amber.
     */
    static String ami;                 // UUID si l'on suit un joueur
    /**
     * Target coordinates, overwritten by position() from server messages and by tick whenever the
     * friend is loaded nearby.
     */
    static double tx, ty, tz;
    static boolean actif;
    static Chemin.Trace trace;         // le trajet courant
    static Chemin.Trace ancien;        // l'ancien trajet, évanoui pendant le réacheminement
    /**
     * Time in ms when a trace replaced another; dessinerMonde fades the old trace out over 350 ms
     * from this moment.
     */
    private static long changeDepuis;
    /**
     * prog can jump when the projection moves; progVu eases toward it, and distance() and the HUD
     * read progVu, not prog.
     */
    static float prog;                 // progression de vérité, en m le long de la trace
    static float progVu;               // progression DESSINÉE, lissée à chaque image
    /**
     * Seconds spent more than 4.5 m from the trace; it resets on return or on recompute, and tick
     * recomputes once it passes 0.6 s.
     */
    private static float horsTrace;    // durée cumulée passée hors du couloir
    private static long derniere;      // horodatage du dessin du monde
    /**
     * The world pass and the HUD pass each keep their own timestamp, so each computes its own dt;
     * 0 means first frame and gives 16 ms.
     */
    private static long derniereHud;   // horodatage du dessin du HUD
    /**
     * Time in ms of the last recompute; tick's three triggers wait 800, 1000 or 1500 ms after it.
     */
    private static long recalculDepuis;
    /**
     * Counts drawing errors passed to erreur.
     */
    private static int erreurs;
    /**
     * Time in ms when a followed friend first came within 3 m, or 0; the "friend reached" notice
     * is shown only on the 0-to-set transition.
     */
    private static long arriveDepuis;
    /**
     * NaN marks the first HUD frame, so the arrow snaps to the heading instead of swinging in from
     * an old value.
     */
    private static float capVu = Float.NaN;  // cap lissé de l'indicateur de direction, en °
    /**
     * Compared with tx, tz to see whether the friend has moved more than 4 m since the route was
     * computed.
     */
    private static double butX, butZ;  // cible au dernier calcul — pour voir l'ami bouger

    /** Points du trajet (un sur quatre, plus le dernier). */
    static List<double[]> route = List.of();

    /** Nombre d'images où la progression dessinée a reculé. */
    static int reculsVus;
    /** Plus grand écart de progression dessinée d'une image à l'autre. */
    static float sautMax;

    /**
     * Chevrons sit every 1.6 m along the trace, measured as arc length and not in a straight line.
     */
    static final float PAS = 1.6F;   // espacement des chevrons sur le CHEMIN
    static final float VUE = 42.0F;

    static void suivre(String n, double x, double y, double z, String amiUuid) {
        // A null or blank name becomes "?", and a 55-character name keeps only its first 40
        // characters.
        nom = n == null || n.isBlank() ? "?" : (n.length() > 40 ? n.substring(0, 40) : n);
        tx = x; ty = y; tz = z;
        ami = amiUuid;
        actif = true;
        trace = null;
        ancien = null;
        // The old trace and its progress no longer apply to the new target, so both are cleared
        // before any recompute.
        progVu = prog = 0;
        // Reset so the HUD arrow takes the new heading at once.
        capVu = Float.NaN;
        Minecraft mc = Minecraft.getInstance();
        // recalculer reads the player's position; without a player, tick recomputes later because
        // trace is null.
        if (mc.player != null) recalculer(mc);
        // abonnement à la position de l'ami
        if (ami != null) MenuHub.envoyer("amis;suivre;" + ami);
        MenuHub.annoncer(Theme.tr("gps.debut", nom), Theme.OR);
    }

    /**
     * The unsubscribe message is sent only when guidance was active on a friend, so it is checked
     * before ami is cleared.
     */
    static void arreter(boolean annoncer) {
        if (actif && ami != null) MenuHub.envoyer("amis;stop");
        actif = false;
        ami = null;
        trace = null;
        ancien = null;
        // prog and progVu are not reset here; suivre and recalculer reset them.
        route = List.of();
        if (annoncer) MenuHub.annoncer(Theme.tr("gps.fin"), Theme.ATTENUE);
    }

    static boolean suit(double x, double z) {
        // Only x and z are compared, each within 0.6: a target at (10.5, 64, -3.2) matches (10.9,
        // -3.0) at any height.
        return actif && Math.abs(tx - x) < 0.6 && Math.abs(tz - z) < 0.6;
    }

    static boolean suitAmi(String uuid) {
        // A null uuid never matches, even while ami is null.
        return actif && uuid != null && uuid.equals(ami);
    }

    /** {@code UUID;x;y;z} — un ami a bougé : on tient la cible à jour. */
    static void position(String body) {
        // For example "uuid;10.5;64;-3" sets the target to (10.5, 64, -3) when uuid is the
        // followed friend; messages about anyone else are ignored.
        String[] p = body.split(";");
        if (actif && ami != null && p.length >= 4 && p[0].equals(ami)) {
            try {
                // If a later number fails to parse, the values already assigned stay and the rest
                // keep their old values.
                tx = Double.parseDouble(p[1]);
                ty = Double.parseDouble(p[2]);
                tz = Double.parseDouble(p[3]);
            } catch (NumberFormatException ignoree) {
            }
        }
    }

    /** La liste d'amis vient d'arriver : si l'ami suivi a quitté, on s'arrête. */
    static void amisMisAJour() {
        if (!actif || ami == null) return;
        // If the friend is no longer found or a.ici() is false, guidance stops with the "friend
        // left" notice, not the usual end notice.
        Donnees.Ami a = MenuHub.D.ami(ami);
        if (a == null || !a.ici()) {
            MenuHub.annoncer(Theme.tr("gps.amiParti", nom), Theme.ATTENUE);
            arreter(false);
        }
    }

    /** Distance restante en m, le long du trajet s'il existe, sinon à vol d'oiseau. */
    static double distance(Minecraft mc) {
        if (mc.player == null) return 0;
        // Along the route the value is length minus drawn progress: length 120 and progVu 35 give
        // 85; with no trace it is the horizontal straight-line distance.
        if (trace != null) return Math.max(0, trace.longueur - progVu);
        return Math.hypot(tx - mc.player.getX(), tz - mc.player.getZ());
    }

    /* le calcul et la cadence */

    static void tick(Minecraft mc) {
        if (!actif) {
            // Chemin.avancer runs on every tick even while idle, with 2500 when MenuHub.ici holds
            // and 0 otherwise.
            Chemin.avancer(mc, MenuHub.ici(mc) ? 2500 : 0);
            return;
        }
        // When MenuHub.ici no longer holds, guidance ends without a notice.
        if (!MenuHub.ici(mc)) {
            arreter(false);
            return;
        }
        Chemin.avancer(mc, 2500);

        // A friend loaded in this level gives an exact position that overrides the last one the
        // server sent; otherwise position() keeps the target current.
        if (ami != null) {
            for (AbstractClientPlayer p : mc.level.players()) {
                if (p.getUUID().toString().equals(ami)) {
                    tx = p.getX();
                    ty = p.getY();
                    tz = p.getZ();
                }
            }
        }
        double reste = distance(mc);
        double aPlat = Math.hypot(tx - mc.player.getX(), tz - mc.player.getZ());

        // arrivée : au bout du chemin ou tout près à plat, et à moins de 5 blocs de hauteur
        boolean arrive = ami == null
                && (reste < 3.5 || aPlat < 2.5)
                && Math.abs(ty - mc.player.getY()) < 5;
        // Only a waypoint can be reached: with 3.0 m left on the route and 2 blocks of height
        // difference, guidance ends with a sound; in friend mode the second check below applies
        // instead.
        if (arrive) {
            MenuHub.annoncer(Theme.tr("gps.arrive", nom), Theme.CYAN);
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.4F, 0.4F));
            arreter(false);
            return;
        }
        // Moving beyond 3 m resets arriveDepuis, so coming back near the friend shows the notice
        // again.
        if (ami != null && aPlat < 3) {
            if (arriveDepuis == 0) {
                arriveDepuis = System.currentTimeMillis();
                MenuHub.annoncer(Theme.tr("gps.amiAtteint", nom), Theme.CYAN);
            }
        } else arriveDepuis = 0;

        long nanoActuelle = System.currentTimeMillis();
        // Three triggers: the friend has moved over 4 m and 1 s has passed, the player has been
        // off the trace over 0.6 s and 0.8 s has passed, or there is no trace and 1.5 s has
        // passed. For example, a friend 5 m from butX/butZ with the last compute 1.2 s ago forces
        // a recompute.
        boolean recalc =
                // l'ami s'est vraiment déplacé
                (ami != null && Math.hypot(tx - butX, tz - butZ) > 4
                        && nanoActuelle - recalculDepuis > 1000)
                        // hors du tracé : on repart
                        || (horsTrace > 0.6F && nanoActuelle - recalculDepuis > 800)
                        || (trace == null && nanoActuelle - recalculDepuis > 1500);
        if (recalc) recalculer(mc);
    }

    /** Recalcule le trajet depuis la position du joueur. */
    static void recalculer(Minecraft mc) {
        double sx = mc.player.getX(), sy = mc.player.getY(), sz = mc.player.getZ();
        Chemin.Trace neuve = null;
        // Any RuntimeException from the path search is logged and handled like a missing path.
        try {
            neuve = Chemin.calculer(mc, sx, sy, sz, tx, ty, tz);
        } catch (RuntimeException e) {
            MenuHub.LOG.warn("[sollevia-menu] chemin : {}", e.toString());
        }
        // à défaut de chemin, une ligne droite
        if (neuve == null || neuve.n() < 2) neuve = Chemin.droit(sx, sy, sz, tx, ty, tz);

        // The outgoing trace is kept only to fade it out; on the first computation there is
        // nothing to fade.
        if (trace != null) {
            ancien = trace;
            changeDepuis = System.currentTimeMillis();
        }
        trace = neuve;
        // The new trace starts from the player's current position, so both progress values restart
        // at 0.
        progVu = 0;
        prog = 0;
        horsTrace = 0;
        butX = tx;
        butZ = tz;
        recalculDepuis = System.currentTimeMillis();
        // route keeps every fourth point plus the last: with 10 points it gets indices 0, 4, 8, 9;
        // with 9 points, index 8 appears twice.
        List<double[]> coins = new ArrayList<>();
        for (int i = 0; i < neuve.n(); i += 4) {
            coins.add(new double[]{neuve.x[i], neuve.y[i], neuve.z[i]});
        }
        coins.add(new double[]{neuve.x[neuve.n() - 1], neuve.y[neuve.n() - 1], neuve.z[neuve.n() - 1]});
        route = coins;
    }

    /* Le déroulement à chaque image : la progression dessinée suit, lissée, la progression */
    /* projetée du joueur sur la trace.                                                       */

    private static void avancerImage(Minecraft mc, float partial) {
        long nanoActuelle = System.nanoTime();
        // dt is capped at 0.1 s so a stall does not make progress jump; the timestamp is updated
        // before the early return, so gaps without a trace are not counted later.
        float dt = derniere == 0 ? 0.016F : Math.min(0.1F, (nanoActuelle - derniere) / 1e9F);

        derniere = nanoActuelle;
        if (trace == null || mc.player == null) return;
        LocalPlayer me = mc.player;
        double px = me.xo + (me.getX() - me.xo) * partial;
        // The player's position is interpolated with the partial tick; pr[0] is then the distance
        // along the trace and pr[1] the distance from it, searched only from 8 m behind prog to 24
        // m ahead.
        double pz = me.zo + (me.getZ() - me.zo) * partial;
        // projection du joueur sur la trace, autour de la progression courante
        float[] pr = trace.projeter(px, pz, prog - 8, prog + 24);
        // à plus de 4,5 m du tracé, le temps hors trace s'accumule
        if (pr[1] > 4.5F) horsTrace += dt;
        else horsTrace = 0;
        // la progression n'avance que vers l'avant, sauf recul de plus de 2 m
        if (pr[0] > prog || prog - pr[0] > 2) prog = pr[0];
        // la métrique se mesure sur CE champ (voir « progVu »)
        float avant = progVu;
        // progVu goes through Theme.vers with prog, dt and 0.08. Beforehand, with prog at 20, a
        // projection at 19 leaves prog alone, but one at 17.5 is more than 2 m back and sets it.
        progVu = Theme.vers(progVu, prog, dt, 0.08F);
        // Any backward step over 0.01 m is counted, and the largest per-frame change is kept in
        // sautMax.
        if (progVu < avant - 0.01F) reculsVus++;
        sautMax = Math.max(sautMax, Math.abs(progVu - avant));
        Essai.image(mc, dt);
    }

    /* Le monde. */

    /** Type de rendu additif, un par texture, mis en cache. */
    private static RenderType additif(Identifier texture) {
        // The zero arguments are the texture offsets passed to energySwirl; computeIfAbsent builds
        // each type once.
        return TYPES.computeIfAbsent(texture, t -> RenderTypes.energySwirl(t, 0, 0));
    }

    static void erreur(Throwable e) {
        // Only the first error is logged with its stack trace; the 21st stops guidance.
        if (erreurs++ == 0) {
            MenuHub.LOG.error("[sollevia-menu] dessin du guidage : ", e);
        }
        if (erreurs > 20) arreter(false);
    }

    static void dessinerMonde(SubmitNodeCollector collector, PoseStack pose, CameraRenderState cameraState) {
        Minecraft mc = Minecraft.getInstance();
        if (!actif || mc.player == null || trace == null) return;
        // Progress advances only in this pass, so it moves only while the world is being drawn.
        avancerImage(mc, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        Vec3 cam = cameraState.pos;
        double cx = cam.x, cy = cam.y, cz = cam.z;
        // Animation clock in seconds that wraps every 1000 s; scrolling, rotation and ring waves
        // all derive from it.
        float t = (System.currentTimeMillis() % 1_000_000L) / 1000F;

        // toute la géométrie, en coordonnées relatives à la caméra
        List<float[]> cubes = new ArrayList<>();

        // Map view draws no chevrons and uses a fixed beam size.
        boolean carte = VueMenu.carte();

        // pas de chevrons sur la carte
        if (MenuHub.guideSol && !carte) {
            // pendant un réacheminement, l'ANCIEN trajet s'évanouit tandis que le nouveau
            // s'installe
            long nanoActuelle = System.currentTimeMillis();
            // Fade runs from 0 to 1 over 350 ms: 175 ms after a reroute the new chevrons are at
            // 0.5 strength and the old ones at 0.5; at 1 the old trace is dropped.
            float fondu = ancien == null ? 1 : Theme.borne((nanoActuelle - changeDepuis) / 350F);
            if (ancien != null && fondu >= 1) ancien = null;
            chevrons(cubes, trace, progVu, t, fondu, cx, cy, cz);
            if (ancien != null) {
                // The old trace has no progress of its own, so the player is projected onto its
                // whole length, without the partial-tick interpolation.
                float[] pa = ancien.projeter(mc.player.getX(), mc.player.getZ(), 0, ancien.longueur);
                chevrons(cubes, ancien, pa[0], t, 1 - fondu, cx, cy, cz);
            }
        }

        // anneau de sol à la destination + faisceau vertical
        float solY = trace.a(trace.longueur)[1] + 0.05F;
        // Height comes from the end of the trace plus 0.05 m, while x and z come from the target
        // itself.
        float deX = (float) (tx - cx), deY = (float) (solY - cy), deZ = (float) (tz - cz);
        double plat = Math.hypot(deX, deZ);
        // At 40 m horizontal the beam is 30 m tall and 1.0 m wide; height caps at 48 from 76 m,
        // width is at least 0.5 and at most 2.2.
        float haut = (float) Math.min(48, 10 + plat * 0.5);

        // largeur du faisceau selon la distance, de 0,5 à 2,2 m
        float rayon = (float) Math.max(0.5, Math.min(2.2, plat / 40));
        if (carte) {
            // sur la carte, taille fixe
            haut = 14;
            rayon = 1.2F;
        }
        // Blue in friend mode and amber for a waypoint, as in the HUD.
        int couleur = ami != null ? 0x5AB4E5 : 0xFFB547;

        // deux plans croisés tournant autour de l'axe
        for (int k = 0; k < 2; k++) {
            // The two planes stand 90° apart and turn at 0.3 rad per second.
            float ang = (float) (k * Math.PI / 2 + t * 0.3);
            float nx = (float) Math.cos(ang) * rayon / 2, nz = (float) Math.sin(ang) * rayon / 2;
            // The second quad lists the same corners in the reverse order, so each plane is
            // submitted with both windings.
            cubes.add(new float[]{
                    deX - nx, deY, deZ - nz,
                    deX + nx, deY, deZ + nz,
                    deX + nx, deY + haut, deZ + nz,
                    deX - nx, deY + haut, deZ - nz,
                    0, 1, 1, 0, Float.intBitsToFloat(fois(couleur, 0.45F)), 2});
            cubes.add(new float[]{
                    deX + nx, deY, deZ + nz,
                    deX - nx, deY, deZ - nz,
                    deX - nx, deY + haut, deZ - nz,
                    deX + nx, deY + haut, deZ + nz,
                    0, 1, 1, 0, Float.intBitsToFloat(fois(couleur, 0.45F)), 2});
        }
        // l'anneau au sol s'élargit et s'efface en boucle — par vagues, comme un radar
        float vague = t * 0.8F % 1;
        // The wave is the fraction of t × 0.8: at t = 2.0 it is 0.6, giving a radius of 2.52 and
        // brightness 0.36, so the ring grows and fades.
        anneau(cubes, deX, deY + 0.03F, deZ, 1.2F + vague * 2.2F, fois(couleur, 0.9F * (1 - vague)));
        // A fixed inner ring sits under the expanding wave.
        anneau(cubes, deX, deY + 0.03F, deZ, 1.1F, fois(couleur, 0.7F));

        if (cubes.isEmpty()) return;
        soumettre(collector, pose, cubes);
    }

    /**
     * Des chevrons posés AU SOL qui défilent le long du trajet, jusqu'à 42 m devant.
     * Le cap de chaque chevron est lissé sur ±0,6 m du trajet.
     */
    private static void chevrons(List<float[]> out, Chemin.Trace ref, float depuis, float t, float force, double cx, double cy, double cz) {
        if (force <= 0.01F) return;
        // The offset slides forward 2.4 m per second and wraps at PAS, so chevrons appear to flow
        // without ever being more than 1.6 m apart.
        float decalage = (t * 2.4F) % PAS;
        float mini = depuis + 1;
        float maxi = Math.min(ref.longueur - 0.6F, depuis + 42);
        // The first index is the first spot past depuis + 1: with depuis 10 and offset 0.4, i =
        // ceil(10.6 / 1.6) = 7, giving 11.6 m; the loop ends at 42 m ahead or 0.6 m before the
        // end.
        for (int i = (int) Math.ceil((mini - decalage) / PAS); i * PAS + decalage <= maxi; i++) {
            float mesure = i * PAS + decalage;
            if (mesure < 0) continue;
            float[] p = ref.a(mesure);
            float das = mesure - depuis;
            // Chevrons fade in from 1 to 3 m ahead, fade out over the last 10 m of the 42 m window
            // and over the last 2.5 m of the trace. At 2 m or 37 m ahead the factor is 0.5, so
            // alpha is 0.475 × force.
            float alpha = Math.min(Math.min(1, Math.min((das - 1) / 2, (42 - das) / 10)), (ref.longueur - mesure) / 2.5F) * 0.95F * force;
            if (alpha <= 0.02F) continue;
            // Lifted 0.06 m above the path so it draws above the ground surface.
            chevron(out, (float) (p[0] - cx), (float) (p[1] + 0.06 - cy), (float) (p[2] - cz),
                    capLisse(ref, mesure), 0.85F, alpha);
        }
    }

    /** Cap du trajet autour de {@code mesure}, mesuré entre mesure-0,6 et mesure+0,6. */
    private static float capLisse(Chemin.Trace ref, float mesure) {
        float[] avant = ref.a(mesure - 0.6F);
        float[] apres = ref.a(mesure + 0.6F);
        // Angle in radians in the x–z plane, from the point 0.6 m behind to the point 0.6 m ahead,
        // so a single kink in the path does not snap the chevron.
        return (float) Math.atan2(apres[2] - avant[2], apres[0] - avant[0]);
    }

    /** RGB multiplié par un facteur borné à [0, 1] ; l'alpha est perdu. */
    private static int fois(int rgb, float facteur) {
        // Channels are rounded, not truncated: 0xFFB547 × 0.5 gives 0x805B24; the result carries
        // no alpha, and soumettre sets it to 255.
        float f = Math.max(0, Math.min(1, facteur));
        int r = Math.round(((rgb >> 16) & 0xFF) * f);
        int v = Math.round(((rgb >> 8) & 0xFF) * f);
        int b = Math.round((rgb & 0xFF) * f);
        return (r << 16) | (v << 8) | b;
    }

    private static void chevron(List<float[]> out, float cx, float y, float cz, float ang, float taille, float alpha) {
        // The quad is a square of side taille, turned by ang around its center, with local corners
        // (-d,-d), (d,-d), (d,d), (-d,d), where d is half the size.
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        float demi = taille / 2;
        // quad horizontal orienté
        float[] coins = {
                cx - c * demi + s * demi, cz - s * demi - c * demi,
                cx + c * demi + s * demi, cz + s * demi - c * demi,
                cx + c * demi - s * demi, cz + s * demi + c * demi,
                cx - c * demi - s * demi, cz - s * demi + c * demi};
        // The colour is always 0xFFC35A scaled by alpha, so a chevron fades by getting darker.
        out.add(new float[]{
                coins[0], y, coins[1],
                coins[2], y, coins[3],
                coins[4], y, coins[5],
                coins[6], y, coins[7],
                0, 0, 1, 1, Float.intBitsToFloat(fois(0xFFC35A, alpha)), 0});
    }

    private static void anneau(List<float[]> out, float cx, float y, float cz, float rayon, int argb) {
        // A square of side 2 × rayon centered on (cx, cz) with the ANNEAU texture; the alpha byte
        // of argb is not used once drawn.
        float r = rayon;
        out.add(new float[]{
                cx - r, y, cz - r, cx + r, y, cz - r, cx + r, y, cz + r, cx - r, y, cz + r,
                0, 0, 1, 1, Float.intBitsToFloat(argb), 1});
    }

    /** Soumet la géométrie, un appel par texture (index 17 de chaque quad). */
    private static void soumettre(SubmitNodeCollector col, PoseStack pose, List<float[]> cubes) {
        // Each quad is 18 floats: the x, y, z of its four corners relative to the camera at 0–11,
        // the RGB bits at 16 and the texture type at 17. One custom geometry submission is made
        // per type that has quads.
        Identifier[] textures = {CHEVRON, ANNEAU, FAISCEAU};
        for (int k = 0; k < 3; k++) {
            final int type = k;
            List<float[]> duType = new ArrayList<>();
            for (float[] c : cubes) if ((int) c[17] == type) duType.add(c);
            if (duType.isEmpty()) continue;
            // type is copied into a final local because the lambda reads it.
            col.submitCustomGeometry(pose, additif(textures[k]), (p, buffer) -> {
                Vector3f v = new Vector3f();
                for (float[] q : duType) {
                    // couleur RGB rangée dans le float, alpha forcé à 255
                    int argb = 0xff000000 | Float.floatToRawIntBits(q[16]);
                    for (int sommet = 0; sommet < 4; sommet++) {
                        p.pose().transformPosition(q[sommet * 3], q[sommet * 3 + 1], q[sommet * 3 + 2], v);
                        float u, vv;
                        // Texture coordinates are set per type, so each texture meets its quad in
                        // a fixed orientation; for the beam v is 1 at the two bottom corners.
                        if (type == 2) {
                            // faisceau
                            u = (sommet == 0 || sommet == 3) ? 0 : 1;
                            vv = sommet < 2 ? 1 : 0;
                        } else if (type == 0) {
                            // chevron
                            u = sommet >= 2 ? 1 : 0;
                            vv = (sommet == 1 || sommet == 2) ? 1 : 0;
                        } else {
                            u = (sommet == 1 || sommet == 2) ? 1 : 0;
                            vv = sommet >= 2 ? 1 : 0;
                        }
                        // 0xF000F0 is the full-bright packed light value, so the overlay ignores
                        // world lighting; the normal points straight up.
                        buffer.addVertex(v.x, v.y, v.z, argb, u, vv, OverlayTexture.NO_OVERLAY, 0xF000F0, 0, 1, 0);
                    }
                }
            });
        }
    }

    /* Le HUD. */

    /**
     * Projette un point du monde vers l'écran (coordonnées GUI) : {x, y, 1 devant ou -1
     * derrière, w} — {@code null} si la caméra n'est pas prête.
     */
    static float[] projeter(Minecraft mc, double wx, double wy, double wz) {
        Camera cam = mc.gameRenderer.mainCamera();
        // The camera can be uninitialized, for instance before the first frame, and callers must
        // then handle null.
        if (!cam.isInitialized()) return null;
        Vec3 o = cam.position();
        Matrix4f m = cam.getViewRotationProjectionMatrix(new Matrix4f());
        Vector4f v = new Vector4f((float) (wx - o.x), (float) (wy - o.y), (float) (wz - o.z), 1);
        m.transform(v);
        float w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        // When w is at most 0.05 the point is at or behind the camera plane; x is mirrored, both
        // axes are pushed about 10000 units out so it is always off screen, and the flag is -1.
        if (v.w <= 0.05F) return new float[]{-v.x / Math.abs(v.w) * 10000, v.y / Math.abs(v.w) * 10000, -1, v.w};
        // Clip space to GUI pixels with y flipped: v = (0.2, -0.1, _, 2) on a 480×270 GUI gives
        // (264, 141.75).
        return new float[]{(v.x / v.w * 0.5F + 0.5F) * w, (0.5F - v.y / v.w * 0.5F) * h, 1, v.w};
    }

    /** Le prochain virage du trajet : sa distance depuis la position DESSINÉE, et son côté. */
    static float[] prochainVirage() {
        if (trace == null) return null;
        for (float[] c : trace.coins) {
            // The first corner more than 0.5 m past the drawn progress wins: with corners at 12
            // and 30 and progVu 11.8, it returns 18.2 m and the side of the corner at 30.
            if (c[0] > progVu + 0.5F) {
                return new float[]{c[0] - progVu, c[1]};
            }
        }
        return null;
    }

    static String metres(double dist) {
        // Locale.ROOT keeps the decimal point: 1234 gives "1.2 km", and 999.6 rounds to "1000 m".
        if (dist >= 1000) return String.format(Locale.ROOT, "%.1f km", dist / 1000);
        return Math.round(dist) + " m";
    }

    /**
     * Bandeau GPS en haut de l'écran, puis repère sur la cible ou flèche au bord. Le cap de
     * la flèche est lissé à chaque image, par le plus court arc.
     */
    static void dessinerHud(GuiGraphicsExtractor g, Minecraft mc, float partial) {
        // The banner is also hidden on the map view, which has its own display.
        if (!actif || mc.player == null || VueMenu.carte()) return;
        float W0 = mc.getWindow().getGuiScaledWidth(), H0 = mc.getWindow().getGuiScaledHeight();
        float gui = mc.getWindow().getGuiScale();
        // For a 1080-pixel window and a GUI scale of 3, set is about 3.48; the bounds are 3.21 to
        // 3.90 and gui × 0.95 = 2.85, so bin is about 1.07.
        float set = Math.max(240, mc.getWindow().getHeight()) / 310F;
        // échelle propre au bandeau, bornée selon la hauteur de la fenêtre
        float bin = Math.max(0.92F * set, Math.min(1.12F * set, gui * 0.95F)) / gui;
        double reste = distance(mc);
        String dist = metres(reste);
        int couleur = ami != null ? Theme.CYAN : Theme.OR;

        // la flèche vise un point du tracé 5 m devant, pas la cible
        double visX, visZ;
        if (trace != null) {
            // Aiming 5 m ahead along the trace, capped at its end, makes the arrow follow turns in
            // the path.
            float[] p = trace.a(Math.min(trace.longueur, progVu + 5));
            visX = p[0];
            visZ = p[2];
        } else {
            visX = tx;
            visZ = tz;
        }
        LocalPlayer me = mc.player;
        double px = me.xo + (me.getX() - me.xo) * partial;
        double pz = me.zo + (me.getZ() - me.zo) * partial;
        float angle = (float) Math.toDegrees(Math.atan2(visZ - pz, visX - px)) - 90F
                - me.getYRot(partial);
        // Wraps into [-180, 180): -190 becomes 170.
        angle = ((angle % 360) + 540) % 360 - 180;
        if (Float.isNaN(capVu)) capVu = angle;
        // Shortest signed difference: from 170 to -170 it is +20, not -340.
        float ecart = ((angle - capVu) % 360 + 540) % 360 - 180;
        long nanoActuelle = System.nanoTime();
        float dt = derniereHud == 0 ? 0.016F : Math.min(0.1F, (nanoActuelle - derniereHud) / 1e9F);
        derniereHud = nanoActuelle;
        // Exponential smoothing: at 16 ms per frame each step covers about 12.5 % of the remaining
        // gap.
        capVu += ecart * (1 - (float) Math.exp(-dt / 0.12F));   // ~120 ms : doux mais nerveux

        /* le bandeau : flèche de cap, nom, prochain virage, distance et durée */
        g.pose().pushMatrix();
        g.pose().scale(bin, bin);
        // Positions inside the pushed scale are in virtual units, so the screen width is divided
        // by bin.
        float W = W0 / bin;  // l'insigne se cale en coordonnées virtuelles
        String nomCourt = Theme.ajuster(nom, 160, 0.9F);
        float[] virage = prochainVirage();
        // A turn is announced only within 40 m; beyond that the "straight on" text is shown.
        String demi = virage != null && virage[0] < 40
                ? Theme.tr(virage[1] > 0 ? "gps.droite" : "gps.gauche", metres(virage[0]))
                : Theme.tr("gps.toutDroit");
        // durée en minutes au rythme moyen d'un joueur au sol (~4,3 m/s), jamais moins d'une
        long mins = Math.max(1L, Math.round(reste / 4.3 / 60));
        // 1000 m gives 3.9 and rounds to 4 minutes; 50 m rounds to 0 and becomes 1.
        String a2 = Theme.tr("gps.minutes", mins);
        // Width is the 34-unit heading area, the wider of the two left texts, a 16 gap, the wider
        // of the two right texts and a 16 margin.
        float W1 = 34 + Math.max(Theme.largeur(nomCourt, 0.9F), Theme.largeur(demi, 0.7F)) + 16
                + Math.max(Theme.largeur(dist, 1.1F), Theme.largeur(a2, 0.62F)) + 16;
        float x = W / 2 - W1 / 2, y = 8, h = 30;
        Theme.verre(g, x, y, W1, h, h / 2, 1);
        // pastille de couleur sous la flèche
        Formes.disque(g, x + h / 2, y + h / 2, 11, Theme.alpha(couleur, 1));
        // la flèche pivote selon le cap lissé
        g.pose().pushMatrix();
        g.pose().translate(x + h / 2, y + h / 2);
        // capVu is in degrees, relative to where the player faces.
        g.pose().rotate((float) Math.toRadians(capVu));
        Theme.iconeCentre(g, "cap", 0, 0, 13, 0xFF1A1206);
        g.pose().popMatrix();
        Theme.texte(g, nomCourt, x + h + 2, y + 6, Theme.IVOIRE, 0.9F);
        Theme.texte(g, demi, x + h + 2, y + 17, Theme.ATTENUE, 0.7F);
        Theme.texteDroite(g, dist, x + W1 - 14, y + 5, couleur, 1.1F);
        Theme.texteDroite(g, a2, x + W1 - 14, y + 18.5F, Theme.ATTENUE, 0.62F);
        g.pose().popMatrix();

        // écran ouvert : ni repère de monde, ni flèche de bord
        if (mc.gui.screen() != null) return;

        // repère 2,2 m au-dessus de la cible
        float[] scr = projeter(mc, tx, ty + 2.2, tz);
        // With no camera ready there is nothing to place, so the marker and arrow are skipped.
        if (scr == null) return;
        // The marker counts as visible only in front of the camera, 12 units inside the sides and
        // bottom and 40 units below the top.
        boolean aLEcran = scr[2] > 0 && scr[0] > 12 && scr[0] < W0 - 12 && scr[1] > 40 && scr[1] < H0 - 12;
        String etiquette = nomCourt + "  ·  " + dist;

        if (aLEcran) {
            // cible à l'écran : icône et étiquette
            float largeur = Theme.largeur(etiquette, 0.75F) + 18;
            Theme.iconeCentre(g, "repere", scr[0], scr[1] - 8, 12, couleur);
            Theme.pilule(g, scr[0] - largeur / 2, scr[1] + 1, largeur, 12,
                    Theme.alpha(Theme.ARDOISE, 0.80F), 0);
            Theme.texteCentre(g, etiquette, scr[0], scr[1] + 3.5F, Theme.IVOIRE, 0.75F);
        } else {
            // cible hors écran : flèche collée au BORD, visant la cible
            float cxA = W0 / 2, cyA = H0 / 2;
            float dx = scr[0] - W0 / 2, dy = scr[1] - H0 / 2;
            // For a target behind the camera, dy becomes positive and at least H0, so the arrow
            // goes to the lower edge.
            if (scr[2] < 0) {
                dx = -dx;
                dy = Math.abs(dy) + H0;
            }
            float ang = (float) Math.atan2(dy, dx);
            float rx = W0 / 2 - 22, ry = H0 / 2 - 22;
            // The arrow sits on an ellipse 22 units inside the screen edges: on a 480×270 GUI,
            // angle 0 puts it at (458, 135).
            float fx = cxA + (float) Math.cos(ang) * rx, fy = cyA + (float) Math.sin(ang) * ry;
            g.pose().pushMatrix();
            g.pose().translate(fx, fy);
            g.pose().rotate(ang + (float) Math.PI / 2);
            Theme.disque(g, 0, 0, 9, Theme.alpha(Theme.ARDOISE, 0.85F));
            Theme.iconeCentre(g, "cap", 0, 0, 11, couleur);
            g.pose().popMatrix();
        }
    }

}
