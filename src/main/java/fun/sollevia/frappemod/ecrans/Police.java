/*
 * Draws text in two custom fonts, one for body text and one for titles, plus rounded tinted
 * panels. Strings become styled components through c and t, which every other helper reuses for
 * measuring (l, lt), truncating (ajuster), wrapping (couper) and drawing. Each drawing method
 * pushes the pose matrix, translates and scales, draws offset copies of the same component from
 * back to front so later copies cover earlier ones, then pops the matrix. The centred variants
 * measure with lt and shift x left by half the scaled width before delegating.
 */
package fun.sollevia.frappemod.ecrans;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;

/**
 * Polices du jeu ({@code TEXTE} pour le texte courant, {@code TITRE} pour
 * les titres) et primitives de texte stylise.
 */
public final class Police {

    private Police() {}

    static final FontDescription TITRE =
            new FontDescription.Resource(Identifier.parse("sollevia:jeu_titre"));
    static final FontDescription TEXTE =
            new FontDescription.Resource(Identifier.parse("sollevia:jeu_texte"));

    /**
     * Horizontal shear used by titreJeu, where x becomes x + pente * y; around the pivot row 9,
     * glyph row 0 moves 1.44 units right and row 9 does not move, so the title leans forward.
     */
    static float pente() {
        return -0.16f;
    }

    static final Identifier ARRONDI
            = Identifier.parse("frappe_orbitale:jeu/arrondi");
    static final Identifier ARRONDI_P
            = Identifier.parse("frappe_orbitale:jeu/arrondi_p");
    static final Identifier ANNEAU
            = Identifier.parse("frappe_orbitale:jeu/anneau");
    static final Identifier ANNEAU_P
            = Identifier.parse("frappe_orbitale:jeu/anneau_p");

    /** Texte courant, en police {@code TEXTE}. */
    static Component c(String s) {
        // Null becomes an empty literal, so every helper below accepts null and measures it as
        // zero width.
        return Component.literal(s == null ? "" : s)
                .withStyle(st -> st.withFont(TEXTE));
    }

    static Component t(String s) {
        return Component.literal(s == null ? "" : s)
                .withStyle(st -> st.withFont(TITRE));
    }

    /**
     * Measures the styled component rather than the raw string, so widths come from the custom
     * font's glyphs.
     */
    static int l(Font f, String s) {
        return f.width(c(s));
    }

    static int lt(Font f, String s) {
        return f.width(t(s));
    }

    /** Limite a N pixels avec points de suspension — mesure dans la police de
     *  rendu. */
    static String ajuster(Font f, String s, int maxPx, boolean titre) {
        if (s == null) return "";
        // Returns the string unchanged when it already fits.
        if ((titre ? lt(f, s) : l(f, s)) <= maxPx) return s;
        // Removes one character at a time until text plus ellipsis fits; with 6-unit glyphs,
        // "abcdefgh" and maxPx 30 stops at "abcd…". One remaining character ends the loop even if
        // it still overflows.
        String r = s;
        while (r.length() > 1
                && (titre ? lt(f, r + "…") : l(f, r + "…")) > maxPx) {
            r = r.substring(0, r.length() - 1);
        }
        return r + "…";
    }

    static String ajuster(Font f, String s, int maxPx) {
        return ajuster(f, s, maxPx, false);
    }

    /** Texte mis a l'echelle, en police de titre. */
    static void texte(GuiGraphicsExtractor g, Font f, String s, float x, float y,
            int argb, float sc, boolean ombre) {
        // Forwards with titre true, so this overload draws in the title font.
        texte(g, f, s, x, y, argb, sc, ombre, true);
    }

    /** Coupe en lignes d'au plus {@code maxPx} pixels (10 au minimum). */
    static List<FormattedCharSequence> couper(Font f,
            String s, int maxPx) {
        // Wraps the body-font component; the width is clamped to at least 10 so zero or negative
        // widths still produce lines.
        return f.split(c(s), Math.max(10, maxPx));
    }

    static void texte(GuiGraphicsExtractor g, Font f, String s, float x, float y,
            int argb, float sc, boolean ombre, boolean titre) {
        Component comp = titre ? t(s) : c(s);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        if (ombre) {
            // Black shadow one scaled unit below, at half the text's alpha: an opaque colour gives
            // a shadow alpha of 128. It is drawn first so the text covers it.
            g.text(f, comp, 0, 1, Style.alpha(0xFF000000, ((argb >>> 24) & 255) / 255f * 0.5f), false);
        }
        g.text(f, comp, 0, 0, argb, false);
        g.pose().popMatrix();
    }

