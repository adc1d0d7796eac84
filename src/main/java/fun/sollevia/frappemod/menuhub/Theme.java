/*
 * Holds the menu's shared colours, text scales, font and drawing helpers, all used statically by
 * the menu screens. Text goes through c(), so measuring with largeur and drawing with texte use
 * the same font and stay consistent. Icon, shape and glass helpers pick sizes, radii and
 * opacities, then hand the geometry to Formes. The easing functions at the end clamp their input
 * to [0, 1] through borne. The only mutable state is the sprite identifier cache.
 */
package fun.sollevia.frappemod.menuhub;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

/**
 * Thème du menu SOLLEVIA : couleurs, tailles de texte, police, icônes, formes
 * et courbes d'animation partagées par les écrans du menu.
 */
final class Theme {

    private Theme() {}

    /**
     * Colours are packed ARGB ints, with alpha in the top byte followed by red, green and blue;
     * several names are aliases, so VERT, BLEU and CYAN are the same value.
     */
    static final int NUIT = 0xFF0D0D0D, ARDOISE = 0xFF171717, IVOIRE = 0xFFFBFAF7;
    static final int CYAN = 0xFF5CE1FF, MAGENTA = 0xFFFF5CC8, OR = 0xFFFFC857;
    static final int ENCRE = NUIT, ENCRE2 = ARDOISE, ENCRE3 = 0xFF222222;
    static final int LIGNE = 0xFF2A2A2A;
    static final int TEXTE = IVOIRE, ATTENUE = 0xFFA09F9C, DISCRET = 0xFF75746F;
    static final int VERT = CYAN, VERT_FONCE = 0xFF10363F, VERT_CLAIR = 0xFF5CE1FF;
    static final int AMBRE = OR, AMBRE_FONCE = 0xFF4A3A10;
    static final int ROUGE = MAGENTA, BLEU = CYAN, ROSE = MAGENTA;
    /**
     * BORD keeps IVOIRE's RGB but with an alpha of 0x14 (20 of 255), giving a barely visible
     * outline.
     */
    static final int VERRE = 0xFF171717, BORD = 0x14FBFAF7, REFLET = 0x00FFFFFF;
    static final int SUR_CLAIR = ENCRE;

    /**
     * Scale factors applied to the font's base size; texte and largeur take them as f.
     */
    static final float TITRE = 1.55f, CORPS = 0.90f, PETIT = 0.76f, LEGENDE = 0.64f;

    /** Police du menu (sollevia:jeu_texte) : tout le texte du menu passe par {@link #c(String)} pour l'adopter. */
    static final FontDescription POLICE = new FontDescription.Resource(Identifier.parse("sollevia:jeu_texte"));
    private static final Map<String, Identifier> SPRITES = new HashMap<>();

    /**
     * computeIfAbsent builds minaxmenu:<nom> on the first request and returns the cached
     * Identifier after that.
     */
    static Identifier sprite(String nom) { return SPRITES.computeIfAbsent(nom, n -> Identifier.fromNamespaceAndPath("minaxmenu", n)); }

