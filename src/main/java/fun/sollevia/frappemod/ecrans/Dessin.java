/*
 * Fills shapes as horizontal one-row scanline fills. poly computes edge crossings for each row.
 * disque and anneau compute row half-widths from the circle equation. trait and etoile build
 * outlines and pass them to poly and disque. Rows go through the static Bande accumulators B1 and
 * B2, which merge rows that continue each other into one taller fill. Each primitive flushes the
 * bands it used before popping its scaled matrix, so no band stays pending between calls. icone
 * combines these primitives with Police rounded rectangles and text into named glyphs.
 */
package fun.sollevia.frappemod.ecrans;

import java.util.Arrays;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Primitives de dessin par remplissage de scanlines : polygones, disques, anneaux, traits épais,
 *  étoiles et icônes d'onglets. Le paramètre {@code k} sur-échantillonne le tracé : les scanlines
 *  sont calculées à l'échelle {@code k} puis la matrice est réduite de {@code 1/k}. */
final class Dessin {

    private Dessin() {}

    /** Accumulateur de bandes horizontales : une ligne qui prolonge exactement la précédente (mêmes
     *  bords gauche/droit, même couleur, commençant là où elle finit) l'étend vers le bas au lieu
     *  d'un nouveau remplissage. {@link #vider} trace la bande en attente. */
    static final class Bande {
        /**
         * The pending band covers x0 to x1 and y0 to y1, with the ends exclusive as in fill.
         * pleine tells whether such a band is waiting to be drawn.
         */
        private int x0, x1, y0, y1, couleur;
        private boolean pleine;

        void ligne(GuiGraphicsExtractor g, int ax0, int ay0, int ax1, int ay1, int couleur) {
            // Merges only a row that starts exactly at the band's current bottom. For example, a
            // pending band (10,5)-(20,6) followed by (10,6)-(20,7) in the same colour becomes one
            // fill (10,5)-(20,7).
            if (pleine && ax0 == x0 && ax1 == x1 && ay0 == y1 && couleur == this.couleur) {
                y1 = ay1;
                return;
            }
            // Any row that does not continue the band first draws it. An empty or inverted row is
            // then dropped without being stored, so it also breaks a run of merged rows.
            vider(g);
            if (ax1 <= ax0 || ay1 <= ay0) return;
            x0 = ax0;
            x1 = ax1;
            y0 = ay0;
            y1 = ay1;
            this.couleur = couleur;
            pleine = true;
        }

        void vider(GuiGraphicsExtractor g) {
            // This is the only place a band reaches the screen. Clearing pleine afterwards keeps
            // the same band from being drawn twice.
            if (pleine) g.fill(x0, y0, x1, y1, couleur);
            pleine = false;
        }
    }

    /**
     * Both bands are static and shared by every call. anneau needs two because its left and right
     * segments alternate on each row, and a single band would break its own merge at every row.
     */
    static final Bande B1 = new Bande();
    static final Bande B2 = new Bande();

    // Couleur de fond utilisée pour les creux des icônes (cible, manette).
    static int fond = 0xFF161616;
    
