/*
 * Models room acoustics for game sounds through OpenAL EFX: a reverb effect, an auxiliary slot and
 * two low-pass filters, one for the direct path and one for the reverb send. The client thread
 * calls piece to turn room dimensions into reverb parameters, bumping versionPiece, and calls tick
 * to refresh the ear position and the ambience duck. The audio thread calls regler for each
 * source; the first call runs preparer, and later calls re-push the room whenever its version has
 * changed. Block occlusion between source and ear is sampled along three rays and scales both
 * filters.
 */
package fun.sollevia.frappemod.son;

import fun.sollevia.frappemod.EssaiAuto;
import fun.sollevia.frappemod.FrappeModClient;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * L'acoustique d'Orbitale : chaque son est replacé dans l'espace. Ce qui est derrière des blocs opaques
 * s'étouffe et s'assourdit, et la réverbération suit la pièce où l'on se trouve.
 *
 * <p>Cela passe par l'extension EFX d'OpenAL : un effet de réverbération (EAX si disponible, sinon standard)
 * dont les paramètres sont calculés par {@link #piece} à partir des dimensions de la pièce, et deux filtres
 * passe-bas, l'un pour le son direct, l'autre pour l'envoi vers la réverbération.
 */
public final class Acoustique {
    private Acoustique() {}

    /** Populées par {@link #piece} ; lues par le thread audio à chaque réglage de source. */
    private static volatile float decai = 0.45F;    // s
    /**
     * These defaults differ from what piece produces for outdoors, so the effect only changes once
     * piece records a different room.
     */
    private static volatile float gainReflexions = 0.05F;
    private static volatile float delaiReflexions = 0.01F;
    private static volatile float gainTardif = 0.05F;
    private static volatile float delaiTardif = 0.02F;
    private static volatile float diffusion = 1.0F;
    private static volatile float gainAigusPiece = 0.85F;
    private static volatile float envoi = 0.25F;

    /**
     * Starts at 1 while versionAppliquee starts at 0, so the first room push happens in preparer
     * and any later bump is picked up by regler.
     */
    private static volatile int versionPiece = 1;
    /**
     * Only read and written on the audio thread, in appliquerPiece and regler.
     */
    private static int versionAppliquee;

    /** Position de l'oreille, rafraîchie par {@link #tick} (l'occlusion se calcule sur le thread audio). */
    private static volatile double oreilleX, oreilleY, oreilleZ;

    /** Baisse d'ambiance (1 = pleine), tenue vers {@code baisseCible} pendant {@code baisseTicks} ticks. */
    private static volatile float baisse = 1.0F;
    /**
     * baisseCible and baisseTicks are not volatile: they are only touched by baisser, remettre and
     * tick.
     */
    private static float baisseCible = 1.0F;
    private static int baisseTicks;

    /**
     * essaye guarantees preparer runs at most once, even when it fails; pret gates every regler
     * call; efx is true only after a full error-free setup.
     */
    private static boolean pret, essaye, efx;
    /**
     * Handles returned by EXTEfx for the effect, the auxiliary slot and the two filters, created
     * once in preparer.
     */
    private static int effet, unite, filtreDirect, filtreEnvoi;

    /**
     * Written from the audio thread in regler and drained by releverCout, hence atomic counters.
     */
    private static final AtomicLong tempsNs = new AtomicLong();
    private static final AtomicLong nbSons = new AtomicLong();

    /** Interrupteur de diagnostic : {@code -Dfrappe_orbitale.acoustique=0} désactive l'acoustique. */
    public static final boolean PERMISE = !"0".equals(System.getProperty("frappe_orbitale.acoustique"));

    /** {@code true} si l'effet est AL_EFFECT_EAXREVERB ; sinon réverbération standard. */
    private static boolean eaxDispo;

    /** Relève (et remet à zéro) le coût cumulé des réglages de sons : temps en ns et nombre de sons. */
    public static long[] releverCout() {
        // Each counter is read and zeroed in one atomic step, so a sound measured between the two
        // reads lands in the next report rather than being lost.
        return new long[] {tempsNs.getAndSet(0L), nbSons.getAndSet(0L)};
    }

    /** Remet la baisse d'ambiance à pleine. */
    public static void remettre() {
        // Resetting baisseTicks to 0 makes tick start the slow climb back to 1.
        baisse = 1.0F;
        baisseCible = 1.0F;
        baisseTicks = 0;
    }

    /** Acoustique réellement active (EFX préparé sans erreur). */
    public static boolean actif() {
        return efx;
    }

    /** Met à jour le modèle de réverbération à partir des dimensions d'une pièce, ou pour l'extérieur. */
    public static void piece(double lar, double lon, double espaceV, double haut, boolean exterieur) {
        // Example: lar 4, lon 5, espaceV 4, haut 3 gives V = 60, S = 94, RT60 about 0.75 s, gR
        // 0.52, dR about 0.0087 s, gT about 0.28, dT about 0.0086 s, diffusion 0.95 and send 0.36.
        float decA, gR, dR, gT, dT, diff, aigus, env;
        if (exterieur) {
            // Air libre : quasi sec, écho lointain et faible.
            decA = 0.6F;
            gR = 0.04F;
            dR = 0.02F;
            gT = 0.03F;
            dT = 0.04F;
            diff = 1.0F;
            aigus = 0.6F;
            env = 0.12F;
        } else {
            // Pièce fermée : tout découle du volume (formule de Sabine).
            double L = Math.max(1.5, lon);
            double W = Math.max(1.2, lar);
            double H = Math.max(2.0, Math.min(24.0, haut));
            // P takes whichever is larger, the room width or espaceV, and it is used as the second
            // floor dimension in both volume and surface.
            double P = Math.max(W, espaceV);
            double V = L * P * H;
            double S = 2.0 * (L * P + L * H + P * H);
            // Sabine's RT60 = 0.161·V/(S·a) with a = 0.22, then scaled by 1.6.
            double RT60 = 0.161 * V / (S * 0.22) * 1.6; // s, absorption moyenne 0,22
            // borné entre 0,35 s et 4 s
            decA = (float) Math.max(0.35, Math.min(4.0, RT60));
            // Time for sound to cross the smaller of width and height at 343 m/s.
            double premier = Math.min(W, H) / 343.0; // s, premières réflexions sur la plus petite dimension
            gR = (float) Math.max(0.08, Math.min(0.9, 2.6 / (1.0 + P)));
            dR = (float) Math.max(0.003, Math.min(0.08, premier));
            gT = (float) Math.max(0.12, Math.min(1.6, 0.25 + V / 1800.0));
            dT = (float) Math.max(0.006, Math.min(0.08, Math.sqrt(V) / 900.0));
            // Narrow rooms under 3.5 blocks wide get a lower diffusion.
            diff = (float) (W < 3.5 ? 0.55 : 0.95);
            aigus = 0.7F;
            // The send level grows with volume: 0.35 plus V/6000, held within 0.3 to 0.85.
            env = (float) Math.max(0.3, Math.min(0.85, 0.35 + V / 6000.0));
        }
        // Évite de bumper la version pour une différence imperceptible.
        if (Math.abs(decA - decai) > 0.05F
                || Math.abs(gT - gainTardif) > 0.04F
                || Math.abs(env - envoi) > 0.04F) {
            // Only decay, late gain and send are compared, so a change in the other parameters
            // alone is not stored until one of these three moves past its threshold.
            decai = decA;
            gainReflexions = gR;
            delaiReflexions = dR;
            gainTardif = gT;
            delaiTardif = dT;
            diffusion = diff;
            gainAigusPiece = aigus;
            envoi = env;
            versionPiece++;
        }
    }

    /** À appeler à chaque tick client : rafraîchit l'oreille, fait évoluer la baisse d'ambiance et relève le coût des sons. */
    public static void tick(Minecraft client) {
        // The ear is the camera position, not the player's, and is read later by occlusion on the
        // audio thread.
        Vec3 cam = client.gameRenderer.mainCamera().position();
        oreilleX = cam.x;
        oreilleY = cam.y;
        oreilleZ = cam.z;
        // While ticks remain, the level halves its gap to the target each tick: from 1 toward 0.5
        // it goes 0.75, 0.625, 0.5625.
        if (baisseTicks > 0) {
            baisseTicks--;
            baisse += (baisseCible - baisse) * 0.5F; // descente rapide vers la cible
        } else {
            // Once the duck has ended, 6 % of the remaining gap to 1 is recovered each tick.
            baisse += (1.0F - baisse) * 0.06F; // remontée lente
        }
        long[] cout = releverCout();
        // tick drains the counters every tick, so the reported time is the cost of one tick of
        // sounds.
        if (cout[1] > 0L) { // rien à relever sans son traité
            EssaiAuto.tempsBrique("processeur son (acoustique, par tick)", cout[0]);
        }
    }

    /** Demande une baisse d'ambiance vers {@code cible} pendant {@code ticks} ticks ; la plus forte baisse en cours l'emporte. */
    public static void baisser(float cible, int ticks) {
        // While a duck is running, the lower target wins: baisser(0.5, 10) then baisser(0.7, 5)
        // keeps 0.5 and 10 ticks.
        baisseCible = Math.min(baisseCible, cible);
        // With no duck running, the new target replaces the old one even if it is higher, since
        // the last target stays stored after its ticks run out.
        if (baisseTicks <= 0) {
            baisseCible = cible;
        }
        // The duration never shortens; a longer request extends the current duck.
        baisseTicks = Math.max(baisseTicks, ticks);
    }

    /** Niveau d'ambiance courant (1 = pleine). */
    public static float niveauAmbiance() {
        return baisse;
    }

    // ─── câblage (thread audio) ────────────────────────

    private static void preparer() {
        // Set before anything can fail, so a missing extension or exception leaves pret false and
        // regler simply returns from then on.
        essaye = true;
        try {
            long ctx = ALC10.alcGetCurrentContext();
            // Without a current context or device there is no EFX to query.
            long device = ctx == 0L ? 0L : ALC10.alcGetContextsDevice(ctx);
            if (device == 0L || !ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")) {
                FrappeModClient.LOG.info("[frappe_orbitale] son : EFX absent, reverberation du jeu seulement");
                return;
            }
            effet = EXTEfx.alGenEffects();
            boolean eax = true;
            // Trying the EAX reverb type first; the AL error right after it shows whether the
            // implementation accepts it.
            EXTEfx.alEffecti(effet, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_EAXREVERB);
            if (AL10.alGetError() != 0) {
                // EAX absent : repli sur la réverbération standard.
                eax = false;
                EXTEfx.alEffecti(effet, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
            }
            eaxDispo = eax;
            unite = EXTEfx.alGenAuxiliaryEffectSlots();
            // Auto send lets the implementation adjust the send for distance and room effects.
            EXTEfx.alAuxiliaryEffectSloti(unite, EXTEfx.AL_EFFECTSLOT_AUXILIARY_SEND_AUTO, 1);
            filtreDirect = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(filtreDirect, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            filtreEnvoi = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(filtreEnvoi, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            // The error check covers every call since the EAX test, so any failed allocation or
            // filter setup disables the acoustics.
            pret = AL10.alGetError() == 0;
            efx = pret;
            // Runs only if setup succeeded, since the catch path skips it.
            appliquerPiece();
            FrappeModClient.LOG.info(
                    "[frappe_orbitale] son : acoustique Orbitale active (EFX, reverberation {})",
                    eax ? "EAX" : "standard");
        } catch (Throwable t) {
            pret = false;
            FrappeModClient.LOG.warn("[frappe_orbitale] son : acoustique non disponible : {}", t.toString());
        }
    }

    /** Pousse les paramètres de la pièce courante dans l'effet et attache l'effet à l'unité. */
    private static void appliquerPiece() {
        // Recorded first, so a bump by piece during the pushes below is seen at the next regler
        // and pushed again.
        versionAppliquee = versionPiece;
        if (eaxDispo) {
            // Paramètres AL_EAXREVERB_*
            EXTEfx.alEffectf(effet, 1, 1.0F); // densité
            EXTEfx.alEffectf(effet, 2, diffusion);
            EXTEfx.alEffectf(effet, 3, 0.32F); // gain
            EXTEfx.alEffectf(effet, 4, gainAigusPiece);
            // Values are clamped before being sent, for example decay to 0.1..20 s, reflection
            // gain to at most 3.16 and late delay to at most 0.1 s.
            EXTEfx.alEffectf(effet, 6, Math.max(0.1F, Math.min(20.0F, decai)));
            EXTEfx.alEffectf(effet, 7, 0.55F); // rapport aigus de la décroissance
            EXTEfx.alEffectf(effet, 9, Math.min(3.16F, gainReflexions));
            EXTEfx.alEffectf(effet, 10, Math.min(0.3F, delaiReflexions));
            EXTEfx.alEffectf(effet, 12, Math.min(10.0F, gainTardif));
            EXTEfx.alEffectf(effet, 13, Math.min(0.1F, delaiTardif));
            EXTEfx.alEffectf(effet, 19, 0.994F); // absorption des aigus par l'air
        } else {
            // Paramètres AL_REVERB_*
            EXTEfx.alEffectf(effet, 1, 1.0F); // densité
            EXTEfx.alEffectf(effet, 2, diffusion);
            EXTEfx.alEffectf(effet, 3, 0.32F); // gain
            EXTEfx.alEffectf(effet, 4, gainAigusPiece);
            EXTEfx.alEffectf(effet, 5, Math.max(0.1F, Math.min(20.0F, decai)));
            EXTEfx.alEffectf(effet, 7, Math.min(3.16F, gainReflexions));
            EXTEfx.alEffectf(effet, 8, Math.min(0.3F, delaiReflexions));
            EXTEfx.alEffectf(effet, 9, Math.min(10.0F, gainTardif));
            EXTEfx.alEffectf(effet, 10, Math.min(0.1F, delaiTardif));
        }
        // The effect is re-attached after each update so the slot uses the new parameters.
        EXTEfx.alAuxiliaryEffectSloti(unite, EXTEfx.AL_EFFECTSLOT_EFFECT, effet);
        // Clears any error here, so a rejected parameter does not surface at a later check.
        AL10.alGetError(); // vide l'erreur AL en attente
    }

    /** Règle une source (thread audio). {@code direct} : son sans occlusion ni réverbération. Sinon : occlusion par les blocs entre la source et l'oreille, et envoi vers la réverbération. */
    public static void regler(int src, boolean direct) {
        // PERMISE is read once at class load: any value other than "0", or no value, keeps the
        // acoustics on.
        if (!PERMISE) {
            return; // aucune unité d'effet attachée : le son reste tel que le jeu le joue
        }
        // Preparation is lazy, on the first regler, because it needs the audio thread's current AL
        // context.
        if (!essaye) {
            preparer();
        }
        if (!pret) {
            return;
        }
        // Timing starts only once the setup is ready, so early returns are neither timed nor
        // counted.
        long debut = System.nanoTime();
        try {
            // Re-pushes the room only when piece has bumped the version since the last push.
            if (versionAppliquee != versionPiece) {
                appliquerPiece();
            }
            if (direct) {
                // Unity gains make the direct filter transparent.
                EXTEfx.alFilterf(filtreDirect, EXTEfx.AL_LOWPASS_GAIN, 1.0F);
                EXTEfx.alFilterf(filtreDirect, EXTEfx.AL_LOWPASS_GAINHF, 1.0F);
                AL10.alSourcei(src, EXTEfx.AL_DIRECT_FILTER, filtreDirect);
                // EFFECTSLOT_NULL on send 0 detaches the source from the reverb.
                AL11.alSource3i(src, EXTEfx.AL_AUXILIARY_SEND_FILTER, EXTEfx.AL_EFFECTSLOT_NULL, 0, 0);
                return;
            }
            // The source position is read back from AL, so occlusion uses whatever position the
            // game has already set.
            float[] sx = new float[1];
            float[] sy = new float[1];
            float[] sz = new float[1];
            AL10.alGetSource3f(src, AL10.AL_POSITION, sx, sy, sz);
            float oc = occlusion(sx[0], sy[0], sz[0]); // 0 dégagé..1 caché
            // Le direct reste audible (atténuation + filtre des aigus), jamais muet même derrière un mur.
            EXTEfx.alFilterf(filtreDirect, EXTEfx.AL_LOWPASS_GAIN, 1.0F - 0.55F * oc);
            // Example: oc = 1/3 gives gain about 0.82 and high-frequency gain (2/3)^2.2, about
            // 0.41; fully hidden gives gain 0.45 and the 0.035 floor.
            EXTEfx.alFilterf(filtreDirect, EXTEfx.AL_LOWPASS_GAINHF, (float) Math.max(0.035, Math.pow(1.0F - oc, 2.2)));
            AL10.alSourcei(src, EXTEfx.AL_DIRECT_FILTER, filtreDirect);
            // L'envoi suit aussi l'occlusion.
            EXTEfx.alFilterf(filtreEnvoi, EXTEfx.AL_LOWPASS_GAIN, envoi * (0.65F + 0.35F * (1.0F - oc)));
            EXTEfx.alFilterf(filtreEnvoi, EXTEfx.AL_LOWPASS_GAINHF, 0.45F + 0.55F * (1.0F - oc));
            AL11.alSource3i(src, EXTEfx.AL_AUXILIARY_SEND_FILTER, unite, 0, filtreEnvoi);
            // Sets AL_ROOM_ROLLOFF_FACTOR to 1.6 on every occluded or open source, not on direct
            // ones.
            AL10.alSourcef(src, EXTEfx.AL_ROOM_ROLLOFF_FACTOR, 1.6F);
            // Clears any error left by this source's calls.
            AL10.alGetError();
        } catch (Throwable ignore) {
            // une erreur d'appel s'arrête ici, sans remonter dans le moteur son du jeu.
        } finally {
            // Runs on the direct-path return and after a caught exception too, so every processed
            // source is counted.
            tempsNs.addAndGet(System.nanoTime() - debut);
            nbSons.incrementAndGet();
        }
    }

    /** Occlusion 0..1 : blocs opaques sur trois rayons vers l'oreille (un central, deux décalés de 1,1 bloc perpendiculairement à l'horizontale), ramenés sur 3. */
    static float occlusion(double sx, double sy, double sz) {
        // The level comes from the client instance and may be null when no world is loaded.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return 0F;
        }
        double ox = oreilleX, oy = oreilleY, oz = oreilleZ;
        double dx = sx - ox, dz = sz - oz;
        double d = Math.sqrt(dx * dx + (sy - oy) * (sy - oy) + dz * dz);
        // Sources under 1.2 blocks or over 64 blocks away always count as fully clear.
        if (d < 1.2 || d > 64.0) {
            return 0F; // collé à l'oreille ou trop loin pour l'occlusion
        }
        double px, pz;
        // If the source is straight above or below the ear there is no horizontal direction, so
        // the x axis is used as the side offset.
        double pl = Math.sqrt(dz * dz + dx * dx);
        if (pl < 1.0E-6) {
            px = 1.0;
            pz = 0.0;
        } else {
            px = -dz / pl;
            pz = dx / pl; // perpendiculaire horizontale
        }
        // The block that holds the source is never counted, so a sound inside its own block stays
        // clear.
        long source = BlockPos.containing(sx, sy, sz).asLong();
        // Rays run from the ear to the source; side rays are only traced when the central one is
        // blocked.
        int blocs = compter(level, ox, oy, oz, sx, sy, sz, source);
        if (blocs > 0) {
            // A side ray counts as one plus its blocks, so a clear side path caps the result at 1,
            // giving 1/3.
            blocs = Math.min(blocs, 1 + compter(level, ox, oy, oz, sx + px * 1.1, sy, sz + pz * 1.1, source));
        }
        if (blocs > 0) {
            blocs = Math.min(blocs, 1 + compter(level, ox, oy, oz, sx - px * 1.1, sy, sz - pz * 1.1, source));
        }
        // Four blocks on every ray gives 4/3, clamped to 1.
        return Math.min(1F, blocs / 3.0F);
    }

    /** Compte (jusqu'à 4) les blocs opaques traversés entre A et B, par pas de 0,5 bloc. */
    private static int compter(Level level, double ax, double ay, double az, double bx, double by, double bz, long source) {
        // Counting starts at the ear end, since occlusion passes the ear as A.
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        // Example: a 10-block ray gives n = 20 samples at t = 1/20 .. 19/20; the endpoints
        // themselves are never sampled.
        int n = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.5);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        int r = 0;
        // Consecutive samples in the same block are skipped by comparing packed positions, so a
        // thick block counts once per pass.
        long dernier = Long.MIN_VALUE;
        for (int i = 1; i < n; i++) {
            double t = (double) i / n;
            // Flooring each coordinate picks the block that contains the sample point.
            cur.set(Math.floor(ax + dx * t), Math.floor(ay + dy * t), Math.floor(az + dz * t));
            long k = cur.asLong();
            if (k == dernier || k == source) {
                continue; // même bloc que le pas précédent, ou bloc de la source
            }
            dernier = k;
            try {
                if (level.getBlockState(cur).canOcclude()) {
                    r++;
                    if (r >= 4) {
                        return r;
                    }
                }
            } catch (RuntimeException hors) {
                // Any runtime error while reading a block ends the count with what was found so
                // far.
                return r; // bloc illisible : on garde ce qui a été compté
            }
        }
        return r;
    }
}
