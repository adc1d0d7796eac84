/*
 * Static layer over the shop state in `MenuHub.D.boutique`. Requests are sent as
 * semicolon-separated text through `MenuHub.envoyer`, and only while `MenuHub.serveur` is true;
 * the getters read the shared state directly. `objets` turns raw articles into display records
 * with a translated rarity label and colour. The outcome of the last purchase is stored by `noter`
 * and shown by `resultat` for eight seconds. `version` gives screens one number to watch for
 * changes.
 */
package fun.sollevia.frappemod.menuhub;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** État exposé au scénario de la boutique : liste, solde, lien, et résultat d'un achat. */
public final class BoutiqueHub {

    /** Une entrée de l'étal, avec tout ce dont l'état a besoin, couleur de rareté comprise. */
    public record Objet(
            String id,
            String nom,
            String rarete,
            String rareteTexte,
            int couleur,
            int prix,
            String prixTexte,
            boolean possede,
            boolean vipSeul,
            int nbContenu) {}

    /** Résultat du dernier achat : vrai/faux, phrase du carton, et quand il a été reçu. */
    private static volatile boolean resultatOk;
    /**
     * The three result fields are volatile but are written one after another in `noter`, so
     * another thread may read them between writes.
     */
    private static volatile String resultatTexte = "";
    /**
     * Milliseconds of the last `noter`. It starts at 0, so `resultat` returns null until a first
     * result arrives.
     */
    private static volatile long resultatA;

    private BoutiqueHub() {}

    /** Vrai quand la boutique peut être ouverte : on est connecté au serveur. */
    public static boolean disponible() {
        return MenuHub.serveur;
    }

    /** Demande l'étal au serveur. */
    public static void demander() {
        // When not connected, nothing is sent and no error is raised.
        if (MenuHub.serveur) MenuHub.envoyer("boutique");
    }

    /**
     * Empreinte qui bouge dès qu'il y a quelque chose à afficher : la réponse du serveur
     * ou un résultat d'achat.
     */
    public static long version() {
        // Weighted sum that moves when the reception stamp, sequence, purchase time or article
        // count changes. Example: recue 2, seq 3, no result yet, 4 articles gives 62 + 21 + 0 + 4
        // = 87.
        Donnees.Boutique B = MenuHub.D.boutique;
        return B.recue * 31L + B.seq * 7L + resultatA + B.articles.size();
    }

    // ============================ lecture ============================

    /** Les articles de l'étal, prêts à dessiner. Les raretés sont remplacées par leur nom affiché. */
    public static List<Objet> objets() {
        Donnees.Boutique B = MenuHub.D.boutique;
        List<Objet> out = new ArrayList<>();
        for (Donnees.Article a : B.articles) {
            String rar = a.rarete();
            // Traduction du thème si elle existe, sinon le nom brut.
            String rareteAffichee = rar.isEmpty() ? "" : Theme.existe("rarete." + rar) ? Theme.tr("rarete." + rar) : rar;
            // A family-0 article with contents gets the pack label with its item count instead,
            // while its colour still comes from the raw rarity.
            if (a.famille() == 0 && !a.contenu().isEmpty()) {
                // Un pack annonce le nombre d'objets qu'il contient.
                rareteAffichee = Theme.tr("boutique.lot", a.contenu().size());
            }
            out.add(new Objet(
                    a.id(),
                    a.nom(),
                    rar,
                    rareteAffichee,
                    PanneauBoutique.couleurRarete(rar),
                    a.prix(),
                    a.texte(),
                    a.possede(),
                    a.vipSeul(),
                    a.contenu().size()));
        }
        return out;
    }

    public static Integer solde() {
        return MenuHub.D.boutique.solde;
    }

    public static boolean ouverte() {
        return MenuHub.D.boutique.ouverte;
    }

    public static boolean lie() {
        return MenuHub.D.boutique.lie;
    }

    public static boolean vip() {
        return MenuHub.D.boutique.vip;
    }

    public static String code() {
        return MenuHub.D.boutique.code;
    }

    public static String message() {
        return MenuHub.D.boutique.message;
    }

    /** Nom de la monnaie de la boutique. */
    public static String monnaie() {
        return MenuHub.D.boutique.monnaie();
    }

    /** Nombre formaté pour les vitrines. */
    public static String nombre(int n) {
        return PanneauBoutique.nombre(n);
    }

    // ============================ rendu ============================

    /** Dessine l'icône d'un objet. */
    public static boolean image(
            GuiGraphicsExtractor g, String idObjet, float x, float y, float w, float h, int couleur) {
        // The icon is looked up under "objets/" plus the article id; the return value is whatever
        // `Formes.imageDans` reports.
        return Formes.imageDans(g, "objets/" + idObjet, x, y, w, h, couleur);
    }

    // ============================ achats ============================

    /** Demande l'achat d'un article. Le résultat revient via {@link #resultat}. */
    public static void acheter(String id) {
        // Besides needing a connection, the id must fully match 1 to 40 lowercase letters, digits
        // or underscores. Otherwise the request is dropped silently and no result is recorded.
        if (!MenuHub.serveur) return;
        // protège le séparateur du message contre certains caractères dans l'identifiant
        if (id.matches("[a-z0-9_]{1,40}")) MenuHub.envoyer("boutique;acheter;" + id);
    }

    /** Demande le lien de compte. */
    public static void lier() {
        if (MenuHub.serveur) MenuHub.envoyer("boutique;lier");
    }

    /** Note le résultat d'un achat venu du serveur. */
    static void noter(boolean ok, String message) {
        resultatOk = ok;
        // A null message is stored as empty text, so a fresh result is never null.
        resultatTexte = message == null ? "" : message;
        resultatA = System.currentTimeMillis();
    }

    /** Le dernier résultat d'achat tant qu'il date de moins de huit secondes, sinon rien. */
    public static String resultat() {
        // Example: noted at time T, a call at T+7999 returns the text and one at T+8000 returns
        // null.
        return System.currentTimeMillis() - resultatA < 8000 ? resultatTexte : null;
    }

    /** Vrai s'il s'agissait d'un succès, pour vert ou rouge à l'écran. */
    public static boolean resultatOk() {
        // Still reports the last outcome after `resultat` has expired.
        return resultatOk;
    }
}