    /** Traduction d'une clé du menu (préfixe « minaxmenu. »). */
    static String tr(String cle, Object... args) { return I18n.get("minaxmenu." + cle, args); }
    /** Vrai si la clé de traduction du menu existe. */
    static boolean existe(String cle) { return Language.getInstance().has("minaxmenu." + cle); }
    /** Texte du menu, rendu avec la police du menu ; null donne un texte vide. */
    static Component c(String texte) { return Component.literal(texte == null ? "" : texte).withStyle(style -> style.withFont(POLICE)); }
    static Font font() { return Minecraft.getInstance().font; }
    /**
     * Only the alpha byte is scaled by a, rounded and clamped to 0–255, while RGB is kept; for
     * example, alpha(0xFF000000, 0.28f) gives 255 × 0.28 = 71.4, which rounds to 71, so
     * 0x47000000. The unsigned shift keeps opaque colours from reading as negative.
     */
    static int alpha(int c, float a) {
        int opacite = Math.max(0, Math.min(255, Math.round(((c >>> 24) & 255) * a)));
        return (opacite << 24) | (c & 0xFFFFFF);
    }
    /**
     * Interpolates all four channels linearly with t clamped to [0, 1]; for example, red halfway
     * between NUIT (13) and IVOIRE (251) is 132.
     */
    static int melange(int a, int b, float t) {
        float p = Math.max(0f, Math.min(1f, t));
        int red = Math.round(((a >> 16) & 255) * (1f - p) + ((b >> 16) & 255) * p);
        int gre = Math.round(((a >> 8) & 255) * (1f - p) + ((b >> 8) & 255) * p);
        int blu = Math.round((a & 255) * (1f - p) + (b & 255) * p);
        int aal = Math.round(((a >>> 24) & 255) * (1f - p) + ((b >>> 24) & 255) * p);
        return (aal << 24) | (red << 16) | (gre << 8) | blu;
    }

    /**
     * Measuring through c() uses the menu font, so widths match what texte draws.
     */
    static float largeur(String s, float f) { return font().width(c(s)) * f; }
    static String ajuster(String s, float pixels, float f) {
        if (s == null) return "";
        if (largeur(s, f) <= pixels) return s;
        // Trims one trailing character at a time until text plus ellipsis fits or one character
        // remains, so a very narrow limit can still return a string wider than pixels.
        String sortie = s; while (sortie.length() > 1 && largeur(sortie + "…", f) > pixels) sortie = sortie.substring(0, sortie.length() - 1);
        return sortie + "…";
    }

    static float pxu(GuiGraphicsExtractor g) {
        // Physical pixels per GUI unit: the current pose's horizontal scale times the window's GUI
        // scale; a pose scaled by 2 under GUI scale 3 gives 6.
        return Math.abs(g.pose().m00()) * Minecraft.getInstance().getWindow().getGuiScale();
    }

    static void texte(GuiGraphicsExtractor g, String s, float x, float y, int color, float f) {
        // Nearly transparent colours (alpha below 4) and empty strings draw nothing. The push/pop
        // wraps the translate and scale so the caller's pose is left as it was.
        if ((color >>> 24) < 4 || s == null || s.isEmpty()) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(f, f);
        g.text(font(), c(s), 0, 0, color, false);
        g.pose().popMatrix();
    }

    static void texteCentre(GuiGraphicsExtractor g, String s, float cx, float y, int color, float f) {
        // Shifts left by half the scaled width, so the text's midpoint falls on cx.
        texte(g, s, cx - largeur(s, f) / 2f, y, color, f);
    }

    static void texteDroite(GuiGraphicsExtractor g, String s, float rx, float y, int color, float f) {
        texte(g, s, rx - largeur(s, f), y, color, f);
    }

    /** Majuscule espacée : l'identité typographique du menu. */
    static float capitales(GuiGraphicsExtractor g, String s, float x, float y, int color, float f) {
        // Locale.ROOT keeps uppercasing independent of the user's locale.
        String t = s.toUpperCase(Locale.ROOT);
        float pas = 0.90f * f, curseur = x;
        // Each letter is drawn on its own and followed by a gap of 0.9 × f. The returned width
        // drops the final gap, so "AB" at f = 1 measures width(A) + 0.9 + width(B).
        for (int i = 0; i < t.length(); i++) { String lettre = t.substring(i, i + 1); texte(g, lettre, curseur, y, color, f); curseur += largeur(lettre, f) + pas; }
        return curseur - x - pas;
    }

    static float largeurCapitales(String s, float f) {
        String t = s.toUpperCase(Locale.ROOT);
        // Measures without drawing: the whole string's width plus one 0.9 × f gap between each
        // pair of letters, matching the gap rule in capitales.
        return largeur(t, f) + Math.max(0, t.length() - 1) * 0.90f * f;
    }

