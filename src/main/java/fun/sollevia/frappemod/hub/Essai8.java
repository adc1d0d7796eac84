/*
 * Test hook that, when the essai8 system property is 1, polls the game directory for essai8.txt.
 * It reads every line as an order, deletes the file, then runs the orders in sequence against the
 * current screen and the Hub, Modes and Nouv state. The onglet, fiche, presser and defile orders
 * do nothing unless an EcranCatalogue is shown. Failures are printed to standard output and do not
 * stop the remaining lines.
 */
package fun.sollevia.frappemod.hub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.PauseScreen;

/**
 * Banc d'essai (actif avec {@code -Dsollevia.hub.essai8=1}) : le mod exécute des ordres
 * déposés dans le fichier {@code essai8.txt} du dossier du jeu, puis supprime ce fichier.
 *
 * Ordres (un par ligne) :
 * <pre>
 * catalogue            ouvre le catalogue
 * onglet nom           bascule d'onglet
 * fiche id             ouvre la fiche d'un mode
 * reagir n reaction    réagit à la n-ième nouvelle (et rafraîchit)
 * voter n valeur       vote pour la n-ième nouvelle (et rafraîchit)
 * ville                rejoint la ville
 * jouer id             lance un mode
 * echap                ouvre l'écran Échap natif
 * presser n texte      clique le n-ième bouton actif dont le libellé commence par texte
 * fermer               ferme l'écran courant
 * defile n             fait défiler le catalogue de n
 * capture nom          capture l'écran sous nom.png
 * </pre>
 */
final class Essai8 {

    /**
     * Read once, when the class loads.
     */
    static final boolean ACTIF = "1".equals(System.getProperty("sollevia.hub.essai8"));
    private static int compteur;

    private Essai8() {}

    static void tick(Minecraft c) {
        // compteur only advances while active, and the file is checked on every tenth call.
        if (!ACTIF || ++compteur % 10 != 0) return;               // une fois par demi-seconde
        Path f = c.gameDirectory.toPath().resolve("essai8.txt");
        if (!Files.exists(f)) return;
        List<String> ordres;
        try {
            // The file is deleted right after reading, so each batch runs once. If reading fails
            // nothing runs; if deleting fails, no order runs and the same file is read again on a
            // later pass.
            ordres = Files.readAllLines(f, StandardCharsets.UTF_8);
            Files.delete(f);
        } catch (Exception e) { return; } // en cas d'échec : retenté au prochain passage
        for (String ordre : ordres) {
            // Splits on single spaces. An empty line yields one empty word and falls to the
            // unknown-order branch. A missing argument throws and is logged.
            String[] mots = ordre.trim().split(" ");
            // Re-read before each order rather than once per file.
            EcranCatalogue cat =
                c.gui.screen() instanceof EcranCatalogue ec ? ec : null;
            System.out.println("[sollevia-essai8] ordre " + ordre.trim() + " (ecran "
                + (c.gui.screen() == null ? "aucun" : c.gui.screen().getClass().getSimpleName()) + ")");
            try {
            switch (mots[0]) {
                case "catalogue" -> { Hub.envoyer("catalogue"); c.gui.setScreen(new EcranCatalogue(0)); }
                case "onglet" -> { if (cat != null) cat.aller(mots[1]); }
                case "fiche" -> { if (cat != null && Modes.parId(mots[1]) != null)
                    cat.ouvrirFiche(Modes.parId(mots[1])); }
                // n is a zero-based index into Nouv.liste; an out-of-range value throws and is
                // logged.
                case "reagir" -> { Nouv.reagir(
                    Nouv.liste.get(Integer.parseInt(mots[1])).id(), mots[2]);
                    if (cat != null) cat.rafraichir(); }
                case "voter" -> { Nouv.voter(
                    Nouv.liste.get(Integer.parseInt(mots[1])).id(), Integer.parseInt(mots[2]));
                    if (cat != null) cat.rafraichir(); }
                case "ville" -> { if (cat != null) cat.rejoindreVille(); else Hub.envoyer("jouer;ville;seul"); }
                case "jouer" -> { if (Modes.parId(mots[1]) != null)
                    Hub.jouer(c, Modes.parId(mots[1]), true, false); }
                case "echap" -> c.gui.setScreen(new PauseScreen(true));
                case "presser" -> {
                    if (cat != null) {
                        int n = Integer.parseInt(mots[1]);
                        int vus = 0;
                        // The match text is everything after the second space, so it may contain
                        // spaces. n counts matches from 1 among active buttons whose label starts
                        // with it.
                        String texte = ordre.trim().split(" ", 3)[2];
                        for (var enfant : cat.children()) if (enfant instanceof AbstractButton b
                                && b.active && b.getMessage().getString().startsWith(texte)) {
                            if (++vus == n) { b.onPress(null); System.out.println("[sollevia-essai8] presse : " + b.getMessage().getString()); break; }
                        }
                    }
                }
                case "fermer" -> { if (cat != null) cat.onClose(); else c.gui.setScreen(null); }
                // The amount is negated so that a positive n scrolls down. The pointer position is
                // fixed at 400, 300.
                case "defile" -> { if (cat != null) cat.mouseScrolled(400, 300, 0,
                    -Double.parseDouble(mots[1])); }
                case "capture" -> Hub.capture(c, mots[1] + ".png");
                default -> System.out.println("[sollevia-essai8] ordre inconnu");
            }
            } catch (Exception err) { System.out.println("[sollevia-essai8] echec " + err); }
        }
    }
}
