/*
 * Holds the catalogue of hub game modes and draws their thumbnails and badges. The static list
 * valides starts with two built-in modes and is swapped whole by lireServeur for the list the
 * server sends. BIENTOT holds announced modes that parId falls back to. ville, jeux and parId all
 * read whichever list valides holds at call time. Each thumbnail is made only of filled rectangles
 * whose position and size are fractions of the target box, so one scene scales to any card size.
 * style picks the scene and graine shifts a few shapes sideways.
 */
package fun.sollevia.frappemod.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Les modes de jeu affiches dans le hub, et leurs miniatures.
 */
public final class Modes {

    /**
     * One hub card. style selects the scene in miniature, and a value with no case of its own,
     * such as 7, gets the default scene. bientot is true for the announced entries and false for
     * every entry read from the server.
     */
    public record Mode(String id, String nom, String createur, String genre,
                String joueurs, String duree, int enJeu, int style,
                String description, boolean groupe, boolean bientot, String badge) {
        /**
         * Searches name, creator and genre only; id and description are not searched. The filter
         * is trimmed, and both sides are lowercased with Locale.ROOT, so "  BACK " matches
         * Backrooms. A blank filter matches every mode, since every string contains the empty
         * string.
         */
        boolean correspond(String filtre) {
            // La ville se cherche aussi sous "ville", "city" ou "lobby".
            String cherche = (nom + " " + createur + " " + genre
                    + (estVille() ? " ville city lobby" : ""))
                    .toLowerCase(Locale.ROOT);
            return cherche.contains(filtre.toLowerCase(Locale.ROOT).trim());
        }

        /**
         * The built-in list has no entry with this id, so the town card exists only once the
         * server sends one.
         */
        boolean estVille() {
            return id.equals("ville");
        }
    }

    /**
     * Liste par defaut, remplacee par celle recue du serveur (lireServeur).
     */
    public static List<Mode> valides = List.of(
            new Mode("backrooms", "Backrooms", "PixelBaron", "Horreur", "1 à 4 joueurs", "15 à 30 min", 0, 0,
                    "Tu tombes à travers le sol et te réveilles dans des couloirs jaunes sans fin. Le néon grésille, la moquette est humide, et quelque chose marche derrière les murs. Trouve la sortie.",
                    true, false, "nouveau"),
            new Mode("minekart", "MineKart", "PixelBaron", "Course", "1 à 8 joueurs", "10 à 40 min", 0, 8,
                    "Le jeu de karts façon console, sur Minecraft : 8 circuits, Grand Prix, contre-la-montre contre ton fantôme, bataille, défis du jour. Dérape pour charger tes turbos, saute des tremplins, lance des objets. Les places vides sont prises par des robots.",
                    true, false, "nouveau"));

    /**
     * Modes annonces pour plus tard ; une entree de meme id dans la liste
     * ci-dessus passe avant (voir parId).
     */
    public static final List<Mode> BIENTOT = List.of(
            new Mode("tsunami", "Tsunami", "Équipe Sollevia", "Survie", "1 à 8 joueurs", "10 min", 0, 1,
                    "Une vague géante arrive sur la ville. Bientôt sur le hub.",
                    true, true, ""),
            new Mode("frappe", "Frappe orbitale", "Équipe Sollevia", "Action", "2 à 10 joueurs", "8 min", 0, 2,
                    "Chaque joueur a un rayon venu de l'espace. Bientôt sur le hub.",
                    true, true, ""));