    static void logo(GuiGraphicsExtractor g, float x, float y, float t, float alpha) {
        if (alpha <= 0.02f || t <= 0.2f) return;
        // alpha(-1, alpha) is white with scaled opacity, so the logo image keeps its own colours.
        Formes.imageDans(g, "marque/sollevia", x, y, t, t, alpha(-1, alpha));
    }

    static boolean estLogo(String n) { return n.equals("jeu") || n.equals("icone_jeu") || n.equals("sollevia"); }

    /** Icône mono-couleur. Le logo n'est pas teint : il passe par logo() avec l'opacité de la couleur. */
    static void icone(GuiGraphicsExtractor g, String n, float x, float y, float s, int color) {
        // Logo names take only the colour's opacity. Other names lose a leading "icone_" (6
        // characters), then get the body and the detail, both in the same colour.
        if ((color >>> 24) < 4 || s <= 0.2f) return;
        if (estLogo(n)) { logo(g, x, y, s, (color >>> 24) / 255f); return; }
        String nom = n.startsWith("icone_") ? n.substring(6) : n;
        Formes.icone(g, nom, x, y, s, color, pxu(g));
        Formes.detail(g, nom, x, y, s, color, pxu(g));
    }

    /** Icône à deux teintes : corps et détail, avec une lueur optionnelle de la teinte du détail. */
    static void iconeDuo(GuiGraphicsExtractor g, String n, float x, float y, float s, int corps, int detail, float lueur) {
        if (s <= 0.2f) return;
        // The overall opacity comes from the body colour's alpha. The glow is drawn first so the
        // body and detail cover it, and unlike icone the name reaches Formes unchanged.
        float a = (corps >>> 24) / 255f;
        if (estLogo(n)) { logo(g, x, y, s, a); return; }
        if (lueur > 0.01f) Formes.lueur(g, n, x, y, s, alpha(detail, lueur * a));
        Formes.icone(g, n, x, y, s, corps, pxu(g));
        Formes.detail(g, n, x, y, s, detail, pxu(g));
    }

    static void iconeDuoCentre(GuiGraphicsExtractor g, String n, float cx, float cy, float s, int corps, int detail, float lueur) {
        iconeDuo(g, n, cx - s / 2f, cy - s / 2f, s, corps, detail, lueur);
    }

    /** Couleur d'accent associée à un élément du menu. */
    static int accent(String n) {
        switch (n) {
            case "eclat": return AMBRE; case "jeux": return MAGENTA; case "boutique": return MAGENTA;
            case "aide": case "reglages": case "jeu": return IVOIRE;
            // Names not listed get VERT, which is cyan.
            default: return VERT;
        }
    }

