package fun.sollevia.frappemod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The five test harnesses, each started by its system property, run once through the host example. */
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
}
