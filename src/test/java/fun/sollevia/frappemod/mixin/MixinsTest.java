package fun.sollevia.frappemod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;

import fun.sollevia.frappemod.Hote;
import fun.sollevia.frappemod.modele.Modeles;
import fun.sollevia.vfx.ProtocoleVfx;
import org.junit.jupiter.api.Test;

/** The mixin handlers, sound without a device, and the glTF model named by the server. */
class MixinsTest {
    final Hote h = Hote.demarre();

    @Test
    void lesHuitPointsDInjection() throws Exception {
        h.faire("join a");
        String vu = h.faire("mixins");
        for (String point : new String[] {"pas:", "liste des serveurs : a", "clavier :", "minuterie : temps du jeu",
                "bibliotheque son : appareil du jeu", "canal son :", "mains :", "camera : champ 70.0"})
            assertTrue(vu.contains(point), point);
        h.faire("tick 40");
        h.faire("leave");
    }

    static String modele(int entite, String nom) {
        return "payload vfx hex:" + HexFormat.of().formatHex(ProtocoleVfx.ecrire(new ProtocoleVfx.Modele(entite, nom, 1f, 0)));
    }

    @Test
    void modeleGltfAttacheAuJoueur() throws Exception {
        h.faire("join a");
        int id = h.mc.player.getId();
        h.faire(modele(id, "absent"));
        assertFalse(Modeles.INSTANCE.remplace(id));
        h.faire(modele(id, "mannequin"));
        assertTrue(Modeles.INSTANCE.remplace(id));
        h.faire("tick 5");
        h.faire("render");
        assertTrue(Modeles.INSTANCE.remplace(id));
        h.faire("leave");
        assertEquals(0, Modeles.INSTANCE.nombre());
    }
}
