/*
 * Plays client-side sounds for the mod. Three effect names map to vanilla events, and every other
 * name goes through identifiant, which turns it into a frappe_orbitale identifier and may add a
 * room suffix. tick measures the space around the player with ray casts at most every ten ticks,
 * stores the result in the shared static espace and passes room dimensions to Acoustique;
 * identifiant later reads that stored value for local sounds. Names under essai/ are forwarded as
 * signals instead of being played. boucle starts looping ambient sounds whose volume follows
 * Acoustique on every tick.
 */
package fun.sollevia.frappemod;

import fun.sollevia.frappemod.effets.Effets;
import fun.sollevia.frappemod.film.Tournage;
import fun.sollevia.frappemod.son.Acoustique;
import fun.sollevia.vfx.ProtocoleVfx;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sons joues cote client. Certains sons recoivent un suffixe d'espace ({@code sec},
 * {@code couloir} ou {@code salle}) mesure autour du joueur.
 */
public final class Sons {

    private Sons() {}

    /**
     * Only these exact names get a room suffix; for example horreur/porte with space salle ends as
     * the path horreur.porte_salle once slashes are replaced.
     */
    private static final Set<String> ESPACES = Set.of("horreur/pas_lourd", "horreur/porte",
            "horreur/grognement", "horreur/cri", "horreur/neon_claque");
    public static final String SEC = "sec";
    public static final String COULOIR = "couloir";
    public static final String SALLE = "salle";
    /**
     * Last measured space: tick writes it, identifiant and espace() read it, and it holds sec
     * until a measure says otherwise.
     */
    private static String espace = SEC;
    /**
     * Tick of the last measure; starting at -100 means any counter value of -90 or more passes the
     * ten-tick gap, so the first real tick measures at once.
     */
    private static long mesure = -100;
    /**
     * Random source shared by every SimpleSoundInstance and Boucle built here.
     */
    private static final RandomSource HASARD = RandomSource.create();

    /**
     * Effect sounds: explosion, tonnerre and souffle play vanilla events on the weather channel at
     * the given position; any other name falls back to the named jouer with flag 1, so it may get
     * a room suffix.
     */
    static void jouer(Minecraft mc, Effets.Son son) {
        if (mc.level == null) return;
        SoundEvent connu = switch (son.nom()) {
            case "explosion" -> SoundEvents.GENERIC_EXPLODE.value();
            case "tonnerre" -> SoundEvents.LIGHTNING_BOLT_THUNDER;
            case "souffle" -> SoundEvents.FIRECHARGE_USE;
            default -> null;
        };
        SoundEvent evenement = connu;
        if (evenement == null) {
            jouer(son.nom(), son.x(), son.y(), son.z(), son.volume(), son.hauteur(), 1);
            return;
        }
        // The final false is playLocalSound's distance-delay flag, so the sound starts without
        // waiting for distance.
        mc.level.playLocalSound(son.x(), son.y(), son.z(), evenement, SoundSource.WEATHER,
                son.volume(), son.hauteur(), false);
    }

    /**
     * Construit l'identifiant du son. Un nom avec espace de noms est lu tel quel. Les sons de
     * {@link #ESPACES} recoivent le suffixe de l'espace mesure quand le son est local et que
     * l'acoustique n'est pas active, sinon {@code sec}.
     */
    public static Identifier identifiant(String nom, boolean local) {
        // A colon after the first character marks a full namespace:path name, which is parsed as
        // is and never suffixed; a colon at index 0 falls through to the frappe_orbitale
        // namespace.
        if (nom.indexOf(':') > 0) return Identifier.parse(nom);
        String chemin = nom;
        if (ESPACES.contains(nom)) {
            // Non-local sounds, and local ones while Acoustique is active, always take sec, so the
            // measured space only reaches local sounds with acoustics off.
            String acoustique = local && !Acoustique.actif() ? espace : SEC;
            chemin = nom + "_" + acoustique;
        }
        // Slashes become dots, so horreur/cri with space sec becomes the path horreur.cri_sec.
        return Identifier.fromNamespaceAndPath("frappe_orbitale", chemin.replace('/', '.'));
    }

