package fun.sollevia.frappemod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import fun.sollevia.vfx.ProtocoleVfx;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The five test harnesses and the film mode, each started by its system property, run through the host example. */
class HarnaisTest {
    @TempDir Path dossier;

    @Test
    void lesCinqHarnaisTournent() throws Exception {
        Files.writeString(dossier.resolve("essai08.txt"), "scene port\nrendu etat\n");
        Files.writeString(dossier.resolve("essai8.txt"), "catalogue\nonglet boutique\nfermer\n");
        Files.writeString(dossier.resolve("ordres.txt"), "lieu ville\nouvrir\nonglet boutique\nfermer\n");
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        var p = new ProcessBuilder(java, "-Dfabric.configDir=" + dossier.resolve("config"),
                "-Dfrappe_orbitale.essai=auto", "-Dsollevia.essai.fichier=" + dossier.resolve("essai08.txt"),
                "-Dsollevia.hub.essai8=1", "-Dsollevia.ecrans.essai=1", "-Dsollevia.menu.ordres=" + dossier.resolve("ordres.txt"),
                "-cp", System.getProperty("java.class.path"), Hote.class.getName())
                .directory(dossier.toFile()).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        p.getOutputStream().write("join play.jeu.example\nframes 900\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), sortie);
        for (String trace : new String[] {"[sollevia-essai] scene port -> Scène « port »", "[sollevia-essai8] ordre onglet boutique",
                "ordre fait : onglet boutique", "command: /essaiecrans accueil", "essai auto termine"})
            assertTrue(sortie.contains(trace), trace + "\n" + sortie);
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
        String debut = CanauxTest.hex(ProtocoleVfx.ecrire(new ProtocoleVfx.Son("essai/film_debut/plan1", 0, 64, 0, 1f, 1f, 0)));
        String fin = CanauxTest.hex(ProtocoleVfx.ecrire(new ProtocoleVfx.Son("essai/film_fin", 0, 64, 0, 1f, 1f, 0)));
        p.getOutputStream().write(("join a\nmixins\npayload vfx " + debut + "\nframes 3\npayload vfx " + fin + "\nframes 2\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), sortie);
        assertTrue(sortie.contains("minuterie : pas fixe du tournage"), sortie);
        assertTrue(sortie.contains("[frappe_orbitale] tournage plan1 : 854x480"), sortie);
        assertTrue(sortie.contains("[frappe_orbitale] tournage plan1 termine : 3 images"), sortie);
        assertEquals(String.valueOf(3 * 854 * 480 * 4), Files.readString(dossier.resolve("film/plan1.ffmpeg.log")).trim());
    }
}
