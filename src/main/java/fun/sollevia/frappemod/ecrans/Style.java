/*
 * Holds theme colours and static drawing helpers built on ARGB integer arithmetic. alpha and
 * melange, with their wrappers eclaircir and assombrir, derive shades from a single base colour
 * for buttons, key caps and pictograms. bouton stacks three fills and then centred text whose ink
 * is chosen from the fill's luminance. icone dispatches on a prefix: paper item stacks cached in
 * OBJETS, key caps labelled from the current key mappings, or 8x8 character grids from PICTOS.
 * largeurIcone repeats touche's width formula, so layout code can reserve the space that will be
 * drawn.
 */
package fun.sollevia.frappemod.ecrans;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Primitives graphiques du theme : couleurs, textes, boutons, icones.
 */
public final class Style {
    private Style() {}

    /** Couleurs ARGB opaques du theme. */
    public static final int TEXTE = 0xFFFBFBF9;
    public static final int ATTENUE = 0xFFADA89F;
    public static final int OR = 0xFFFFD23F;
    public static final int ARGENT = 0xFFC9D1D9;
    public static final int BRONZE = 0xFFD9893B;
    public static final int VERT = 0xFF5AC85A;
    public static final int ROUGE = 0xFFE5484D;
    public static final int NOIR = 0xFF0D0D0D;

    /** Vrai pour le bouton 1 de la souris. */
    public static boolean gauche(MouseButtonEvent e) {
        return e.button() == 1;
    }

