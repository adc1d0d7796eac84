/*
 * Smooths and enforces a camera override driven by ProtocoleVfx.Vue orders. ordre stores a start
 * and a target for six values, together with the tick it began on. tick advances the shared
 * counter and forces the camera mode, and valeurs blends start to target with a smoothstep over
 * fondu ticks plus the frame's partial tick. champ, roulis, distanceSujet and pose all read that
 * blend; champ and roulis also add the Cine pose, and pose adds a frame-rate independent spring on
 * heading and pitch. The player's own camera option is saved when it is first overridden and
 * restored by rendreLaVue.
 */
package fun.sollevia.frappemod.scene;

import fun.sollevia.vfx.ProtocoleVfx;

import java.util.Arrays;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * Imposition de la vue du joueur (distance, 1re/3e personne) et champ de vision
 * dynamique. Ces quantités sont <b>lissées</b> : un ordre {@link ProtocoleVfx.Vue}
 * les déplace vers leur consigne sur {@code fondu} ticks, et le rendu les
 * interpole à l'image près.
 */
public final class Vue {

    private Vue() {}

    /** Genre courant imposé ; 0 = on laisse le joueur tranquille. */
    private static int genre = 0;

    /** État (lissé) : distance arrière, hauteur, décalage latéral, inclinaison, ZdC, roulis. */
    private static final float[] de = new float[6];
    /**
     * Targets in the same six slots; valeurs moves each value from de toward vers.
     */
    private static final float[] vers = new float[6];
    /**
     * Spring strength, from 0 to 1, for heading and pitch in pose; at or below 0.001 they follow
     * the camera with no lag.
     */
    private static float ressort;
    /**
     * Value of ticks when the current fade began.
     */
    private static long debut;
    /**
     * Fade length in ticks. It is kept at 1 or more so that valeurs never divides by zero.
     */
    private static int fondu = 1;
    /**
     * Advanced only by tick, so fades are timed in game ticks rather than by the wall clock.
     */
    private static long ticks;
    /** Option de vue du joueur, avant qu'on ne la détourne. */
    private static CameraType vueAvant;
    /** Pose lissée de l'appareil (3e personne uniquement) ; NaN = pas encore initialisée. */
    private static float capLisse = Float.NaN;
    private static float tangageLisse = Float.NaN;
    /**
     * nanoTime of the previous pose call made under genre 1; it is 0 until that first call.
     */
    private static long derniereImage;

    /**
     * Ordre reçu ({@code fondu} en ticks) : part de la valeur interpolée à
     * l'instant même, pour que le changement de consigne ne saccade pas.
     */
    public static void ordre(ProtocoleVfx.Vue ordre, float partiel) {
        // Captures the blend before genre and targets change, so a fade that is halfway from 0 to
        // 8 restarts from 4 without a jump.
        System.arraycopy(valeurs(partiel), 0, de, 0, 6);
        // Genres 1 and 2 force a camera mode; genres 0 and 3 do not.
        boolean etaitTroisieme = genre == ProtocoleVfx.V_TROISIEME || genre == ProtocoleVfx.V_PREMIERE;
        genre = ordre.genre();
        if (genre == ProtocoleVfx.V_RENDRE) {
            // Genre 0 fades every value back to zero from its current position, while the camera
            // mode is handed back at once.
            vers[0] = vers[1] = vers[2] = vers[3] = vers[4] = vers[5] = 0f;
            rendreLaVue();
        } else {
            // Each target is clamped to a fixed range, so out-of-range packet values cannot push
            // the camera beyond these limits.
            vers[0] = EtatScene.borne(ordre.distance(), 0f, 32f);
            vers[1] = EtatScene.borne(ordre.hauteur(), -4f, 16f);
            vers[2] = EtatScene.borne(ordre.decalage(), -6f, 6f);
            vers[3] = EtatScene.borne(ordre.inclinaison(), -45f, 60f);
            vers[4] = EtatScene.borne(ordre.champ(), -40f, 50f);
            vers[5] = EtatScene.borne(ordre.roulis(), -60f, 60f);
            ressort = EtatScene.borne(ordre.ressort(), 0f, 1f);
            if (!etaitTroisieme) {
                // Pas de vue imposée juste avant : la pose part directement de sa
                // consigne au lieu de glisser depuis zéro.
                de[0] = vers[0]; de[1] = vers[1]; de[2] = vers[2]; de[3] = vers[3];
            }
            // Under genre 3, pose returns null and distanceSujet returns 0, so only champ and
            // roulis show the targets.
            if (genre == ProtocoleVfx.V_LIBRE) {
                rendreLaVue(); // genre 3 : la vue du joueur lui est rendue
            }
        }
        debut = ticks;
        // A zero or negative fade becomes 1 tick, which makes the change nearly immediate.
        fondu = Math.max(1, ordre.fondu());
    }

