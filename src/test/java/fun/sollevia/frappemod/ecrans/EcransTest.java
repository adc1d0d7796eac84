/*
 * Tests the screens the server sends on the ecran channel, the HUD frames and the pause-screen
 * hook, all through the shared host. Each payload is encoded with ProtocoleEcrans and fed in as a
 * hex action line. Every test joins first and leaves last, so each one starts from a fresh level.
 * The host reports only what changed since its previous line, so each assertion on a line's result
 * is about that single action.
 */
package fun.sollevia.frappemod.ecrans;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import fun.sollevia.frappemod.Hote;
import fun.sollevia.vfx.ProtocoleEcrans;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The server's game and horror screens, their HUD frames and the pause-screen hook. */
class EcransTest {
    /**
     * One host per JVM, shared by every test class, so state the mod keeps in statics can carry
     * over from one test to the next.
     */
    final Hote h = Hote.demarre();

    /**
     * Binary messages go through the hex form of the payload action because their bytes need not
     * be valid UTF-8 text.
     */
    static String payload(ProtocoleEcrans.Message m) {
        return "payload ecran hex:" + HexFormat.of().formatHex(ProtocoleEcrans.ecrire(m));
    }

    /**
     * A menu with one button whose id is "ok"; the options argument carries the flags under test,
     * such as O_HORREUR.
     */
    static ProtocoleEcrans.Menu menu(String id, int options) {
        return new ProtocoleEcrans.Menu(id, "Titre", "Sous-titre", 0xFF3366, 0xFF000000, options,
                List.of(), "", List.of(), List.of(new ProtocoleEcrans.Bouton("ok", "OK", 0, "")));
    }

    @Test
    void boutonRenvoyeAuServeurEtHorreur() throws Exception {
        h.faire("join a");
        h.faire(payload(menu("accueil", 0)));
        // A frame is drawn before any input, in the same order the game would use.
        h.faire("render");
        h.faire("press 81");
        // The expected bytes are the same as in the click test, so the key path and the mouse path
        // must send one identical message.
        assertTrue(h.faire("press 40").contains("sent: sollevia:ecran hex:011500076163637565696c00026f6b0000"));
        h.faire(payload(new ProtocoleEcrans.Fermer("")));
        // The screen is checked only after forty ticks, once the close sent just before has been
        // given time to run.
        h.faire("tick 40");
        // A "screen:" line is reported only when the open screen changes, so this shows the horror
        // flag opens a screen of its own class.
        assertTrue(h.faire(payload(menu("peur", ProtocoleEcrans.O_HORREUR))).contains("screen: EcranHorreur"));
        h.faire("render");
        h.faire(payload(new ProtocoleEcrans.Raz()));
        h.faire("tick 40");
        assertNull(h.mc.gui.screen());
        h.faire("leave");
    }

    @Test
    void clicGaucheSurLeBouton() throws Exception {
        h.faire("join a");
        h.faire(payload(menu("accueil", 0)));
        h.faire("render");
        // Without a button argument the host sends button 1, the left one; these coordinates fall
        // on the one button of this layout.
        assertTrue(h.faire("click 213 229").contains("sent: sollevia:ecran hex:011500076163637565696c00026f6b0000"));
        h.faire(payload(new ProtocoleEcrans.Fermer("")));
        h.faire("tick 40");
        assertNull(h.mc.gui.screen());
        h.faire("leave");
    }

    /**
     * The fourth argument is the text the focus test expects to see drawn for the focused tile.
     */
    static ProtocoleEcrans.Carte carte(String id) {
        return new ProtocoleEcrans.Carte(id, "", id, "Aide " + id, "", 0, 0, 0, 0, 0, "", List.of(), 0, "");
    }

    /** The focused tile is the active one, whose subtitle shows, and Enter sends it although it is drawn last. */
    @Test
    void tuileFocaliseeAuClavier() throws Exception {
        h.faire("join a");
        var grille = new ProtocoleEcrans.Bloc(ProtocoleEcrans.B_CARTES, "g", "", 0, ProtocoleEcrans.T_SCENE, 0,
                List.of(carte("a"), carte("b"), carte("c")), List.of(), List.of(), List.of(), "");
        h.faire(payload(new ProtocoleEcrans.Menu("m", "", "", 0, 0, 0, List.of(), "", List.of(grille), List.of())));
        // Half a second of real time passes before any key is pressed.
        Thread.sleep(500);
        // The two presses of code 79 must leave the focus on b, the middle tile, for both
        // assertions below to hold.
        for (String action : List.of("render", "press 79", "render", "press 79")) h.faire(action);
        var textes = new ArrayList<String>();
        // Drawing straight into a recording extractor captures every text of the frame, which the
        // host's own render does not expose.
        h.mc.gui.screen().extractRenderState(new GuiGraphicsExtractor() {
            @Override public void text(net.minecraft.client.gui.Font f, Component c, int x, int y, int couleur, boolean ombre) { textes.add(c.getString()); }
        }, 0, 0, 0f);
        String vu = h.faire("press 40");
        h.faire("leave");
        assertTrue(textes.contains("Aide b"), textes.toString());
        // The expected bytes come from the encoder itself, so the check still holds if the wire
        // format changes.
        assertTrue(vu.contains(HexFormat.of().formatHex(ProtocoleEcrans.ecrire(new ProtocoleEcrans.Clic("m", "b", "")))), vu);
    }

