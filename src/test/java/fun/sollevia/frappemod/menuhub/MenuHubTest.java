/*
 * Tests the hub menu on the sollevia:menu channel: server messages, the GPS, the menu key and its
 * tabs, the shop's try-on, purchase result and code, and that every text key the code uses exists.
 * Most tests join, send server lines through the shared host, drive the open EcranMenu directly
 * and read the mod's static state before leaving, since leaving resets it. One test reads no game
 * state at all and instead scans the source and language files on disk.
 */
package fun.sollevia.frappemod.menuhub;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import com.google.gson.JsonParser;

import fun.sollevia.frappemod.Hote;
import fun.sollevia.frappemod.cosmetiques.Cosmetiques;
import fun.sollevia.frappemod.scene.NiveauRendu;
import net.minecraft.locale.Language;
import org.junit.jupiter.api.Test;

/** The hub menu: its server messages on sollevia:menu, its key, its tabs, the shop's try-on, result and code, its texts. */
class MenuHubTest {
    final Hote h = Hote.demarre();

    @Test
    void messagesDuServeurEtMenu() throws Exception {
        h.faire("join a");
        // A "menu" message marks the server as a hub and makes the mod ask for its shop straight
        // away.
        assertTrue(h.faire("payload menu menu").contains("sent: sollevia:menu boutique"));
        assertTrue(MenuHub.serveur);
        // A GPS line with a coordinate that is not a number leaves the GPS off; the next, valid
        // line turns it on.
        h.faire("payload menu gps;x;64;-3;Ailleurs");
        assertFalse(Gps.actif);
        h.faire("payload menu gps;10;64;-3;Mairie");
        assertTrue(Gps.actif);
        assertEquals("Mairie", Gps.nom);
        // The menu key opens nothing until the server has named a place.
        assertFalse(h.faire("key menu").contains("screen:"));
        h.faire("payload hub lieu;ville");
        assertTrue(h.faire("key menu").contains("screen: EcranMenu"));
        var menu = (EcranMenu) h.mc.gui.screen();
        h.faire("payload menu boutique;{\"seq\":2,\"ouverte\":true,\"solde\":100,\"objets\":[{\"id\":\"lumen\",\"nom\":\"Lumen\",\"prix\":80}]}");
        menu.choisir("boutique");
        assertInstanceOf(PanneauBoutique.class, menu.panneau);
        h.faire("render");
        h.faire("payload menu boutique;resultat;ok;Lumen");
        // Each tab except "jeux" is chosen and drawn for three frames, and the menu must still be
        // the open screen after each.
        for (String onglet : EcranMenu.ONGLETS) {
            if (onglet.equals("jeux")) continue;
            menu.choisir(onglet);
            h.faire("frames 3");
            assertSame(menu, h.mc.gui.screen(), onglet);
        }
        assertNotNull(BoutiqueHub.resultat());
        // Key code 41, half a second of real time and one tick close the menu.
        h.faire("press 41");
        Thread.sleep(500);
        h.faire("tick");
        assertNull(h.mc.gui.screen());
        // A code sent after the menu closed is still stored, and leaving clears it back to "".
        h.faire("payload menu boutique;code;AB12CD");
        assertEquals("AB12CD", BoutiqueHub.code());
        h.faire("leave");
        assertFalse(MenuHub.serveur);
        assertFalse(Gps.actif);
        assertEquals("", BoutiqueHub.code());
    }

    @Test
    void essayageDeLaBoutique() throws Exception {
        h.faire("join a");
        h.faire("payload hub lieu;hub");
        // The second article is a bundle of two cosmetics, so the try-on covers both a single item
        // and a bundle.
        h.faire("payload menu boutique;{\"seq\":3,\"ouverte\":true,\"solde\":100,\"objets\":[{\"id\":\"lumen\",\"nom\":\"Lumen\",\"prix\":80},"
                + "{\"id\":\"duo\",\"nom\":\"Duo\",\"prix\":500,\"contenu\":[\"diademe\",\"prisme\"]}]}");
        // Each article is tried on at its first click; another tab, then closing the menu, ends the trial.
        for (int rang = 0; rang < 2; rang++) {
            h.faire("key menu");
            var menu = (EcranMenu) h.mc.gui.screen();
            menu.choisir("boutique");
            Thread.sleep(400);
            h.faire("frames 2");
            // The two 21-unit rows end the body, which starts 44 units below the card's top.
            var p = menu.panneau;
            // Clicks the middle of article rang's row: the body ends at p.y + 44 + hContenu, less
            // 8 and two 21-unit rows, plus 10 to reach mid-row, all scaled by k. With p.y 0 and
            // hContenu 100 that gives 104 for rang 0 and 125 for rang 1.
            h.faire("click " + (p.x + p.w / 2) * menu.k + " " + (p.y + 44 + p.hContenu - 8 - 21 * (2 - rang) + 10) * menu.k);
            assertTrue(Cosmetiques.porte(h.mc.player), "article " + rang);
            // The first trial ends by switching tab, the second by closing the menu.
            if (rang == 0) menu.choisir("amis");
            else {
                h.faire("press 41");
                Thread.sleep(300);
                h.faire("tick");
            }
            assertFalse(Cosmetiques.porte(h.mc.player), "article " + rang);
        }
        h.faire("leave");
    }

