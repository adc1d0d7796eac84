/*
 * Paints a custom card over entries of the multiplayer server list whose address belongs to the
 * network, and does nothing for other servers. dessiner first reads the entry's content rectangle
 * through reflected getters cached by lire. It then layers a panning banner, a dark veil, the
 * logo, a name animated letter by letter, the message of the day, the player count and, on hover,
 * a join button with rising dots. Every animation is derived from the wall clock, so apart from
 * the reflected methods nothing is kept between frames.
 */
package fun.sollevia.frappemod.hub;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * Carte maison dessinée sur l'entrée d'un serveur Sollevia dans la liste multijoueur :
 * bandeau qui défile, logo, nom animé, motd, nombre de joueurs en ligne et, au
 * survol, un bouton « Rejoindre ».
 */
public final class EntreeServeur {

    private EntreeServeur() {}

    /** Adresses du réseau Sollevia (nom d'hôte, sous-domaines ou IP du serveur). */
    static boolean estSollevia(ServerData data) {
        if (data == null || data.ip == null) return false;
        // Lower-casing and trimming let the host and address checks ignore case and surrounding
        // spaces.
        String ip = data.ip.toLowerCase(Locale.ROOT).trim().replaceFirst(":\\d+$", "");
        return ip.startsWith("play.serveur.example") || ip.endsWith(".serveur.example")
            || ip.equals("serveur.example") || ip.startsWith("203.0.113.57");
    }

    /**
     * Cached getters, resolved together on the first call to lire and shared by every later entry.
     */
    private static Method mX, mY, mW, mH;

    /** Coordonnée d'une ligne via ses accesseurs publics (getContentX…), trouvés
     *  par réflexion sur AbstractSelectionList$Entry puis gardés en cache. */
    static int lire(Object entree, String quoi) throws Exception {
        // Only mX is tested because all four are assigned together. The lookup walks up the
        // entry's class chain to the list entry base class and throws IllegalStateException if
        // none is found.
        if (mX == null) {
            Class<?> c = entree.getClass();
            while (c != null && !c.getName().endsWith("AbstractSelectionList$Entry"))
                c = c.getSuperclass();
            if (c == null) throw new IllegalStateException("ligne inconnue");
            mX = c.getMethod("getContentX"); mY = c.getMethod("getContentY");
            mW = c.getMethod("getContentWidth"); mH = c.getMethod("getContentHeight");
            for (Method m : new Method[]{mX, mY, mW, mH}) m.setAccessible(true);
        }
        // Any key other than x, y or w returns the height.
        Method m = switch (quoi) {
            case "x" -> mX; case "y" -> mY; case "w" -> mW;
            default -> mH;
        };
        return (int) m.invoke(entree);
    }

