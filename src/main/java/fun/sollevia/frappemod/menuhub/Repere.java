/*
 * Draws the hub overlay: the GPS HUD, then, only when no screen is open, the menu-key pill and any
 * hub announcement, scaled to the window and faded in. The static depuis holds the start time of
 * the fade-in. It is reset to 0 whenever the player is outside the hub or the HUD is hidden, so
 * the next appearance fades in again.
 */
package fun.sollevia.frappemod.menuhub;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Le repère discret : une pastille en coin d'écran qui rappelle la touche du menu, et une
 * bannière quand le hub a une annonce, par-dessus le HUD du GPS.
 *
 * <p>La pastille n'est dessinée que si «le repère» est activé dans les réglages ; elle
 * apparaît en douceur et se cache quand un écran est ouvert. Des éléments reçus allument
 * un point sur la pastille.
 */
final class Repere {

    /**
     * Time in milliseconds when the current appearance began; 0 means not started yet.
     */
    private static long depuis;

    private Repere() {
    }

    static void dessiner(GuiGraphicsExtractor g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // Hors du hub ou interface masquée (F1) : rien, et l'apparition repartira de zéro.
        if (!MenuHub.ici(mc) || mc.gui.hud.isHidden()) {
            depuis = 0;
            return;
        }

        // The GPS HUD is drawn even under an open screen; only the pill and the announcement are
        // skipped.
        Gps.dessinerHud(g, mc, dt.getGameTimeDeltaPartialTick(false));
        if (mc.gui.screen() != null) {
            return;
        }
        long t = System.currentTimeMillis();
        // depuis is not reset when a screen opens, so closing it does not replay the fade.
        if (depuis == 0) {
            depuis = t;
        }
        // Le repère apparaît doucement, pour ne pas s'imposer d'un coup.
        float vie = Theme.sortie((t - depuis) / 400f);

        // Taille rapportée à la hauteur de la fenêtre (310 px de référence, 240 au
        // minimum), bornée autour de l'échelle de l'interface.
        float gui = mc.getWindow().getGuiScale();
        // With a window height of 1080 and a GUI scale of 3, ref is about 3.48; the clamp keeps
        // 3.21, and dividing by 3 and multiplying by 0.85 gives e ≈ 0.91.
        float ref = Math.max(240, mc.getWindow().getHeight()) / 310f;
        float e = Math.max(0.92f * ref, Math.min(1.12f * ref, gui * 0.95f)) / gui * 0.85f;

        g.pose().pushMatrix();
        g.pose().scale(e, e);
        float x = 8, y = 8;

        // La pastille : icône, touche du menu et libellé ; largeur selon le contenu.
        float h = 16;
        if (MenuHub.repere) {
            String touche = MenuHub.nomTouche();
            String nom = Theme.tr("repere");
            // The width adds an 18 px icon slot, a key cap at least h - 3 wide, a 4 px gap, the
            // label and 6 px of padding.
            float bw = 18 + Math.max(h - 3, Theme.largeur(touche, (h - 3) / 13f)
                    + 6 * (h - 3) / 13f) + 4 + Theme.largeur(nom, 0.75f) + 6;
            Theme.pilule(g, x, y, bw, h, Theme.alpha(Theme.ARDOISE, 0.78f * vie), Theme.alpha(Theme.BORD, vie));
            Theme.icone(g, "menu", x + 5, y + 3, 10, Theme.alpha(Theme.CYAN, 0.95f * vie));
            float dx = x + 18;
            dx += Theme.touche(g, touche, dx, y + 1.5f, h - 3, 0.95f * vie) + 4;
            Theme.texte(g, nom, dx, y + 4, Theme.alpha(Theme.ATTENUE, vie), 0.75f);
            // A yellow dot marks that received items are waiting.
            if (!MenuHub.D.recues.isEmpty()) {
                Theme.disque(g, x + bw - 2, y + 2, 3.2f, Theme.alpha(Theme.OR, vie));
            }
            y += h + 4;
        }

        // L'annonce du hub, s'il y en a une : texte et couleur.
        String[] an = MenuHub.annonce();
        if (an != null) {
            float al = 0.80f;
            float bw = Theme.largeur(an[0], al) + 18;
            Theme.pilule(g, x, y, bw, 14, Theme.alpha(Theme.ARDOISE, 0.88f * vie),
                    Theme.alpha(Integer.parseInt(an[1]), 0.9f * vie));
            Theme.disque(g, x + 7, y + 7, 2.2f, Theme.alpha(Integer.parseInt(an[1]), vie));
            Theme.texte(g, an[0], x + 12, y + 3.5f, Theme.alpha(Theme.IVOIRE, vie), al);
        }
        g.pose().popMatrix();
    }
}
