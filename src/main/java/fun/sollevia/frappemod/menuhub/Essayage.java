/*
 * Tries cosmetics on the client by running local "minaxcosm" commands. porter removes any earlier
 * trial, then wears each known id of a single item or bundle. fin removes the trial and re-wears
 * each known worn entry at its object's tier. A single static flag links the two: fin does nothing
 * unless porter started a trial, and porter falls back to fin when the article holds nothing
 * wearable.
 */
package fun.sollevia.frappemod.menuhub;

import fun.sollevia.vfx.ProtocoleCosmetiques;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;

/**
 * L'essayage côté client : les cosmétiques sont portés via les commandes
 * minaxcosm du module vfx ; à la fin de l'essayage, les cosmétiques portés
 * auparavant sont remis.
 */
final class Essayage {

    private Essayage() {
    }

    /** Ids de cosmétiques connus du protocole cosmétiques (module vfx). */
    static final java.util.List<String> CONNUS =
            java.util.List.of("diademe", "voilure", "lumen", "maree", "constellation", "prisme");
    /**
     * True between a porter that wore something and the next fin.
     */
    private static boolean actif;

    /** Vrai si cet article est - ou contient (lot) - au moins un cosmétique connu. */
    static boolean possible(Donnees.Article article) {
        if (article == null) {
            return false;
        }
        // The article's own id is checked first, then each id in a bundle.
        if (CONNUS.contains(article.id())) {
            return true;
        }
        for (String id : article.contenu()) {
            if (CONNUS.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** Porte les cosmétiques connus de l'article, niveau borné à 1..4, palette ajoutée si valide. */
    static void porter(Minecraft client, Donnees.Article article, int niveau, int palette) {
        // An article with nothing wearable ends any running trial instead.
        if (!possible(article)) {
            fin(client);
            return;
        }
        if (actif) {
            // Retire l'essai précédent.
            commande(client, "minaxcosm retirer");
        }
        actif = true;
        // A known direct id wins, and the bundle contents are then ignored.
        java.util.List<String> ids = CONNUS.contains(article.id()) ? java.util.List.of(article.id()) : article.contenu();
        for (String id : ids) {
            if (!CONNUS.contains(id)) {
                continue;
            }
            // Level 0 becomes 1 and 7 becomes 4; the palette name is added only for a valid index,
            // giving for example "minaxcosm porter lumen 3".
            commande(client, "minaxcosm porter " + id + " " + Math.max(1, Math.min(4, niveau))
                    + (palette >= 0 && palette < ProtocoleCosmetiques.PALETTES.length ? " " + ProtocoleCosmetiques.PALETTES[palette] : ""));
        }
    }

    /** Termine l'essayage et remet les cosmétiques portés. */
    static void fin(Minecraft client) {
        if (!actif) {
            return;
        }
        actif = false;
        commande(client, "minaxcosm retirer");
        // Remet les cosmétiques portés, au niveau de leur palier.
        for (Donnees.Porte porte : MenuHub.D.portes.values()) {
            Donnees.Objet objet = MenuHub.D.objet(porte.id());
            // A missing object gives level 1; otherwise the tier is clamped to 1..4.
            int niveau = objet == null ? 1 : Math.max(1, Math.min(4, objet.palier()));
            if (CONNUS.contains(porte.id())) {
                commande(client, "minaxcosm porter " + porte.id() + " " + niveau
                        + (porte.palette() >= 0 && porte.palette() < ProtocoleCosmetiques.PALETTES.length
                        ? " " + ProtocoleCosmetiques.PALETTES[porte.palette()] : ""));
            }
        }
    }

    private static void commande(Minecraft client, String ligne) {
        try {
            // With no connection the command is dropped, though the callers have already updated
            // actif.
            if (client.getConnection() == null) {
                return;
            }
            // Executes locally through Fabric's client command dispatcher, using the connection's
            // suggestions provider cast to the Fabric source.
            ClientCommands.getActiveDispatcher().execute(ligne,
                    (net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource) client.getConnection().getSuggestionsProvider());
        } catch (Exception | LinkageError e) {
            MenuHub.LOG.warn("[sollevia-menu] essayage : {}", e.toString());
        }
    }
}
