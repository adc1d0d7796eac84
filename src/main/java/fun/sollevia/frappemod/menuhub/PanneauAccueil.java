/*
 * Draws the home screen as a full-screen panel: a dimmed backdrop, a header with a greeting and
 * the current zone, four photo tiles in a grid, and a bar of three smaller entries below them,
 * each showing a live status line. Every frame rebuilds the layout from the screen's top and
 * bottom card limits and fades each element in according to the panel's age. Tiles and bar entries
 * share one hover-easing map keyed by tab id. Each one registers a clickable zone that switches to
 * its tab through its index in EcranMenu.ONGLETS.
 */
package fun.sollevia.frappemod.menuhub;

import fun.sollevia.frappemod.scene.Reglages;

import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Accueil en tuiles à photo : le jeu en géant, les autres onglets en barre
 * sous les tuiles (avec ce qu'ils nous annoncent, en direct) et le guidage
 * en cours dans l'en-tête.
 */
final class PanneauAccueil extends Panneau {

    PanneauAccueil() { super("accueil"); }

    /**
     * Hover progress from 0 to 1 for each tab id, kept between frames so that survol can ease it.
     * Tiles and bar entries use different ids, so they never overwrite each other's value.
     */
    private final Map<String, Float> survols = new HashMap<>();

    @Override float largeur(EcranMenu m) { return 560; }
    @Override boolean plein() { return true; }
    @Override String titre() {
        int h = LocalTime.now().getHour();
        String nom = Minecraft.getInstance().player == null
                ? "" : Minecraft.getInstance().player.getName().getString();
        // Hours 5 through 17 pick the morning key, so 17:59 gives bonjour while 18:00 and 4:59
        // give bonsoir. The name is empty when there is no player.
        return Theme.tr(h >= 5 && h < 18 ? "accueil.bonjour" : "accueil.bonsoir", nom);
    }
    @Override String icone() { return "maison"; }
    @Override String note(EcranMenu m) {
        Minecraft mc = m.mc();
        // Shows the name of the zone under the player's X/Z position, or the hub label when that
        // position lies in no zone.
        Donnees.Zone z = PanneauCarte.zoneDe(mc.player.getX(), mc.player.getZ());
        return z == null ? Theme.tr("v2.hub") : z.nom();
    }

    /** Ce que l'onglet nous annonce là, tout de suite. */
    private String etat(EcranMenu m, String onglet) {
        Donnees d = MenuHub.D;
        Minecraft mc = m.mc();
        // Builds one short live status line per tab, shared by the tiles and the bottom bar.
        return switch (onglet) {
            case "jeux" -> Theme.tr("accueil.jeux3");
            case "carte" -> {
                Donnees.Zone z = PanneauCarte.zoneDe(
                        mc.player.getX(), mc.player.getZ());
                yield Theme.tr("carte.ici", z == null
                        ? Theme.tr("carte.horsVille") : z.nom());
            }
            case "miroir" -> d.portes.isEmpty() ? Theme.tr("accueil.miroir")
                    : Theme.tr("miroir.portes", d.portes.size());
            // A null balance gives the "coming soon" text; otherwise it shows the formatted
            // integer amount followed by the currency.
            case "boutique" -> d.boutique.solde == null
                    ? Theme.tr("boutique.bientot")
                    : PanneauBoutique.nombre(d.boutique.solde.intValue()) + " " + d.boutique.monnaie();
            case "amis" -> {
                long onl = d.amis.stream().filter(Donnees.Ami::enLigne).count();
                // Pending requests win over the online count: with 2 requests and 5 friends
                // online, only the requests line appears.
                yield !d.recues.isEmpty()
                        ? Theme.tr("accueil.demandes", d.recues.size())
                        : Theme.tr("accueil.enLigne", onl);
            }
            case "reglages" -> Theme.tr("niveau." + Reglages.effectif().cle);
            case "aide" -> Theme.tr("accueil.aide");
            // An unknown id gives an empty status line.
            default -> "";
        };
    }

    private int indice(String onglet) {
        for (int i = 0; i < EcranMenu.ONGLETS.length; i++)
            if (EcranMenu.ONGLETS[i].equals(onglet)) return i;
        // Ids missing from ONGLETS fall back to 0, so clicking them would open the first tab.
        return 0;
    }

    @Override float corps(EcranMenu m, GuiGraphicsExtractor g, float x, float y, float w, float h) {
        // Draws nothing here; all of this panel's drawing happens in dessinerPlein.
        return 0;
    }

    @Override void dessinerPlein(EcranMenu m, GuiGraphicsExtractor g, float vis) {
        Minecraft mc = m.mc();
        Formes.plein(g, 0, 0, m.vw, m.vh, Theme.alpha(Theme.NUIT, 0.5f * vis));
        long age = System.currentTimeMillis() - depuis;
        // La grille sait où elle vit : place du haut et place du bas d'abord,
        // les cartes se règlent pour tout prendre sans déborder jamais
        float m0 = 8f, yHaut = m.hautCarte + 4, yBas = m.basCarte - 4;
        float enTete = 34, banniere = 34;
        // Height left for the two tile rows once the header and banner bands are taken out of the
        // space between the cards.
        float dispo = (yBas - yHaut) - enTete - banniere;
        float largeur = Math.min(m.zoneW - 44, 600);
        // Four columns with three gaps, each tile 0.62 times as high as it is wide. With largeur
        // 600, wBig = (600-24)/4 = 144 and hBig is about 89.3.
        float wBig = (largeur - m0 * 3) / 4f, hBig = wBig * 0.62f;
        // When the grid is too tall, size comes from height instead. With dispo 150, hBig = 71,
        // wBig is about 114.5 and largeur is about 482, which keeps the ratio and stays centred.
        if (2 * hBig + m0 > dispo) { // pas assez de hauteur : on resserre
            hBig = (dispo - m0) / 2f;
            wBig = hBig / 0.62f;
            largeur = 4 * wBig + 3 * m0;
        }
        float x0 = m.vw / 2f - largeur / 2f, y0 = yHaut + enTete;
        // Stores the grid bounds in the panel's inherited position fields.
        this.x = x0; this.y = y0; this.w = largeur; this.h = 2 * hBig + m0;

        // --- En-tête sobre : qui, où ---
        float t = (age - 40) / 260f, pt = Theme.sortie(t) * vis;
        Theme.texte(g, titre(), x0, yHaut + 4 + (1 - pt) * 6,
                Theme.alpha(Theme.IVOIRE, pt), 1.55f);
        Theme.capitales(g, note(m), x0, yHaut + 21 + (1 - pt) * 6,
                Theme.alpha(Theme.ATTENUE, pt), 0.62f);
        // --- guidage vivant ? on le montre, avec de quoi l'arrêter ---
        if (Gps.actif) {
            String txt = Theme.tr("accueil.guidage", Gps.nom,
                    Gps.metres(Gps.distance(mc)));
            float cw = Theme.largeur(Theme.tr("carte.arreter"), 0.8f) + 34;
            // Places the guidance text to the left of the stop button: button width, a 10 px gap,
            // the text width, and 20 px for the icon.
            float bx = x0 + largeur - cw - 10 - Theme.largeur(txt, 0.8f) - 20;
            Theme.iconeDuo(g, "suivre", bx, yHaut + 7, 13,
                    Theme.alpha(Theme.IVOIRE, pt), Theme.alpha(Theme.OR, pt), 0.5f * pt);
            Theme.texte(g, txt, bx + 18, yHaut + 10.5f, Theme.alpha(Theme.IVOIRE, pt), 0.8f);
            m.bouton(g, x0 + largeur - cw, yHaut + 4, cw, "croix",
                    Theme.tr("carte.arreter"), 1, pt, () -> Gps.arreter(true));
        }

        // --- les tuiles à photo sur place ---
        tuile(m, g, "jeux", x0, y0, wBig * 2 + m0, hBig * 2 + m0, 0, age, vis, true);
        // The layout gives jeux columns 0–1 over both rows and miroir column 2 over both rows,
        // while carte and boutique stack in column 3. The rang argument staggers their entrance by
        // 35 ms each.
        tuile(m, g, "miroir", x0 + 2 * (wBig + m0), y0, wBig, hBig * 2 + m0, 1, age, vis, false);
        tuile(m, g, "carte", x0 + 3 * (wBig + m0), y0, wBig, hBig, 2, age, vis, false);
        tuile(m, g, "boutique", x0 + 3 * (wBig + m0), y0 + hBig + m0, wBig, hBig, 3, age, vis, false);

        // --- barre d'onglets sous les tuiles, soulevée au survol ---
        float yOnglets = y0 + 2 * hBig + m0 + 12;
        String[] autres = {"amis", "reglages", "aide"};
        // Three equal columns over the grid width plus one gap, so each entry spans colw - m0.
        // With largeur 600, colw is about 202.7.
        float colw = (largeur + m0) / 3;
        for (int i = 0; i < autres.length; i++) {
            String id = autres[i];
            // Bar entries start after 260 ms, 35 ms apart, and take 240 ms to appear.
            float tt = (age - 260 - i * 35) / 240f;
            float p = Theme.sortie(tt) * vis;
            // Skipping nearly invisible entries also means they get no hover and no click zone
            // until they show.
            if (p <= 0.01f) continue;
            float cx = x0 + i * colw, cy = yOnglets + (1 - p) * 6;
            float h3 = survol(id, m.survol(cx - 4, cy - 3, colw - m0 + 4, 26), m.dt);
            if (h3 > 0.01f)
                Formes.rect(g, cx - 4, cy - 3, colw - m0 + 4, 26, 8,
                        Theme.alpha(Theme.ARDOISE, 0.8f * h3 * p));
            Theme.iconeDuo(g, id, cx + 2, cy + 3 - h3, 14,
                    Theme.alpha(Theme.melange(Theme.ATTENUE, Theme.IVOIRE, h3), p),
                    Theme.alpha(Theme.accent(id), p), 0.5f * h3 * p);
            // l'état de l'onglet s'affiche pour de vrai : présence, niveau…
            Theme.texte(g, Theme.tr("onglet." + id), cx + 22 + 2 * h3, cy + 2.5f,
                    Theme.alpha(Theme.IVOIRE, p), 0.86f);
            Theme.texte(g, Theme.ajuster(etat(m, id), colw - 36, 0.62f),
                    cx + 22 + 2 * h3, cy + 13.5f, Theme.alpha(Theme.ATTENUE, p), 0.62f);
            if (id.equals("amis") && !MenuHub.D.recues.isEmpty())
                Formes.disque(g, cx + 15, cy + 3, 2.6f, Theme.alpha(Theme.MAGENTA, p));
            int idx = indice(id);
            // Set right before m.zone for each entry, so that the name goes with the zone
            // registered next.
            m.nomZone = "tuile:" + id;
            m.zone(cx - 4, cy - 3, colw - m0 + 4, 26,
                    () -> m.choisir(idx), null, null);
        }
    }

    private float survol(String id, boolean sur, float dt) {
        // Eases toward 1 while hovered and toward 0 otherwise, using the frame dt. An id seen for
        // the first time starts at 0.
        float v = Theme.vers(survols.getOrDefault(id, 0f), sur ? 1f : 0f, dt, 0.07f);
        survols.put(id, v);
        return v;
    }

    private void tuile(EcranMenu m, GuiGraphicsExtractor g, String id, float cx, float cy,
                       float wi, float hi, int rang, long age, float vis, boolean grande) {
        // Tiles start at 90 ms, 35 ms apart by rank, take 300 ms to appear, and drop 10 px into
        // place.
        float tt = (age - 90 - rang * 35) / 300f;
        float p = Theme.sortieForte(tt) * vis;
        if (p <= 0.01f) return;
        cy += (1 - p) * 10;
        float h2 = survol(id, m.survol(cx, cy, wi, hi), m.dt);
        int accent = Theme.accent(id);
        // La photo, éclaircie au survol ; sinon un fond uni
        int gris = Math.round(255 * (0.8f + 0.12f * h2));
        // Packs ARGB values: alpha follows p, and grey goes from 204 when idle to about 235 at
        // full hover to brighten the photo.
        int teinte = Math.round(255 * p) << 24 | gris << 16 | gris << 8 | gris;
        boolean photo = Formes.photo(g, grande && id.equals("jeux") ? "jeux_grand" : id,
                cx, cy, wi, hi, teinte);
        // A plain rounded card stands in when no photo is drawn.
        if (!photo)
            Formes.rect(g, cx, cy, wi, hi, 10, Theme.alpha(Theme.ARDOISE, 0.92f * p));
        // Contour qui s'allume à la couleur quand on vise
        Formes.contour(g, cx, cy, wi, hi, 10, 0.75f, Theme.alpha(
                h2 > 0.02f ? Theme.melange(Theme.BORD, accent, h2) : Theme.BORD,
                p * (0.6f + 0.4f * h2)));
        // Numéro discret en haut à droite
        Theme.texteDroite(g, "" + (indice(id) + 1), cx + wi - 11, cy + 11,
                Theme.alpha(Theme.ATTENUE, 0.8f * p), 0.6f);
        // Le nom, à gauche : en grand pour la tuile géante, en petit pour les autres
        float echelle = grande ? 1.45f : 1.08f;
        // The label's baseline is measured up from the tile's bottom, with more room kept for the
        // large tile.
        float ligne = cy + hi - (grande ? 34 : 27);
        Theme.texte(g, Theme.tr("onglet." + id), cx + 12 + 2 * h2, ligne,
                Theme.alpha(Theme.IVOIRE, p), echelle);
        Theme.texte(g, Theme.ajuster(etat(m, id), wi - 26, 0.64f),
                cx + 12 + 2 * h2, ligne + (grande ? 16 : 12.5f),
                Theme.alpha(Theme.ATTENUE, p), 0.64f);
        int idx = indice(id);
        m.nomZone = "tuile:" + id;
        // The whole tile area is clickable and opens the tab at its index.
        m.zone(cx, cy, wi, hi, () -> m.choisir(idx), null, null);
    }
}