    /**
     * Joue un son par son nom. Drapeau 1 : suffixe d'espace ; drapeau 2 : son non positionne sur
     * le canal principal. Les noms en {@code essai/} ne sont que des signaux, pas des sons.
     */
    public static SoundInstance jouer(String nom, double x, double y, double z,
                                      float volume, float hauteur, int drapeaux) {
        Minecraft mc = Minecraft.getInstance();
        // Returns null without playing when there is no level or the name is null or empty, so
        // callers must accept a null instance.
        if (mc.level == null || nom == null || nom.isEmpty()) return null;
        // Test names go to EssaiAuto and Tournage and never reach the sound manager.
        if (nom.startsWith("essai/")) {
            EssaiAuto.signal(nom);
            Tournage.signal(nom);
            return null;
        }
        try {
            boolean local = (drapeaux & ProtocoleVfx.SON_ECHO) != 0;
            boolean aLEcran = (drapeaux & ProtocoleVfx.SON_ECRAN) != 0;
            Identifier id = identifiant(nom, local);
            String chemin = id.getPath();
            // The check runs on the final path, suffix included, so horreur/cri becomes
            // horreur.cri_salle and still matches cri; screamer or choc take the stronger call
            // (0.12f, 30) and win over cri (0.30f, 24).
            if (chemin.contains("screamer") || chemin.contains("choc")) {
                Acoustique.baisser(0.12f, 30);
            } else if (chemin.contains("cri")) {
                Acoustique.baisser(0.30f, 24);
            }
            // Without flag 2 the sound plays on the hostile channel with linear attenuation at x,
            // y, z; with it, the coordinates are ignored.
            SimpleSoundInstance son = aLEcran
                    // Sans attenuation et relatif a l'auditeur : entendu tel quel, ou qu'il soit.
                    ? new SimpleSoundInstance(id, SoundSource.MASTER, volume, hauteur, HASARD,
                    false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true)
                    : new SimpleSoundInstance(id, SoundSource.HOSTILE, volume, hauteur, HASARD,
                    false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false);
            mc.getSoundManager().play(son);
            return son;
        } catch (Exception unManque) {
            FrappeModClient.LOG.warn("[frappe_orbitale] son {} non joue : {}", nom,
                    unManque.toString());
            return null;
        }
    }

