package fun.sollevia.frappemod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;

import fun.sollevia.frappemod.Hote;
import fun.sollevia.frappemod.modele.Modeles;
import fun.sollevia.vfx.ProtocoleVfx;
import org.junit.jupiter.api.Test;

/** The mixin handlers, the arms drawn by the mod, sound without a device, and the glTF model named by the server. */
class MixinsTest {
    final Hote h = Hote.demarre();

    @Test
    void lesHuitPointsDInjection() throws Exception {
        h.faire("join a");
        String vu = h.faire("mixins");
        for (String point : new String[] {"pas:", "liste des serveurs : a", "clavier :", "minuterie : temps du jeu",
                "bibliotheque son : appareil du jeu", "canal son :", "mains :", "camera : champ 70.0"})
            assertTrue(vu.contains(point), point);
        h.faire(vfx(new ProtocoleVfx.Camera(2, 1, 0)));
        h.faire(vfx(new ProtocoleVfx.Bras(1, 0)));
        h.faire("frames 20");
        assertTrue(h.faire("mixins").contains("mains : dessinees par le mod"));
        h.faire("leave");
    }

    @Test
    void carteDuHubDansLaListeDesServeurs() throws Exception {
        h.faire("join a");
        h.faire("leave");
        h.faire("join play.serveur.example");
        h.faire("leave");
        String vu = h.faire("mixins");
        assertTrue(vu.contains("liste des serveurs : play.serveur.example, carte Sollevia"), vu);
        assertTrue(vu.contains("liste des serveurs : a, rangee du jeu"), vu);
        assertFalse(vu.contains("camera"), vu);
    }

    @Test
    void roulisDUneScene() throws Exception {
        h.faire("join a");
        h.faire("/frappemod scene evanouissement");
        h.faire("frames 30");
        var roulis = java.util.regex.Pattern.compile("camera : aux yeux .*, roulis (-?[0-9.]+)\n").matcher(h.faire("mixins"));
        assertTrue(roulis.find());
        assertNotEquals(0.0, Double.parseDouble(roulis.group(1)));
        h.faire("/frappemod scene aucune");
        h.faire("frames 100");
        assertTrue(h.faire("mixins").contains("roulis 0.0\n"));
        h.faire("leave");
    }

    static String vfx(ProtocoleVfx.Message m) {
        return "payload vfx hex:" + HexFormat.of().formatHex(ProtocoleVfx.ecrire(m));
    }

    @Test
    void modeleGltfAttacheAuJoueur() throws Exception {
        h.faire("join a");
        int id = h.mc.player.getId();
        h.faire(vfx(new ProtocoleVfx.Modele(id, "absent", 1f, 0)));
        assertFalse(Modeles.INSTANCE.remplace(id));
        h.faire(vfx(new ProtocoleVfx.Modele(id, "mannequin", 1f, 0)));
        assertTrue(Modeles.INSTANCE.remplace(id));
        h.faire("tick 5");
        h.faire("render");
        assertTrue(Modeles.INSTANCE.remplace(id));
        h.faire("leave");
        assertEquals(0, Modeles.INSTANCE.nombre());
    }
}
