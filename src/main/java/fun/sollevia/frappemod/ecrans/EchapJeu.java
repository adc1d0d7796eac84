/*
 * Registers an AFTER_INIT hook on pause screens that runs only when sollevia accepts the current
 * connection and the player is not on the hub. The hook finds the first button with a literal
 * label containing both markers and removes it from the screen. If that button had its row to
 * itself, the buttons below move up by its height plus 4.
 */
package fun.sollevia.frappemod.ecrans;

import fun.sollevia.frappemod.hub.Hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Écran Échap en jeu sur le serveur (hors hub) : retire le bouton dont le libellé littéral (non
 *  traduit) contient « leave the game » et « / », puis, s'il était seul sur sa rangée, remonte
 *  d'une rangée les boutons situés en dessous. */
final class EchapJeu {

    private EchapJeu() {}

    static void installer() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof PauseScreen) || !sollevia(client) || Hub.surHub) return;
            List<AbstractWidget> widgets = new ArrayList<>();
            // Copies the widgets into a separate list, skipping nulls, so removing the button from
            // the screen's live list later does not disturb the loops over this copy.
            for (AbstractWidget b : Screens.getWidgets(screen))
                if (b != null) widgets.add(b);
            // Seuls les libellés littéraux sont examinés : les boutons traduits sont ignorés.
            AbstractWidget deco = null;
            for (AbstractWidget b : widgets) {
                if (b.getMessage().getContents() instanceof TranslatableContents) continue;
                String libelle = b.getMessage().getString().toLowerCase(Locale.ROOT);
                if (libelle.contains("leave the game") && libelle.contains("/")) {
                    deco = b;
                    break;
                }
            }
            if (deco == null) return;
            // The row step is the button height plus 4. For example, a 20-high button moves the
            // widgets below it up by 24.
            int y = deco.getY(), cote = deco.getHeight() + 4;
            boolean seul = true;
            // The button counts as alone only if no other widget has exactly the same Y.
            for (AbstractWidget b : widgets) if (b != deco && b.getY() == y) seul = false;
            Screens.getWidgets(screen).remove(deco);
            if (seul) { // rangée devenue vide : on remonte les boutons situés dessous
                for (AbstractWidget b : widgets) if (b != deco && b.getY() > y) b.setY(b.getY() - cote);
            }
        });
    }

    private static boolean sollevia(Minecraft client) {
        // The system property set to "1" forces the check to pass without any server connection.
        if ("1".equals(System.getProperty("sollevia.hub.essai"))) return true;
        ServerData srv = client.getCurrentServer();
        if (srv == null || srv.ip == null) return false;
        // Without a current server or address the result is false. Otherwise the lowercased,
        // trimmed address, without any port, is compared against fixed host patterns.
        String ip = srv.ip.toLowerCase(Locale.ROOT).trim();
        int deuxPoints = ip.lastIndexOf(':');
        if (deuxPoints >= 0 && ip.indexOf(':') == deuxPoints) ip = ip.substring(0, deuxPoints);
        return ip.startsWith("play.jeu.example") || ip.endsWith(".jeu.example") || ip.equals("jeu.example")
                || ip.startsWith("203.0.113.57");
    }
}