    /** Tick logique : réimpose l'option de vue voulue par le genre courant. */
    public static void tick(Minecraft mc) {
        ticks++;
        // ticks has already advanced at this point, so fades keep running with no player or
        // options; only the enforcement of the camera mode waits.
        if (mc.options == null || mc.player == null) {
            return;
        }
        CameraType voulue = switch (genre) {
            case ProtocoleVfx.V_TROISIEME -> CameraType.THIRD_PERSON_BACK;
            case ProtocoleVfx.V_PREMIERE -> CameraType.FIRST_PERSON;
            default -> null;
        };
        // The mode is set only on a mismatch, so if the player switches view by hand while genre 1
        // or 2 holds, the next tick undoes it.
        if (voulue != null && mc.options.getCameraType() != voulue) {
            if (vueAvant == null) {
                // Note l'option du joueur avant qu'on ne la détourne : il la
                // retrouve à la fin de l'ordre.
                vueAvant = mc.options.getCameraType();
            }
            mc.options.setCameraType(voulue);
        }
    }

    /** Rend la main : le joueur retrouve l'option qu'il avait avant l'ordre. */
    private static void rendreLaVue() {
        Minecraft mc = Minecraft.getInstance();
        // If nothing was saved because the mode was never overridden, the player's current option
        // is left alone.
        if (vueAvant != null && mc.options != null) {
            mc.options.setCameraType(vueAvant);
        }
        vueAvant = null;
        tangageLisse = capLisse = Float.NaN; // la pose lissée repartira de zéro
    }

    /** Oublie tout. */
    public static void raz() {
        // Unlike an order with genre 0, this makes the values jump to zero with no fade.
        genre = 0;
        Arrays.fill(de, 0f);
        Arrays.fill(vers, 0f);
        ressort = 0f;
        rendreLaVue();
    }

    /** {distance, hauteur, décalage, inclinaison, ZdC, roulis} interpolés à cet instant. */
    private static float[] valeurs(float partiel) {
        // Example: with fondu 10, five ticks since debut and a partial of 0, t is 0.5 and k is
        // 0.5, while t 0.25 gives k 0.15625. Before debut or after the end, t is clamped to 0 or
        // 1.
        float t = Math.max(0f, Math.min(1f, (ticks + partiel - debut) / fondu));
        float k = t * t * (3f - 2f * t); // fondu « smoothstep » : doux aux deux bouts
        float[] resultat = new float[6];
        for (int i = 0; i < 6; i++) {
            resultat[i] = de[i] + (vers[i] - de[i]) * k;
        }
        return resultat;
    }

    public static boolean troisieme() {
        return genre == ProtocoleVfx.V_TROISIEME;
    }

    public static boolean active() {
        return genre != ProtocoleVfx.V_RENDRE;
    }

