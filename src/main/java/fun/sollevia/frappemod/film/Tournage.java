/*
 * Records the rendered game to a video file and a raw audio file when the film property names a
 * folder. signal stores start and stop requests. Once per frame, finImage acts on those requests,
 * renders one film frame's worth of loopback audio, requests a screenshot whose pixels go into a
 * bounded queue, and then sleeps to hold a fixed real-time rate. A daemon writer thread drains the
 * queue into ffmpeg's standard input, and an empty array marks the end, after which arreter waits
 * for both the writer and the process. All state is static and is changed by finImage and by the
 * screenshot callback.
 */
package fun.sollevia.frappemod.film;

import com.mojang.blaze3d.pipeline.RenderTarget;

import fun.sollevia.frappemod.FrappeModClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.lwjgl.openal.SOFTLoopback;
import org.lwjgl.system.MemoryUtil;

/**
 * Mode tournage, uniquement si `-Dfrappe_orbitale.film=DOSSIER`.
 *
 * <ul>
 *   <li>IMAGES : une capture est demandée à {@code Screenshot} à chaque image ;
 *       les images passent par une file écrite par un thread vers ffmpeg.</li>
 *   <li>SON : rendu par le driver loopback d'OpenAL Soft
 *       ({@code ALC_SOFT_loopback}), 48 kHz, un bloc par image du film, écrit à
 *       part en PCM s16.</li>
 * </ul>
 */
public final class Tournage {
    private Tournage() {
    }

    /**
     * The empty default turns everything off: ACTIF is false, and both signal and finImage return
     * at once.
     */
    public static final String DOSSIER = System.getProperty("frappe_orbitale.film", "");
    public static final boolean ACTIF = !DOSSIER.isEmpty();
    /** Images/s du FILM. */
    public static final int IPS = Integer.getInteger("frappe_orbitale.film.ips", 30);
    /** Cadence réelle visée, en images/s. */
    public static final double REEL = Double.parseDouble(System.getProperty("frappe_orbitale.film.reel", "10"));
    /** Pas de temps de jeu par image du film, en ticks. */
    public static final float PAS = 20f / IPS;
    public static final int FREQ = 48000;
    /**
     * Samples per film frame: 48000/30 = 1600 at 30 frames per second, and the buffers hold 4
     * bytes per sample, giving 6400 bytes per frame. At the same rate, PAS is 20/30 ≈ 0.667 ticks
     * per film frame.
     */
    private static final int ECHANTILLONS = FREQ / IPS;

    /**
     * A value of 0 turns off audio rendering and the .s16 file.
     */
    public static long appareil;
    private static boolean enCours, arretDemande;
    private static String nom = "";
    private static Process ffmpeg;
    private static OutputStream sonFichier;
    private static ByteBuffer tamponSon;
    private static byte[] octetsSon;

    /** File d'images bornée : quand elle est pleine, l'ajout attend. */
    private static final BlockingQueue<byte[]> file = new ArrayBlockingQueue<>(6);
    private static Thread ecrivain;
    /**
     * demandees counts requested captures and recues counts completed callbacks; stopping waits
     * until the two match so that no pending frame is lost.
     */
    private static int demandees, recues, images;
    private static int largeur, hauteur;
    private static long prochaine;
    private static long retards;
    private static String demandeDebut;

    /** `essai/film_debut[/NOM]` démarre un film, `essai/film_fin` l'arrête. */
    public static void signal(String identifiant) {
        if (!ACTIF) {
            return;
        }
        // Example: "essai/film_debut/plan 1" gives the name "plan_1", and "essai/film_debut" alone
        // gives "film". Only letters, digits, "_" and "-" survive, so the name stays a plain file
        // name inside DOSSIER.
        if (identifiant.startsWith("essai/film_debut")) {
            demandeDebut = identifiant.length() > "essai/film_debut/".length()
                    ? identifiant.substring("essai/film_debut/".length()) : "film";
            demandeDebut = demandeDebut.replaceAll("[^a-zA-Z0-9_-]", "_");
            arretDemande = false; // un arrêt demandé avant ce départ ne vaut pas pour le nouveau film
        } else if (identifiant.startsWith("essai/film_fin")) {
            arretDemande = true;
        }
    }

