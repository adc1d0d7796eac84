/*
 * Tests the hub channel: account messages, the catalogue key with its shop purchase, a mode's page
 * with its play button, the auto-update toggle, notifications and codes. Each test joins, sends
 * server lines through the host, then presses catalogue buttons directly and reads back what the
 * mod sent. Presses made outside a host line are reported by the next line, which is why a tick
 * follows each press.
 */
package fun.sollevia.frappemod.hub;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import fun.sollevia.frappemod.Hote;
import net.minecraft.resources.Identifier;
import net.minecraft.client.gui.components.AbstractButton;
import org.junit.jupiter.api.Test;

/** The hub server's messages, the catalogue key, the shop purchase and the bell. */
class HubTest {
    final Hote h = Hote.demarre();

    /**
     * Finds the first button whose text equals the label exactly and fails otherwise, so a bare
     * call asserts that the button exists.
     */
    static AbstractButton bouton(EcranCatalogue cat, String libelle) {
        return cat.children().stream()
                .filter(w -> w instanceof AbstractButton && w.getMessage().getString().equals(libelle))
                .map(w -> (AbstractButton) w).findFirst().orElseThrow(() -> new AssertionError("no button " + libelle));
    }

    @Test
    void compteCatalogueEtAchat() throws Exception {
        h.faire("join a");
        h.faire("payload hub compte;lie;Alice;120;0;0;Solo;3");
        // An account line with fewer fields must leave the stored account untouched.
        h.faire("payload hub compte;lie;Bob");
        assertEquals("Alice", Hub.compteNom);
        assertEquals(120, Hub.compteCredits);
        assertTrue(h.faire("key catalogue").contains("sent: sollevia:hub catalogue"));
        var cat = (EcranCatalogue) h.mc.gui.screen();
        h.faire("payload menu menu");
        h.faire("payload menu boutique;{\"seq\":1,\"ouverte\":true,\"solde\":100,\"objets\":["
                + "{\"id\":\"lumen\",\"nom\":\"Lumen\",\"prix\":80},{\"id\":\"prisme\",\"nom\":\"Prisme\",\"prix\":500}]}");
        cat.aller("boutique");
        // The prism costs 500 against a balance of 100, so its button reads 400 missing and
        // pressing it sends no purchase.
        bouton(cat, "400 missing").onPress(null);
        assertFalse(h.faire("tick").contains("acheter"));
        // Buying takes two presses, then the confirm button names the price, 80.
        bouton(cat, "Buy").onPress(null);
        bouton(cat, "Confirm for 80").onPress(null);
        assertTrue(h.faire("tick").contains("sent: sollevia:menu boutique;acheter;lumen"));
        bouton(cat, "Purchase sent");
        h.mc.gui.setScreen(null);
        h.faire("leave");
    }

    @Test
    void ficheDuModeEtJouer() throws Exception {
        h.faire("join a");
        // A catalogue with one mode, its fields separated by '|'.
        h.recevoir(Identifier.parse("sollevia:hub"), "catalogue\nminekart|MineKart|Studio|Course|1-8|5 min|3|2|Des karts.|solo");
        h.faire("key catalogue");
        var cat = (EcranCatalogue) h.mc.gui.screen();
        cat.ouvrirFiche(Modes.parId("minekart"));
        // While the server sends a queue text, the play button shows it and pressing it sends no
        // play request.
        h.faire("payload hub jeu;En file");
        bouton(cat, "En file").onPress(null);
        assertFalse(h.faire("tick").contains("jouer;"));
        // An empty game text brings back the Jouer button.
        h.faire("payload hub jeu;");
        bouton(cat, "Jouer").onPress(null);
        String vu = h.faire("tick");
        assertTrue(vu.contains("sent: sollevia:hub jouer;minekart;seul"), vu);
        assertTrue(vu.contains("screen: EcranChargement"), vu);
        h.faire("leave");
    }

    @Test
    void versionEtMiseAJourAutomatique() throws Exception {
        assertTrue(h.faire("join a").contains("sent: sollevia:hub bonjour;0.8.0"));
        h.faire("key catalogue");
        var cat = (EcranCatalogue) h.mc.gui.screen();
        h.faire("press 41");
        // The test works from whichever value is on disk, since the settings file outlives a run.
        boolean avant = Maj.auto();
        bouton(cat, avant ? "Auto update: on" : "Auto update: off").onPress(null);
        bouton(cat, avant ? "Auto update: off" : "Auto update: on");
        assertTrue(Files.readString(Maj.FICHIER).contains("auto=" + !avant));
        h.mc.gui.setScreen(null);
        h.faire("leave");
    }

    @Test
    void notificationsEtCode() throws Exception {
        h.faire("join a");
        h.faire("payload hub notif;Bienvenue;Bonne partie");
        h.faire("payload hub notif;seul");
        // The first stored notification holds the title and the text, split at ';'.
        assertArrayEquals(new String[] {"Bienvenue", "Bonne partie"}, Hub.notifications.getFirst());
        assertFalse(Hub.notifsLues);
        // A code of "abc" is rejected, while "ABC123" is stored and then cleared on leave.
        h.faire("payload hub code;abc;60");
        assertNull(Hub.code);
        h.faire("payload hub code;ABC123;60");
        assertEquals("ABC123", Hub.code);
        h.faire("leave");
        assertNull(Hub.code);
    }
}
