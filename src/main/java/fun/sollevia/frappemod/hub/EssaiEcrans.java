/*
 * Scripted screen walkthrough driven by a count of client ticks spent in a world. At fixed tick
 * numbers it opens or scrolls the catalogue, opens a mode's page, shows the pause and quit
 * screens, sends essaiecrans commands to the server and saves screenshots. installer hooks tick
 * into the end of each client tick only when the ecrans.essai property is 1. Most captures come 15
 * or more ticks after the step they record, so the resulting screen has been drawn before it is
 * saved.
 */
package fun.sollevia.frappemod.hub;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;

/**
 * Banc d'essai : une séquence scriptée, tick par tick, qui ouvre et fait défiler le
 * catalogue, ouvre une fiche, passe par les écrans Échap et Quitter, envoie des
 * commandes « essaiecrans » au serveur et capture l'écran à chaque étape.
 * Se déclenche avec {@code -Dsollevia.ecrans.essai=1}.
 */
final class EssaiEcrans {

    static final boolean ACTIF = "1".equals(System.getProperty("sollevia.ecrans.essai"));

    private EssaiEcrans() {}
    /**
     * -1 marks the script as not started. It becomes 0 on the first tick that has a world and a
     * player.
     */
    private static int compteur = -1;

    static void installer() {
        if (!ACTIF) return;
        ClientTickEvents.END_CLIENT_TICK.register(EssaiEcrans::tick);
    }

    private static void cmd(Minecraft c, String s) {
        // Sends a command to the server as the player; it is dropped when there is no player.
        if (c.player != null) c.player.connection.sendCommand("essaiecrans " + s);
    }

    private static void defiler(Minecraft c, int ticks) {
        // Scrolls only when the catalogue is the current screen, using its centre as the pointer.
        if (c.gui.screen() instanceof EcranCatalogue ec)
            ec.mouseScrolled(ec.width / 2.0, ec.height / 2.0, 0, -ticks); // négatif = vers le bas
    }

    private static void tick(Minecraft c) {
        // Ticks outside a world are not counted, so the script pauses when the player leaves and
        // resumes on return. At 20 ticks per second, step 200 comes about 10 s after joining.
        if (c.level == null || c.player == null) return;
        if (compteur < 0) compteur = 0;
        compteur++;
        // Resolved on each tick, so catalogue steps are skipped when another screen is shown.
        EcranCatalogue ec = c.gui.screen() instanceof EcranCatalogue cat ? cat : null;
        switch (compteur) {
            // ── Catalogue : accueil, tendances, fiche ──
            case 200 -> cmd(c, "catalogue");
            case 260 -> Hub.capture(c, "e7-01-accueil.png");
            case 270 -> defiler(c, 2);
            case 285 -> Hub.capture(c, "e7-02-accueil-defile.png");
            case 290 -> defiler(c, 2);
            case 305 -> Hub.capture(c, "e7-03-accueil-defile2.png");
            case 310 -> defiler(c, 20);
            case 325 -> Hub.capture(c, "e7-04-accueil-bas.png");
            case 330 -> { if (ec != null) ec.aller("tendances"); }
            case 340 -> defiler(c, 3);
            case 355 -> Hub.capture(c, "e7-05-tendances-defile.png");
            case 360 -> { if (ec != null) ec.ouvrirFiche(Modes.parId("minekart")); }
            case 380 -> Hub.capture(c, "e7-06-fiche-minekart.png");
            case 385 -> defiler(c, 3);
            case 400 -> Hub.capture(c, "e7-07-fiche-defile.png");
            case 405 -> defiler(c, 20);
            case 420 -> Hub.capture(c, "e7-08-fiche-bas.png");
            // ── Écrans Échap (en partie, puis au hub) et Quitter ──
            case 425 -> { c.gui.setScreen(null); Hub.surHub = false; Hub.partieNom = "MineKart"; c.gui.setScreen(new PauseScreen(true)); }
            case 445 -> Hub.capture(c, "e7-09-echap-partie.png");
            // The quit screen gets the open pause screen as its parent.
            case 450 -> c.gui.setScreen(new fun.sollevia.frappemod.hub.EcranQuitter(c.gui.screen()));
            case 470 -> Hub.capture(c, "e7-10-quitter.png");
            // Switches to the hub state for a second pause-screen capture.
            case 475 -> { Hub.surHub = true; c.gui.setScreen(new PauseScreen(true)); }
            case 495 -> Hub.capture(c, "e7-11-echap-hub.png");
            // Restores the off-hub state and asks the server for its home menu, which is captured
            // at 540.
            case 500 -> { c.gui.setScreen(null); Hub.surHub = false; cmd(c, "accueil"); }

            // ── Menus envoyés par le serveur ──
            case 540 -> Hub.capture(c, "e7-12-menu-accueil.png");
            case 545 -> cmd(c, "garage");
            case 580 -> Hub.capture(c, "e7-13-garage.png");
            case 585 -> cmd(c, "defis");
            case 620 -> Hub.capture(c, "e7-14-defis.png");
            case 625 -> cmd(c, "classement");
            case 660 -> Hub.capture(c, "e7-15-classement.png");

            // ── Parcours de l'événement : règles, résultats, course, fin ──
            case 665 -> cmd(c, "regles");
            case 700 -> Hub.capture(c, "e7-16-regles.png");
            case 705 -> cmd(c, "resultats");
            case 770 -> Hub.capture(c, "e7-17-resultats.png");
            case 775 -> cmd(c, "course");
            case 790 -> Hub.capture(c, "e7-18-depart.png");
            case 845 -> Hub.capture(c, "e7-19-course-partez.png");
            case 903 -> Hub.capture(c, "e7-20-course-tirage.png");
            case 950 -> Hub.capture(c, "e7-21-course-turbo.png");
            case 990 -> Hub.capture(c, "e7-22-dernier-tour.png");
            case 1060 -> cmd(c, "fin");
            case 1080 -> Hub.capture(c, "e7-23-apres-raz.png");
            // Last step. The counter keeps rising afterwards, but no case matches.
            case 1090 -> System.out.println("[sollevia-ecrans] essai fini");
            default -> { }
        }
    }
}