    /** Adopte la liste recue du serveur (une ligne par mode, champs separes par "|"). */
    static void lireServeur(String contenu) {
        // Entries are collected in a fresh list and published only at the end, so valides never
        // holds a half-read list.
        List<Mode> toutes = new ArrayList<>();
        for (String ligne : contenu.split("\n")) {
            // The -1 limit keeps trailing empty fields. Lines with fewer than 10 fields, such as a
            // blank last line, are skipped. Example: "a|A|c|g|j|d|3|5|txt|solo" has 10 fields and
            // gives enJeu 3, style 5, groupe false and badge "aucun".
            String[] champs = ligne.split("\\|", -1);
            if (champs.length < 10) continue;
            // Both numbers share one try, so when field 6 is not a number, field 7 is never parsed
            // and style stays 0, the Backrooms scene.
            int enJeu = 0, style = 0;
            try {
                enJeu = Integer.parseInt(champs[6]);
                style = Integer.parseInt(champs[7]);
            } catch (NumberFormatException ignore) {
                // champ abime : la carte s'affiche quand meme
            }
            // Field 9 must be exactly "groupe" for a group mode. The optional eleventh field is
            // the badge; without it, minekart gets "nouveau" and any other id gets "aucun".
            toutes.add(new Mode(champs[0], champs[1], champs[2], champs[3], champs[4],
                    champs[5], enJeu, style, champs[8], champs[9].equals("groupe"),
                    false, champs.length > 10 ? champs[10]
                            : (champs[0].equals("minekart") ? "nouveau" : "aucun")));
        }
        // An answer with no usable line keeps the previous list instead of emptying the hub.
        if (!toutes.isEmpty()) valides = List.copyOf(toutes);
    }

    /** La carte de la ville, ou null s'il n'y en a pas. */
    static Mode ville() {
        for (Mode mode : valides) {
            if (mode.estVille()) return mode;
        }
        return null;
    }

    /** Les modes valides, sans la ville. */
    static List<Mode> jeux() {
        // valides comes from List.of or List.copyOf and cannot be modified, so removeIf runs on a
        // copy, which the caller receives.
        List<Mode> jeux = new ArrayList<>(valides);
        jeux.removeIf(Mode::estVille);
        return jeux;
    }

    /**
     * valides is searched first, so a live entry overrides an announced one with the same id; the
     * result is null when neither list has the id.
     */
    static Mode parId(String id) {
        for (Mode mode : valides) if (mode.id().equals(id)) return mode;
        for (Mode mode : BIENTOT) if (mode.id().equals(id)) return mode;
        return null;
    }

    private Modes() {
    }

    // === MINIATURES EN PIXEL-ART (dessinees avec des rectangles) ===

    private static void rectangle(GuiGraphicsExtractor g, int x, int y, int largeur, int hauteur,
                           float fx, float fy, float fw, float fh, int couleur) {
        // Each edge is rounded separately. With x 0 and largeur 100, fx 0.18 and fw 0.14 give a
        // left edge of 18 and a right edge of 32.
        int bx = x + Math.round(fx * largeur), by = y + Math.round(fy * hauteur);
        int cx = x + Math.round((fx + fw) * largeur), cy = y + Math.round((fy + fh) * hauteur);
        // Edges are clamped to the box, so a shape starting below 0 or running past 1 is cut at
        // the card border.
        g.fill(Math.max(x, bx), Math.max(y, by), Math.min(x + largeur, cx), Math.min(y + hauteur, cy), couleur);
    }