    /** Number of rectangles drawn for a menu whose one button has that icon. */
    int rectangles(int options, String icone) throws Exception {
        // An array holds the count so the anonymous subclass below can increment it.
        int[] n = {0};
        h.faire("join a");
        h.faire(payload(new ProtocoleEcrans.Menu("m", "", "", 0, 0, options, List.of(), "", List.of(),
                List.of(new ProtocoleEcrans.Bouton("ok", "OK", 0, icone)))));
        h.mc.gui.screen().extractRenderState(new GuiGraphicsExtractor() {
            @Override public void fill(int x0, int y0, int x1, int y1, int couleur) { n[0]++; }
        }, 0, 0, 0f);
        // Leaving after each count lets the four calls in the icon test each start from a fresh
        // join.
        h.faire("leave");
        return n[0];
    }

    @Test
    void iconesDuModDessinees() throws Exception {
        // An icon the mod knows must draw more rectangles than the fallback for an unknown id,
        // both with no options and with O_CONSOLE.
        assertTrue(rectangles(0, "sollevia:coupe") > rectangles(0, "sollevia:inconnue"));
        assertTrue(rectangles(ProtocoleEcrans.O_CONSOLE, "sollevia:jouer") > rectangles(ProtocoleEcrans.O_CONSOLE, "sollevia:inconnue"));
    }

    @Test
    void cadreDuHud() throws Exception {
        h.faire("join a");
        h.faire(payload(new ProtocoleEcrans.Cadre("vie", 0, 0, 0xFF00FF00, "Vie", "", "", 3, 7, 10, 0L, false,
                List.of(), List.of(), List.of())));
        h.faire(payload(new ProtocoleEcrans.Masquer(0xFFFF)));
        h.faire("render");
        assertTrue(Ecrans.cadres.containsKey("vie"));
        // Sending 0xFFFF leaves 0x1ff, so only the low nine bits of the mask are kept.
        assertEquals(0x1ff, Ecrans.masques);
        h.faire(payload(new ProtocoleEcrans.Retirer("vie")));
        // Removal takes effect on the payload itself, with no frame in between.
        assertFalse(Ecrans.cadres.containsKey("vie"));
        h.faire("leave");
        // Leaving the server clears every mask.
        assertEquals(0, Ecrans.masques);
    }

    static final class Bouton extends AbstractButton {
        /**
         * A 200 by 20 button at x 0 that does nothing when pressed, placed only by its y.
         */
        Bouton(int y, Component libelle) { super(0, y, 200, 20, libelle); }
        @Override public void onPress(InputWithModifiers input) {}
        @Override protected void extractContents(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float pt) {}
        @Override protected void updateWidgetNarration(NarrationElementOutput n) {}
    }

    /** The pause screen with another mod's literal leave button on its own row, as a server adds it. */
    static final class Pause extends PauseScreen {
        final Bouton quitter = new Bouton(100, Component.literal("Leave the game / Quitter"));
        /**
         * A translatable label with the same words must be kept, so only literal labels are
         * matched.
         */
        final Bouton traduit = new Bouton(76, Component.translatable("leave the game / x"));
        /**
         * The button one 24-unit row below the leave button, at 124, is expected to move up to 100
         * into the freed row.
         */
        final Bouton dessous = new Bouton(124, Component.literal("Options"));
        Pause() { super(true); }
        @Override protected void init() { addRenderableWidget(traduit); addRenderableWidget(quitter); addRenderableWidget(dessous); }
    }

    @Test
    void echapRetireLeBoutonQuitter() throws Exception {
        // The hook acts for this server address, which is why the test joins it rather than "a".
        h.faire("join play.jeu.example");
        var pause = new Pause();
        h.mc.gui.setScreen(pause);
        assertFalse(pause.children().contains(pause.quitter));
        assertTrue(pause.children().contains(pause.traduit));
        assertEquals(100, pause.dessous.getY());
        h.mc.gui.setScreen(null);
        h.faire("leave");
    }

    @Test
    void serveurReconnuAvecSonPort() throws Exception {
        h.faire("join jeu.example:25565");
        var pause = new Pause();
        h.mc.gui.setScreen(pause);
        h.mc.gui.setScreen(null);
        h.faire("leave");
        // Checked after leaving, so the button was removed while the screen was open and was not
        // put back on close.
        assertFalse(pause.children().contains(pause.quitter));
    }
}