    /** Distance de sujet : recul imposé uniquement en 3e personne — sinon nulle. */
    public static float distanceSujet() {
        if (!troisieme()) {
            return 0f;
        }
        // Reads the partial tick itself, since callers pass none.
        return valeurs(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false))[0];
    }

    /** ZdC interpolée, pondérée par l'option d'échelle des effets de champ de vision, bornée. */
    public static float champ(float fovBase, float partiel) {
        double[] pose = Cine.pose(partiel);
        // With no override, a fade start below 0.01 degrees and no cinematic pose, the base is
        // returned unchanged without reading the options.
        if (genre == ProtocoleVfx.V_RENDRE && Math.abs(de[4]) < 0.01f && pose == null) {
            return fovBase;
        }
        Minecraft mc = Minecraft.getInstance();
        float echelle = mc.options == null ? 1f : mc.options.fovEffectScale().get().floatValue();
        // Slot 4 of the blend plus slot 6 of the cinematic pose, scaled by the FOV effect option
        // and clamped between 10 and 150. For example, base 70, total 14 and scale 0.5 give 77.
        float reglage = valeurs(partiel)[4] + (pose == null ? 0f : (float) pose[6]);
        return Math.max(10f, Math.min(150f, fovBase + reglage * echelle));
    }

    /**
     * Pose imposée {@code {cap, tangage, hauteur, recul, décalage}} — ou null
     * hors 3e personne. Le cap et le tangage suivent ceux donnés avec un ressort
     * exponentiel indépendant du nombre d'images ; le reste est lissé par le
     * fondu.
     */
    public static float[] pose(float capAppareil, float tangageAppareil, float partiel) {
        // Any genre other than 1 clears the smoothed heading and pitch, so the next genre 1 frame
        // starts from the camera's own.
        if (genre != ProtocoleVfx.V_TROISIEME) {
            tangageLisse = capLisse = Float.NaN; // on réinitialise à la prochaine pose
            return null;
        }
        float[] lissage = valeurs(partiel);
        long maintenant = System.nanoTime();
        // The first frame assumes 0.016 s, and longer gaps count as 0.1 s at most, so a stall does
        // not snap the pose.
        float dt = derniereImage == 0 ? 0.016f : Math.min(0.1f, (maintenant - derniereImage) / 1e9f);
        derniereImage = maintenant;
        // Tangage en degrés, limité (pas de retournement par-dessus la tête).
        float tangageCible = Math.max(-89f, Math.min(89f, tangageAppareil + lissage[3]));
        if (!Float.isNaN(capLisse) && !(ressort <= 0.001f)) {
            // Constante de temps : de 0.05 s (ressort nul) à 0.45 s (ressort 1).
            float tau = 0.05f + 0.4f * ressort;
            // Using exp makes the catch-up depend on elapsed time rather than on frame count. For
            // example, ressort 0.45 gives tau 0.23 s, and a 0.016 s frame closes about 6.7% of the
            // gap.
            float alpha = 1f - (float) Math.exp(-dt / tau);
            // Cap rattrapé par le chemin le plus court.
            float ecartCap = ((capAppareil - capLisse) % 360f + 540f) % 360f - 180f;
            capLisse += ecartCap * alpha;
            // Le retard du cap sur la consigne ne dépasse jamais 70°.
            float ecartRestant = ((capAppareil - capLisse) % 360f + 540f) % 360f - 180f;
            if (Math.abs(ecartRestant) > 70f) {
                // Pins the heading 70 degrees behind the camera, on the side where it lags.
                capLisse = capAppareil - Math.signum(ecartRestant) * 70f;
            }
            tangageLisse += (tangageCible - tangageLisse) * alpha;
        } else {
            // On the first frame, or with ressort at or below 0.001, heading and pitch take the
            // targets directly.
            capLisse = capAppareil;
            tangageLisse = tangageCible;
        }
        // The order differs from the blend's: height is slot 1, distance slot 0 and offset slot 2.
        return new float[] {capLisse, tangageLisse, lissage[1], lissage[0], lissage[2]};
    }

    /**
     * Roulis de l'image : celui de la vue imposée plus celui de la cinématique,
     * pondéré par l'option d'échelle des effets d'écran ; nul sous 0.01°.
     */
    public static float roulis(float partiel) {
        double[] pose = Cine.pose(partiel);
        // Slot 5 of the blend plus slot 5 of the cinematic pose.
        float reglage = valeurs(partiel)[5] + (pose == null ? 0f : (float) pose[5]);
        if (Math.abs(reglage) < 0.01f) {
            return 0f;
        }
        Minecraft mc = Minecraft.getInstance();
        // The screen effect option scales the roll, so a scale of 0 removes it.
        float echelle = mc.options == null ? 1f : mc.options.screenEffectScale().get().floatValue();
        return reglage * echelle;
    }

    /** Résumé lisible de l'état de la vue. */
    public static String resume() {
        return switch (genre) {
            case ProtocoleVfx.V_TROISIEME -> "troisième personne imposée";
            case ProtocoleVfx.V_PREMIERE -> "première personne imposée";
            case ProtocoleVfx.V_LIBRE -> "vue du joueur (champ de vision dynamique)";
            default -> "rendue au joueur";
        };
    }
}
