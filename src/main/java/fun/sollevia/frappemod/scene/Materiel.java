/*
 * Picks a starting NiveauRendu from the GPU renderer and version strings, and lowers the level
 * during play when frames get slow. estimer matches lowercase text against software-renderer
 * words, vendor words and a series-plus-model pattern, falling back to BAS. image() is called once
 * per frame and gathers in-scene frame times over a 12-second window. Below a 30 fps median it
 * steps Reglages down one level, applies it and shows a HUD message, unless a server cap is set or
 * the level is already the lowest. All state is static.
 */
package fun.sollevia.frappemod.scene;

import fun.sollevia.frappemod.FrappeModClient;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Estimation conservatrice du niveau de rendu d'après le matériel graphique
 *  du client, et abaissement automatique pendant le jeu. */

public final class Materiel {
    private Materiel() {}

    /**
     * Captures a series word and a 3- or 4-digit model; for example, "gtx 1650" gives "gtx" and
     * 1650, and "rx-580" gives "rx" and 580.
     */
    private static final Pattern NUM = Pattern.compile("(gtx|rtx|rx|gt|mx|r9|r7|quadro [a-z]?)\\s*-?(\\d{3,4})");

    public static NiveauRendu estimer(String rendu, String version) {
        String x = Reglages.bas(rendu) + " " + Reglages.bas(version);

        // The checks run in order: software renderers first, then apple, then intel, then the
        // model pattern.
        if (x.contains("llvmpipe") || x.contains("lavapipe") || x.contains("softpipe")
                || x.contains("swiftshader") || x.contains("swrast") || x.contains("microsoft basic")
                || x.contains("software")) {
            return NiveauRendu.MINIMAL;
        }

        if (x.contains("apple")) return NiveauRendu.MOYEN;

        if (x.contains("intel")) {
            // These are plain substring tests, so "arc" wins over "xe" when both appear.
            if (x.contains("arc")) return NiveauRendu.HAUT;
            if (x.contains("xe")) return NiveauRendu.BAS;
            return NiveauRendu.MINIMAL;
        }

        Matcher m = NUM.matcher(x);
        if (m.find()) {
            String serie = m.group(1).trim();
            int modele = Integer.parseInt(m.group(2));
            return switch (serie) {
                case "rtx" -> NiveauRendu.HAUT;
                // GTX models 1060 to 1999 give MOYEN; for example, a 1650 is MOYEN and a 970 is
                // BAS.
                case "gtx" -> (modele >= 1060 && modele < 2000)
                        ? NiveauRendu.MOYEN : NiveauRendu.BAS;
                case "mx", "gt", "r9", "r7" -> NiveauRendu.BAS;
                case "rx" -> {
                    if (modele >= 5000) yield NiveauRendu.HAUT;
                    if (modele == 460 || modele == 550 || modele == 560) yield NiveauRendu.BAS;
                    yield NiveauRendu.MOYEN;
                }
                // Quadro matches, whose trimmed series still includes the letter, end up here as
                // MOYEN.
                default -> NiveauRendu.MOYEN;
            };
        }

        if (x.contains("radeon") || x.contains("vega")) return NiveauRendu.BAS;

        return NiveauRendu.BAS;
    }

    /* Abaissement automatique pendant le jeu : médiane des durées d'image sur
     * une fenêtre de 12 s ; sous 30 images/s, on descend d'un niveau, sauf si
     * le serveur impose un plafond. */
    private static final double[] temps = new double[720];
    private static int n;
    private static long derniere, debutFenetre;
    /* Images rendues hors scène. */
    private static int imagesHorsScene;

    public static void image(boolean enScene) {
        long m = System.nanoTime();
        // The first frame after startup or raz() has no previous timestamp and gets dt = 0, which
        // is skipped along with gaps over two seconds.
        double dt = derniere == 0 ? 0 : (m - derniere) / 1e6;
        derniere = m;
        if (!Reglages.automatique() || !enScene || dt <= 0 || dt > 2000) {
            if (!enScene) imagesHorsScene++;
            return;
        }
        if (n == 0) debutFenetre = m;
        // Samples beyond 720 are dropped, but the window still closes after 12 s.
        if (n < temps.length) temps[n++] = dt;
        if (m - debutFenetre < 12_000_000_000L) return;
        double[] copie = Arrays.copyOf(temps, n);
        Arrays.sort(copie);
        // Takes the upper median: index 2 for both 4 and 5 samples.
        double mediane = copie[copie.length / 2];
        // The window restarts after every evaluation, whether or not the level drops.
        n = 0;

        // For example, a median of 40 ms gives 25 fps, which is under 30, so HAUT drops to MOYEN;
        // the 0.1 ms floor keeps the division finite.
        double fps = 1000.0 / Math.max(0.1, mediane);
        NiveauRendu actuel = Reglages.effectif();
        if (fps < 30.0 && actuel.rang > 0 && Reglages.plafondServeur() == null) {
            NiveauRendu plus = actuel.inferieur();
            Reglages.abaisser(plus);
            FrappeModClient.appliquerNiveau();
            FrappeModClient.LOG.info("[sollevia-rendu] {} images/s en {} : passage automatique en {}",
                    Math.round(fps), actuel.nom, plus.nom);
            Minecraft m2 = Minecraft.getInstance();
            m2.gui.hud.setOverlayMessage(Component.literal("Rendu Sollevia : " + plus.nom
                    + " pour garder le jeu fluide (touche K pour changer)"), false);
        }
    }

    /**
     * The next frame is then treated as the first, so no duration is measured across the reset.
     */
    public static void raz() {
        n = 0;
        derniere = 0;
    }
}
