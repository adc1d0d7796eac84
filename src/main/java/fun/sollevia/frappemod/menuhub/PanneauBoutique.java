/*
 * The menu's shop tab. Its body shows the balance, the last purchase result and one row per
 * article from BoutiqueHub, in its rarity colour; an article is bought in two clicks, as in the
 * catalogue, and only when the balance covers its price. The first click on a wearable article
 * also tries it on in the mirror view through Essayage, and leaving the tab ends the trial.
 * resultat takes the server's answer to a purchase ("ok;text" or "non;text"), and vitrine shows
 * the first article beside the mirror view.
 */
package fun.sollevia.frappemod.menuhub;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** L'onglet boutique du menu. */
final class PanneauBoutique extends Panneau {

    /** Article attendant son second clic, et depuis quand. */
    private String confirmer;
    private long confirmerDepuis;

    PanneauBoutique() { super("boutique"); }

    @Override float largeur(EcranMenu m) { return 250; }

    @Override
    float corps(EcranMenu m, GuiGraphicsExtractor g, float x, float y0, float w, float op) {
        float y = y0;
        Integer solde = BoutiqueHub.solde();
        Theme.texte(g, (solde == null ? "—" : nombre(solde)) + " " + BoutiqueHub.monnaie(), x, y + 2,
                Theme.alpha(Theme.OR, op), 0.8F);
        y += 14;
        String resultat = BoutiqueHub.resultat();
        if (resultat != null)
            y += m.texteLibre(g, x, y, w, resultat, BoutiqueHub.resultatOk() ? Theme.CYAN : Theme.MAGENTA, 0.66F, op) + 4;
        // Boutique fermee : une simple annonce.
        if (!BoutiqueHub.ouverte())
            return y - y0 + m.texteLibre(g, x, y, w, Theme.tr("boutique.bientot"), Theme.ATTENUE, 0.66F, op) + 4;
        for (BoutiqueHub.Objet o : BoutiqueHub.objets()) {
            String id = o.id();
            String prix = o.prixTexte().isEmpty() ? nombre(o.prix()) : o.prixTexte();
            // Ni achat deja fait, ni solde inconnu ou trop court, ni article reserve : pas d'action.
            boolean achetable = !o.possede() && solde != null && solde >= o.prix() && (!o.vipSeul() || BoutiqueHub.vip());
            // La rarete precede le prix, dans sa couleur ; un article VIP hors d'atteinte porte un cadenas.
            String valeur = o.possede() ? Theme.tr("boutique.possede")
                    : o.rareteTexte().isEmpty() ? prix : o.rareteTexte() + " · " + prix;
            String icone = o.vipSeul() && !BoutiqueHub.vip() ? "cadenas" : "boutique";
            Donnees.Article article = MenuHub.D.boutique.articles.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
            y += m.ligne(g, x, y, w, icone, enAttente(id) ? Theme.tr("boutique.confirmer", o.nom()) : o.nom(),
                    valeur, o.couleur(), op, !achetable && !Essayage.possible(article) ? null : () -> {
                // Le second clic dans les 4 s envoie l'achat ; sinon le premier essaie l'article
                // dans la vue miroir (niveau 3, sans palette, comme le banc d'essai) et arme l'achat.
                if (achetable && enAttente(id)) {
                    BoutiqueHub.acheter(id);
                    confirmer = null;
                } else {
                    Essayage.porter(m.mc(), article, 3, -1);
                    if (achetable) {
                        confirmer = id;
                        confirmerDepuis = System.currentTimeMillis();
                    }
                }
            });
        }
        return y - y0;
    }

    /** Quitter l'onglet, ou fermer le menu, remet les cosmetiques portes avant l'essayage. */
    @Override
    void quitter(EcranMenu m) {
        super.quitter(m);
        Essayage.fin(m.mc());
    }

    /** Vrai quand cet article a recu son premier clic il y a moins de 4 s. */
    private boolean enAttente(String id) {
        return id.equals(confirmer) && System.currentTimeMillis() - confirmerDepuis < 4000;
    }

    /** La vitrine pendant la vue miroir : le premier article, a droite du panneau. */
    void vitrine(EcranMenu m, GuiGraphicsExtractor g, float s) {
        var objets = BoutiqueHub.objets();
        if (objets.isEmpty()) return;
        var o = objets.getFirst();
        BoutiqueHub.image(g, o.id(), x + w + 16, y, 96, 96, Theme.alpha(o.couleur(), s));
    }

    /** Nombre a separateurs de milliers : 12345 donne « 12 345 ». */
    static String nombre(int n) {
        return String.format(Locale.ROOT, "%,d", n).replace(',', ' ');
    }

    /** Couleur d'une rarete ; gris pour une rarete inconnue ou absente. */
    static int couleurRarete(String rarete) {
        return switch (rarete) {
            case "rare" -> Theme.CYAN;
            case "epique" -> 0xFFB36BFF;
            case "legendaire" -> Theme.OR;
            default -> 0xFFB8B8B8;
        };
    }

    /** Reponse du serveur a un achat : « ok;texte » ou « non;texte », annoncee et gardee. */
    static void resultat(Minecraft m, String corps) {
        String[] r = corps.split(";", 2);
        boolean ok = r[0].equals("ok");
        String texte = r.length > 1 ? r[1] : "";
        BoutiqueHub.noter(ok, texte);
        if (!texte.isEmpty()) MenuHub.annoncer(texte, ok ? Theme.CYAN : Theme.MAGENTA);
        // Le solde et les articles ont change : on redemande l'etal.
        BoutiqueHub.demander();
    }
}
