/*
 * Drives the mod through the test host's text commands (joining and leaving a server, running
 * frames or ticks, sending vfx payloads, typing mod commands) and checks the host's report of the
 * injection points, the game options or the model registry afterwards. Camera, arms, model and
 * effect messages go through the same payload path, built by the vfx helper from protocol message
 * records. Most tests join first and leave at the end, and several assertions depend on what
 * leaving undoes.
 */
package fun.sollevia.frappemod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;

import fun.sollevia.frappemod.Hote;
import fun.sollevia.frappemod.modele.Modeles;
import fun.sollevia.vfx.ProtocoleVfx;
import org.junit.jupiter.api.Test;

/** The mixin handlers, the arms drawn by the mod, sound without a device, and the glTF model named by the server. */
class MixinsTest {
    /**
     * A new host per test, since JUnit makes a fresh instance of the class for each test method.
     */
    final Hote h = Hote.demarre();

    @Test
    void lesHuitPointsDInjection() throws Exception {
        h.faire("join a");
        String vu = h.faire("mixins");
        // Mostly prefixes, but before any camera message the timer and sound library must report
        // the game's own behaviour and the field of view must read 70.
        for (String point : new String[] {"pas:", "liste des serveurs : a", "clavier :", "minuterie : temps du jeu",
                "bibliotheque son : appareil du jeu", "canal son :", "mains :", "camera : champ 70.0"})
            assertTrue(vu.contains(point), point);
        // Frames are run after the camera and arms messages, before the report is asked for the
        // hands again.
        h.faire(vfx(new ProtocoleVfx.Camera(2, 1, 0)));
        h.faire(vfx(new ProtocoleVfx.Bras(1, 0)));
        h.faire("frames 20");
        assertTrue(h.faire("mixins").contains("mains : dessinees par le mod"));
        h.faire("leave");
    }

    @Test
    void laVueSecoueeEtLaCameraHumaine() throws Exception {
        h.faire("join a");
        h.faire(vfx(new ProtocoleVfx.Camera(0, 255, 0)));
        h.faire("/frappemod effet explosion");
        h.faire("frames 5");
        String vu = h.faire("mixins");
        // Right after the explosion effect the view has no offset and the game's own bob is kept.
        assertTrue(vu.contains("decalage 0.0000 0.0000 0.0000, balancement du jeu"), vu);
        // The pattern allows negative zero, so it matches, and fails the test, only when all three
        // angles print as zero.
        assertFalse(vu.matches("(?s).*rotation -?0\\.000 -?0\\.000 -?0\\.000,.*"), vu);
        h.faire("tick 40");
        h.faire(vfx(new ProtocoleVfx.Camera(3, 255, 0)));
        // Moves the player 0.2 blocks along x per tick, 2 blocks over ten ticks, so the report
        // sees a walking player.
        for (int i = 1; i <= 10; i++) {
            h.mc.player.setPos(0.2 * i, 64, 0);
            h.faire("tick 1");
        }
        vu = h.faire("mixins");
        assertTrue(vu.contains("balancement du mod") && !vu.contains("decalage 0.0000 0.0000 0.0000"), vu);
        h.faire("leave");
    }

    @Test
    void sansInterfaceCacheLeHud() throws Exception {
        h.faire("join a");
        // A third field of 1 hides the GUI and 0 shows it again; leaving while it is set to hide
        // must still restore the GUI.
        h.faire(vfx(new ProtocoleVfx.Camera(1, 255, 1)));
        assertTrue(h.mc.options.hideGui);
        h.faire(vfx(new ProtocoleVfx.Camera(1, 255, 0)));
        assertFalse(h.mc.options.hideGui);
        h.faire(vfx(new ProtocoleVfx.Camera(1, 255, 1)));
        h.faire("leave");
        assertFalse(h.mc.options.hideGui);
    }

    @Test
    void laMesureDesImagesAuJournal() throws Exception {
        // System.err is swapped only around the frames and restored in finally, so a failing step
        // cannot keep capturing later output.
        var err = System.err;
        var journal = new java.io.ByteArrayOutputStream();
        h.faire("join a");
        h.faire("/frappemod rendu mesure");
        try {
            System.setErr(new java.io.PrintStream(journal, true));
            h.faire("frames 2");
            // Waits 5.1 seconds between the two frame batches; the log line is expected only after
            // this pause.
            Thread.sleep(5100);
            h.faire("frames 2");
        } finally {
            System.setErr(err);
            h.faire("/frappemod rendu mesure");
            h.faire("leave");
        }
        assertTrue(journal.toString().contains("[sollevia-mesure] niveau="), journal.toString());
    }

    @Test
    void carteDuHubDansLaListeDesServeurs() throws Exception {
        h.faire("join a");
        h.faire("leave");
        h.faire("join play.serveur.example");
        h.faire("leave");
        String vu = h.faire("mixins");
        // Both joined servers appear in the list: play.serveur.example drawn as a card, a as the
        // game's plain row.
        assertTrue(vu.contains("liste des serveurs : play.serveur.example, carte Sollevia"), vu);
        assertTrue(vu.contains("liste des serveurs : a, rangee du jeu"), vu);
        // After leaving there is no player, so no camera line may appear.
        assertFalse(vu.contains("camera"), vu);
    }

    @Test
    void roulisDUneScene() throws Exception {
        h.faire("join a");
        h.faire("/frappemod scene evanouissement");
        h.faire("frames 30");
        // Captures the roll from the camera line; it must be nonzero during the scene and exactly
        // 0.0 once the scene is cleared and 100 frames have passed.
        var roulis = java.util.regex.Pattern.compile("camera : aux yeux .*, roulis (-?[0-9.]+)\n").matcher(h.faire("mixins"));
        assertTrue(roulis.find());
        assertNotEquals(0.0, Double.parseDouble(roulis.group(1)));
        h.faire("/frappemod scene aucune");
        h.faire("frames 100");
        assertTrue(h.faire("mixins").contains("roulis 0.0\n"));
        h.faire("leave");
    }

    /**
     * Serializes the message with ProtocoleVfx.ecrire and hex-formats it, lowercase with no
     * separators, into the host's payload command.
     */
    static String vfx(ProtocoleVfx.Message m) {
        return "payload vfx hex:" + HexFormat.of().formatHex(ProtocoleVfx.ecrire(m));
    }

    @Test
    void modeleGltfAttacheAuJoueur() throws Exception {
        h.faire("join a");
        int id = h.mc.player.getId();
        // An unknown model name leaves the player unreplaced; a known one replaces it and stays
        // through ticks and a render.
        h.faire(vfx(new ProtocoleVfx.Modele(id, "absent", 1f, 0)));
        assertFalse(Modeles.INSTANCE.remplace(id));
        h.faire(vfx(new ProtocoleVfx.Modele(id, "mannequin", 1f, 0)));
        assertTrue(Modeles.INSTANCE.remplace(id));
        h.faire("tick 5");
        h.faire("render");
        assertTrue(Modeles.INSTANCE.remplace(id));
        h.faire("leave");
        // Leaving the server drops every attached model.
        assertEquals(0, Modeles.INSTANCE.nombre());
    }
}
