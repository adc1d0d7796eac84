/*
 * Draws the in-game HUD overlay every frame from state shared in Ecrans: the live frames (cadres),
 * a central announcement and a speed-lines effect. dessiner is the only entry point. It draws the
 * speed lines first, then places each frame in one of nine screen anchors and hands it to a drawer
 * chosen by genre, and draws the announcement last so it sits on top. Genre 7 frames skip the
 * anchor grid and draw a centred tile instead: the start-race bar, or the glide bar for one id.
 * Timing compares System.currentTimeMillis against the timestamps on each CadreVivant (recu,
 * change). The drawers for the announcement and the speed lines also clear their own Ecrans fields
 * once they expire.
 */
package fun.sollevia.frappemod.ecrans;

import fun.sollevia.vfx.ProtocoleEcrans;
import fun.sollevia.vfx.ProtocoleEcrans.Cadre;
import fun.sollevia.vfx.ProtocoleEcrans.Trace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Rendu du HUD de jeu : cadres, annonces, effets de vitesse. */
final class HudJeu {

    /**
     * FOND is the shared translucent panel background (ARGB, alpha 0xB0). MARGE is both the inset
     * from the screen edge and the inner padding of panels. ECART is the vertical gap between
     * frames stacked in the same anchor.
     */
    static final int FOND = 0xB0101420, MARGE = 8, ECART = 6;

    /**
     * Only static helpers; never instantiated.
     */
    private HudJeu() {}