    /** Dessine la miniature d'un mode selon son style ; la graine decale
     *  certaines formes (trois positions possibles). */
    public static void miniature(GuiGraphicsExtractor g, Mode mode, int x, int y, int largeur, int hauteur, int graine) {
        // Computed as (graine % 3) * 0.13, so a non-negative graine gives a shift of 0, 0.13 or
        // 0.26 of the box.
        float decalage = graine % 3 * 0.13f;
        // Rectangles are painted in order, each over the previous one, so every scene starts with
        // a full-box background.
        switch (mode.style()) {
            case 0 -> {
                // Backrooms
                rectangle(g, x, y, largeur, hauteur, 0, 0, 1, 1, 0xFFC9B55B);
                // Fourteen thin stripes, 1/14 of the width apart, fill the space between the
                // ceiling band and the floor.
                for (int i = 0; i < 14; i++) {
                    rectangle(g, x, y, largeur, hauteur, i / 14f, 0.14f, 0.012f, 0.70f, 0xFFB8A44C);
                }
                rectangle(g, x, y, largeur, hauteur, 0, 0.00f, 1, 0.14f, 0xFFDAD0A2);
                for (int i = 0; i < 4; i++) {
                    rectangle(g, x, y, largeur, hauteur, 0.08f + i * 0.25f, 0.04f, 0.13f, 0.05f, 0xFFFFFBE6);
                }
                rectangle(g, x, y, largeur, hauteur, 0, 0.84f, 1, 0.16f, 0xFF8F7C3E);
                // The two dark shapes move in opposite directions with the shift; the small mark
                // at 0.235 moves with the first shape, so it stays on that shape.
                rectangle(g, x, y, largeur, hauteur, 0.18f + decalage, 0.36f, 0.14f, 0.48f, 0xFF2B2513);
                rectangle(g, x, y, largeur, hauteur, 0.62f - decalage, 0.48f, 0.08f, 0.36f, 0xFF3E3519);
                rectangle(g, x, y, largeur, hauteur, 0.235f + decalage, 0.55f, 0.03f, 0.12f, 0xFF0B0907);
            }
            case 1 -> {
                // Tsunami
                rectangle(g, x, y, largeur, hauteur, 0, 0, 1, 1, 0xFF86BDE4);
                rectangle(g, x, y, largeur, hauteur, 0, 0.60f, 1, 0.40f, 0xFF205F8E);
                // The start moves left by the shift while the width grows by the same amount, so
                // this shape always ends at the right edge: with a shift of 0.26 it spans 0.09 to
                // 1.0.
                rectangle(g, x, y, largeur, hauteur, 0.35f - decalage, 0.12f, 0.65f + decalage, 0.60f, 0xFF184C75);
                rectangle(g, x, y, largeur, hauteur, 0.35f - decalage, 0.10f, 0.65f + decalage, 0.06f, 0xFFE9F4FA);
                rectangle(g, x, y, largeur, hauteur, 0.28f - decalage, 0.14f, 0.10f, 0.08f, 0xFFE9F4FA);
                rectangle(g, x, y, largeur, hauteur, 0, 0.84f, 1, 0.16f, 0xFFE2D29C);
                for (int i = 0; i < 5; i++) {
                    rectangle(g, x, y, largeur, hauteur, 0.04f + i * 0.07f, 0.72f, 0.05f, 0.12f,
                            (i % 2 == 0) ? 0xFFB5523A : 0xFFE8E1D0);
                }
            }
            case 2 -> {
                // Frappe orbitale
                rectangle(g, x, y, largeur, hauteur, 0, 0, 1, 1, 0xFF0E1022);
                // Twenty-two points are spread by modulo: x wraps inside the width and y stays in
                // the top 60 percent. For i 10 with no shift, x is 1.37 % 1 = 0.37 and y is 0.71 %
                // 0.60 = 0.11.
                for (int i = 0; i < 22; i++) {
                    rectangle(g, x, y, largeur, hauteur, (i * 0.137f + decalage) % 1, (i * 0.071f) % 0.60f, 0.006f, 0.010f, 0xFFE8E8FF);
                }
                rectangle(g, x, y, largeur, hauteur, 0, 0.76f, 1, 0.24f, 0xFF2F3B2B);
                // The 0x55 alpha makes this wide band translucent; the two narrower opaque bands
                // painted over it move with it.
                rectangle(g, x, y, largeur, hauteur, 0.43f + decalage, 0.00f, 0.14f, 0.80f, 0x55FF3B30);
                rectangle(g, x, y, largeur, hauteur, 0.47f + decalage, 0.00f, 0.06f, 0.80f, 0xFFFF3B30);
                rectangle(g, x, y, largeur, hauteur, 0.49f + decalage, 0.00f, 0.02f, 0.80f, 0xFFFFD6CF);
                rectangle(g, x, y, largeur, hauteur, 0.36f + decalage, 0.76f, 0.28f, 0.06f, 0xFF120C0A);
            }
            case 3 -> {
                rectangle(g, x, y, largeur, hauteur, 0, 0, 1, 1, 0xFF0E1811);
                // Seven columns 0.145 apart. Each top block starts 0.05 left of its column, and
                // its vertical position follows i % 3, so the tops repeat every three columns.
                for (int i = 0; i < 7; i++) {
                    float bx = 0.03f + i * 0.145f;
                    rectangle(g, x, y, largeur, hauteur, bx, 0.10f, 0.05f, 0.90f, 0xFF1C2A1E);
                    rectangle(g, x, y, largeur, hauteur, bx - 0.05f, 0.04f + (i % 3) * 0.05f, 0.15f, 0.16f, 0xFF15301B);
                }
                rectangle(g, x, y, largeur, hauteur, 0, 0.70f, 1, 0.10f, 0x3380A090);
                // In this scene only these two small squares follow the shift, and they stay 0.045
                // apart.
                rectangle(g, x, y, largeur, hauteur, 0.50f + decalage, 0.48f, 0.025f, 0.03f, 0xFFF4F4F4);
                rectangle(g, x, y, largeur, hauteur, 0.545f + decalage, 0.48f, 0.025f, 0.03f, 0xFFF4F4F4);
            }
            case 4 -> {
                rectangle(g, x, y, largeur, hauteur, 0, 0, 1, 1, 0xFF8FD3F4);
                rectangle(g, x, y, largeur, hauteur, 0, 0.70f, 1, 0.08f, 0xFF5DA941);
                rectangle(g, x, y, largeur, hauteur, 0, 0.78f, 1, 0.22f, 0xFF7A5232);
                for (int i = 0; i < 4; i++) {
                    // The shift is cut to a fifth here, at most 0.052. Odd i sit 0.12 higher, and
                    // each small mark lies 0.05 right of and 0.06 below its shape.
                    rectangle(g, x, y, largeur, hauteur, 0.10f + i * 0.22f + decalage * 0.2f, 0.42f - (i % 2) * 0.12f, 0.13f, 0.22f, 0xFFF2C230);
                    rectangle(g, x, y, largeur, hauteur, 0.15f + i * 0.22f + decalage * 0.2f, 0.48f - (i % 2) * 0.12f, 0.03f, 0.10f, 0xFF8A5A00);
                }
            }
            case 5 -> {
                rectangle(g, x, y, largeur, hauteur, 0, 0, 1, 1, 0xFF2A1638);
                rectangle(g, x, y, largeur, hauteur, 0, 0.78f, 1, 0.22f, 0xFFE2561B);
                rectangle(g, x, y, largeur, hauteur, 0, 0.78f, 1, 0.03f, 0xFFFFB347);
                for (int i = 0; i < 3; i++) {
                    // The shift is scaled by 0.3, and odd i start 0.10 lower.
                    float tx = 0.25f + i * 0.20f + decalage * 0.3f, ty = 0.18f + (i % 2) * 0.10f;
                    rectangle(g, x, y, largeur, hauteur, tx, ty + 0.10f, 0.07f, 0.60f, 0xFF3B2B44);
                    rectangle(g, x, y, largeur, hauteur, tx - 0.03f, ty, 0.13f, 0.12f, 0xFF4A3756);
                    rectangle(g, x, y, largeur, hauteur, tx + 0.06f, ty + 0.03f, 0.02f, 0.03f, 0xFF7CFF6B);
                }
            }
            case 6 -> {
                rectangle(g, x, y, largeur, hauteur, 0, 0, 1, 1, 0xFF9AD0F5);
                for (int i = 0; i < 5; i++) {
                    // The % 1 wraps shifted shapes back to the left: i 4 with a shift of 0.26
                    // gives 1.15, drawn at 0.15.
                    rectangle(g, x, y, largeur, hauteur, (0.05f + i * 0.21f + decalage) % 1, 0.12f + (i % 2) * 0.10f, 0.16f, 0.08f, 0xFFF7FAFC);
                }
                for (int i = 0; i < 5; i++) {
                    rectangle(g, x, y, largeur, hauteur, 0.06f + i * 0.19f, 0.78f - i * 0.11f, 0.10f, 0.05f, (i % 2 == 0) ? 0xFFE45B8A : 0xFF4FB3A9);
                }
            }
            case 8 -> {
                // MineKart
                rectangle(g, x, y, largeur, hauteur, 0, 0, 1, 1, 0xFF1B1512);
                rectangle(g, x, y, largeur, hauteur, 0, 0.00f, 1, 0.38f, 0xFF3A2218);
                rectangle(g, x, y, largeur, hauteur, 0, 0.55f, 1, 0.22f, 0xFF2E2A27);
                for (int i = 0; i < 8; i++) {
                    // Eight dashes 1/8 apart move by a third of the shift, at most about 0.087, so
                    // they slide less than the two shapes below.
                    rectangle(g, x, y, largeur, hauteur, i / 8f + decalage / 3f, 0.65f, 0.06f, 0.02f, 0xFFE9DFC9);
                }
                rectangle(g, x, y, largeur, hauteur, 0, 0.53f, 1, 0.02f, 0xFFE8742A);
                rectangle(g, x, y, largeur, hauteur, 0, 0.77f, 1, 0.02f, 0xFFE8742A);
                // The two larger shapes move in opposite directions, and the small dark one stays
                // on the first.
                rectangle(g, x, y, largeur, hauteur, 0.22f + decalage, 0.60f, 0.16f, 0.10f, 0xFFD94A2B);
                rectangle(g, x, y, largeur, hauteur, 0.25f + decalage, 0.56f, 0.06f, 0.05f, 0xFF111111);
                rectangle(g, x, y, largeur, hauteur, 0.58f - decalage, 0.66f, 0.16f, 0.10f, 0xFFECDBB2);
                for (int i = 0; i < 6; i++) {
                    rectangle(g, x, y, largeur, hauteur, 0.1f + i * 0.15f, 0.30f - (i % 2) * 0.08f, 0.02f, 0.02f, 0xFFFFA24A);
                }
            }
            // Also reached for style 7 and for negative values.
            default -> {
                rectangle(g, x, y, largeur, hauteur, 0, 0, 1, 1, 0xFF101A2E);
                rectangle(g, x, y, largeur, hauteur, 0.75f - decalage, 0.10f, 0.10f, 0.17f, 0xFFF3EFD6);
                rectangle(g, x, y, largeur, hauteur, 0, 0.82f, 1, 0.18f, 0xFF1B2A1C);
                for (int i = 0; i < 3; i++) {
                    rectangle(g, x, y, largeur, hauteur, 0.05f + i * 0.30f, 0.50f, 0.20f, 0.32f, 0xFF1A1A1C);
                    rectangle(g, x, y, largeur, hauteur, 0.10f + i * 0.30f, 0.58f, 0.04f, 0.06f, 0xFFF5C451);
                }
                for (int i = 0; i < 4; i++) {
                    rectangle(g, x, y, largeur, hauteur, 0.12f + i * 0.22f + decalage * 0.2f, 0.66f, 0.03f, 0.16f, 0xFF4E8A3E);
                }
            }
        }
    }

    // === LES BADGES ===

    /** Le badge du mode (sur les cartes) : une initiale sur un fond uni. */
    public static void badge(GuiGraphicsExtractor g, String libelle, int x, int y, int taille) {
        // Writes the upper-cased first character of libelle over a plain square. libelle needs at
        // least one character, because substring(0, 1) throws on an empty string.
        g.fill(x, y, x + taille, y + taille, 0xFFCEB888);
        Font police = Minecraft.getInstance().font;
        String lettre = libelle.substring(0, 1).toUpperCase(Locale.ROOT);
        // With taille 16 and a letter 6 pixels wide, x moves by (16 - 6) / 2 + 1 = 6 and y by (16
        // - 8) / 2 + 1 = 5, using 8 as the text height.
        g.text(police, lettre, x + (taille - police.width(lettre)) / 2 + 1,
                y + (taille - 8) / 2 + 1, 0xFF0B0B0C, false);
    }
}
