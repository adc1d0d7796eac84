/*
 * Base for the menu's tabs. Subclasses supply their width and draw their body, and may override
 * the title, icon, note, help lines, height and layout flags, whose defaults are set here. Each
 * tab holds its screen rectangle, content height, scroll state and at most one child. Tabs
 * therefore form a chain through enfant, and quitter walks that chain so that leaving a tab also
 * leaves its descendants.
 */
package fun.sollevia.frappemod.menuhub;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Un onglet du menu.
 *
 * <p>L'onglet fournit son contenu ; il garde aussi son defilement.
 */
abstract class Panneau {

    /**
     * Used for the theme title key onglet.<id>, as the default icon, and to tell children apart in
     * ouvrirEnfant.
     */
    final String id;

    /** Quand on l'a cree. */
    final long depuis = System.currentTimeMillis();

    /** Rectangle de l'onglet a l'ecran. */
    float x, y, w, h;

    /** Hauteur totale du contenu. */
    float hContenu = 120;

    /** Combien de px la liste est defilee. */
    float defile;
    /** Defilement tel qu'affiche. */
    float defileVu;

    /** Sous-onglet ouvert depuis cet onglet ({@code null} : aucun). */
    Panneau enfant;
    /** Position a laquelle l'enfant s'ancre. */
    float enfantAncre;

    /** Etat de fermeture, et depuis quand. */
    boolean ferme;
    long fermeDepuis;

    Panneau(String id) {
        this.id = id;
    }

    /** Largeur demandee par l'onglet. */
    abstract float largeur(EcranMenu ecran);

    /** Titre de l'onglet. Par defaut, le libelle du theme. */
    String titre() { return Theme.tr("onglet." + id); }

    /** Identifiant d'icone, par defaut celui de l'onglet. */
    String icone() { return id; }

    /** Note facultative de l'onglet ; aucune par defaut. */
    String note(EcranMenu ecran) { return null; }

    /** Hauteur maximale : par defaut, celle de la zone des cartes. */
    float hauteurMax(EcranMenu ecran) {
        // The height available between the screen's hautCarte and basCarte.
        return ecran.basCarte - ecran.hautCarte;
    }

    boolean pleineHauteur() { return false; }

    boolean aGauche() { return false; }

    /** Un onglet peut remplacer la rangee des cartes. */
    boolean plein() { return false; }

    void dessinerPlein(EcranMenu ecran, GuiGraphicsExtractor g, float s) {
    }

    /** Lignes d'aide de l'onglet ; aucune par defaut. */
    String[][] aides(EcranMenu ecran) { return null; }

    /** Dessine le corps du panneau dans cette boite. */
    abstract float corps(EcranMenu ecran, GuiGraphicsExtractor g, float x, float y, float w, float h);

    void tick(EcranMenu ecran) { }

    /** L'onglet est quitte : son enfant avec lui. */
    void quitter(EcranMenu ecran) {
        // The recursion reaches every descendant before this tab is done.
        if (enfant != null) enfant.quitter(ecran);
    }

    /** Ouvre un enfant, ou le ferme s'il est deja ouvert. */
    void ouvrirEnfant(EcranMenu ecran, Panneau e, float ancre) {
        // Le meme enfant deja ouvert : on le ferme.
        if (enfant != null && enfant.id.equals(e.id)) {
            // Calling with the id of the child already open closes it, without a beep.
            enfant.quitter(ecran);
            enfant = null;
            return;
        }
        // Un autre enfant le remplace : l'ancien s'en va d'abord.
        if (enfant != null) enfant.quitter(ecran);
        // Example: with child a open, ouvrirEnfant(b) calls a.quitter, stores b with its anchor
        // and beeps at pitch 1.25.
        enfant = e;
        enfantAncre = ancre;
        MenuHub.bip(ecran.mc(), 1.25f);
    }

    void fermerEnfant(EcranMenu ecran) {
        // Unlike ouvrirEnfant, this always leaves enfant null and makes no sound.
        if (enfant != null) enfant.quitter(ecran);
        enfant = null;
    }
}