    /** Rendu de la carte d'un serveur Sollevia ; ne fait rien pour les autres serveurs. */
    public static void dessiner(Object entree, ServerData data, GuiGraphicsExtractor g, boolean survole) {
        if (!estSollevia(data)) return;
        int x, y, w, h;
        // If reflection throws, the card is skipped for this frame.
        try {
            x = lire(entree, "x"); y = lire(entree, "y");
            w = lire(entree, "w"); h = lire(entree, "h");
        } catch (Exception e) {
            return;
        }
        Font f = Minecraft.getInstance().font;
        // Carte : bandeau qui défile, voile sombre, liseré à gauche
        int fx = x - 1, fy = y - 1, fw = w + 2, fh = h + 2;
        long now = System.currentTimeMillis();
        // The pan offset swings between 0 and 0.3, with a period of about 37.7 s (2π × 6000 ms).
        float pos = (float) (0.15 * (Math.sin(now / 6000.0) + 1)); // 0..0.3
        // The vertical share of the banner to sample, matched to the card's aspect against a 480
        // by 270 frame and capped at 1. For fw = 302 and fh = 38, zoom ≈ 0.224, so the vertical
        // texture range spans 0.3 to about 0.457.
        float zoom = Math.min(1f, fh / (float) fw * 480 / 270);
        g.blit(EcranCatalogue.image("bandeau"), fx, fy, fx + fw, fy + fh, pos, pos + 0.7f, 0.3f, 0.3f + zoom * 0.7f);
        g.fill(fx, fy, fx + fw, fy + fh, 0xB80D0D0D); // voile sombre pour lire
        g.fill(fx, fy, fx + 3, fy + fh, 0xFF5AA83F);  // liseré
        // Logo à gauche, qui flotte doucement
        EcranCatalogue.logo(g, fx + 8, fy + (fh - 24) / 2 + (int) Math.round(Math.sin(now / 400.0) * 1.5), 24);
        // Nom en grand, lettres qui vibrent doucement + un éclat au passage
        String nom = "SOLLEVIA";
        int tx = fx + 40;
        // Letters are drawn one at a time so each gets its own wobble and colour. The pen advances
        // by the scaled glyph width plus 1 px.
        for (int i = 0; i < nom.length(); i++) {
            String l = String.valueOf(nom.charAt(i));
            int dy = (int) Math.round(Math.sin(now / 250.0 + i * 0.7) * 1.5);
            // With k = now / 180, letter i shines when (k + i) % 10 == 0. The glint therefore runs
            // from the last letter to the first, one step per 180 ms, and no letter shines during
            // the other five steps of each ten-step cycle.
            boolean eclat = (now / 180 + i) % 10 == 0; // une lettre « brille » de temps en temps
            int col = eclat ? 0xFF6CBA4F : 0xFFFBFBF9;
            g.pose().pushMatrix();
            g.pose().translate(tx, fy + 3 + dy);
            g.pose().scale(1.5f, 1.5f);
            g.text(f, l, 0, 0, col, true);
            g.pose().popMatrix();
            tx += Math.round(f.width(l) * 1.5f) + 1;
        }
        g.text(f, "play.serveur.example", tx + 8, fy + 6, 0xFFADA89F, false);
        // « motd » : pastille à gauche, texte qui défile si trop long
        int dispo = fw - 40 - 90;
        if (data.motd != null) {
            String[] lignes = data.motd.getString().split("\n");
            // A multi-line motd shows only its second line.
            String motd = lignes.length > 1 ? lignes[1].trim() : lignes[0].trim();
            int bx0 = fx + 40, bw0 = Math.max(60, dispo + 60);
            g.fill(bx0, fy + 18, bx0 + bw0, fy + 29, 0x80000000);
            // La partie avant la barre devient une pastille, la suite est le texte
            String tag = motd.contains("▏") ? motd.substring(0, motd.indexOf('▏')).trim() : "";
            String defil = motd.contains("▏") ? motd.substring(motd.indexOf('▏') + 1).trim() : motd;
            int ghx = bx0 + 2;
            if (!tag.isEmpty()) {
                int lw = f.width(tag) + 6;
                g.fill(ghx, fy + 19, ghx + lw, fy + 28, 0xFF367A23);
                g.text(f, tag, ghx + 3, fy + 20, 0xFFFBFBF9, false);
                ghx += lw + 4;
            }
            int zone = bx0 + bw0 - ghx - 4;
            if (f.width(defil) <= zone) {
                g.text(f, defil, ghx, fy + 20, 0xFFFBFBF9, false);
            } else {
                // Looping ticker: the offset advances 1 px per 30 ms over the text width plus a 40
                // px gap. A second copy drawn one period later fills the gap, and the scissor
                // clips both copies to the zone. A 200 px text repeats every 240 steps, about 7.2
                // s.
                int defile = (int) ((now / 30) % (f.width(defil) + 40));
                g.enableScissor(ghx, fy + 18, ghx + zone, fy + 29);
                g.text(f, defil, ghx - defile, fy + 20, 0xFFFBFBF9, false);
                g.text(f, defil, ghx - defile + f.width(defil) + 40, fy + 20, 0xFFFBFBF9, false);
                g.disableScissor();
            }
        }
        // Compteur de joueurs, haut droite
        if (data.players != null) {
            String c = Component.translatable("sollevia.serveur.enligne", data.players.online()).getString();
            g.fill(fx + fw - 12 - f.width(c) - 7, fy + 6, fx + fw - 12 - f.width(c) - 2, fy + 11, 0xFF7FD45F); // puce verte
            g.text(f, c, fx + fw - 10 - f.width(c), fy + 5, 0xFFFBFBF9, false);
        }
        // Survol : contour, bouton « Rejoindre » et quelques points qui montent
        if (survole) {
            g.outline(fx, fy, fw, fh, 0xFF6CBA4F);
            String go = Component.translatable("sollevia.serveur.rejoindre").getString();
            int bw = f.width(go) + 14, bx = fx + fw - bw - 6, by = fy + fh - 16;
            g.fill(bx, by, bx + bw, by + 13, 0xFF24521A);  // ombre
            g.fill(bx, by, bx + bw, by + 11, 0xFF367A23);  // fond
            g.fill(bx, by, bx + bw, by + 1, 0xFF5AA83F);   // reflet
            g.text(f, go, bx + 7, by + 2, 0xFFFBFBF9, true);
            for (int i = 0; i < 6; i++) {
                // Six dots, spread apart by i * 97, drift right and wrap within the card; Math.max
                // keeps the modulus at least 1. Each dot rises 1 px per 30 ms from the bottom and
                // wraps after fh pixels.
                int px = fx + 10 + (int) ((i * 97 + now / 20) % Math.max(1, fw - 20));
                int py = fy + fh - 2 - (int) ((now / 30 + i * 13) % fh);
                g.fill(px, py, px + 1, py + 1, i % 2 == 0 ? 0xFFFFF7E6 : 0xFF6CBA4F);
            }
        }
    }

    static Component vide() { return Component.empty(); }
}
