/*
 * Starts the host in a child Java process with test system properties, feeds it actions on
 * standard input or from a file, and checks what it prints and the files it leaves. Each child
 * gets the temporary folder as its working directory and a config folder inside it. One test runs
 * the five harnesses together, the others the film mode and a server strike. lancer bounds a run
 * at 60 seconds, so a hang fails the test instead of blocking it.
 */
package fun.sollevia.frappemod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import fun.sollevia.vfx.ProtocoleVfx;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The five test harnesses and the film mode, each started by its system property, run through the host example. */
class HarnaisTest {
    /**
     * A fresh folder per test, used as each child's working directory and for its scripts, config
     * and film output.
     */
    @TempDir Path dossier;

    @Test
    void lesCinqHarnaisTournent() throws Exception {
        // One script per harness; the host's properties name each file or expect it in the working
        // folder.
        Files.writeString(dossier.resolve("essai08.txt"), "scene port\nrendu etat\n");
        Files.writeString(dossier.resolve("essai8.txt"), "catalogue\nonglet boutique\nfermer\n");
        Files.writeString(dossier.resolve("ordres.txt"), "lieu ville\nouvrir\nonglet boutique\nfermer\n");
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        var p = new ProcessBuilder(java, "-Dfabric.configDir=" + dossier.resolve("config"),
                "-Dfrappe_orbitale.essai=auto", "-Dsollevia.essai.fichier=" + dossier.resolve("essai08.txt"),
                "-Dsollevia.hub.essai8=1", "-Dsollevia.ecrans.essai=1", "-Dsollevia.menu.ordres=" + dossier.resolve("ordres.txt"),
                "-cp", System.getProperty("java.class.path"), Hote.class.getName())
                .directory(dossier.toFile()).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        // Closing the input ends the action list, after which the host must exit with status 0.
        p.getOutputStream().write("join play.jeu.example\nframes 900\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), sortie);
        for (String trace : new String[] {"[sollevia-essai] scene port -> Scène « port »", "[sollevia-essai8] ordre onglet boutique",
                "ordre fait : onglet boutique", "command: /essaiecrans accueil", "essai auto termine"})
            assertTrue(sortie.contains(trace), trace + "\n" + sortie);
        // The essai8 harness removes its script once it has played it.
        assertFalse(new File(dossier.toFile(), "essai8.txt").exists());
    }

    /** The film mode: the server's sound signal starts a film at the end of a frame, on the fixed clock. */
    @Test
    void leFilmDemarreSurLeSignal() throws Exception {
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        var hote = new ProcessBuilder(java, "-Dfabric.configDir=" + dossier.resolve("config"), "-Dfrappe_orbitale.film=" + dossier.resolve("film"),
                "-cp", System.getProperty("java.class.path"), Hote.class.getName());
        // The test data's ffmpeg reads the raw frames and logs their byte count.
        hote.environment().merge("PATH", Path.of("src/test/data").toAbsolutePath().toString(), (a, b) -> b + File.pathSeparator + a);
        var p = hote.directory(dossier.toFile()).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        // The sound id under essai/ is the signal: film_debut with a shot name starts a film,
        // film_fin stops it.
        String debut = CanauxTest.hex(ProtocoleVfx.ecrire(new ProtocoleVfx.Son("essai/film_debut/plan1", 0, 64, 0, 1f, 1f, 0)));
        String fin = CanauxTest.hex(ProtocoleVfx.ecrire(new ProtocoleVfx.Son("essai/film_fin", 0, 64, 0, 1f, 1f, 0)));
        p.getOutputStream().write(("join a\nmixins\npayload vfx " + debut + "\nframes 3\npayload vfx " + fin + "\nframes 2\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), sortie);
        assertTrue(sortie.contains("minuterie : pas fixe du tournage"), sortie);
        assertTrue(sortie.contains("[frappe_orbitale] tournage plan1 : 854x480"), sortie);
        assertTrue(sortie.contains("[frappe_orbitale] tournage plan1 termine : 3 images"), sortie);
        // The raw frames are 4 bytes per pixel, so 3 frames of 854x480 give 3 × 854 × 480 × 4 = 4
        // 919 040 bytes.
        assertEquals(String.valueOf(3 * 854 * 480 * 4), Files.readString(dossier.resolve("film/plan1.ffmpeg.log")).trim());
    }

    @Test
    void frappeDuServeurDesLArrivee() throws Exception {
        String frappe = CanauxTest.hex(ProtocoleVfx.ecrire(new ProtocoleVfx.Frappe(1, 0, 64, 20, 2, 60, 1.4f, 8, 0, 30, false, 14, 18, 40)));
        // Ten ticks pass after joining before the strike arrives, then 1200 more let the harness
        // finish.
        String sortie = lancer("-Dfrappe_orbitale.essai=serveur", "tick 10", "payload vfx " + frappe, "tick 1200");
        assertTrue(sortie.contains("essai auto termine"), sortie);
    }

    /** A stop with no film running must not end the next one, and an ffmpeg that exits must not block the frames. */
    @Test
    void filmApresUnArretAVideEtFfmpegQuiQuitte() throws Exception {
        // A fake ffmpeg that exits at once with status 1; lancer's PATH makes it the one found.
        Files.writeString(dossier.resolve("ffmpeg"), "#!/bin/sh\nexit 1\n").toFile().setExecutable(true);
        // The order matters: a stop with nothing filming, then a start, 10 frames and a stop; the
        // count of 10 shows the early stop did not cut the film short.
        String sortie = lancer("-Dfrappe_orbitale.film=film", signal("film_fin"), "frames 1", signal("film_debut"), "frames 10",
                signal("film_fin"), "frames 1");
        assertTrue(sortie.contains("tournage film termine : 10 images"), sortie);
    }

    static String signal(String nom) {
        return "payload vfx " + CanauxTest.hex(ProtocoleVfx.ecrire(new ProtocoleVfx.Son("essai/" + nom, 0, 64, 0, 1f, 1f, 0)));
    }

    /** Joins a server and plays the actions in a host of its own, with the test's folder as its path; fails if it hangs. */
    String lancer(String propriete, String... actions) throws Exception {
        // Every run starts with "join a", so the given actions play inside a world.
        Path entree = Files.writeString(dossier.resolve("actions.txt"), "join a\n" + String.join("\n", actions)), sortie = dossier.resolve("sortie.txt");
        var hote = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfabric.configDir=config", propriete,
                "-cp", System.getProperty("java.class.path"), Hote.class.getName());
        // PATH is replaced by the test folder alone, so only an ffmpeg placed there can be found.
        hote.environment().put("PATH", dossier.toString());
        var p = hote.directory(dossier.toFile()).redirectErrorStream(true).redirectInput(entree.toFile()).redirectOutput(sortie.toFile()).start();
        boolean fini = p.waitFor(60, TimeUnit.SECONDS);
        // The child is killed in any case, so a hung host does not outlive the test; its output is
        // then read from the file.
        p.destroyForcibly();
        assertTrue(fini, "the host hangs");
        return Files.readString(sortie);
    }
}