    /** Force l'opacite complete d'une couleur 0xRRGGBB -> ARGB. */
    public static int opaque(int rgb) {
        // Any existing high byte is discarded: 0x123456 becomes 0xFF123456.
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** Multiplie l'alpha d'une couleur ARGB par un facteur 0..1. */
    public static int alpha(int rgb, float alpha) {
        // Scales the existing alpha byte and clamps it to 0..255: 0x80FFFFFF with 0.5 gives
        // 0x40FFFFFF. A colour with no alpha byte has alpha 0 and stays 0 for any factor.
        int a = Math.max(0, Math.min(255, Math.round(((rgb >>> 24) & 255) * alpha)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Melange lineaire 0..1 entre les composantes RGB de deux couleurs ;
     *  l'alpha de {@code a} est conserve. */
    public static int melange(int a, int b, float f) {
        // f 0 gives a's RGB and f 1 gives b's. Black with white at 0.5 gives 127.5 per channel,
        // which rounds to 0x80.
        int r = Math.round(((a >> 16) & 255) * (1 - f) + ((b >> 16) & 255) * f);
        int g = Math.round(((a >> 8) & 255) * (1 - f) + ((b >> 8) & 255) * f);
        int bl = Math.round((a & 255) * (1 - f) + (b & 255) * f);
        return (a & ~0xFFFFFF) | (r << 16) | (g << 8) | bl;
    }

    /**
     * Moves each channel the fraction f toward 255 and keeps the alpha byte.
     */
    public static int eclaircir(int rgb, float f) {
        return melange(rgb, 0xFFFFFF, f);
    }

    /**
     * Moves each channel the fraction f toward 0 and keeps the alpha byte.
     */
    public static int assombrir(int rgb, float f) {
        return melange(rgb, 0x000000, f);
    }

    /** Choisit l'encre selon la luminance du fond. */
    public static int texteSur(int rgb) {
        // Weighted luma using the 299/587/114 per-thousand weights. White gives 255, above 150, so
        // the dark ink is used. Pure blue gives 29, so the theme text colour is used.
        int l = (((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000;
        return l > 150 ? 0xFF161616 : TEXTE;
    }

    /** Decoupe un texte a N pixels avec points de suspension. */
    public static String ajuster(Font f, String s, int maxPx) {
        if (s == null) return "";
        // Measures the raw string with the default style, unlike Police.ajuster, which measures
        // the styled component. The trimming loop is the same.
        if (f.width(s) <= maxPx) return s;
        String r = s;
        while (r.length() > 1 && f.width(r + "…") > maxPx) {
            r = r.substring(0, r.length() - 1);
        }
        return r + "…";
    }

    public static void texte(GuiGraphicsExtractor g, Font f, String s, float x, float y,
            int argb, float sc, boolean ombre) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        if (ombre) {
            // Shadow one unit right and one down at 55% of the text's alpha; opaque text gives a
            // shadow alpha of 140.
            g.text(f, s, 1, 1, alpha(0xFF000000, ((argb >>> 24) & 255) / 255f * 0.55f), false);
        }
        g.text(f, s, 0, 0, argb, false);
        g.pose().popMatrix();
    }

    public static void texteCentre(GuiGraphicsExtractor g, Font f, String s, float cx, float y,
            int argb, float sc, boolean ombre) {
        texte(g, f, s, cx - f.width(s) * sc / 2f, y, argb, sc, ombre);
    }

    /** Bouton en relief : teinte selon {@code type} (sinon {@code rgb}),
     *  eclairci au survol ou au focus, decale de {@code enfonce}. */
    public static void bouton(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, String s,
            int rgb, int type, boolean survol, boolean focus, float enfonce) {
        // Types 1 to 3 use fixed base colours and ignore rgb; any other type uses rgb forced to
        // full opacity.
        int base;
        switch (type) {
            case 1:
                base = 0xFF2A2D3A;
                break;
            case 2:
                base = 0xFFB8323A;
                break;
            case 3:
                base = 0xFF2A2D3A;
                break;
            default:
                base = opaque(rgb);
                break;
        }
        int col = base;
        if (survol || focus) {
            col = eclaircir(col, 0.14f);
        }
        // The press depth becomes whole pixels: enfonce 0.5 gives 1 and 1.5 gives 3.
        int dy = Math.round(enfonce * 2f);
        // The dark fill starting 3 px down is the lower edge; the face and its 2 px highlight move
        // down by dy and cover it, fully at dy 3.
        g.fill(x, y + 3, x + w, y + h, assombrir(col, 0.45f));
        g.fill(x, y + dy, x + w, y + h - 3 + dy, col);
        g.fill(x, y + dy, x + w, y + dy + 2, eclaircir(col, 0.3f));
        if (focus) {
            // The focus outline sits 2 px outside the button on every side.
            g.outline(x - 2, y - 2, w + 4, h + 4, TEXTE);
        }
        int encre = texteSur(col);
        // Scale is 1.25 from height 24 upward, otherwise 1, then shrunk to fit w - 12. A 60-wide
        // button with a 64-wide label gives 0.75. The max(1, …) avoids dividing by zero for an
        // empty label.
        float sc = Math.min(h >= 24 ? 1.25f : 1f, (w - 12f) / Math.max(1, f.width(s)));
        // Centres an 8-unit-tall line inside the face height h - 3. The shadow is used only when
        // the ink is the light theme text.
        texteCentre(g, f, s, x + w / 2f, y + dy + (h - 3 - 8f * sc) / 2f + 1f, encre, sc,
                encre == TEXTE);
    }

    /** Objets d'icone deja construits, par identifiant de modele. */
    private static final Map<String, ItemStack> OBJETS = new HashMap<>();

    /** Papier au modele {@code id}, teint si suivi de {@code #RRGGBB} ;
     *  vide si l'identifiant est invalide. */
    static ItemStack objet(String id) {
        return OBJETS.computeIfAbsent(id, cle -> {
            ItemStack stack = new ItemStack(Items.PAPER);
            try {
                String modele = cle;
                int diese = modele.indexOf('#');
                // Only a '#' after the first character splits off a colour. "a:b#FF8800" gives dye
                // 0xFF8800 and model "a:b". A leading '#' stays in the identifier.
                if (diese > 0) {
                    stack.set(DataComponents.DYED_COLOR,
                            new DyedItemColor(Integer.parseInt(modele.substring(diese + 1), 16) & 0xFFFFFF));
                    modele = modele.substring(0, diese);
                }
                stack.set(DataComponents.ITEM_MODEL, Identifier.parse(modele));
                return stack;
            } catch (RuntimeException e) {
                return ItemStack.EMPTY;
            }
        });
    }

    /** Dessine une icone selon son prefixe : {@code item:}, {@code key:}
     *  ou {@code sollevia:}. */
    public static void icone(GuiGraphicsExtractor g, Font f, String s, int x, int y, int taille,
            int rgb) {
        if (s == null || s.isEmpty()) return;
        if (s.startsWith("item:")) {
            ItemStack stack = objet(s.substring(5));
            if (stack.isEmpty()) return;
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            // Items are drawn at 16 units, so taille 32 scales by 2.
            g.pose().scale(taille / 16f, taille / 16f);
            g.fakeItem(stack, 0, 0);
            g.pose().popMatrix();
        } else if (s.startsWith("key:")) {
            touche(g, f, s.substring(4), x, y, taille);
        } else if (s.startsWith("sollevia:")) {
            // A name outside PICTOS draws nothing, and so does an unknown prefix.
            picto(g, s.substring(9), x, y, taille, rgb);
        }
    }

    /** Nom affiche de la touche liee a {@code nom} (avec ou sans
     *  {@code key.}), sinon {@code nom} tel quel. */
    public static String nomTouche(String nom) {
        // Scans every key mapping on each call; the first whose name matches, with or without the
        // "key." prefix, supplies the bound key's display text.
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.getName().equals(nom) || mapping.getName().equals("key." + nom)) {
                return mapping.getTranslatedKeyMessage().getString();
            }
        }
        return nom;
    }

    /** Touche de clavier dessinee en relief, libelle tronque a 6 caracteres. */
    static void touche(GuiGraphicsExtractor g, Font f, String nom, int x, int y, int taille) {
        String libelle = nomTouche(nom);
        if (libelle.length() > 6) {
            libelle = libelle.substring(0, 6);
        }
        // Label scale follows the size, capped at 1.4: taille 14 gives 1.0 and taille 20 gives
        // 1.4.
        float sc = Math.min(1.4f, (taille - 6) / 8f);
        // Widens past taille only when the scaled label plus 8 px padding needs more.
        int w = Math.max(taille, Math.round(f.width(libelle) * sc) + 8);
        // Dark base shifted 2 px down, a light face 3 px shorter, then a 1 px inset white strip as
        // the top highlight.
        g.fill(x, y + 2, x + w, y + taille, 0xFF6B6F7E);
        g.fill(x, y, x + w, y + taille - 3, 0xFFE9E6DD);
        g.fill(x + 1, y + 1, x + w - 1, y + 3, 0xFFFFFFFF);
        texteCentre(g, f, libelle, x + w / 2f, y + (taille - 3 - 8f * sc) / 2f, 0xFF1A1A1A, sc, false);
    }

    /** Largeur dessinee par {@link #icone} : plus large pour une touche. */
    public static int largeurIcone(Font f, String s, int taille) {
        // Repeats touche's truncation and width formula, so both must change together for layout
        // to match drawing.
        if (s != null && s.startsWith("key:")) {
            String libelle = nomTouche(s.substring(4));
            if (libelle.length() > 6) {
                libelle = libelle.substring(0, 6);
            }
            return Math.max(taille, Math.round(f.width(libelle) * Math.min(1.4f, (taille - 6) / 8f)) + 8);
        }
        return taille;
    }

    /** Pictogrammes 8x8 : '#' plein, '+' eclairci, '-' assombri, ' ' vide. */
    private static final Map<String, String[]> PICTOS = Map.ofEntries(
            Map.entry("coupe",
                    new String[]{"#+####+#", "########", "-######-", " ###### ", "  ####  ", "   ##   ", "  ####  ", " ###### "}),
            Map.entry("etoile",
                    new String[]{"   ##   ", "   ##   ", "########", " ###### ", "  ####  ", " ##  ## ", " #    # ", "        "}),
            Map.entry("drapeau",
                    new String[]{"#+-+-+-+", "#-+-+-+-", "#+-+-+-+", "#-+-+-+-", "#       ", "#       ", "#       ", "#       "}),
            Map.entry("chrono",
                    new String[]{"  ####  ", " #    # ", "#   #  #", "#   #  #", "#  ##  #", "#      #", " #    # ", "  ####  "}),
            Map.entry("cadenas",
                    new String[]{"  ####  ", " #    # ", " #    # ", "########", "###--###", "###--###", "########", "########"}),
            Map.entry("coche",
                    new String[]{"       #", "      ##", "     ## ", "#   ##  ", "## ##   ", " ###    ", "  #     ", "        "}),
            Map.entry("jouer",
                    new String[]{" #      ", " ##     ", " ###    ", " ####   ", " ####   ", " ###    ", " ##     ", " #      "}),
            Map.entry("quitter",
                    new String[]{"####    ", "#  #  # ", "#  # ## ", "#  #####", "#  #####", "#  # ## ", "#  #  # ", "####    "}),
            Map.entry("retour",
                    new String[]{"   #    ", "  ##    ", " #######", "########", " #######", "  ##    ", "   #    ", "        "}),
            Map.entry("garage",
                    new String[]{"   ##   ", "  ####  ", " ###### ", "########", "#  ##  #", "#  ##  #", "#  ##  #", "########"}),
            Map.entry("defis",
                    new String[]{"  ####  ", " #    # ", "#  ##  #", "# #++# #", "# #++# #", "#  ##  #", " #    # ", "  ####  "}),
            Map.entry("classement",
                    new String[]{"   ##   ", "   ##   ", "   ##   ", "## ## ##", "## ## ##", "########", "########", "########"}),
            Map.entry("regles",
                    new String[]{"######  ", "#+  ++# ", "#  ++ # ", "#+++  # ", "#    ## ", "#++++ # ", "#     # ", "####### "}),
            Map.entry("medaille",
                    new String[]{"#      #", " #    # ", "  #  #  ", "  ####  ", " #++++# ", " #+##+# ", " #++++# ", "  ####  "}),
            Map.entry("kart",
                    new String[]{"        ", "   ##   ", "  ####  ", " ###### ", "########", "########", "-##  ##-", "-##  ##-"}),
            Map.entry("plus",
                    new String[]{"   ##   ", "   ##   ", "   ##   ", "########", "########", "   ##   ", "   ##   ", "   ##   "}),
            Map.entry("croix",
                    new String[]{"##    ##", " ##  ## ", "  ####  ", "   ##   ", "  ####  ", " ##  ## ", "##    ##", "        "}),
            Map.entry("objet",
                    new String[]{"  ####  ", " #++++# ", "#+#--#+#", "#+-##-+#", "#+-##-+#", "#+#--#+#", " #++++# ", "  ####  "}));

    /** Dessine le pictogramme {@code nom}, teinte {@code rgb} (0 : couleur du
     *  texte) ; chaque suite de pixels identiques d'une ligne est un seul fill. */
    public static void picto(GuiGraphicsExtractor g, String nom, int x, int y, int taille, int rgb) {
        String[] lignes = PICTOS.get(nom);
        if (lignes == null) return;
        // rgb 0 selects the theme text colour; any other value is forced opaque, so its alpha byte
        // is ignored.
        int base = rgb == 0 ? TEXTE : opaque(rgb);
        // Fractional cell size; both edges of each cell are rounded, so cells tile without gaps.
        // At taille 12, cells 0 and 1 span pixels 0 to 2 and 2 to 3.
        float px = taille / 8f;
        for (int ligne = 0; ligne < 8; ligne++) {
            int col = 0;
            while (col < 8) {
                // Rows shorter than eight characters count as padded with spaces.
                char ch = col < lignes[ligne].length() ? lignes[ligne].charAt(col) : ' ';
                if (ch == ' ') {
                    col++;
                    continue;
                }
                int fin = col + 1;
                // Extends the run while the same character repeats, so one fill covers it.
                while (fin < 8 && fin < lignes[ligne].length() && lignes[ligne].charAt(fin) == ch) {
                    fin++;
                }
                // '+' is lightened by 50% and '-' darkened by 45% from the base.
                int teinte = ch == '+' ? eclaircir(base, 0.5f) : ch == '-' ? assombrir(base, 0.45f) : base;
                g.fill(Math.round(x + col * px), Math.round(y + ligne * px), Math.round(x + fin * px),
                        Math.round(y + (ligne + 1) * px), teinte);
                col = fin;
            }
        }
    }

    public static void disque(GuiGraphicsExtractor g, float cx, float cy, float r,
            int rgb) {
        int ri = (int) Math.ceil(r);
        for (int dy = -ri; dy <= ri; dy++) {
            // Half-width of the row at integer offset dy. With r 2, rows ±2 have width 0 and are
            // skipped, rows ±1 get 1.73 and row 0 gets 2.
            float half = (float) Math.sqrt(Math.max(0, r * r - dy * dy));
            if (half <= 0) continue;
            Dessin.B1.ligne(g, Math.round(cx - half), Math.round(cy + dy - 0.5f),
                    Math.round(cx + half), Math.round(cy + dy + 0.5f), rgb);
        }
        // Called once after every row span has been passed to ligne.
        Dessin.B1.vider(g);
    }

    /** Couleur d'une place de classement (1 or/2 argent/3 bronze,
     *  couleur du texte au-dela), en ARGB opaque. */
    public static int couleurPlace(int place) {
        // Places 1 to 3 get podium colours; 0, negative or larger places fall back to the theme
        // text colour.
        switch (place) {
            case 1:
                return opaque(OR);
            case 2:
                return opaque(ARGENT);
            case 3:
                return opaque(BRONZE);
            default:
                return opaque(TEXTE);
        }
    }
}