    /**
     * Lance une boucle ambiante, jamais suffixee par espace. Renvoie null hors d'un monde.
     */
    public static SoundInstance boucle(String nom, double x, double y, double z,
                                       float volume, float hauteur) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // Passing local false means names in ESPACES always loop with the sec suffix.
        Boucle son = new Boucle(identifiant(nom, false), volume, hauteur, x, y, z);
        mc.getSoundManager().play(son);
        return son;
    }

    /**
     * Boucle fixe dont le volume suit a chaque tick le niveau d'ambiance de l'acoustique, a
     * partir de son volume de base.
     */
    static final class Boucle extends AbstractTickableSoundInstance {
        /**
         * Creation volume, kept so each tick rescales from it instead of compounding earlier
         * changes.
         */
        private final float base;

        Boucle(Identifier source, float volume, float hauteur, double x, double y, double z) {
            // The event is built directly from the identifier with a variable range rather than
            // looked up.
            super(SoundEvent.createVariableRangeEvent(source), SoundSource.AMBIENT, HASARD);
            base = volume;
            this.volume = volume;
            pitch = hauteur;
            // Loops with no pause between repeats; arreter stops it.
            looping = true;
            delay = 0;
            this.x = x;
            this.y = y;
            this.z = z;
            attenuation = SoundInstance.Attenuation.LINEAR;
        }

        @Override
        public void tick() {
            // Recomputed from base on every tick: base 0.8 with an ambience level of 0.5 gives
            // 0.4.
            volume = base * Acoustique.niveauAmbiance();
        }
    }

    /** Arrete un son avant la fin de sa bande. */
    public static void arreter(SoundInstance son) {
        // Null is ignored, so the null that jouer or boucle can return may be passed straight in.
        if (son != null) Minecraft.getInstance().getSoundManager().stop(son);
    }

    /** Indique si le son est enregistre. */
    public static boolean existe(String nom) {
        // Checks the unsuffixed form, so names in ESPACES are looked up with sec; any exception
        // counts as not registered.
        try {
            return Minecraft.getInstance().getSoundManager().getSoundEvent(
                    identifiant(nom, false)) != null;
        } catch (Exception unManque) {
            return false;
        }
    }

    /** Renvoie l'espace mesure en dernier. */
    public static String espace() {
        return espace;
    }

    /**
     * Mesure l'espace autour du joueur au plus une fois tous les dix ticks, par un rayon vers le
     * haut et huit rayons horizontaux.
     */
    public static void tick(Minecraft mc, long mesureCourante) {
        if (mc.player == null || mc.level == null) return;
        // The caller's counter drives throttling: after a measure at 0, a call with 5 returns
        // early and a call with 10 measures again.
        if (mesureCourante - mesure < 10) return;
        mesure = mesureCourante;
        Vec3 oeil = mc.player.getEyePosition();
        // Sans plafond a portee, on est dehors : pas d'echo.
        double horizon = rayon(mc, oeil, 0, 1, 0);
        // rayon returns exactly 24 on a miss, so this means nothing overhead within range;
        // Acoustique gets 24 for every dimension with the outdoor flag.
        if (horizon >= 24.0) {
            espace = SEC;
            Acoustique.piece(24, 24, 24, 24, true);
            return;
        }
        // Eight rays 45 degrees apart; indexes i and i + 4 point in opposite directions.
        double[] mursLibres = new double[8];
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            mursLibres[i] = rayon(mc, oeil, Math.cos(angle), 0, Math.sin(angle));
        }
        // Starts far above the 48-block maximum width so the first width always replaces it.
        double etroit = 1e9;
        double large = 0;
        double moyenne = 0;
        for (int i = 0; i < 4; i++) {
            // Opposite rays add up to a full width, for example 3 and 5 give 8.
            double largeur = mursLibres[i] + mursLibres[i + 4];
            etroit = Math.min(etroit, largeur);
            large = Math.max(large, largeur);
            moyenne += largeur;
        }
        moyenne /= 4.0;
        // Widths 4, 20, 10 and 10 give etroit 4, large 20 and moyenne 11: narrow and long, so
        // couloir; widths all 16 give moyenne 16, so salle.
        Acoustique.piece(etroit, large, moyenne, horizon, false);
        // Etroit dans un sens et long dans l'autre : couloir. Sinon, une piece large ou haute est
        // une salle, une petite piece basse sonne comme un couloir.
        if (etroit <= 7.0 && large >= 12.0) espace = COULOIR;
        else if (moyenne >= 14.0 || horizon >= 8.0) espace = SALLE;
        else espace = COULOIR;
    }

    /**
     * Casts from the eye 24 blocks along the given unit direction against block collision shapes,
     * ignoring fluids and the player; a miss returns 24, so results lie between 0 and 24.
     */
    private static double rayon(Minecraft mc, Vec3 oeil, double dx, double dy, double dz) {
        Vec3 arrivee = oeil.add(dx * 24.0, dy * 24.0, dz * 24.0);
        BlockHitResult hit = mc.level.clip(new ClipContext(oeil, arrivee,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        return hit.getType() == HitResult.Type.MISS
                ? 24.0 : hit.getLocation().distanceTo(oeil);
    }
}