    /**
     * Even-odd fill. For each scaled row, it samples the row centre, collects where polygon edges
     * cross it, sorts the crossings and fills between consecutive pairs. Fewer than three vertices
     * or an alpha of zero draws nothing.
     */
    static void poly(GuiGraphicsExtractor g, float[] xs, float[] ys, int couleur, float k) {
        int n = xs.length;
        if (n < 3 || (couleur >>> 24) == 0) return;
        // A k below 1 is raised to 1. With k = 4, each GUI pixel row is covered by four scaled
        // rows.
        float ssaa = Math.max(1f, k);
        float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (float y : ys) {
            y0 = Math.min(y0, y);
            y1 = Math.max(y1, y);
        }
        g.pose().pushMatrix();
        g.pose().scale(1f / ssaa, 1f / ssaa);
        float[] nx = new float[n];
        // Rows run from floor(minY·ssaa) up to, but not including, ceil(maxY·ssaa). For example, y
        // from 0 to 2 with ssaa 2 gives rows 0 to 3, sampled at 0.25, 0.75, 1.25 and 1.75.
        for (int iy = (int) Math.floor(y0 * ssaa); iy < Math.ceil(y1 * ssaa); iy++) {
            float y = (iy + 0.5f) / ssaa;
            int cnt = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                // The strict comparison counts an edge only when its two ends lie on opposite
                // sides of the sample line. Horizontal edges therefore never match, and the
                // division on the next line never has a zero denominator.
                if ((ys[i] > y) != (ys[j] > y)) {
                    nx[cnt++] = xs[i] + (y - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]);
                }
            }
            Arrays.sort(nx, 0, cnt);
            // Cas courant : une paire de bords, rendue dans la bande pour fusionner à la verticale.
            if (cnt == 2) {
                // Crossings are rounded in scaled space, which gives sub-pixel edges once the
                // matrix shrinks them by 1/ssaa.
                B1.ligne(g, Math.round(nx[0] * ssaa), iy, Math.round(nx[1] * ssaa), iy + 1, couleur);
                continue;
            }
            // Rows with zero or more than two crossings are filled directly, so the pending band
            // is drawn first to keep it from spanning them. If the crossing count is odd, the last
            // crossing is left unpaired and ignored.
            B1.vider(g);
            for (int i = 0; i + 1 < cnt; i += 2) { // remplit les intérieurs entre paires de bords
                int a = Math.round(nx[i] * ssaa), b = Math.round(nx[i + 1] * ssaa);
                if (b > a) g.fill(a, iy, b, iy + 1, couleur);
            }
        }
        B1.vider(g);
        g.pose().popMatrix();
    }

    /**
     * For each scaled row with centre dy = iy + 0.5, the half-width is sqrt(R² − dy²). For
     * example, r = 2 and k = 1 gives rows −2 to 1; row −2 has dy = −1.5 and half-width about 1.32,
     * which rounds to a span of cx−1 to cx+1.
     */
    static void disque(GuiGraphicsExtractor g, float cx, float cy, float r, int couleur, float k) {
        if (r <= 0 || (couleur >>> 24) == 0) return;
        float ssaa = Math.max(1f, k);
        g.pose().pushMatrix();
        g.pose().scale(1f / ssaa, 1f / ssaa);
        float R = r * ssaa, CX = cx * ssaa, CY = cy * ssaa;
        for (int iy = (int) Math.floor(-R); iy < Math.ceil(R); iy++) {
            float dy = iy + 0.5f;
            float half = (float) Math.sqrt(Math.max(0f, R * R - dy * dy));
            // Rows at or beyond the radius have zero width and are skipped.
            if (half <= 0) continue;
            B1.ligne(g, Math.round(CX - half), Math.round(CY + iy), Math.round(CX + half), Math.round(CY + iy + 1f), couleur);
        }
        B1.vider(g);
        g.pose().popMatrix();
    }

    /**
     * The inner radius r − epaisseur is clamped at 0, so a thickness of at least r draws a full
     * disk. Rows whose centre lies outside the inner circle are filled whole, and rows inside it
     * are split into two segments.
     */
    static void anneau(GuiGraphicsExtractor g, float cx, float cy, float r, float epaisseur, int couleur, float k) {
        float ssaa = Math.max(1f, k);
        g.pose().pushMatrix();
        g.pose().scale(1f / ssaa, 1f / ssaa);
        float R = r * ssaa, R2 = Math.max(0f, (r - epaisseur) * ssaa), CX = cx * ssaa, CY = cy * ssaa;
        for (int iy = (int) Math.floor(-R); iy < Math.ceil(R); iy++) {
            float dy = iy + 0.5f;
            float halfO = (float) Math.sqrt(Math.max(0f, R * R - dy * dy));
            // The inner half-width exists only while the row centre is strictly inside the inner
            // circle.
            float halfI = Math.abs(dy) < R2 ? (float) Math.sqrt(R2 * R2 - dy * dy) : 0f;
            if (halfO <= 0) continue;
            if (halfI <= 0) {
                // The pending right segment is drawn here so it does not stay pending while B1
                // takes over full-width rows.
                B2.vider(g);
                // Ligne hors du creux intérieur : remplissage plein, comme un disque.
                B1.ligne(g, Math.round(CX - halfO), Math.round(CY + iy), Math.round(CX + halfO), Math.round(CY + iy + 1f), couleur);
                continue;
            }
            // Ligne traversant le creux : deux segments, gauche dans B1 et droit dans B2.
            B1.ligne(g, Math.round(CX - halfO), Math.round(CY + iy), Math.round(CX - halfI), Math.round(CY + iy + 1f), couleur);
            B2.ligne(g, Math.round(CX + halfI), Math.round(CY + iy), Math.round(CX + halfO), Math.round(CY + iy + 1f), couleur);
        }
        B1.vider(g);
        B2.vider(g);
        g.pose().popMatrix();
    }

    /**
     * Draws a thick segment as a rectangle offset by half the thickness along the unit normal,
     * with a disk at each end for round caps. For example, a segment from (0,0) to (10,0) with
     * epaisseur 2 gives corners (0,1), (10,1), (10,−1) and (0,−1). A zero-length segment draws
     * nothing at all.
     */
    static void trait(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, float epaisseur,int couleur, float k) {
        float dx = x2 - x1, dy = y2 - y1, L = (float) Math.hypot(dx, dy);
        if (L <= 0) return;
        float nx = -dy / L * epaisseur / 2f, ny = dx / L * epaisseur / 2f;
        poly(g, new float[] {x1 + nx, x2 + nx, x2 - nx, x1 - nx}, new float[] {y1 + ny, y2 + ny, y2 - ny, y1 - ny}, couleur, k);
        disque(g, x1, y1, epaisseur / 2f, couleur, k);
        disque(g, x2, y2, epaisseur / 2f, couleur, k);
    }

    /**
     * Builds ten vertices 36° apart, starting straight up (−90°) and turned by rotDeg. The
     * vertices alternate between the outer radius r and an inner radius of 0.48·r, then the
     * outline is filled with poly.
     */
    static void etoile(GuiGraphicsExtractor g, float cx, float cy, float r, int couleur, float rotDeg, float k) {
        float[] xs = new float[10], ys = new float[10];
        for (int i = 0; i < 10; i++) {
            double a = Math.toRadians(-90 + rotDeg + i * 36);
            float rr = (i % 2 == 0) ? r : r * 0.48f;
            xs[i] = cx + (float) Math.cos(a) * rr;
            ys[i] = cy + (float) Math.sin(a) * rr;
        }
        poly(g, xs, ys, couleur, k);
    }

    /** Étoile dorée en relief : ombre décalée vers le bas, contour sombre, corps, puis reflet clair
     *  décalé en haut à gauche. {@code opacite} ∈ [0..1]. */
    static void etoileDoree(GuiGraphicsExtractor g, float cx, float cy, float r, float rot, float opacite, float k) {
        // Layers are drawn back to front, each covering the previous one: shadow at 60 % of the
        // opacity, a larger dark outline, the body, then a smaller highlight.
        int ombre = Style.alpha(0xFF7A4A00, 0.60f * opacite);
        int contour = Style.alpha(0xFF2A1A08, opacite);
        int corps = Style.alpha(0xFFFFC531, opacite);
        int reflet = Style.alpha(0xFFFFE27A, opacite);
        etoile(g, cx + r * 0.08f, cy + r * 0.16f, r * 1.02f, ombre, rot, k);
        etoile(g, cx, cy, r * 1.14f, contour, rot, k);
        etoile(g, cx, cy, r, corps, rot, k);
        etoile(g, cx - r * 0.06f, cy - r * 0.10f, r * 0.62f, reflet, rot, k);
    }

    /** Dessine l'icône vectorielle nommée {@code nom}, centrée en ({@code cx}, {@code cy}).
     *  Renvoie false si le nom n'a pas de version vectorielle. */
    static boolean icone(GuiGraphicsExtractor g, Font font, String nom, float cx, float cy, float taille, int couleur, float k) {
        // h is half the icon size. Every shape below is placed relative to the centre in multiples
        // of h or of taille.
        float h = taille / 2f;
        switch (nom) {
            case "podium" -> {
                // Podium 2e/1er/3e : marche centrale la plus haute, à la couleur pleine.
                int bw = Math.round(taille * 0.30f);
                // Step heights are listed left to right, so the middle step is the tallest. rang
                // makes the labels read 2, 1, 3.
                int[] bh = {Math.round(taille * 0.55f), Math.round(taille * 0.80f), Math.round(taille * 0.40f)};
                int[] rang = {1, 0, 2};
                for (int i = 0; i < 3; i++) {
                    // Columns are spaced by the step width plus 2 % of the size. For example,
                    // taille 20 gives bw = 6 and left edges at about cx−9.4, cx−3, and cx+3.4.
                    int x = Math.round(cx - taille * 0.47f + i * (bw + taille * 0.02f));
                    int y = Math.round(cy + h - bh[i]);
                    Police.arrondi(g, x, y, bw, bh[i], i == 1 ? couleur : Style.alpha(couleur, 0.75f), true);
                    String num = String.valueOf(rang[i] + 1);
                    Police.texte(g, font, num,
                            x + (bw - Police.l(font, num) * 0.9f) / 2f, y + 2,
                            Style.alpha(0xFF161616, 0.9f), 0.9f, false,true);
                }
            }
            case "coche" -> {
                // White check mark made of two strokes that share their middle point, drawn over a
                // full disk.
                disque(g, cx, cy, h, couleur, k);
                int blanc = 0xFFFFFFFF;
                trait(g, cx - h * 0.45f, cy + h * 0.02f, cx - h * 0.1f, cy + h * 0.38f, h * 0.24f, blanc, k);
                trait(g, cx - h * 0.1f, cy + h * 0.38f, cx + h * 0.5f, cy - h * 0.35f, h * 0.24f, blanc, k);
            }
            case "chrono" -> {
                // A small knob on top, a ring for the watch face, and two hands starting from the
                // ring's centre.
                disque(g, cx, cy - h * 0.92f, h * 0.16f, couleur, k);
                anneau(g, cx, cy + h * 0.08f, h * 0.82f, h * 0.20f, couleur, k);
                trait(g, cx, cy + h * 0.08f, cx, cy - h * 0.42f, h * 0.16f, couleur, k);
                trait(g, cx, cy + h * 0.08f, cx + h * 0.32f, cy + h * 0.24f, h * 0.16f, couleur, k);
            }
            // Seven-vertex house: peak at the top, eaves at the centre line, and walls inset to
            // 0.7·h down to 0.85·h.
            case "hub" -> poly(g, new float[] {cx, cx + h, cx + h * 0.7f, cx + h * 0.7f, cx - h * 0.7f, cx - h * 0.7f, cx - h},
                    new float[] {cy - h, cy, cy, cy + h * 0.85f, cy + h * 0.85f, cy, cy}, couleur, k);
            case "coupe" -> {
                // Cup bowl as a six-sided polygon, two rings as handles, a plain fill for the stem
                // and a rounded base.
                poly(g, new float[] {cx - h * 0.7f, cx + h * 0.7f, cx + h * 0.52f, cx + h * 0.18f, cx - h * 0.18f, cx - h * 0.52f},
                        new float[] {cy - h * 0.80f, cy - h * 0.80f, cy - h * 0.05f, cy + h * 0.25f, cy + h * 0.25f, cy - h * 0.05f}, couleur, k);
                anneau(g, cx - h * 0.7f, cy - h * 0.42f, h * 0.32f, h * 0.13f, couleur, k);
                anneau(g, cx + h * 0.7f, cy - h * 0.42f, h * 0.32f, h * 0.13f, couleur, k);
                g.fill(Math.round(cx - h * 0.10f), Math.round(cy + h * 0.20f), Math.round(cx + h * 0.10f), Math.round(cy + h * 0.60f), couleur);
                Police.arrondi(g, Math.round(cx - h * 0.50f), Math.round(cy + h * 0.56f), Math.round(h), Math.max(2, Math.round(h * 0.30f)), couleur, true);
            }
            case "etoile" -> // Grande étoile dorée, opacité tirée de l'alpha de la couleur.
                etoileDoree(g, cx, cy, h * 0.95f, 0f,
                        ((couleur >>> 24) & 0xFF) / 255f, k);
            case "cible" -> {
                // Concentric disks alternate between couleur and fond. Each smaller disk overdraws
                // the previous one, so the order sets the rings.
                disque(g, cx, cy, h, couleur, k);
                disque(g, cx, cy, h * 0.74f, fond, k);
                disque(g, cx, cy, h * 0.50f, couleur, k);
                disque(g, cx, cy, h * 0.24f, fond, k);
            }
            case "barres" -> {
                // Relative heights of the four bars. Bars are 0.18·taille wide and start every
                // 0.25·taille.
                float[] hs = {0.45f, 0.75f, 0.58f, 0.95f};
                float bw = taille * 0.18f;
                for (int i = 0; i < 4; i++) {
                    int bh = Math.round(taille * hs[i]);
                    Police.arrondi(g, Math.round(cx - taille * 0.47f + i * taille * 0.25f),
                            Math.round(cy + h - bh), Math.round(bw), bh, couleur, true);
                }
            }
            case "aide" -> { // anneau + « ? »
                anneau(g, cx, cy, h, h * 0.18f, couleur, k);
                // Scales the text so its size follows the icon size: taille 13 gives scale 1.
                float s = taille / 13f;
                Police.texte(g, font, "?", cx - Police.lt(font, "?") * s / 2f, cy - 4.8f * s,
                        couleur, s, false,true);
            }
            case "manette" -> { // manette rétro : corps arrondi, croix, deux boutons
                // The cross and the two buttons are drawn in fond over the body, so they read as
                // holes.
                int fondCreux = fond;
                Police.arrondi(g, Math.round(cx - h), Math.round(cy - h * 0.5f), Math.round(taille), Math.round(h * 1.1f), couleur, true);
                disque(g, cx - h * 0.9f, cy + h * 0.25f, h * 0.42f, couleur, k);
                disque(g, cx + h * 0.9f, cy + h * 0.25f, h * 0.42f, couleur, k);
                g.fill(Math.round(cx - h * 0.62f), Math.round(cy - h * 0.08f), Math.round(cx - h * 0.18f), Math.round(cy + h * 0.08f), fondCreux);
                g.fill(Math.round(cx - h * 0.48f), Math.round(cy - h * 0.24f), Math.round(cx - h * 0.32f), Math.round(cy + h * 0.24f), fondCreux);
                disque(g, cx + h * 0.32f, cy - h * 0.08f, h * 0.11f, fondCreux, k);
                disque(g, cx + h * 0.55f, cy + h * 0.12f, h * 0.11f, fondCreux, k);
            }
            case "drapeau" -> { // damier d'arrivée
                g.fill(Math.round(cx - h * 0.7f), Math.round(cy - h), Math.round(cx - h * 0.5f), Math.round(cy + h), couleur); // mât
                // Checkerboard of 4 columns (r) by 3 rows (c). For example, h = 10 gives cells
                // 3.25 wide and 3 high. Even r + c cells use couleur, and odd cells use the dark
                // shade with couleur's alpha.
                int n = 4;
                float cw = h * 1.3f / n, ch = h * 0.9f / 3;
                for (int r = 0; r < n; r++)
                    for (int c = 0; c < 3; c++) {
                        int teinte = (r + c) % 2 == 0 ? couleur : Style.alpha(0xFF161616, ((couleur >>> 24) & 0xFF) / 255f);
                        g.fill(Math.round(cx - h * 0.5f + r * cw), Math.round(cy - h + c * ch),
                                Math.round(cx - h * 0.5f + (r + 1) * cw), Math.round(cy - h + (c + 1) * ch), teinte);
                    }
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