    /**
     * Returns at once when the HUD is hidden, there is no player, or nothing is active. The
     * speed-lines check uses vitesseForce, which vitesse itself resets to 0 after expiry, so the
     * overlay goes quiet on its own.
     */
    static void dessiner(GuiGraphicsExtractor g, DeltaTracker tickCounter) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden() || mc.player == null) return;
        if (Ecrans.cadres.isEmpty() && Ecrans.annonce == null && Ecrans.vitesseForce <= 0f) return;
        int w = g.guiWidth(), h = g.guiHeight();
        net.minecraft.client.gui.Font font = mc.font;
        long now = System.currentTimeMillis();

        // Speed lines come before the panels so the panels cover them.
        vitesse(g, w, h, now);

        // Running stack offset per anchor index 0..8, grown by each frame placed in that anchor.
        int[] empiles = new int[9];
        // Iterates over a copy of the values, so the stacking order follows the map's iteration
        // order and the loop does not walk the live map.
        for (Ecrans.CadreVivant cv : new ArrayList<>(Ecrans.cadres.values())) {
            Cadre c = cv.c;
            // Start/glide frames are centred on the screen and take no anchor slot, so they add
            // nothing to empiles.
            if (c.genre() == ProtocoleEcrans.C_DEPART) { depart(g, font, cv, w, h, now); continue; }
            // Anchor is clamped into the 3x3 grid; for example coin 12 becomes 8 (bottom right)
            // and -1 becomes 0 (top left).
            int coin = Math.max(0, Math.min(8, c.coin()));
            int[] tdim = taille(font, c);
            int cw = tdim[0], ch = tdim[1];
            // coin 5 gives col 2, ligne 1: right edge, vertically centred.
            int col = coin % 3, ligne = coin / 3;
            int cx = col == 0 ? MARGE : (col == 1 ? (w - cw) / 2 : w - MARGE - cw);
            // The top row stacks downward, the bottom row stacks upward from the bottom edge, and
            // the middle row stacks downward from the centred spot. Example: two 22-px frames
            // top-left land at y=8 and y=8+22+6=36.
            int cy = ligne == 0 ? MARGE + empiles[coin]
                    : (ligne == 2 ? h - MARGE - ch - empiles[coin] : (h - ch) / 2 + empiles[coin]);
            empiles[coin] += ch + ECART;

            // Genre 2 and any unknown genre fall through to the plain text panel.
            switch (c.genre()) {
                case ProtocoleEcrans.C_PLACE -> place(g, font, cv, cx, cy, cw, ch, now);
                case ProtocoleEcrans.C_CHRONO -> chrono(g, font, cv, cx, cy, cw, ch, now);
                case ProtocoleEcrans.C_OBJET -> objet(g, font, cv, cx, cy, cw, ch, now);
                case ProtocoleEcrans.C_CARTE -> carte(g, font, c, cx, cy, cw, ch);
                case ProtocoleEcrans.C_JAUGE -> jauge(g, font, c, cx, cy, cw, ch);
                default -> texte(g, font, c, cx, cy, cw, ch);
            }
        }
        // Drawn after every panel so the announcement overlays them.
        annonce(g, font, w, h, now);
    }

    /**
     * Returns {width, height} for a frame. The values must match what each genre's drawer paints,
     * because dessiner uses them for placement and stacking.
     */
    static int[] taille(net.minecraft.client.gui.Font font, Cadre c) {
        return switch (c.genre()) {
            // Place panel: the label is drawn at 1.5 scale after a large number, hence twice its
            // width plus 40, at least 58 px wide.
            case ProtocoleEcrans.C_PLACE -> new int[]{Math.max(58, 40 + font.width(c.texte()) * 2), 44};
            // Timer width reserves room for "0:00.00" at the 1.6 scale chrono uses, or the
            // subtitle if wider. Height is 20 plus 11 for each non-empty line.
            case ProtocoleEcrans.C_CHRONO -> new int[]{Math.max(86, Math.max(Math.round(font.width("0:00.00") * 1.6f),
                    font.width(c.sousTexte())) + 16), 20 + (c.texte().isEmpty() ? 0 : 11) + (c.sousTexte().isEmpty() ? 0 : 11)};
            case ProtocoleEcrans.C_OBJET -> new int[]{40, 40};
            // Map side length: valeur clamped to 48..180, or 92 when valeur is 0 or negative;
            // valeur 300 gives 180.
            case ProtocoleEcrans.C_CARTE -> { int v = c.valeur() <= 0 ? 92 : Math.max(48, Math.min(180, c.valeur())); yield new int[]{v, v}; }
            case ProtocoleEcrans.C_JAUGE -> new int[]{128, c.texte().isEmpty() ? 12 : 22};
            // Text panel: title at 1.5 scale or subtitle, whichever is wider, plus padding; 33 px
            // tall when a subtitle exists.
            default -> new int[]{Math.max(Math.round(font.width(c.texte()) * 1.5f), font.width(c.sousTexte())) + 16,
                    c.sousTexte().isEmpty() ? 22 : 33};
        };
    }

    /**
     * Colour 0 means "unset" and falls back to the default yellow accent; any other colour is made
     * opaque.
     */
    static int accent(Cadre c) { return c.couleur() == 0 ? Style.OR : Style.opaque(c.couleur()); }

    /* ---- Panneaux ---- */

    static void place(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Ecrans.CadreVivant cv,
                      int x, int y, int w, int h, long now) {
        Cadre c = cv.c;
        // Background, then a 2-px accent strip along the bottom edge.
        g.fill(x, y, x + w, y + h, FOND); g.fill(x, y + h - 2, x + w, y + h, accent(c));
        // Without an explicit colour, the number's colour comes from Style.couleurPlace for the
        // position value.
        int color = c.couleur() != 0 ? Style.opaque(c.couleur()) : Style.couleurPlace(c.valeur());
        // since falls from 1 to 0 over the 260 ms after the last change, so a new number pops up
        // to 1.35x and settles at 3.6x. At 130 ms, since=0.5 and s=3.6*1.175≈4.23.
        float since = Math.max(0f, 1f - (now - cv.change) / 260f);
        float s = 3.6f * (1f + 0.35f * since);
        String v = c.valeur() + "";
        float x0 = x + MARGE;
        Style.texte(g, font, v, x0, y + h / 2f - 4f * s, color, s, true);
        // The label starts just right of the scaled number, 2 px after its width.
        float sx = x0 + font.width(v) * s + 2;
        Style.texte(g, font, c.texte(), sx, y + MARGE, color, 1.5f, true);
        // Total is shown as "/max" under the label only when max is positive.
        if (c.max() > 0) Style.texte(g, font, "/" + c.max(), sx, y + h - 15, Style.ATTENUE, 1f, false);
    }

    /**
     * Formats milliseconds as m:ss.cc, clamping negatives to 0; 83456 gives "1:23.45". Minutes are
     * not wrapped, so one hour prints "60:00.00".
     */
    static String temps(long ms) {
        if (ms < 0) ms = 0;
        long min = ms / 60000, sec = (ms / 1000) % 60, cs = (ms / 10) % 100;
        return min + ":" + (sec < 10 ? "0" : "") + sec + "." + (cs < 10 ? "0" : "") + cs;
    }

    static void chrono(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Ecrans.CadreVivant cv,
                       int x, int y, int w, int h, long now) {
        Cadre c = cv.c;
        // Background with a 2-px accent bar on the left edge.
        g.fill(x, y, x + w, y + h, FOND); g.fill(x, y, x + 2, y + h, accent(c));
        // ty advances 11 px past the optional label and 15 px past the time, matching the height
        // taille gives genre 3.
        int ty = y + 5;
        if (!c.texte().isEmpty()) { Style.texte(g, font, c.texte(), x + MARGE, ty, Style.ATTENUE, 1f, false); ty += 11; }
        // While running, time elapsed since the frame was received is added to the received ms, so
        // the clock ticks locally between updates.
        long ms = c.ms() + (c.enMarche() ? (now - cv.recu) : 0);
        Style.texte(g, font, temps(ms), x + MARGE, ty, Style.TEXTE, 1.6f, true);
        ty += 15;
        if (!c.sousTexte().isEmpty())
            Style.texte(g, font, Style.ajuster(font, c.sousTexte(), w - MARGE - 4), x + MARGE, ty, Style.ATTENUE, 1f, false);
    }

    static void objet(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Ecrans.CadreVivant cv,
                      int x, int y, int w, int h, long now) {
        Cadre c = cv.c;
        // With no icon at all the slot draws as a dim empty box.
        boolean vide = c.icone().isEmpty() && c.icones().isEmpty();
        g.fill(x, y, x + w, y + h, vide ? 0x80101420 : FOND);
        g.outline(x, y, w, h, vide ? 0x60FFFFFF : accent(c));
        g.outline(x + 1, y + 1, w - 2, h - 2, vide ? 0x30FFFFFF : Style.alpha(accent(c), 0.5f));
        // Roulette duration in ms: valeur when positive, else 1000.
        long dwell = c.valeur() > 0 ? c.valeur() : 1000;
        String id = c.icone();
        // For dwell ms after each change the icon cycles through icones every 70 ms; at 350 ms
        // with 3 icons, index is (350/70)%3 = 2. After the dwell, icone is shown.
        if (!c.icones().isEmpty() && now - cv.change < dwell) {
            int i = (int) (((now - cv.change) / 70) % c.icones().size());
            id = c.icones().get(i);
        }
        if (!id.isEmpty()) {
            // During the roll the factor clamps to 1, giving a 35-px icon. After the dwell it
            // shrinks back to 28 px over 200 ms. Single-icon frames (no icones) stay at 28.
            float since = c.icones().isEmpty() ? 0f : Math.min(1f, Math.max(0f, 1f - (now - cv.change - dwell) / 200f));
            int is = Math.round(28 * (1f + 0.25f * since));
            Style.icone(g, font, id, x + (w - is) / 2, y + (h - is) / 2, is, 0);
        }
        // The count badge appears only from 2 upward, in the bottom-right corner.
        if (c.nombre() > 1) {
            String n = "x" + c.nombre();
            Style.texte(g, font, n, x + w - font.width(n) * 1.2f - 3, y + h - 12, Style.TEXTE, 1.2f, true);
        }
    }

    /* ---- Carte (trace mise a l'echelle du cadre) ---- */

    static void carte(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Cadre c, int x, int y, int w, int h) {
        // Background is drawn even when there is no track to show.
        g.fill(x, y, x + w, y + h, 0x90101420);
        Trace trace = Ecrans.trace;
        // xz holds interleaved x,z pairs; at least two points (4 floats) are needed to draw
        // anything.
        if (trace == null || trace.xz().length < 4) return;
        float[] xz = trace.xz();
        float mnx = Float.MAX_VALUE, mxx = -Float.MAX_VALUE, mnz = Float.MAX_VALUE, mxz = -Float.MAX_VALUE;
        // Bounding box of all pairs; a trailing odd float is ignored.
        for (int i = 0; i + 1 < xz.length; i += 2) {
            mnx = Math.min(mnx, xz[i]); mxx = Math.max(mxx, xz[i]);
            mnz = Math.min(mnz, xz[i + 1]); mxz = Math.max(mxz, xz[i + 1]);
        }
        float pad = 8f;
        // One scale for both axes keeps the shape's proportions inside an 8-px padding. max(1,
        // span) avoids dividing by zero on a flat track. Example: a 92-px map with spans 200 by
        // 100 gives sc = min(76/200, 76/100) = 0.38.
        float sc = Math.min((w - 2 * pad) / Math.max(1f, mxx - mnx), (h - 2 * pad) / Math.max(1f, mxz - mnz));
        // Offsets centre the scaled bounding box within the frame; a world point maps to ox +
        // x*sc, oz + z*sc.
        float ox = x + (w - (mxx - mnx) * sc) / 2 - mnx * sc, oz = y + (h - (mxz - mnz) * sc) / 2 - mnz * sc;
        // Thickness is clamped to 2..6, with 3 when unset.
        int epais = Math.max(2, Math.min(6, trace.epaisseur() <= 0 ? 3 : trace.epaisseur()));
        int couleur = trace.couleur() == 0 ? 0xFFE9E6DD : Style.opaque(trace.couleur());
        int n = xz.length / 2;
        // The (i+1)%n index joins the last point back to the first, closing the loop. This dark
        // pass is 2 px thicker and drawn first, so it shows as an outline under the coloured pass.
        for (int i = 0; i < n; i++) ligne(g, ox + xz[2 * i] * sc, oz + xz[2 * i + 1] * sc,
                ox + xz[2 * ((i + 1) % n)] * sc, oz + xz[2 * ((i + 1) % n) + 1] * sc, epais + 2, 0xC0000000);
        for (int i = 0; i < n; i++) ligne(g, ox + xz[2 * i] * sc, oz + xz[2 * i + 1] * sc,
                ox + xz[2 * ((i + 1) % n)] * sc, oz + xz[2 * ((i + 1) % n) + 1] * sc, epais, couleur);
        // Les autres pastilles d'abord, puis la sienne par-dessus
        for (int par = 0; par < 2; par++) for (ProtocoleEcrans.Pastille pt : Ecrans.pastilles) {
            if (pt.moi() != (par == 1)) continue;
            // The own dot is larger (5 vs 3.5) and ringed in white; other dots get a black ring.
            // The ring is 1 px wider than the fill.
            float px = ox + pt.x() * sc, pz = oz + pt.z() * sc, r = pt.moi() ? 5f : 3.5f;
            Style.disque(g, px, pz, r + 1f, pt.moi() ? 0xFFFFFFFF : 0xFF000000);
            Style.disque(g, px, pz, r, Style.opaque(pt.couleur()));
            // Only the own dot shows a letter, and only its first character.
            if (!pt.lettre().isEmpty() && pt.moi())
                Style.texteCentre(g, font, pt.lettre().substring(0, 1), px, pz - 3.5f, Style.texteSur(Style.opaque(pt.couleur())), 0.8f, false);
        }
    }

    /**
     * Draws a thick segment by stamping epais-sized squares at about one-pixel steps. pas is the
     * ceiling of the length, at least 1, so a zero-length segment still paints a dot. A 10.2-px
     * segment takes 11 steps and 12 squares.
     */
    static void ligne(GuiGraphicsExtractor g, float xa, float ya, float xb, float yb, int epais, int couleur) {
        int pas = Math.max(1, (int) Math.ceil((float) Math.hypot(xb - xa, yb - ya)));
        float demi = epais / 2f;
        for (int i = 0; i <= pas; i++) {
            float cx = xa + (xb - xa) * i / pas, cy = ya + (yb - ya) * i / pas;
            g.fill(Math.round(cx - demi), Math.round(cy - demi), Math.round(cx + demi), Math.round(cy + demi), couleur);
        }
    }

    /* ---- Jauge ---- */

    static void jauge(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Cadre c, int x, int y, int w, int h) {
        // An optional label pushes the bar down by 10 px, matching the 22-px height in taille.
        int by = y + (c.texte().isEmpty() ? 0 : 10);
        if (!c.texte().isEmpty())
            Style.texte(g, font, Style.ajuster(font, c.texte(), w), x, y, Style.TEXTE, 1f, true);
        // max is at least 1 so the fraction never divides by zero.
        int bh = 10, max = Math.max(1, c.max());
        float frac = Math.max(0f, Math.min(1f, c.valeur() / (float) max));
        int fill = accent(c);
        List<Integer> seuils = c.paliers(), couleurs = c.couleurs();
        // Each threshold reached that has a colour overwrites fill, so the last one reached in
        // list order wins. Example: paliers [30,70], couleurs [yellow, red], valeur 80 gives red.
        for (int i = 0; i < seuils.size(); i++) if (c.valeur() >= seuils.get(i) && i < couleurs.size()) fill = Style.opaque(couleurs.get(i));
        g.fill(x, by, x + w, by + bh, FOND);
        // The fill spans the inner width scaled by frac, with a 2-px lighter band on top for
        // relief.
        g.fill(x + 1, by + 1, x + 1 + Math.round((w - 2) * frac), by + bh - 1, fill);
        g.fill(x + 1, by + 1, x + 1 + Math.round((w - 2) * frac), by + 3, Style.eclaircir(fill, 0.35f));
        for (int i = 0; i < seuils.size(); i++) {
            // One tick per threshold, clamped to the bar end; thresholds with no colour get a
            // white tick.
            int tx = x + Math.round(w * Math.min(1f, seuils.get(i) / (float) max));
            g.fill(tx - 1, by - 2, tx + 1, by + bh + 2, i < couleurs.size() ? Style.opaque(couleurs.get(i)) : Style.TEXTE);
        }
    }

    /* ---- Course au depart ---- */

    static void depart(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Ecrans.CadreVivant cv, int w, int h, long now) {
        Cadre c = cv.c;
        // L'id "mk:planeur" affiche la barre de vol plane ; tout autre id = la course au depart
        if ("mk:planeur".equals(c.id())) { planeur(g, font, cv, w, h, now); return; }

        // Track width is 2/5 of the screen, clamped to 170..260 px.
        int max = Math.max(1, c.max());
        int pt = Math.max(170, Math.min(260, w * 2 / 5)), ph = 10;
        // While running, value advances by elapsed ms since reception and is capped at max, which
        // keeps the cursor on the track.
        long valeur = Math.min(max, c.valeur() + (c.enMarche() ? (now - cv.recu) : 0));
        List<Integer> seuils = c.paliers(), couleurs = c.couleurs();
        int zone = -1, pic = -1, meilleur = -1;
        // zone is the index whose range [threshold, next threshold or max) holds the value. pic is
        // the index whose colour has the greatest green minus red.
        for (int i = 0; i < seuils.size(); i++) {
            int fin = i + 1 < seuils.size() ? seuils.get(i + 1) : max;
            if (valeur >= seuils.get(i) && valeur < fin) zone = i;
            int cc = i < couleurs.size() ? couleurs.get(i) : 0;
            // Example colour 0xFF20C040: green 192 minus red 32 = 160. A missing colour counts as
            // 0. meilleur starts at -1, so if every colour is redder than green, pic stays -1.
            int vert = ((cc >> 8) & 0xFF) - ((cc >> 16) & 0xFF);
            if (vert > meilleur) { meilleur = vert; pic = i; }
        }
        // The player is "on target" while inside the greenest zone, and only until a verdict
        // subtitle arrives.
        boolean consigne = zone >= 0 && zone == pic && c.sousTexte().isEmpty();
        // Oscillates between 0 and 1 with a period of about 565 ms (2π·90).
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 90.0);
        int accentPic = pic >= 0 && pic < couleurs.size() ? Style.opaque(couleurs.get(pic)) : 0xFF2FE38A;
        int accent = consigne ? accentPic : 0xFFFFC531;

        // ---- Tuile ----
        int tabCh = 26, tabX0 = 44, tuileW = tabX0 + pt + 16, tuileH = 56;
        int tuileX = (w - tuileW) / 2;
        // Tile sits just below screen centre, at 52% of the height.
        int tuileY = Math.round(h * 0.52f);
        tuileHud(g, tuileX, tuileY, tuileW, tuileH, accent, 1f);

        // Pastille : feu de depart (rouge -> jaune -> vert quand c'est consigne)
        float tabCx = tuileX + 10 + tabCh / 2f, tabCy = tuileY + tuileH / 2f;
        Style.disque(g, tabCx, tabCy, tabCh / 2f + 2f, Style.assombrir(accent, 0.35f));
        // Light 2 (green) at max or on target, 1 (yellow) in any zone after the first, else 0
        // (red), including zone -1 and zone 0.
        feu(g, tabCx, tabCy, valeur >= max ? 2 : consigne ? 2 : zone > 0 ? 1 : 0);

        // ---- Rangee haute : grand titre + touches ----
        boolean fr = francais();
        // A non-empty icone field replaces the default localised title text.
        String t = !c.icone().isEmpty() ? c.icone() : (fr ? "DÉPART" : "START");
        Police.titreJeu(g, font, t, tuileX + tabX0, tuileY + 5, 1.15f, 0xFFFFFFFF, 0xFFFFEBC0,
                0xFF0B0F18, Style.assombrir(accent, 0.45f), 1f);
        int tx0 = tuileX + tabX0, jy = tuileY + 37;
        // Key hints are centred over the track.
        if (!c.texte().isEmpty()) ligneTouches(g, font, c.texte(), tx0 + pt / 2f, tuileY + 22, 0.9f, 0.95f);

        // halo pulsant si consigne
        if (consigne)
            Police.anneau(g, tuileX - 1, tuileY - 1, tuileW + 2, tuileH + 2, Style.alpha(accentPic, 0.6f + 0.4f * pulse), true);

        // ---- Piste ----
        Police.arrondi(g, tx0 - 2, jy - 2, pt + 4, ph + 4, 0xFF0B0D14, true);
        // Each zone spans from its threshold to the next one, or to the track end for the last
        // zone.
        for (int i = 0; i < seuils.size(); i++) {
            int x0 = tx0 + Math.round(pt * Math.min(1f, seuils.get(i) / (float) max));
            int x1 = i + 1 < seuils.size() ? tx0 + Math.round(pt * Math.min(1f, seuils.get(i + 1) / (float) max)) : tx0 + pt;
            int col = i < couleurs.size() ? Style.opaque(couleurs.get(i)) : Style.TEXTE;
            // Zones whose end the value has passed are darkened and made translucent.
            boolean passe = valeur > (i + 1 < seuils.size() ? seuils.get(i + 1) : max);
            int remplissage = passe ? Style.alpha(Style.assombrir(col, 0.25f), 0.55f) : col;
            // The greenest zone not yet passed pulses, at full strength when on target and 0.4
            // otherwise.
            if (i == pic && !passe) remplissage = Style.eclaircir(col, 0.15f + 0.35f * pulse * (consigne ? 1f : 0.4f));
            g.fill(x0, jy, x1, jy + ph, remplissage);
            g.fill(x0, jy, x1, jy + 3, Style.eclaircir(remplissage, 0.35f));
            g.fill(x0, jy + ph - 2, x1, jy + ph, Style.assombrir(remplissage, 0.25f));
            if (i > 0) g.fill(x0, jy, x0 + 1, jy + ph, 0xFF0B0D14);       // separateurs inter-zones
            if (i == pic) {                                               // chevron "ideal" au-dessus du milieu de la plus verte
                int cxPic = (x0 + x1) / 2;
                g.fill(cxPic - 1, jy - 6, cxPic + 2, jy - 3, accentPic);
                g.fill(cxPic - 3, jy - 5, cxPic + 4, jy - 4, accentPic);
            }
        }
        Police.arrondi(g, tx0 + pt + 2, jy - 4, 4, ph + 8, 0xFFFFFFFF, true);   // ligne d'arrivee en fin de piste
        // A small downward triangle, 4 rows widening by one pixel each side, marks nombre under
        // the track; a negative nombre hides it.
        if (c.nombre() >= 0) {                              // marqueur sous la piste a la position nombre()
            int mx = tx0 + Math.round(pt * Math.min(1f, c.nombre() / (float) max));
            for (int i = 0; i < 4; i++) g.fill(mx - i, jy + ph + 2 + i, mx + i + 1, jy + ph + 3 + i, 0xFFFFFFFF);
        }
        // Curseur-chevron
        int px = tx0 + Math.round((float) (pt * valeur) / max);
        g.fill(px - 2, jy - 4, px + 3, jy + ph + 4, 0xFF0B0D14);
        g.fill(px - 1, jy - 3, px + 2, jy + ph + 3, 0xFFFFFFFF);
        Police.arrondi(g, px - 4, jy - 9, 9, 7, 0xFF0B0D14, true);
        Police.arrondi(g, px - 3, jy - 8, 7, 5, consigne ? accentPic : 0xFFFFFFFF, true);

        // ---- Verdict : grand texte qui claque ----
        if (!c.sousTexte().isEmpty()) {
            // The verdict pops from 1.45x to 1.7x over the 300 ms after the change.
            float since = (now - cv.change) / 1000f;
            float s = Math.max(0f, 1f - since / 0.3f);
            int col = c.couleur() == 0 ? Style.TEXTE : Style.opaque(c.couleur());
            float ss = 1.7f * (1f + 0.45f * s);
            float sy = tuileY + tuileH + 12;
            // When the verdict colour equals the greenest accent, 14 rays burst out for 700 ms.
            // Their radius grows from 20 to 90 px as they fade. Each ray pushes and pops the pose
            // so rotations do not accumulate.
            if (col == accentPic && since < 0.7f) {
                float k = since / 0.7f;
                int rc = Style.alpha(col, 0.85f * (1f - k));
                for (int i = 0; i < 14; i++) {
                    double a = i * Math.PI * 2 / 14 + 0.2;
                    float r0 = 20 + 70 * k, r1 = r0 + 16;
                    g.pose().pushMatrix();
                    g.pose().translate(w / 2f, sy + 10);
                    g.pose().rotate((float) a);
                    g.fill(Math.round(r0), -1, Math.round(r1), 1, rc);
                    g.pose().popMatrix();
                }
            }
            Police.titreJeuCentre(g, font, c.sousTexte(), w / 2f, sy, ss,
                    Style.eclaircir(col, 0.55f), col, 0xFF141826, Style.assombrir(col, 0.45f), 1f);
        }
    }

    /** Tuile de fond : ombre portee, corps teinte et bande d'accent a gauche. */
    static void tuileHud(GuiGraphicsExtractor g, int x, int y, int w, int h, int accent, float alpha) {
        // The alpha argument scales every layer. The layers are a drop shadow offset (2,4) at 40%,
        // a body tinted 35% toward the accent, then a 5-px accent band.
        Police.arrondi(g, x + 2, y + 4, w, h, Style.alpha(0xFF000000, 0.4f * alpha), true);
        Police.arrondi(g, x, y, w, h, Style.alpha(Style.melange(0xFF0E1420, accent, 0.35f), 0.86f * alpha), true);
        Police.arrondi(g, x, y, 5, h, Style.alpha(accent, alpha), true);
    }

    /**
     * Any RuntimeException while reading the language falls back to English.
     */
    static boolean francais() {
        try {
            return Minecraft.getInstance().options.languageCode.startsWith("fr");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Feu a trois lampes (rouge, jaune, vert) ; seule la lampe {@code allume} est vive. */
    static void feu(GuiGraphicsExtractor g, float cx, float cy, int allume) {
        // Dark housing behind the lamps.
        Police.arrondi(g, Math.round(cx - 4f), Math.round(cy - 10f), 9, 20, 0xFF141826, true);
        int[] lampes = {0xFFFF4B4B, 0xFFFFC531, 0xFF2FE38A};
        // Lamps are stacked 6 px apart from cy-6. An allume outside 0..2 leaves all three dimmed.
        for (int i = 0; i < 3; i++)
            Style.disque(g, cx + 0.5f, cy - 6f + i * 6, 2.2f, i == allume ? lampes[i] : Style.assombrir(lampes[i], 0.7f));
    }

    /** Barre de vol plane : tuile, petit planeur anime et jauge valeur / max. */
    static void planeur(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Ecrans.CadreVivant cv, int w, int h, long now) {
        Cadre c = cv.c;
        int col = c.couleur() == 0 ? 0xFF7FD8FF : Style.opaque(c.couleur());
        // Every layer below is multiplied by alpha; at 1 the tile sits at 55% of the height with
        // no extra offset.
        float alpha = 1f;
        int pt = Math.max(150, Math.min(220, w / 3)), ph = 7;
        int tabCh = 26, tabX0 = 44, tuileW = tabX0 + pt + 16, tuileH = 52;
        int tuileX = (w - tuileW) / 2, tuileY = Math.round(h * 0.55f + (1f - alpha) * 12f);
        tuileHud(g, tuileX, tuileY, tuileW, tuileH, col, alpha);

        // pastille = petit planeur qui oscille
        float tabCx = tuileX + 10 + tabCh / 2f, tabCy = tuileY + tuileH / 2f;
        Style.disque(g, tabCx, tabCy, tabCh / 2f + 2f, Style.alpha(Style.assombrir(col, 0.35f), alpha));
        // bob swings ±1.2 px with a period of about 1.5 s. The two wing tips move in opposite
        // directions, so the glider rocks.
        float bob = (float) Math.sin(now / 240.0) * 1.2f;
        Dessin.poly(g, new float[]{tabCx - 10, tabCx, tabCx + 10, tabCx},
                new float[]{tabCy + 4 + bob, tabCy - 7, tabCy + 4 - bob, tabCy + 1}, Style.alpha(0xFFFFFFFF, alpha), 2f);
        Dessin.poly(g, new float[]{tabCx - 1.2f, tabCx + 1.2f, tabCx + 1.2f, tabCx - 1.2f},
                new float[]{tabCy - 4, tabCy - 4, tabCy + 6, tabCy + 6}, Style.alpha(Style.assombrir(col, 0.2f), alpha), 2f);

        // Rangee haute : titre + touches
        Police.titreJeu(g, font, c.sousTexte().isEmpty() ? (francais() ? "VOL PLANÉ" : "GLIDING") : c.sousTexte(),
                tuileX + tabX0, tuileY + 5, 1.15f, 0xFFFFFFFF, 0xFFFFEBC0, 0xFF0B0F18,
                Style.assombrir(col, 0.45f), alpha);
        int tx0 = tuileX + tabX0, jy = tuileY + 36;
        if (!c.texte().isEmpty()) ligneTouches(g, font, c.texte(), tx0 + pt / 2f, tuileY + 21, 0.85f, 0.95f * alpha);

        // Barre de progression : valeur / max
        float frac = Math.max(0f, Math.min(1f, c.valeur() / (float) Math.max(1, c.max())));
        Police.arrondi(g, tx0 - 2, jy - 2, pt + 4, ph + 4, Style.alpha(0xFF0B0D14, alpha), true);
        int remplie = tx0 + Math.round(pt * frac);
        // Nothing is filled at zero progress, which avoids an empty fill call.
        if (remplie > tx0) {
            g.fill(tx0, jy, remplie, jy + ph, Style.alpha(col, alpha));
            g.fill(tx0, jy, remplie, jy + 2, Style.alpha(Style.eclaircir(col, 0.4f), alpha));
        }
        // marque de fin de barre
        Police.arrondi(g, tx0 + pt + 2, jy - 3, 4, ph + 6, Style.alpha(0xFF7FE08A, alpha), true);
        // curseur en fleche
        float wx = remplie;
        Dessin.poly(g, new float[]{wx - 4, wx + 5, wx - 4}, new float[]{jy - 3, jy + ph / 2f, jy + ph + 3}, Style.alpha(0xFF0B0D14, alpha), 2f);
        Dessin.poly(g, new float[]{wx - 3, wx + 3, wx - 3}, new float[]{jy - 1.5f, jy + ph / 2f, jy + ph + 1.5f}, Style.alpha(0xFFFFFFFF, alpha), 2f);
    }

    /* ---- Touches du jeu dans le texte : [NOM] -> dessinee comme une touche ---- */

    /** Dessine la ligne centree en rendant les [NOM] comme des touches. Retourne la largeur totale. */
    static float ligneTouches(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, String s, float cx, float y, float sc, float alpha) {
        // tokenisation
        List<String> toks = new ArrayList<>();
        // Splits the text into plain runs and bracketed tokens; "Press [A] now" gives "Press ",
        // "[A]", " now". An unmatched '[' leaves the rest as plain text, and an empty string
        // yields no tokens and a width of 0.
        for (int i = 0; i < s.length(); ) {
            int b = s.indexOf('[', i);
            if (b < 0) { toks.add(s.substring(i)); break; }
            int e = s.indexOf(']', b);
            if (e < 0) { toks.add(s.substring(i)); break; }
            if (b > i) toks.add(s.substring(i, b));
            toks.add(s.substring(b, e + 1));
            i = e + 1;
        }
        // The total width is measured first so the line can be centred on cx.
        float total = 0;
        for (String t : toks) total += largeurMorceau(font, t, sc);
        float x = cx - total / 2;
        for (String t : toks) {
            float lt = largeurMorceau(font, t, sc);
            // Brackets are stripped before drawing the key; plain runs are drawn 1 px lower, and
            // keys 1 px higher, for alignment.
            if (t.startsWith("[") && t.endsWith("]")) toucheDessinee(g, font, t.substring(1, t.length() - 1), Math.round(x), Math.round(y - 1), sc, alpha);
            else Police.texte(g, font, t, x, y + 1, Style.alpha(Style.TEXTE, alpha), sc, true, false);
            x += lt;
        }
        return total;
    }

    /**
     * Must agree with toucheDessinee's key width, plus 2 px of spacing. Arrows take a fixed 13. A
     * label 20 px wide takes 20*0.85+8 = 25, so 27 at scale 1.
     */
    static float largeurMorceau(net.minecraft.client.gui.Font font, String t, float sc) {
        if (t.startsWith("[") && t.endsWith("]")) {
            String n = t.substring(1, t.length() - 1);
            return (fleche(n) ? 13 : Math.max(13, Police.l(font, n) * 0.85f + 8)) * sc + 2;
        }
        return Police.l(font, t) * sc;
    }

    /**
     * These four names are drawn as arrow shapes rather than text.
     */
    static boolean fleche(String n) { return n.equals("<") || n.equals(">") || n.equals("^") || n.equals("v"); }

    /** Dessine une touche "objet" : reliefs + label, avec fleche dessinee pour les 4 directions. */
    static void toucheDessinee(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, String n, int x, int y, float sc, float alpha) {
        int w = Math.round((fleche(n) ? 13 : Math.max(13, Police.l(font, n) * 0.85f + 8)) * sc);
        int h = Math.round(12 * sc);
        // The darker shape 1 px lower shows beneath the light face as a bottom edge.
        Police.arrondi(g, x, y + 1, w, h, Style.alpha(0xFF6B6F7E, alpha), true);   // ombre basse
        Police.arrondi(g, x, y, w, h - 1, Style.alpha(0xFFECE9E1, alpha), true);   // face claire
        int ink = Style.alpha(0xFF1A1D26, alpha);
        int cx = x + w / 2, cy = y + (h - 1) / 2;
        switch (n) {
            // Each arrow is four spans growing by one pixel per step, forming a small triangle
            // centred on the key face.
            case "<" -> { for (int i = 0; i < 4; i++) g.fill(cx - 2 + i, cy - i, cx - 1 + i, cy + i + 1, ink); }
            case ">" -> { for (int i = 0; i < 4; i++) g.fill(cx + 1 - i, cy - i, cx + 2 - i, cy + i + 1, ink); }
            case "^" -> { for (int i = 0; i < 4; i++) g.fill(cx - i, cy - 2 + i, cx + i + 1, cy - 1 + i, ink); }
            case "v" -> { for (int i = 0; i < 4; i++) g.fill(cx - i, cy + 1 - i, cx + i + 1, cy + 2 - i, ink); }
            default -> Police.texte(g, font, n, x + (w - Police.l(font, n) * 0.85f * sc) / 2f, y + 2.2f * sc, ink, 0.85f * sc, false, false);
        }
    }

    /* ---- Texte ---- */

    static void texte(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Cadre c, int x, int y, int w, int h) {
        // Background with a 2-px accent bar on the left edge.
        g.fill(x, y, x + w, y + h, FOND); g.fill(x, y, x + 2, y + h, accent(c));
        // Title at 1.5 scale; subtitle 13 px below in grey.
        Style.texte(g, font, c.texte(), x + MARGE, y + MARGE - 3, c.couleur() == 0 ? Style.TEXTE : Style.opaque(c.couleur()), 1.5f, true);
        if (!c.sousTexte().isEmpty())
            Style.texte(g, font, c.sousTexte(), x + MARGE, y + MARGE + 13, Style.ATTENUE, 1f, false);
    }

    /* ---- Annonce centrale ---- */

    static void annonce(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, int w, int h, long now) {
        ProtocoleEcrans.Annonce an = Ecrans.annonce;
        if (an == null) return;
        // Hidden while EcranJeu is showing its own banner, without clearing the announcement.
        if (Minecraft.getInstance().gui.screen() instanceof EcranJeu ej && ej.bandeauTele()) return; // bandeau affiche
        long age = now - Ecrans.annonceDepuis;
        // Duration clamped to 0.3..15 s.
        long duree = Math.max(300, Math.min(15_000, an.dureeMs()));
        // Expiry clears the shared announcement, so the next frame skips it.
        if (age > duree) { Ecrans.annonce = null; return; }

        // Arrivee "slam" de 160 ms depuis 1.9x, tenue, fondu de 250 ms
        float t = Math.min(1f, age / 160f);
        float out = Math.min(1f, (duree - age) / 250f);
        float zoom = 1f + 0.9f * (1f - t) * (1f - t);
        float a = Math.max(0.05f, Math.min(t * 1.5f, out));

        int col = an.couleur() == 0 ? Style.OR : Style.opaque(an.couleur());
        // Scale fits the title to 62% of the screen width, capped at 4.2, then zoomed. max(1,
        // width) guards empty text.
        float scT = Math.min(4.2f, w * 0.62f / Math.max(1, Police.lt(font, an.texte()))) * zoom;
        float ty = h * 0.24f - 5f * scT;
        Police.titreJeuCentre(g, font, an.texte(), w / 2f, ty, scT,
                Style.eclaircir(col, 0.6f), col, 0xFF141826, Style.assombrir(col, 0.45f), a);
        if (!an.sousTexte().isEmpty()) {
            // Sous-titre avec touches sur une pastille arrondie
            float scS = 1f, wS = 0;
            // Tries up to three scales (1, 0.85, 0.7225), stopping at the first whose width fits
            // 86% of the screen.
            for (int i = 0; i < 3; i++) { wS = largeurLigne(font, an.sousTexte(), scS); if (wS <= w * 0.86f || i == 2) break; scS *= .85f; }
            // The subtitle pill sits just below the title, its height following the subtitle
            // scale.
            float yS = ty + 12f * scT + 6;
            int pw = Math.round(wS + 18), ph = Math.round(15 * scS + 6);
            Police.arrondi(g, Math.round(w / 2f - pw / 2f), Math.round(yS - 3), pw, ph, Style.alpha(0xD8141826, a), false);
            ligneTouches(g, font, an.sousTexte(), w / 2f, yS + 1, scS, a);
        }
    }

    /** Largeur d'une ligne contenant eventuellement des touches [NOM]. */
    static float largeurLigne(net.minecraft.client.gui.Font font, String s, float sc) {
        float tot = 0;
        for (int i = 0; i < s.length(); ) {
            // Same tokenisation as ligneTouches, so measured and drawn widths agree; an unmatched
            // '[' measures the rest as plain text.
            int b = s.indexOf('[', i), e = b < 0 ? -1 : s.indexOf(']', b);
            if (b < 0 || e < 0) { tot += Police.l(font, s.substring(i)) * sc; break; }
            if (b > i) tot += Police.l(font, s.substring(i, b)) * sc;
            tot += largeurMorceau(font, s.substring(b, e + 1), sc);
            i = e + 1;
        }
        return tot;
    }

    /* ---- Vitesse ---- */

    static void vitesse(GuiGraphicsExtractor g, int w, int h, long now) {
        // Inactive while the strength is 0 or below.
        if (Ecrans.vitesseForce <= 0f) return;
        // Past the end time the strength is reset to 0, switching the effect off for later frames.
        if (now > Ecrans.vitesseJusque) { Ecrans.vitesseForce = 0f; return; }
        // This factor falls to 0 over the final 300 ms; the next one rises from 0 over the first
        // 150 ms after the start.
        float fadeIn = Math.min(1f, (Ecrans.vitesseJusque - now) / 300f);
        float fadeOut = Math.min(1f, (now - Ecrans.vitesseDepuis) / 150f);
        float f = Ecrans.vitesseForce * fadeIn * fadeOut;
        // 10 lines at zero strength up to 50 at strength 1.
        int nb = Math.round(10 + 40 * f);
        float cx = w / 2f, cy = h / 2f, rmax = (float) Math.hypot(cx, cy);
        // The seed depends only on the 45-ms time bucket and the line index, so lines hold still
        // within a bucket and reshuffle about 22 times a second.
        long bucket = now / 45;
        for (int i = 0; i < nb; i++) {
            long seed = (bucket * 31 + i * 7919L) * 2654435761L;
            // Bits 8..23 of the seed pick the angle; bits 24..31 pick the start distance, 55%..85%
            // of the half-diagonal.
            float ang = (float) (((seed >>> 8) & 0xFFFFL) / 65536.0 * Math.PI * 2);
            float dist = rmax * (0.55f + ((seed >>> 24) & 0xFFL) / 255f * 0.30f);
            float len = rmax * (0.12f + 0.25f * f);
            int col = Style.alpha(0xFFFFFFFF, 0.18f + 0.4f * f);
            // Each line is a 1-px-tall bar drawn along the x axis after rotating around the screen
            // centre; push and pop keep the rotations separate.
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            g.pose().rotate(ang);
            g.fill(Math.round(dist), 0, Math.round(dist + len), 1, col);
            g.pose().popMatrix();
        }
    }
}
