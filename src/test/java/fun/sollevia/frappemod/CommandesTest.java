/*
 * Checks the /frappemod command, the three bound keys and the render settings file by sending text
 * lines to a host and searching its printed output. A wrong argument is answered with the list of
 * accepted values. Some tests join a world first, since effects refuse to start outside one, and
 * leave it at the end.
 */
package fun.sollevia.frappemod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import fun.sollevia.frappemod.hub.EcranCatalogue;
import fun.sollevia.frappemod.scene.Reglages;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

/** The /frappemod command, the three keys, the settings file and the tick/render loop. */
class CommandesTest {
    final Hote h = Hote.demarre();

    @Test
    void effetsDemarrentAvancentEtFinissent() throws Exception {
        h.faire("join a");
        // An unknown effect name is answered with the list of known kinds instead of starting
        // anything.
        assertTrue(h.faire("/frappemod effet zzz").contains("Genres : explosion"));
        assertTrue(h.faire("/frappemod effet explosion").contains("Moteur Sollevia : explosion"));
        assertTrue(FrappeModClient.effets().actif());
        h.faire("render");
        // 2000 ticks are enough for the explosion to run out, so no effect stays active.
        h.faire("tick 2000");
        assertFalse(FrappeModClient.effets().actif());
        assertTrue(h.faire("/frappemod demo").contains("charge en cours"));
        assertTrue(h.faire("/frappemod tsunami").contains("la vague arrive"));
        assertTrue(h.faire("/frappemod filtre horreur").contains("Filtre : horreur"));
        assertTrue(h.faire("/frappemod scene port").contains("Scène « port »"));
        assertTrue(h.faire("/frappemod scene zzz").contains("Scènes : port"));
        // The ticks carry the demo, wave and scene to their end; the horror filter is the one
        // still running.
        h.faire("tick 3000");
        h.faire("render");
        assertTrue(FrappeModClient.effets().filtre.actif());
        // Switching the filter to "aucun" is what ends the last effect.
        h.faire("/frappemod filtre aucun");
        h.faire("tick 200");
        assertFalse(FrappeModClient.effets().actif());
        h.faire("leave");
        // Out of a world the command refuses and says so.
        assertTrue(h.faire("/frappemod effet explosion").contains("Entre dans un monde d'abord"));
    }

    @Test
    void uneFauteNArretePasLHote() throws Exception {
        var entree = System.in;
        var sortie = System.out;
        var vu = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(
                "/frappemod qualite\n/frappemod inconnu\nkey zzz\npayload vfx hex:zz\nclick 5 5\ntype a\npress 41\npress 41\n/frappemod etat\n"
                        .getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(vu, true, StandardCharsets.UTF_8));
        // The real streams are put back in finally, even when main throws, so later tests print
        // normally.
        try {
            Hote.main(new String[0]);
        } finally {
            System.setIn(entree);
            System.setOut(sortie);
        }
        String texte = vu.toString(StandardCharsets.UTF_8);
        assertTrue(texte.contains("> /frappemod qualite\n  error: Unknown or incomplete command"), texte);
        assertTrue(texte.contains("> /frappemod inconnu\n  error: Unknown or incomplete command"), texte);
        assertTrue(texte.contains("> key zzz\n  error: "), texte);
        assertTrue(texte.contains("> payload vfx hex:zz\n  error: "), texte);
        // Typing a letter opens nothing; the same key pressed twice opens the pause screen, then
        // closes it.
        assertTrue(texte.contains("> type a\n> press 41\n  screen: PauseScreen\n> press 41\n  screen: none\n"), texte);
        assertTrue(texte.contains("feedback: Effets :"), texte);
    }

    @Test
    void niveauEcritPuisReluAuDemarrage() throws Exception {
        // The render level and priority are written to this file, and Reglages reads it back at
        // start.
        Path fichier = FabricLoader.getInstance().getConfigDir().resolve("sollevia_rendu.properties");
        assertTrue(h.faire("/frappemod rendu zzz").contains("Niveaux : auto"));
        assertTrue(h.faire("/frappemod rendu haut").contains("Rendu Sollevia : Haut"));
        assertTrue(Files.readString(fichier).contains("niveau=haut"));
        // "qualite faible" is accepted as another way to set the Bas level.
        assertTrue(h.faire("/frappemod qualite faible").contains("Rendu Sollevia : Bas"));
        h.faire("/frappemod priorite sollevia");
        assertTrue(Files.readString(fichier).contains("priorite=sollevia"));
        // Writing the file by hand and reloading stands in for a restart; the effective level must
        // follow the file.
        Files.writeString(fichier, "niveau=moyen\n");
        Reglages.charger();
        assertTrue(h.faire("/frappemod etat").contains("Effets :"));
        assertEquals("Moyen", Reglages.effectif().nom);
    }

    @Test
    void touches() throws Exception {
        h.faire("join a");
        // Starting from the Bas level, the qualite key must move to another level and name it in
        // the action bar.
        h.faire("/frappemod rendu bas");
        var avant = Reglages.effectif();
        assertTrue(h.faire("key qualite").contains("action bar: Rendu Sollevia : " + Reglages.effectif().nom));
        assertNotEquals(avant, Reglages.effectif());
        assertTrue(h.faire("key camera").contains("action bar: Caméra :"));
        assertTrue(h.faire("key catalogue").contains("screen: EcranCatalogue"));
        assertInstanceOf(EcranCatalogue.class, h.mc.gui.screen());
        // The catalogue is closed by hand before leaving so no screen is left open.
        h.mc.gui.setScreen(null);
        h.faire("leave");
    }
}