    static void iconeAtlas(GuiGraphicsExtractor g, String n, float x, float y, float s, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Sprites are drawn in a 64×64 local box scaled to s. Names already starting with icone_
        // or anneau, and bulle and point, are used as given; any other name gets the icone_
        // prefix, so "eclat" becomes minaxmenu:icone_eclat.
        g.pose().scale(s / 64f, s / 64f);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(n.startsWith("icone_") || n.equals("bulle") || n.startsWith("anneau") || n.equals("point") ? n : "icone_" + n), 0, 0, 64, 64, color);
        g.pose().popMatrix();
    }

    static void iconeCentre(GuiGraphicsExtractor g, String n, float cx, float cy, float s, int color) {
        icone(g, n, cx - s / 2f, cy - s / 2f, s, color);
    }

    /** Disque plein. */
    static void disque(GuiGraphicsExtractor g, float cx, float cy, float r, int color) {
        Formes.disque(g, cx, cy, r, color);
    }

    /** Cercle (anneau), fin ou épais. */
    static void cercle(GuiGraphicsExtractor g, float cx, float cy, float r, int color, boolean fin) {
        // Ring thickness follows the radius, with a floor. Fine is 7% with a minimum of 0.6 and
        // thick is 14% with a minimum of 1; r = 10 gives 0.7 or 1.4, and r = 5 gives 0.6 or 1.0.
        Formes.anneau(g, cx, cy, r, fin ? Math.max(0.6f, r * 0.07f) : Math.max(1.0f, r * 0.14f), color);
    }

    /** Forme nommée (pilule, carré, panneau, pleine ou en bord). */
    static void forme(GuiGraphicsExtractor g, String style, int x, int y, int w, int h, int color) {
        formeF(g, style, x, y, w, h, color);
    }

    static void formeF(GuiGraphicsExtractor g, String style, float x, float y, float w, float h, int color) {
        // Empty sizes and near-transparent colours are skipped. The corner radius depends on the
        // style: h/2 for pill ends, min(5, h/3) for square, and 9 for panel. "_bord" styles draw a
        // 0.75 outline instead of a fill, and unknown styles become a filled rectangle with radius
        // 4.
        if (w <= 0 || h <= 0 || (color >>> 24) < 4) return;
        switch (style) {
            case "pilule": Formes.rect(g, x, y, w, h, h / 2f, color); break;
            case "pilule_bord": Formes.contour(g, x, y, w, h, h / 2f, 0.75f, color); break;
            case "carre": Formes.rect(g, x, y, w, h, Math.min(5f, h / 3f), color); break;
            case "carre_bord": Formes.contour(g, x, y, w, h, Math.min(5f, h / 3f), 0.75f, color); break;
            case "panneau": Formes.rect(g, x, y, w, h, 9f, color); break;
            case "panneau_bord": Formes.contour(g, x, y, w, h, 9f, 0.75f, color); break;
            default: Formes.rect(g, x, y, w, h, 4f, color); break;
        }
    }

    /** Verre : ombre portée, fond, contour et liseré de reflet en haut. */
    static void verre(GuiGraphicsExtractor g, float x, float y, float w, float h, float r, float alpha) {
        // The drop shadow, offset 1.5 right and 3 down, is drawn first so the body covers all of
        // it except the offset edge. The outline and a thin top strip, inset by r so it clears the
        // rounded corners, come after.
        Formes.rect(g, x + 1.5f, y + 3f, w, h, r, alpha(0xFF000000, 0.28f * alpha));
        Formes.rect(g, x, y, w, h, r, alpha(VERRE, 0.9f * alpha));
        Formes.contour(g, x, y, w, h, r, 0.75f, alpha(BORD, alpha));
        Formes.plein(g, x + r, y + 0.75f, w - 2 * r, 0.75f, alpha(REFLET, alpha));
    }

    /** Panneau : verre à coins de rayon 9. */
    static void panneau(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        verre(g, x, y, w, h, 9f, alpha);
    }

    static void pilule(GuiGraphicsExtractor g, int x, int y, int w, int h, int fond, int traitTransp) {
        pilule(g, (float) x, (float) y, (float) w, (float) h, fond, traitTransp);
    }

    static void pilule(GuiGraphicsExtractor g, float x, float y, float w, float h, int fond, int traitTransp) {
        // The width is raised to at least h so the two semicircular ends never overlap. A zero
        // outline colour skips the outline.
        if (w < h) w = h;
        Formes.rect(g, x, y, w, h, h / 2f, fond);
        if (traitTransp != 0) Formes.contour(g, x, y, w, h, h / 2f, 0.75f, traitTransp);
    }

    /** Touche clavier : ombre + face + libellé (tronqué à 14 caractères) ; renvoie la largeur. */
    static float touche(GuiGraphicsExtractor g, String label, float x, float y, float haut, float alpha) {
        if (label.length() > 14) label = label.substring(0, 14);
        // The text scale comes from the key height relative to 12.5. The width is the label width
        // plus 7f of padding, but never less than the height; at haut = 12.5 a label 20 wide gives
        // 27.
        float f = haut / 12.5f;
        float larg = Math.max(haut, largeur(label, f) + 7f * f);
        // The lower plate, shifted down by 8% of the height, shows beneath the 92%-tall face as
        // the key's edge.
        Formes.rect(g, x, y + haut * 0.08f, larg, haut, haut * 0.28f, alpha(0xFF8F8A80, alpha));
        Formes.rect(g, x, y, larg, haut * 0.92f, haut * 0.28f, alpha(0xFFF0ECE2, alpha));
        // Centres the label in the face, taking glyphs as 8 units tall at scale f.
        texteCentre(g, label, x + larg / 2f, y + (haut * 0.92f - 8f * f) / 2f + 0.4f * f, alpha(0xFF141820, alpha), f);
        return larg;
    }

    static float largeurTouche(String label, float haut) {
        // Repeats touche's truncation and width formula so layouts can measure a key before
        // drawing it; the two must stay identical.
        if (label.length() > 14) label = label.substring(0, 14);
        float f = haut / 12.5f;
        return Math.max(haut, largeur(label, f) + 7f * f);
    }

    /** Trait d'épaisseur donnée : un rectangle tourné de (x1, y1) vers (x2, y2). */
    static void trait(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, float ep, int color) {
        float dx = x2 - x1, dy = y2 - y1, longueur = (float) Math.hypot(dx, dy);
        // Zero-length segments have no direction and are skipped.
        if (longueur < 0.01f || (color >>> 24) < 4) return;
        g.pose().pushMatrix();
        g.pose().translate(x1, y1);
        g.pose().rotate((float) Math.atan2(dy, dx));
        // The 64-unit square spans y from −32 to 32, so after scaling the fill is centred on the
        // segment. From (0,0) to (10,0) with ep 2, it covers x 0..10 and y −1..1.
        g.pose().scale(longueur / 64f, ep / 64f);
        g.fill(0, -32, 64, 32, color);
        g.pose().popMatrix();
    }

    static void traitRond(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, float ep, int color) {
        trait(g, x1, y1, x2, y2, ep, color);
        // Only the end point gets a round cap; the start stays square.
        Formes.disque(g, x2, y2, ep / 2f, color);
    }

    // ------------------------------------------------------------------ animation
    static float borne(float t) { return Math.max(0f, Math.min(1f, t)); }
    /**
     * Cubic ease-out, 1 − (1 − t)³, so t = 0.5 gives 0.875; the quintic version below gives
     * 0.96875.
     */
    static float sortie(float t) { t = 1 - borne(t); return 1 - t * t * t; }
    static float sortieForte(float t) { t = 1 - borne(t); return 1 - t * t * t * t * t; }
    /** Ressort à micro-dépassement (le « bouge-encore » : >1.0 avant de se poser). */
    static float ressort(float t) {
        // Back ease-out: 0 at t = 0 and exactly 1 at t = 1. Between them it passes above 1, for
        // example t = 0.8 gives p = −0.2 and 1 − 0.02 + 0.06 = 1.04.
        t = borne(t); final float c1 = 1.5f, c3 = c1 + 1f; float p = t - 1f;
        return 1f + c3 * p * p * p + c1 * p * p;
    }

    /** Courbe lisse (smoothstep) sur [0, 1]. */
    static float lisse(float t) { t = borne(t); return t * t * (3f - 2f * t); }

    /** Approche exponentielle d'une cible, de constante de temps tau. */
    static float vers(float actuel, float cible, float dt, float tau) {
        // Uses the fraction 1 − e^(−dt/tau), so the step does not depend on frame rate: dt = tau
        // closes about 63% of the gap. Tau is floored at 0.001 to avoid dividing by zero.
        return actuel + (cible - actuel) * (1f - (float) Math.exp(-dt / Math.max(0.001f, tau)));
    }
}