    /** Texte en police de titre, cerne par la couleur {@code accent}. */
    static void cerne(GuiGraphicsExtractor g, Font f, String s, float x, float y,
            int fill, int accent, float sc) {
        Component comp = t(s);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        // Outline offset in scaled units, divided by sc so its on-screen thickness stays 1.76 (sc
        // 1 gives 1.76, sc 2 gives 0.88). It never drops below 0.6, a floor reached from sc 2.93
        // upward.
        float e = Math.max(0.6f, 1.1f / sc * 1.6f);
        /* Contour : huit copies decalees autour du texte. */
        int accAlpha = Style.alpha(accent, (fill >>> 24 & 255) / 255f);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0;
            g.pose().pushMatrix();
            g.pose().translate((float) Math.cos(a) * e,
                    (float) Math.sin(a) * e);
            g.text(f, comp, 0, 0, accAlpha, false);
            g.pose().popMatrix();
        }
        /* Ombre portee sous le contour, dans la teinte d'accent voilee. */
        g.pose().pushMatrix();
        g.pose().translate(0f, e * 1.6f);
        g.text(f, comp, 0, 0, Style.alpha(accAlpha, 0.6f), false);
        g.pose().popMatrix();
        // The fill copy is drawn last so it sits on top of the outline and shadow.
        g.text(f, comp, 0, 0, fill, false);
        g.pose().popMatrix();
    }

    /** Titre penche avec contour, ombre en relief et degrade ; retourne la
     *  largeur dessinee. */
    static float titreJeu(GuiGraphicsExtractor g, Font f, String s, float x, float y,
            float sc, int cDebut, int cFin, int contour, int ombre,
            float alpha) {
        // Draws nothing and reports zero width for empty text or alpha at or below 0.01.
        if (s == null || s.isEmpty() || alpha <= 0.01f) return 0;
        Component comp = t(s);
        // Unscaled title-font width, used for the clip rectangle and for the returned width.
        int lw = f.width(comp);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        // Shear applied about row 9 rather than row 0: translate down, shear, translate back.
        g.pose().translate(0, 9);
        g.pose().mul(new Matrix3x2f(1f, 0f, pente(), 1f, 0f, 0f));
        g.pose().translate(0, -9);
        /* Rayon du contour, amorti quand l'echelle grandit. */
        float rr = 0.7f + 0.3f * sc;
        // Divided by sc so the on-screen radius equals rr: sc 1 gives e 1.0, sc 2 gives e 0.65,
        // which is 1.3 on screen.
        float e = rr / sc;
        int outline = Style.alpha(contour, alpha);
        int shDark = Style.alpha(ombre, alpha);
        /* Couches d'ombre en relief, de la plus lointaine a la plus proche ;
         * leur nombre depend de l'echelle. */
        int STEPS = sc >= 2.2f ? 4 : sc >= 1.4f ? 3 : 2;
        // Goes from the farthest layer to the nearest so nearer layers paint over farther ones.
        // Each layer sits 0.42 units lower and 0.1 units further right per step. Only the farthest
        // layer's ring uses the outline colour; the other rings use the shadow darkened by 35%.
        for (int i = STEPS; i >= 1; i--) {
            float py = e + 0.42f * i;
            int layer = i == STEPS ? outline : Style.assombrir(shDark, 0.35f);
            for (int k = 0; k < 8; k++) {
                double ang = k * Math.PI / 4.0;
                g.pose().pushMatrix();
                g.pose().translate((float) Math.cos(ang) * e + 0.1f * i, (float) Math.sin(ang) * e + py);
                g.text(f, comp, 0, 0, layer, false);
                g.pose().popMatrix();
            }
            g.pose().pushMatrix();
            g.pose().translate(0.1f * i, py);
            g.text(f, comp, 0, 0, shDark, false);
            g.pose().popMatrix();
        }
        /* Contour sur douze directions. */
        for (int i = 0; i < 12; i++) {
            double ang = i * Math.PI / 6.0;
            g.pose().pushMatrix();
            g.pose().translate((float) Math.cos(ang) * e, (float) Math.sin(ang) * e);
            g.text(f, comp, 0, 0, outline, false);
            g.pose().popMatrix();
        }
        // Full-height base in the end colour; the gradient bands below repaint only its upper
        // part.
        g.text(f, comp, 0, 0, Style.alpha(cFin, alpha), false);
        /* Degrade vertical : bandes decoupees du haut, de cDebut vers cFin. */
        if (sc >= 1.2f) {
            int bands = sc >= 2.0f ? 4 : 3;
            // The tallest clip is drawn first and the shortest last, so the top strip ends in
            // cDebut. With 3 bands, i 1 ends the clip at round(6.33) = 6 with a 50% blend, then i
            // 0 ends it at round(3.67) = 4 with pure cDebut.
            for (int i = bands - 2; i >= 0; i--) {
                g.enableScissor(-6, -4, lw + 12, Math.round(1f + (i + 1) * 8f / bands));
                int c = Style.melange(cDebut, cFin, i / (float) (bands - 1));
                g.text(f, comp, 0, 0, Style.alpha(c, alpha), false);
                g.disableScissor();
            }
        }
        g.pose().popMatrix();
        // On-screen width: the text width times the scale, without the outline or shear overhang.
        return lw * sc;
    }

    /** {@link #titreJeu} centre sur x. */
    static void titreJeuCentre(GuiGraphicsExtractor g, Font f, String s, float cx, float y,
            float sc, int cDebut, int cFin, int contour, int ombre,
            float alpha) {
        // Example: title width 100, sc 2, cx 200 gives x 100.
        titreJeu(g, f, s, cx - lt(f, s) * sc / 2f, y, sc, cDebut, cFin, contour, ombre, alpha);
    }

    /** Variante de {@link #cerne} centree sur x. */
    static void cerneCentre(GuiGraphicsExtractor g, Font f, String s, float cx, float y,
            int fill, int accent, float sc) {
        cerne(g, f, s, cx - lt(f, s) * sc / 2f, y, fill, accent, sc);
    }

    /** Pavé arrondi teinte {@code argb} ; petits coins sous 20 px ou si
     *  {@code petit}. */
    static void arrondi(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb,
            boolean petit) {
        // Skips zero or negative sizes and colours whose alpha byte is zero.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // A 40x16 panel uses the small-corner sprite because its height is under 20.
        Identifier s = (petit || w < 20 || h < 20) ? ARRONDI_P : ARRONDI;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, s, x, y, w, h, argb);
    }

    /** Cadre arrondi teinte {@code argb} ; petits coins sous 20 px ou si
     *  {@code petit}. */
    static void anneau(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb,
            boolean petit) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // Picks the sprite with the same rule as arrondi.
        Identifier s = (petit || w < 20 || h < 20) ? ANNEAU_P : ANNEAU;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, s, x, y, w, h, argb);
    }
}
