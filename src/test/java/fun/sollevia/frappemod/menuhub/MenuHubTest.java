package fun.sollevia.frappemod.menuhub;

import static org.junit.jupiter.api.Assertions.*;

import fun.sollevia.frappemod.Hote;
import org.junit.jupiter.api.Test;

/** The hub menu: its server messages on sollevia:menu, its key, its tabs, the shop's result and code. */
class MenuHubTest {
    final Hote h = Hote.demarre();

    @Test
    void messagesDuServeurEtMenu() throws Exception {
        h.faire("join a");
        assertTrue(h.faire("payload menu menu").contains("sent: sollevia:menu boutique"));
        assertTrue(MenuHub.serveur);
        h.faire("payload menu gps;x;64;-3;Ailleurs");
        assertFalse(Gps.actif);
        h.faire("payload menu gps;10;64;-3;Mairie");
        assertTrue(Gps.actif);
        assertEquals("Mairie", Gps.nom);
        assertFalse(h.faire("key menu").contains("screen:"));
        h.faire("payload hub lieu;ville");
        assertTrue(h.faire("key menu").contains("screen: EcranMenu"));
        var menu = (EcranMenu) h.mc.gui.screen();
        h.faire("payload menu boutique;{\"seq\":2,\"ouverte\":true,\"solde\":100,\"objets\":[{\"id\":\"lumen\",\"nom\":\"Lumen\",\"prix\":80}]}");
        menu.choisir("boutique");
        assertInstanceOf(PanneauBoutique.class, menu.panneau);
        h.faire("render");
        h.faire("payload menu boutique;resultat;ok;Lumen");
        for (String onglet : EcranMenu.ONGLETS) {
            if (onglet.equals("jeux")) continue;
            menu.choisir(onglet);
            h.faire("frames 3");
            assertSame(menu, h.mc.gui.screen(), onglet);
        }
        assertNotNull(BoutiqueHub.resultat());
        h.faire("press 41");
        Thread.sleep(500);
        h.faire("tick");
        assertNull(h.mc.gui.screen());
        h.faire("payload menu boutique;code;AB12CD");
        assertEquals("AB12CD", BoutiqueHub.code());
        h.faire("leave");
        assertFalse(MenuHub.serveur);
        assertFalse(Gps.actif);
        assertEquals("", BoutiqueHub.code());
    }
}
