/*
 * Drives a host through join, server payloads on the three channels, ticks and leave, checking the
 * client state each payload leaves behind. Payloads are built with the shared Protocole classes,
 * hex-encoded and fed to the host as text commands. Each test also sends a few raw bytes not
 * written by those classes and checks that the state built so far stays as it was.
 */
package fun.sollevia.frappemod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import java.util.List;

import fun.sollevia.frappemod.cosmetiques.Cosmetiques;
import fun.sollevia.frappemod.ecrans.EcranJeu;
import fun.sollevia.frappemod.reseau.Canal;
import fun.sollevia.vfx.ProtocoleCosmetiques;
import fun.sollevia.vfx.ProtocoleEcrans;
import fun.sollevia.vfx.ProtocoleVfx;
import org.junit.jupiter.api.Test;

/** The server's payloads on sollevia:vfx, sollevia:ecran and sollevia:cosm, from join to leave. */
class CanauxTest {
    /**
     * JUnit builds a new instance for each test method, so demarre runs once per test.
     */
    final Hote h = Hote.demarre();

    /**
     * The "hex:" prefix is the form the host's payload command reads; HarnaisTest reuses it to
     * build its sound signals.
     */
    static String hex(byte[] octets) { return "hex:" + HexFormat.of().formatHex(octets); }

    @Test
    void vfx() throws Exception {
        assertTrue(h.faire("join a").contains("sent: sollevia:vfx hex:"));
        // The client counts the server as compatible only once its Accueil has arrived.
        assertFalse(Canal.serveurCompatible());
        h.faire("payload vfx " + hex(ProtocoleVfx.ecrire(new ProtocoleVfx.Accueil(2, 0))));
        assertTrue(Canal.serveurCompatible());
        h.faire("payload vfx " + hex(ProtocoleVfx.ecrire(new ProtocoleVfx.Filtre(1, 1f, 200, 10))));
        // The ticks let the effect started by the filter payload run before its state is checked.
        h.faire("tick 20");
        assertTrue(FrappeModClient.effets().filtre.actif());
        // Raw bytes not written by ProtocoleVfx must keep the compatibility the Accueil gave.
        h.faire("payload vfx hex:ff00");
        assertTrue(Canal.serveurCompatible());
        h.faire("leave");
        assertFalse(Canal.serveurCompatible());
        assertFalse(FrappeModClient.effets().ondeParServeur);
        // After leaving and joining again, with no new filter payload, the previous connection's
        // filter must not come back.
        h.faire("join a");
        h.faire("tick 30");
        assertFalse(FrappeModClient.effets().filtre.actif());
        h.faire("leave");
    }

    @Test
    void ecrans() throws Exception {
        h.faire("join a");
        var menu = new ProtocoleEcrans.Menu("accueil", "Titre", "Sous-titre", 0xFF3366, 0xFF000000, 0,
                List.of(), "", List.of(), List.of(new ProtocoleEcrans.Bouton("ok", "OK", 0, "")));
        assertTrue(h.faire("payload ecran " + hex(ProtocoleEcrans.ecrire(menu))).contains("screen: EcranJeu"));
        // Stray bytes on the screen channel leave the open EcranJeu in place.
        h.faire("payload ecran hex:0102");
        assertInstanceOf(EcranJeu.class, h.mc.gui.screen());
        // Fermer names the same id as the menu it closes.
        h.faire("payload ecran " + hex(ProtocoleEcrans.ecrire(new ProtocoleEcrans.Fermer("accueil"))));
        h.faire("tick 40");
        assertNull(h.mc.gui.screen());
        h.faire("leave");
    }

    @Test
    void cosmetiques() throws Exception {
        h.faire("join a");
        var objet = new ProtocoleCosmetiques.Objet(ProtocoleCosmetiques.F_TETE, "diademe", 1, 0, 7);
        // Porte targets the local player's own entity id, so its cosmetics show as worn.
        h.faire("payload cosm " + hex(ProtocoleCosmetiques.ecrire(new ProtocoleCosmetiques.Porte(h.mc.player.getId(), 0, List.of(objet)))));
        assertTrue(Cosmetiques.porte(h.mc.player));
        h.faire("render");
        // A lone byte keeps what is worn; only Raz clears it.
        h.faire("payload cosm hex:09");
        assertTrue(Cosmetiques.porte(h.mc.player));
        h.faire("payload cosm " + hex(ProtocoleCosmetiques.ecrire(new ProtocoleCosmetiques.Raz())));
        assertFalse(Cosmetiques.porte(h.mc.player));
        h.faire("leave");
    }
}