    public static void tick(Minecraft minecraft) {
    }

    /**
     * Appelé en fin d'image : démarre ou arrête le film, rend le son, demande une
     * capture et cadence la boucle sur le temps réel.
     */
    public static void finImage() {
        if (!ACTIF) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        try {
            if (demandeDebut != null) {
                String plan = demandeDebut;
                demandeDebut = null;
                // A new start while recording closes the current film first, so the previous
                // plan's files are finished.
                if (enCours) {
                    arreter();
                }
                demarrer(minecraft, plan);
            }
            if (appareil != 0) {
                if (tamponSon == null) {
                    // The native buffer is allocated once and reused for every frame; octetsSon is
                    // the heap copy that gets written to disk.
                    tamponSon = MemoryUtil.memAlloc(ECHANTILLONS * 4);
                    octetsSon = new byte[ECHANTILLONS * 4];
                }
                tamponSon.clear();
                // Audio is pulled every frame whenever a device exists, whether or not a film is
                // recording; it is saved only while recording.
                SOFTLoopback.alcRenderSamplesSOFT(appareil, tamponSon, ECHANTILLONS);
                if (enCours && sonFichier != null) {
                    // An absolute get copies the data without moving the buffer position.
                    tamponSon.get(0, octetsSon);
                    sonFichier.write(octetsSon);
                }
            }
            // Once a stop is requested, no new captures are issued, so recues can catch up with
            // demandees.
            if (enCours && !arretDemande) {
                RenderTarget cible = minecraft.gameRenderer.mainRenderTarget();
                demandees++;
                images++;
                Screenshot.takeScreenshot(cible, image -> {
                    try {
                        // Captures whose size differs from the size fixed at start are dropped,
                        // because ffmpeg was given a fixed -s; they still count as received.
                        if (image.getWidth() == largeur && image.getHeight() == hauteur) {
                            byte[] octets = new byte[largeur * hauteur * 4];
                            // Copies the native RGBA pixels into a new array before the image is
                            // closed in finally.
                            MemoryUtil.memByteBuffer(image.getPointer(), octets.length).get(octets);
                            // put : attend si la file est pleine.
                            file.put(octets);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } finally {
                        image.close();
                        // Counted in finally, so a dropped or interrupted capture still lets the
                        // stop condition be met.
                        recues++;
                    }
                });
            }
            if (arretDemande && enCours && recues >= demandees) {
                arreter(); // seulement une fois toutes les captures reçues
                arretDemande = false;
            }
            // Cadence réelle : attente jusqu'à la prochaine échéance, retards comptés.
            long maintenant = System.nanoTime();
            // Example: REEL 10 gives 100,000,000 ns, or 100 ms per frame.
            long intervalle = (long) (1_000_000_000 / REEL);
            if (prochaine == 0 || maintenant - prochaine > 1_000_000_000L) {
                prochaine = maintenant; // plus d'une seconde de retard : on repart de maintenant
            }
            prochaine += intervalle;
            long reste = prochaine - System.nanoTime();
            if (reste > 0) {
                // Splits the wait into milliseconds and leftover nanoseconds; for example,
                // 12,345,678 ns gives 12 ms and 345,678 ns.
                Thread.sleep(reste / 1_000_000, (int) (reste % 1_000_000));
            } else {
                // Frames that finish after their deadline are counted and reported when the film
                // stops.
                retards++;
            }
        } catch (Exception e) {
            // Any failure, including ffmpeg startup or disk errors, is logged, and the frame loop
            // carries on.
            FrappeModClient.LOG.warn("[frappe_orbitale] tournage : {}", e.toString());
        }
    }

    private static void demarrer(Minecraft minecraft, String plan) throws Exception {
        // The frame size is fixed for the whole film; it sets ffmpeg's -s and is used to filter
        // captures.
        largeur = minecraft.gameRenderer.mainRenderTarget().width;
        hauteur = minecraft.gameRenderer.mainRenderTarget().height;
        nom = plan;
        new java.io.File(DOSSIER).mkdirs();
        String codec = System.getProperty("frappe_orbitale.film.codec", "h264_nvenc");
        // Raw RGBA frames are read from standard input ("-i -") at IPS frames per second.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y",
                "-f", "rawvideo", "-pix_fmt", "rgba", "-s", largeur + "x" + hauteur, "-r", String.valueOf(IPS),
                "-i", "-"));
        // Any codec value other than this default falls back to libx264.
        if (codec.equals("h264_nvenc")) {
            cmd.addAll(List.of("-c:v", "h264_nvenc", "-preset", "p7", "-tune", "hq", "-rc", "vbr", "-cq", "14",
                    "-b:v", "0", "-maxrate", "80M", "-bufsize", "160M", "-profile:v", "high"));
        } else {
            cmd.addAll(List.of("-c:v", "libx264", "-preset", "fast", "-crf", "12"));
        }
        cmd.addAll(List.of("-pix_fmt", "yuv420p", new File(DOSSIER, plan + ".mp4").getPath()));
        // ffmpeg's output and errors go to a per-plan log file instead of a pipe that nothing
        // reads.
        ffmpeg = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(DOSSIER, plan + ".ffmpeg.log")).start();
        OutputStream flux = ffmpeg.getOutputStream();
        // Clears leftover frames from any previous film before the new writer starts.
        file.clear();
        ecrivain = new Thread(() -> {
            try {
                boolean ouvert = true;
                while (true) {
                    byte[] octets = file.take();
                    if (octets.length == 0) {
                        flux.close(); // tableau vide : fin du flux vers ffmpeg
                        return;
                    }
                    if (ouvert) {
                        try {
                            flux.write(octets);
                        } catch (IOException e) {
                            // ffmpeg no longer reads: later frames are still taken and dropped until the end marker.
                            FrappeModClient.LOG.warn("[frappe_orbitale] tournage : ecriture video : {}", e.toString());
                            ouvert = false;
                        }
                    }
                }
            } catch (Exception e) {
                FrappeModClient.LOG.warn("[frappe_orbitale] tournage : ecriture video : {}", e.toString());
            }
        }, "Frappe tournage");
        // The thread is a daemon, so a stuck writer does not keep the JVM alive.
        ecrivain.setDaemon(true);
        ecrivain.start();
        // Audio goes to a separate raw file with a 1 MiB buffer, opened only when a loopback
        // device exists.
        try {
            sonFichier = appareil != 0 ? new BufferedOutputStream(new FileOutputStream(new File(DOSSIER, plan + ".s16")),
                    1 << 20) : null;
        } catch (Exception e) {
            ecrivain.interrupt();
            ffmpeg.destroy();
            throw e;
        }
        images = 0;
        recues = 0;
        demandees = 0;
        retards = 0;
        enCours = true;
        FrappeModClient.LOG.info("[frappe_orbitale] tournage {} : {}x{}, {} images/s du film, {} images reelles/s, son {}",
                plan, largeur, hauteur, IPS, REEL, appareil != 0 ? "en boucle 48 kHz" : "absent");
    }

    private static void arreter() throws Exception {
        // Cleared first, so finImage stops requesting captures and will not stop the film a second
        // time.
        enCours = false;
        file.put(new byte[0]); // marqueur de fin : l'écrivain ferme le flux vers ffmpeg
        // Both waits are bounded, up to 60 s for the writer and 120 s for ffmpeg; if either times
        // out, the method carries on while that work is still running.
        ecrivain.join(60_000);
        ffmpeg.waitFor(120, TimeUnit.SECONDS);
        if (sonFichier != null) {
            sonFichier.close();
        }
        sonFichier = null;
        FrappeModClient.LOG.info("[frappe_orbitale] tournage {} termine : {} images, {} images en retard sur la cadence",
                nom, images, retards);
    }
}