    /** Every key the menu and the catalogue ask for, as written or built from the values the code joins to it. */
    @Test
    void chaqueCleADuTexte() throws Exception {
        var langue = Language.getInstance();
        // Level keys are taken from NiveauRendu itself, so a new level needs its text before this
        // test passes.
        List<String> niveaux = List.of(NiveauRendu.values()).stream().map(n -> n.cle).toList(),
                onglets = List.of("accueil", "tendances", "nouveautes", "profil", "amis", "parties", "boutique");
        // Rarities and cosmetic names are shown raw when their key is missing, so they join nothing.
        var valeurs = Map.ofEntries(Map.entry("onglet.", List.of(EcranMenu.ONGLETS)), Map.entry("niveau.", niveaux), Map.entry("reglages.niveauAide.", niveaux),
                Map.entry("carte.filtre.", List.of("tout", "jeu", "boutique", "lieu")), Map.entry("info.", List.of("arrive")),
                Map.entry("carte.type.", List.of("lieu", "jeu", "boutique", "spectacle", "quartier")),
                Map.entry("place.", IntStream.of(PanneauMiroir.FAMILLES).mapToObj(String::valueOf).toList()),
                Map.entry("edition.", IntStream.range(0, 8).mapToObj(String::valueOf).toList()),
                Map.entry("sollevia.hub.", onglets), Map.entry("sollevia.hub.texte.", onglets.subList(3, 6)),
                Map.entry("sollevia.hub.nType.", List.of("maj", "evenement", "sondage", "correctif")));
        // Plain literals are keys when their first part starts a key of the language files ("site.example" is none).
        var groupes = new java.util.HashSet<String>();
        // Collects the first part of every key, dropping a leading "minaxmenu.":
        // "minaxmenu.onglet.amis" gives "onglet".
        for (String ns : List.of("minaxmenu", "frappe_orbitale"))
            JsonParser.parseString(Files.readString(Path.of("src/main/resources/assets", ns, "lang/en_us.json"))).getAsJsonObject()
                    .keySet().forEach(c -> groupes.add(c.replaceFirst("^minaxmenu\\.", "").replaceFirst("\\..*", "")));
        for (String paquet : List.of("menuhub", "hub"))
            try (var fichiers = Files.list(Path.of("src/main/java/fun/sollevia/frappemod", paquet))) {
                for (Path f : fichiers.toList()) {
                    // Matches a quoted literal that starts with a lowercase letter and holds at
                    // least one dot, possibly as its last character.
                    var m = Pattern.compile("\"([a-z][A-Za-z0-9]*(\\.[A-Za-z0-9]+)*\\.[A-Za-z0-9]*)\"").matcher(Files.readString(f));
                    while (m.find()) {
                        String cle = m.group(1);
                        // Prefixes ending in '.' are always checked; full keys only when their
                        // first part is a known group.
                        if (!cle.endsWith(".") && !groupes.contains(cle.replaceFirst("\\..*", ""))) continue;
                        for (String v : cle.endsWith(".") ? valeurs.getOrDefault(cle, List.of()) : List.of(""))
                            assertTrue(langue.has(cle + v) || langue.has("minaxmenu." + cle + v), f.getFileName() + ": " + cle + v);
                    }
                }
            }
    }

    @Test
    void toucheDuCatalogueDansLeMenu() throws Exception {
        h.faire("join a");
        h.faire("payload hub lieu;ville");
        assertTrue(h.faire("key menu").contains("screen: EcranMenu"));
        // Key code 16 in the menu opens the catalogue.
        assertTrue(h.faire("press 16").contains("screen: EcranCatalogue"));
        h.mc.gui.setScreen(null);
        h.faire("leave");
    }

    /** The host's floor ends at x = 32, so this goal lies in a blocked cell. */
    @Test
    void gpsVersUneCaseBloquee() throws Exception {
        h.faire("join a");
        // The goal at x 35 is three cells past the floor's edge at 32.
        h.faire("payload menu gps;35;64;0;Quai");
        // The heights are read before leaving, since leaving resets the GPS.
        float[] hauteurs = Gps.trace.y;
        h.faire("leave");
        // Every point of the path stays at 64, the floor's top surface.
        for (float y : hauteurs) assertEquals(64f, y, 0.01f);
    }

    @Test
    void stockIllisibleGardeLePrecedent() throws Exception {
        h.faire("join a");
        h.faire("payload menu cosm;{\"seq\":1,\"objets\":[{\"id\":\"lumen\"}]}");
        // The whole second stock, with its edition list, must be rejected, so the earlier list and
        // its seq stay.
        h.faire("payload menu cosm;{\"seq\":2,\"objets\":[{\"id\":\"prisme\"},{\"id\":\"maree\",\"ed\":[\"or\"]}]}");
        var ids = MenuHub.D.objets.stream().map(Donnees.Objet::id).toList();
        int seq = MenuHub.D.seqCosm;
        h.faire("leave");
        assertEquals(List.of("lumen"), ids);
        assertEquals(1, seq);
    }
}
