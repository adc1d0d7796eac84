/*
 * Draws the map tab. When VueMenu.carte() is true it draws a full-screen 3D city view with
 * projected pins, zone names, the route, and markers for the player and friends, plus a left list
 * panel and a column of round controls. Otherwise it draws a flat 2D plan that is scaled and
 * panned inside a glass frame. Both views share the selected target (cible) and its preview route
 * (apercu). A pin click, a list tile, a plan click or choisirLieu all end in choisir, which stores
 * the target and computes a route through Chemin.calculer without starting guidance. Hit zones are
 * registered through s.zone while drawing, so input always acts on what the last frame showed. Map
 * data is read from MenuHub.D.carte, which stays null until the server has answered.
 */
package fun.sollevia.frappemod.menuhub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

/** Onglet « Carte » : la vue 3D de la ville en plein écran, ou un plan 2D
    hors de cette vue. État et rendu de la vue dans {@link CarteVue} et
    {@link Gps}, géométrie dans {@link Formes}, tracé du chemin dans {@link Chemin}. */
final class PanneauCarte extends Panneau {
  /**
   * Only these four values are set, by volet's segment control. garde treats "lieu" as every type
   * other than jeu and boutique.
   */
  String filtre = "tout";                 // tout | jeu | boutique | lieu
  /** Lieu choisi (liste, épingle cliquée ou choix par id). */
  private Cible cible;
  /** Tracé d'APERÇU vers {@link #cible}, calculé sans activer le guidage ;
      sa longueur sert aussi à la fiche du lieu. */
  private Chemin.Trace apercu;
  /**
   * glisseTotal sums |dx|+|dy| over one drag and is reset on release; a total under 3 counts as a
   * click. listeDefile is the target scroll offset, listeDefileVu is the eased value actually
   * drawn, and listeH is the list content height from the previous frame, used to clamp scrolling.
   */
  private float glisseTotal, listeDefile, listeDefileVu, listeH;
  // État du plan 2D dans ses propres variables (il ne partage rien avec la vue 3D).
  private float cx2 = Float.NaN, cz2, ech = -1f, echMin = 0.5f;
  /**
   * Frames counted since the last selection, used to space out and cap preview retries; choisir
   * resets it to 0.
   */
  private int essaisApercu;
  /** Bord droit du volet des lieux, rendu par {@link #volet} et lu par
      {@link #dessinerPlein} pour masquer les épingles qui passent dessous. */
  private float voletDroite;

  /** Lieu visé par le suivi. */
  record Cible(String nom, String type, String icone, double x, double y, double z, String ami) {}

  PanneauCarte() {
    super("carte");
    // La carte est demandée au serveur si elle n'est pas encore arrivée.
    if (MenuHub.serveur && MenuHub.D.carte == null) MenuHub.envoyer("carte");
  }

  @Override float largeur(EcranMenu s) { return 520f; }

  @Override boolean plein() { return true; }  // la VUE DE LA VILLE occupe tout l'écran
  @Override boolean pleineHauteur() { return true; } // bandeau au ras du haut

  /**
   * Runs only outside the 3D view, so that plan2D can blit the image once CarteImage.disponible()
   * reports it ready.
   */
  @Override void tick(EcranMenu s) {
    if (!VueMenu.carte()) CarteImage.avancer(s.mc()); // prépare la carte hors vue 3D
  }

  /**
   * Uses the player's horizontal position only; volet also shows this text as the subtitle under
   * its title.
   */
  @Override String note(EcranMenu s) {
    Minecraft mc = s.mc();
    Donnees.Zone z = zoneDe(mc.player.getX(), mc.player.getZ());
    return Theme.tr("carte.ici", z == null ? Theme.tr("carte.horsVille") : z.nom());
  }

  /**
   * For example, four one-letter key names give a 4-character string that is kept, while any
   * longer names past 6 characters fall back to the arrow glyphs.
   */
  @Override String[][] aides(EcranMenu s) {
    // Les flèches montrent les VRAIES touches de déplacement ; si leurs noms
    // sont trop longs, on revient aux flèches.
    Minecraft mc = s.mc();
    String touches = (mc.options.keyUp.getTranslatedKeyMessage().getString()
        + mc.options.keyLeft.getTranslatedKeyMessage().getString()
        + mc.options.keyDown.getTranslatedKeyMessage().getString()
        + mc.options.keyRight.getTranslatedKeyMessage().getString())
        .toUpperCase(Locale.ROOT);
    if (touches.length() > 6) touches = "↑←↓→";
    return new String[][] {
        {Theme.tr("v2.glisser"), Theme.tr("carte.deplacer")},
        {Theme.tr("v2.clicDroit"), Theme.tr("carte.tourner")},
        {Theme.tr("v2.molette"), Theme.tr("carte.zoom")},
        {touches, Theme.tr("carte.deplacer")},
        {MenuHub.nomTouche(), Theme.tr("v2.fermer")},
    };
  }

  /** La zone qui contient ce point — la plus petite si elles se chevauchent
      (une rue + la ville entière : c'est la rue qui répond). Null = hors zone. */
  static Donnees.Zone zoneDe(double x, double z) {
    // Without map data no position can belong to a zone.
    Donnees.Carte c = MenuHub.D.carte;
    if (c == null) return null;
    Donnees.Zone best = null;
    long aire = Long.MAX_VALUE;
    for (Donnees.Zone zone : c.zones) {
      // Zone bounds are inclusive block coordinates, so the far edge of block x2 lies at x2+1; a
      // point exactly on that edge still counts as inside.
      if (x < zone.x1() || x > zone.x2() + 1 || z < zone.z1() || z > zone.z2() + 1) continue;
      // The product is taken in long so large zones cannot overflow int. For example x1=0, x2=9,
      // z1=0, z2=4 gives 10×5 = 50 blocks.
      long a = (long) (zone.x2() - zone.x1() + 1) * (zone.z2() - zone.z1() + 1);
      // The strict comparison keeps the first of two zones with equal area.
      if (a < aire) { aire = a; best = zone; }
    }
    return best;
  }

  /**
   * For example, with filtre "lieu", a "spectacle" point is kept but a "jeu" point is dropped;
   * with "tout" everything passes.
   */
  private boolean garde(String type) {
    return filtre.equals("tout") || filtre.equals(type)
        || (filtre.equals("lieu") && !type.equals("jeu") && !type.equals("boutique"));
  }

  /**
   * Returns true when the key is consumed. In 3D, zoom is applied about the scaled screen centre;
   * in 2D, ech is multiplied or divided by 1.25 and kept between echMin and 8.
   */
  boolean touche(EcranMenu s, int key) {
    Minecraft mc = s.mc();
    if (key == 46 || key == 87) {           // + : zoom avant
      if (VueMenu.carte()) CarteVue.zoomer(mc, mc.getWindow().getGuiScaledWidth() / 2f, mc.getWindow().getGuiScaledHeight() / 2f, 1f);
      else ech = Math.min(8, ech * 1.25f);
      return true;
    }
    if (key == 45 || key == 86) {           // - : zoom arrière
      if (VueMenu.carte()) CarteVue.zoomer(mc, mc.getWindow().getGuiScaledWidth() / 2f, mc.getWindow().getGuiScaledHeight() / 2f, -1f);
      else ech = Math.max(echMin, ech / 1.25f);
      return true;
    }
    // Only active in the 3D view; in the 2D plan this key is not consumed.
    if (key == 17 && VueMenu.carte()) { CarteVue.nord(); return true; }   // N : recentrer le nord
    // Touches de déplacement de la vue 3D : gardées par la carte.
    return VueMenu.carte() && (key == 26 || key == 4 || key == 22 || key == 7
        || key == 29 || key == 27 || key == 82 || key == 81 || key == 80 || key == 79);
  }

  /**
   * The first back action only clears the selection and its preview and reports it as handled;
   * with no target it falls through to the caller's default.
   */
  boolean retour(EcranMenu s) {
    if (cible != null) { cible = null; apercu = null; return true; }
    return false;
  }

  @Override void quitter(EcranMenu s) {
    super.quitter(s);
  }

  /**
   * Returns no height because plein() makes the menu call dessinerPlein instead.
   */
  @Override float corps(EcranMenu s, GuiGraphicsExtractor g, float x, float y, float largeur, float h) {
    return 0; // la carte est dessinée par dessinerPlein (plein())
  }

  /** Zones de glisser de la vue 3D seules, sans épingles cliquables. */
  void zonesSeules(EcranMenu s) {
    if (!VueMenu.carte()) return;
    zonesCarte(s, null);
  }

  /** Zones de glisser + clic pour se repérer sur la vue 3D. Avec [epingles],
      un clic sans glisser consulte l'épingle la plus proche du curseur (à
      l'écran) ou, à défaut, la zone sous le clic. */
  private void zonesCarte(EcranMenu s, List<Epingle> epingles) {
    // Pointer values are in menu units and are multiplied by s.k before reaching CarteVue, the
    // inverse of the division by k applied to every projected point.
    Minecraft mc = s.mc();
    s.nomZone = "carte";
    // Molette = zoom, glisser = pan, clic sans glisser = repère. On compte la
    // distance parcourue : en dessous d'un petit seuil, c'est un clic.
    s.zone(0, 0, s.vw, s.vh, null, new EcranMenu.Glisse() {
      @Override public void glisser(float x, float y, float dx, float dy) {
        glisseTotal += Math.abs(dx) + Math.abs(dy);
        // Sends the previous pointer position (current minus delta) and the current one, both in
        // scaled screen units.
        CarteVue.glisser(mc, (x - dx) * s.k, (y - dy) * s.k, x * s.k, y * s.k);
      }
      @Override public void lacher() {
        // The 3-unit threshold is the total path length of the drag, not the net displacement, so
        // a jittery press can still count as a pan.
        if (glisseTotal < 3 && epingles != null) choisirA(s, epingles);
        glisseTotal = 0;
      }
    }, d -> CarteVue.zoomer(mc, s.mx * s.k, s.my * s.k, d));
    // Right-drag rotates the view; dessinerPlein clears this handler at the start of every frame,
    // so it only exists while the 3D zones are being registered again.
    s.glisseDroit = (x, y, dx, dy) -> CarteVue.tourner(dx, dy);
  }

  /** Une épingle projetée à l'écran (coordonnées du menu). */
  private record Epingle(String id, String nom, String type, String icone,
                         double x, double y, double z, float sx, float sy, float prof, boolean ami) {}

  @Override void dessinerPlein(EcranMenu s, GuiGraphicsExtractor g, float o) {
    Minecraft mc = s.mc();
    // Cleared first so the 2D plan, which never sets it, does not keep the 3D rotation handler.
    s.glisseDroit = null;
    Donnees.Carte c = MenuHub.D.carte;
    // Hors vue 3D de la ville : plan classique.
    if (!VueMenu.carte()) { plan2D(s, g, o); return; }
    float k = s.k;
    // The view distance drives the zone name fades and the limit below which pin labels are shown.
    float dist = CarteVue.vDist;

    // Tracé d'APERÇU vers la cible, sans guidage : réessayé toutes les 15
    // images tant qu'il manque, et au plus 600 images.
    if (cible != null && apercu == null && !Gps.actif && ++essaisApercu % 15 == 0 && essaisApercu < 600)
      apercu = calculerApercu(mc, cible);

    // The clip begins 16 units above hautCarte and covers the rest of the screen, so pins are cut
    // along the top bar.
    g.enableScissor(0, Math.round(s.hautCarte - 16), Math.round(s.vw), Math.round(s.vh));

    List<Epingle> epingles = new ArrayList<>();
    if (c != null) {
      for (Donnees.Point p : c.points) {
        if (!garde(p.type())) continue;
        // The anchor is raised 0.2 above the point. A projection with a negative third element is
        // skipped, as for every projection in this class. The fourth element is kept as depth for
        // sorting, and screen x/y are divided by k to get menu units.
        float[] pr = Gps.projeter(mc, p.x(), p.y() + 0.2, p.z());
        if (pr == null || pr[2] < 0) continue;
        epingles.add(new Epingle(p.id(), p.nom(), p.type(), p.icone(), p.x(), p.y(), p.z(),
            pr[0] / k, pr[1] / k, pr[3], false));
      }
    }
    // Les zones aussi, comme des épingles — jamais un quartier.
    if (c != null) for (Donnees.Zone z : c.zones) {
      // Zone pins use their anchor (ax, ay, az), and their ids get a "zone:" prefix so they never
      // collide with point ids; volet strips the same prefix to find the image.
      if (!garde(z.type()) || z.type().equals("quartier")) continue;
      float[] pr = Gps.projeter(mc, z.ax(), z.ay() + 0.2, z.az());
      if (pr != null && pr[2] >= 0)
        epingles.add(new Epingle("zone:" + z.id(), z.nom(), z.type(), z.icone(), z.ax(), z.ay(), z.az(),
            pr[0] / k, pr[1] / k, pr[3], false));
    }
    // Du plus loin au plus proche : les proches recouvrent les lointaines.
    epingles.sort(Comparator.comparingDouble((Epingle e) -> -e.prof));
    // Registered after the list is built so that a click resolves against exactly the pins drawn
    // this frame.
    zonesCarte(s, epingles);   // glisser + clic pour repérer

    // Noms des zones, visibles selon la distance de vue.
    if (c != null) for (Donnees.Zone z : c.zones) {
      // Midpoint of the inclusive bounds: x1=0, x2=9 gives 5.0, the true centre of ten blocks.
      float cxm = (z.x1() + z.x2() + 1) / 2f, czm = (z.z1() + z.z2() + 1) / 2f;
      float[] pr = Gps.projeter(mc, cxm, c.y + 0.1, czm);
      if (pr == null || pr[2] < 0) continue;
      // The first factor fades a name out once the view distance passes 3.2× the zone's longer
      // side; the second fades it in between distances 18 and 38. For a 20-block side at distance
      // 40, the raw factors are (64−40)/40 = 0.6 and (40−18)/20 = 1.1 before Theme.borne.
      float op = Theme.borne((Math.max(z.x2() - z.x1(), z.z2() - z.z1()) * 3.2f - dist) / 40f)
          * Theme.borne((dist - 18f) / 20f);   // invisibles aussi en gros plan
      boolean vise = cible != null && cible.nom().equals(z.nom());
      if (vise) contourZone(mc, g, z, k, Theme.alpha(couleurType(z.type()), o)); // la zone sous ta cible
      // The targeted zone's name stays drawn, at full alpha, even where the fade would hide it.
      if (op <= 0.02f && !vise) continue;   // ...et son nom, même en gros plan
      float taille = z.type().equals("quartier") ? 0.78f : 0.64f;   // les quartiers en plus gros
      String nomZ = z.nom();
      float wz = Theme.largeurCapitales(nomZ, taille);
      // The dark copy is drawn 0.6 units right and down of the coloured one, which gives a drop
      // shadow.
      float xz = pr[0] / k - wz / 2 + 0.6f, yz = pr[1] / k - 3.4f;
      Theme.capitales(g, nomZ, xz, yz, Theme.alpha(0xFF000000, 0.55f * op * o), taille);
      Theme.capitales(g, nomZ, xz - 0.6f, yz - 0.6f, Theme.alpha(Theme.melange(couleurType(z.type()), 0xFFFFFFFF, 0.55f), Math.max(op, vise ? 1f : 0f) * o), taille);
    }

    // Itinéraire : le tracé du guidage s'il est actif, sinon l'APERÇU.
    Chemin.Trace tr = Gps.actif && Gps.trace != null ? Gps.trace : apercu;
    // Progress along the route (Gps.progVu) is applied only to the guidance trace, so the preview
    // is drawn from its start. The colour depends on whether the guidance is following a friend.
    if (tr != null) itineraire(mc, g, tr, Gps.actif && Gps.trace == tr ? Gps.progVu : 0f, k, o,
        Gps.actif && Gps.ami != null ? Theme.CYAN : Theme.OR);

    // Toi : pastille au sol et étiquette au-dessus de la tête.
    LocalPlayer pl = mc.player;
    // Interpolates between the previous tick position (xo…) and the current one with the partial
    // tick, so the marker glides between ticks; at pt = 0.5 it sits at the midpoint.
    float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    double px = pl.xo + (pl.getX() - pl.xo) * pt, py = pl.yo + (pl.getY() - pl.yo) * pt, pz = pl.zo + (pl.getZ() - pl.zo) * pt;
    float[] me = Gps.projeter(mc, px, py + 0.05, pz);
    if (me != null && me[2] > 0) {
      float mx2 = me[0] / k, my2 = me[1] / k;
      // ph runs from 0 to 1 every 1.6 s; the ring's radius grows from 5 to 14 while its alpha
      // falls from 0.9 to 0.
      float ph = (System.currentTimeMillis() % 1600) / 1600f;          // radar qui se répète
      Formes.anneau(g, mx2, my2, 5 + 9 * ph, 1.2f, Theme.alpha(Theme.CYAN, (1 - ph) * 0.9f * o));
      Formes.disque(g, mx2, my2, 5.2f, Theme.alpha(0xFFFFFFFF, o));
      Formes.disque(g, mx2, my2, 3.8f, Theme.alpha(Theme.CYAN, o));
      float[] tete = Gps.projeter(mc, px, py + 2.3, pz);
      if (tete != null && tete[2] > 0) etiquette(g, Theme.tr("carte.toi"), tete[0] / k, tete[1] / k - 6, Theme.CYAN, o);
    }

    // Tes amis présents ici.
    for (Donnees.Ami a : MenuHub.D.amis) {
      // Only friends flagged as present are drawn; the others have no position to show here.
      if (!a.ici()) continue;
      float[] pr = Gps.projeter(mc, a.x(), a.y() + 0.1, a.z());
      if (pr == null || pr[2] < 0) continue;
      float mx2 = pr[0] / k, my2 = pr[1] / k;
      Formes.disque(g, mx2, my2, 4.6f, Theme.alpha(0xFFFFFFFF, o));
      Formes.disque(g, mx2, my2, 3.4f, Theme.alpha(Theme.CYAN, o));
      etiquette(g, a.nom(), mx2, my2 - 14, Theme.CYAN, o);
    }

    // Épingles. Le libellé s'affiche au survol ou pour la cible ; sinon, en
    // vue rapprochée, seulement s'il ne chevauche pas un autre libellé.
    Epingle survol = null;
    List<float[]> libelles = new ArrayList<>();     // rectangles des libellés déjà posés
    // The hit box is 18 wide and 30 tall above the pin's foot. The loop keeps the last match,
    // which is the nearest pin because of the sort.
    for (Epingle p : epingles) if (s.survol(p.sx - 9, p.sy - 30, 18, 30)) survol = p;
    for (Epingle p : epingles) {
      boolean vise = cible != null && cible.nom().equals(p.nom);
      boolean sur = p == survol;
      // Les épingles sous le volet des lieux sont masquées (sauf la cible).
      if (!vise && p.sx < voletDroite + 6 && p.sy > s.hautCarte - 4) continue;
      epingle(g, p, vise, sur, o);
      // When Essai.ZONES is set, each drawn pin's hit box is also recorded in s.nommees under a
      // "lieu:" key.
      if (Essai.ZONES) s.nommees.add(new Object[] {"lieu:" + p.id, p.sx - 9, p.sy - 30, 18f, 30f});
      float tw = Theme.largeur(p.nom, 0.72f) + 14;
      float lx = p.sx + 11, ly = p.sy - 26;
      boolean libre = true;
      // This is an axis-aligned rectangle overlap test against labels already placed. Since pins
      // go from far to near, a farther pin's label claims its space first.
      for (float[] r : libelles)
        if (lx < r[0] + r[2] && lx + tw > r[0] && ly < r[1] + r[3] && ly + 14 > r[1]) libre = false;
      // Hovered and targeted labels are always drawn, even if they overlap others. The rest need a
      // view distance under 110 and free space.
      if (!(sur || vise || (dist < 110 && libre))) continue;
      Theme.pilule(g, lx, ly, tw, 14, Theme.alpha(0xFF0B0F15, 0.9f * o), Theme.alpha(vise ? Theme.OR : Theme.BORD, o));
      Theme.texte(g, p.nom, lx + 7, ly + 3.8f, Theme.alpha(Theme.IVOIRE, o), 0.72f);
      libelles.add(new float[] {lx, ly, tw, 14});
    }

    // The clip is removed before the panel and the controls, which are drawn above the map without
    // clipping.
    g.disableScissor();
    volet(s, g, o);
    commandes(s, g, o);
  }

  /** Étiquette centrée sous un repère projeté. */
  private void etiquette(GuiGraphicsExtractor g, String texte, float cx, float cy, int teinte, float o) {
    // The pill is the text width plus 12 units of padding and 12 units tall, centred horizontally
    // on cx, with its vertical centre at cy.
    float tw = Theme.largeur(texte, 0.66f) + 12;
    Theme.pilule(g, cx - tw / 2, cy - 6, tw, 12, Theme.alpha(0xFF0B0F15, 0.88f * o), Theme.alpha(teinte, 0.9f * o));
    Theme.texteCentre(g, texte, cx, cy - 3, Theme.alpha(Theme.IVOIRE, o), 0.66f);
  }

  private void epingle(GuiGraphicsExtractor g, Epingle p, boolean vise, boolean sur, float o) {
    int teinte = couleurType(p.type);
    // The targeted pin is scaled up by 1.25 and a hovered pin by 1.12; the scale affects both the
    // stem length and the head radius.
    float z = vise ? 1.25f : sur ? 1.12f : 1f;
    float x = p.sx, y = p.sy;
    // pointe is the head centre: 13·z above the foot plus one radius. At z = 1 that is 21.5 units
    // up, which is roughly where choisirA aims its click test.
    float r = 8.5f * z, pointe = y - 13 * z - r;
    Formes.disque(g, x, y, 2.6f, Theme.alpha(0xFF000000, 0.45f * o));                 // ombre au sol
    Theme.trait(g, x, y, x, pointe + r, 1.6f, Theme.alpha(0xFFFFFFFF, 0.9f * o));     // hampe
    Formes.disque(g, x + 0.6f, pointe + 1.2f, r, Theme.alpha(0xFF000000, 0.35f * o)); // ombre de pastille
    Formes.disque(g, x, pointe, r, Theme.alpha(vise ? Theme.OR : teinte, o));       // pastille
    Formes.anneau(g, x, pointe, r, 1.3f, Theme.alpha(0xFFFFFFFF, o));                 // liseré clair
    Theme.iconeCentre(g, p.icone, x, pointe, r * 1.15f, Theme.alpha(0xFF11141A, o));
  }

  /** Lisère la zone sous la cible : ses quatre côtés à l'altitude de la
      carte. */
  private void contourZone(Minecraft mc, GuiGraphicsExtractor g, Donnees.Zone z, float k, int c) {
    // Only called from dessinerPlein after map data was checked, so the map height read here is
    // available.
    double y = MenuHub.D.carte.y + 0.1;
    // Uses the far edges x2+1 and z2+1, matching the inclusive bounds used by zoneDe.
    double[][] coins = {{z.x1(), z.z1()}, {z.x2() + 1, z.z1()}, {z.x2() + 1, z.z2() + 1}, {z.x1(), z.z2() + 1}};
    float[][] ecran = new float[4][];
    for (int i = 0; i < 4; i++) {
      ecran[i] = Gps.projeter(mc, coins[i][0], y, coins[i][1]);
      // If any corner fails to project, the whole outline is skipped rather than drawing a partial
      // one.
      if (ecran[i] == null || ecran[i][2] < 0) return;     // derrière la caméra : on laisse tomber
    }
    for (int i = 0; i < 4; i++) {
      float[] p0 = ecran[i], p1 = ecran[(i + 1) % 4];
      Theme.trait(g, p0[0] / k, p0[1] / k, p1[0] / k, p1[1] / k, 1.6f, c);
      Formes.disque(g, p0[0] / k, p0[1] / k, 1.6f, c); // points aux angles
    }
  }

  /** Itinéraire [tr] à partir de [t] mètres : pas d'échantillonnage et
      épaisseur selon la distance de vue, chevrons animés vers l'arrivée. */
  private void itineraire(Minecraft mc, GuiGraphicsExtractor g, Chemin.Trace tr, float t,
                          float k, float o, int teinte) {
    List<float[]> ecran = new ArrayList<>();
    // The sample step is the view distance divided by 40, clamped to 0.5–3 m; at distance 80 a
    // point is taken every 2 m.
    float pas = Math.max(0.5f, Math.min(3f, CarteVue.vDist / 40f));
    boolean fin = false;
    // fin is computed before sampling, so the pass that reaches or overshoots the length samples
    // exactly at longueur and then stops. The end point is therefore always included, and a start
    // at or past the end yields one sample.
    for (float d = t; !fin; d += pas) {
      fin = d >= tr.longueur;
      float[] pos = tr.a(Math.min(d, tr.longueur));
      float[] p = Gps.projeter(mc, pos[0], pos[1] + 0.08, pos[2]);
      if (p != null && p[2] > 0) ecran.add(new float[] {p[0] / k, p[1] / k});
    }
    // Liseré sombre, puis le trait coloré par-dessus.
    float ep = Math.max(2.4f, Math.min(5.5f, 260 / Math.max(20, CarteVue.vDist)));
    for (int i = 0; i + 1 < ecran.size(); i++)
      Theme.traitRond(g, ecran.get(i)[0], ecran.get(i)[1], ecran.get(i + 1)[0], ecran.get(i + 1)[1],
          ep + 2.2f, Theme.alpha(0xFF2A1A04, 0.75f * o));
    for (int i = 0; i + 1 < ecran.size(); i++)
      Theme.traitRond(g, ecran.get(i)[0], ecran.get(i)[1], ecran.get(i + 1)[0], ecran.get(i + 1)[1],
          ep, Theme.alpha(teinte, o));
    // Chevrons tous les 8 m, qui avancent vers l'arrivée.
    float cycle = (System.currentTimeMillis() % 1500) / 1500f;
    // Chevrons stop 2 m before the end so the 0.8 m look-ahead sample stays on the route.
    for (float d = t + (0.5f + cycle) * 8; d < tr.longueur - 2; d += 8) {
      float[] q0 = tr.a(d), q1 = tr.a(d + 0.8f);
      float[] s0 = Gps.projeter(mc, q0[0], q0[1] + 0.08, q0[2]);
      float[] s1 = Gps.projeter(mc, q1[0], q1[1] + 0.08, q1[2]);
      if (s0 == null || s1 == null || s0[2] < 0 || s1[2] < 0) continue;
      g.pose().pushMatrix();
      g.pose().translate(s0[0] / k, s0[1] / k);
      // The angle from the chevron's point to a point 0.8 m further on, plus 90°, turns the "cap"
      // icon along the route on screen.
      g.pose().rotate((float) Math.atan2(s1[1] - s0[1], s1[0] - s0[0]) + (float) (Math.PI / 2));
      Theme.iconeCentre(g, "cap", 0, 0, ep * 1.3f, Theme.alpha(0xFFFFFFFF, 0.9f * o));
      g.pose().popMatrix();
    }
  }

  /** Volet gauche des lieux : filtres, liste et fiche du lieu choisi. */
  private void volet(EcranMenu s, GuiGraphicsExtractor g, float o) {
    Minecraft mc = s.mc();
    Donnees.Carte c = MenuHub.D.carte;
    // The panel sits 18 units inside the zone's left edge, and its width is 38% of the zone,
    // capped at 250.
    float gx = s.zoneG + 18, gy = s.hautCarte, gw = Math.min(250, s.zoneW * 0.38f), gh = s.basCarte - gy;
    voletDroite = gx + gw;
    // When a target exists, 96 units at the bottom go to the card, plus an 8-unit gap above it.
    float fiche = cible != null ? 96 : 0;   // réserve basse pour la fiche du lieu choisi
    float vh = gh - fiche - (fiche > 0 ? 8 : 0);   // hauteur du volet au-dessus de la fiche
    Theme.verre(g, gx, gy, gw, vh, 10, o);
    // The panel's bounds span the full height, card included.
    x = gx; y = gy; w = gw; h = gh;
    // A wheel step moves 22 units. Scrolling is clamped between 0 and listeH − (vh − 74), where
    // listeH is last frame's content height: with listeH 300 and vh 200 the offset stops at 174.
    s.nomZone = "volet"; s.zone(gx, gy, gw, vh, null, null, d -> listeDefile = Math.max(0, Math.min(Math.max(0, listeH - (vh - 74)), listeDefile - d * 22)));
    Theme.texte(g, titre(), gx + 16, gy + 13, Theme.alpha(Theme.IVOIRE, o), 1.3f);
    Theme.texte(g, Theme.ajuster(note(s), gw - 30, 0.66f), gx + 16, gy + 35, Theme.alpha(Theme.ATTENUE, o), 0.66f);
    if (c == null) {
      s.texteLibre(g, gx + 16, gy + 52, gw - 32, MenuHub.serveur ? Theme.tr("carte.attente") : Theme.tr("carte.sansServeur"), MenuHub.serveur ? Theme.ATTENUE : Theme.OR, 0.7f, o);
      return;
    }

    // Filtres (tout / jeu / boutiques / lieux).
    String[] fv = {"tout", "jeu", "boutique", "lieu"};
    String[] fl = new String[fv.length]; int fi = 0;
    // If filtre matches none of the values, the first segment is shown as selected.
    for (int i = 0; i < fv.length; i++) { fl[i] = Theme.tr("carte.filtre." + fv[i]); if (fv[i].equals(filtre)) fi = i; }
    float y0 = gy + 48;
    float fh = s.segments(g, gx + 12, y0, gw - 24, fl, fi, o, i -> { filtre = fv[i]; listeDefile = 0; });
    float ly = y0 + fh + 8;

    // Liste des lieux filtrés en GRILLE de 2 colonnes.
    float zh = gy + vh - ly - 6;                  // hauteur visible de la liste
    listeDefileVu = Theme.vers(listeDefileVu, listeDefile, s.dt, 0.06f);
    g.enableScissor(Math.round(gx + 2), Math.round(ly), Math.round(gx + gw - 2), Math.round(ly + zh));
    float y = ly - listeDefileVu;
    // Les zones aux côtés des points, sauf les quartiers.
    List<Object[]> lieux = new ArrayList<>();
    for (Donnees.Point p : c.points) if (garde(p.type()))
      lieux.add(new Object[] {p.id(), p.nom(), p.type(), p.icone(), p.x(), p.y(), p.z()});
    for (Donnees.Zone z : c.zones) if (garde(z.type()) && !z.type().equals("quartier"))
      lieux.add(new Object[] {"zone:" + z.id(), z.nom(), z.type(), z.icone(), z.ax(), z.ay(), z.az()});
    double ox = mc.player.getX(), oz = mc.player.getZ();
    // Le plus proche AVANT le plus éloigné.
    lieux.sort(Comparator.comparingDouble((Object[] a) -> Math.hypot((double) a[4] - ox, (double) a[6] - oz)));
    float y0Liste = y;   // avant les lignes, pour borner la hauteur du contenu
    // Two columns with a 6-unit gap and a 3:2 tile ratio; gw = 250 gives tiles 110 wide and about
    // 73.3 tall.
    float gap = 6, cw = (gw - 24 - gap) / 2, ch = cw / 1.5f;   // 2 colonnes
    for (int i = 0; i < lieux.size(); i++) {
      Object[] p = lieux.get(i);
      String nm = (String) p[1], type = (String) p[2];
      double dist = Math.hypot((double) p[4] - ox, (double) p[6] - oz);
      // Even indexes go to the left column and odd ones to the right; i/2 is the row.
      float x = gx + 12 + (i % 2) * (cw + gap), rowy = y + (i / 2) * (ch + gap);
      boolean vise = cible != null && cible.nom().equals(nm);
      // Tiles fully outside the clipped area are not drawn and get no hit zone, but they still
      // count toward listeH.
      if (rowy + ch <= ly || rowy >= ly + zh) continue;     // hors de la zone visible
      // Hover is limited to the visible part of the tile and to the list area, so a partly
      // scrolled-out tile does not react to the header above it.
      boolean sur = s.mx >= x && s.mx < x + cw && s.my >= Math.max(rowy, ly) && s.my < Math.min(rowy + ch, ly + zh)
          && s.dedans(gx, ly, gw, zh);
      int teinte = couleurType(type);
      // Image du lieu si disponible, un peu assombrie hors survol ; sinon
      // tuile sombre + icône.
      String idImg = ((String) p[0]).startsWith("zone:") ? ((String) p[0]).substring(5) : (String) p[0];
      // This builds an ARGB tint: the alpha comes from o and the grey level is 245 when
      // highlighted, 209 otherwise, which dims the picture. When imageDans returns false, a dark
      // tile with the icon is drawn instead.
      int gris = Math.round(255 * (sur || vise ? 0.96f : 0.82f));
      if (!Formes.imageDans(g, "lieux/" + idImg, x, rowy, cw, ch,
          (Math.round(255 * o) << 24) | (gris << 16) | (gris << 8) | gris)) {
        Formes.rect(g, x, rowy, cw, ch, 6, Theme.alpha(Theme.ARDOISE, o));   // tuile de repli bien sombre
        Formes.rect(g, x, rowy + ch * 0.6f, cw, ch * 0.4f, 6, Theme.alpha(Theme.NUIT, 0.5f * o));   // voile vers le bas
        Theme.iconeCentre(g, (String) p[3], x + cw / 2, rowy + ch * 0.34f, 13, Theme.alpha(teinte, o));
      }
      Formes.contour(g, x, rowy, cw, ch, 6, vise ? 1.1f : 0.75f, Theme.alpha(vise ? Theme.OR : (sur ? teinte : Theme.BORD), o));   // cadre qui s'éclaire au survol
      Theme.texte(g, Theme.ajuster(nm, cw - 12, 0.7f), x + 6, rowy + ch - 17, Theme.alpha(Theme.IVOIRE, o), 0.7f);
      Formes.disque(g, x + 8.5f, rowy + ch - 5.6f, 1.8f, Theme.alpha(teinte, o));   // pastille de catégorie
      Theme.texte(g, Theme.ajuster(Theme.tr("carte.type." + type), cw - 50, 0.54f), x + 13, rowy + ch - 8, Theme.alpha(Theme.ATTENUE, o), 0.54f);
      String dtx = Gps.metres(dist); float dw = Theme.largeur(dtx, 0.56f) + 8;  // pastille de distance sur l'image
      Formes.rect(g, x + cw - dw - 4, rowy + 4, dw, 9, 4.5f, Theme.alpha(Theme.NUIT, 0.72f * o));
      Theme.texte(g, dtx, x + cw - dw, rowy + 6.2f, Theme.alpha(Theme.IVOIRE, o), 0.56f);
      // The click zone is clipped to the visible slice of the tile. Choosing from the list passes
      // viser = true, which also moves the 3D camera to the place.
      s.nomZone = "liste:" + p[0]; s.zone(x, Math.max(rowy, ly), cw, Math.min(rowy + ch, ly + zh) - Math.max(rowy, ly), () -> choisir(s, new Cible((String) p[1], (String) p[2], (String) p[3], (double) p[4], (double) p[5], (double) p[6], null), true), null, null);
    }
    // (n+1)/2 rounds the row count up: 5 places give 3 rows, each ch + gap tall.
    listeH = y - y0Liste + ((lieux.size() + 1) / 2) * (ch + gap);      // contenu total (2 colonnes)
    g.disableScissor();

    // Fiche du lieu choisi (en bas du volet).
    if (cible != null) fiche(s, g, gx, gy + vh + 8, gw, fiche, o);
  }

  /** Fiche du lieu visé en bas du volet : nom, type, distance et temps à
      pied, bouton pour suivre ou arrêter le suivi. */
  private void fiche(EcranMenu s, GuiGraphicsExtractor g, float x, float y, float w, float h, float o) {
    Minecraft mc = s.mc();
    Theme.verre(g, x, y, w, h, 10, o);
    s.zone(x, y, w, h, null, null, null);
    int teinte = couleurType(cible.type);
    // The image is looked up by the target's name through idLieu; when no id or image is found, a
    // coloured disc with the icon is drawn instead.
    String idc = idLieu(cible.nom);
    if (idc == null || !Formes.imageDans(g, "lieux/" + idc, x + 10, y + 9, 48, 32, Theme.alpha(0xFFFFFFFF, o))) {
      Formes.disque(g, x + 24, y + 22, 13, Theme.alpha(teinte, o));
      Theme.iconeCentre(g, cible.icone, x + 24, y + 22, 15, Theme.alpha(0xFF11141A, o));
    }
    Theme.texte(g, Theme.ajuster(cible.nom, w - 76, 1f), x + 66, y + 12, Theme.alpha(Theme.IVOIRE, o), 1f);
    // Distance du PARCOURS calculé s'il existe ; à défaut, à vol d'oiseau.
    double dist = apercu != null ? apercu.longueur : Math.hypot(cible.x - mc.player.getX(), cible.z - mc.player.getZ());
    // Walking time assumes 4.3 m/s, rounded to whole minutes with a floor of 1: 500 m gives
    // 500/4.3 ≈ 116 s, about 1.94, so 2 min.
    Theme.texte(g, Theme.ajuster(Theme.tr("carte.type." + cible.type) + " · " + Gps.metres(dist)
        + " · " + Theme.tr("gps.minutes", Math.max(1, Math.round(dist / 4.3 / 60))), w - 76, 0.66f), x + 66, y + 25, Theme.alpha(Theme.ATTENUE, o), 0.66f);
    Theme.texte(g, Theme.tr("carte.aPied"), x + 12, y + 48, Theme.alpha(Theme.DISCRET, o), 0.6f);

    // The button acts as a toggle. If guidance already follows this x/z it stops it; otherwise it
    // starts guidance to the target and closes the menu.
    boolean suit = Gps.suit(cible.x, cible.z);
    float bby = y + h - 30;
    if (suit) s.bouton(g, x + 14, bby, w - 28, "croix", Theme.tr("carte.arreter"), 1, o, () -> Gps.arreter(true));
    else s.bouton(g, x + 14, bby, w - 28, "suivre", Theme.tr("carte.yAller"), 0, o, () -> { Gps.suivre(cible.nom, cible.x, cible.y, cible.z, null); s.fermer(); });
  }

  /** Boussole (vers le nord), bascule 2D/3D, zoom et recentrage. */
  private void commandes(EcranMenu s, GuiGraphicsExtractor g, float o) {
    Minecraft mc = s.mc();
    // The controls are stacked in one column near the right edge of the zone, starting just below
    // the top of the map area.
    float r = 13, cx = s.zoneG + s.zoneW - 18 - r, cy = s.hautCarte + r + 4;
    float dr = 2 * r;
    rond(g, cx, cy, r, s.survol(cx - r, cy - r, dr, dr), o);
    g.pose().pushMatrix();
    g.pose().translate(cx, cy);
    // The needle is turned by 180° minus the view heading, so it keeps pointing north as the
    // camera rotates.
    g.pose().rotate((float) Math.toRadians(180 - CarteVue.vCap));
    Theme.iconeCentre(g, "cap", 0, -3, 10, Theme.alpha(Theme.MAGENTA, o));
    g.pose().popMatrix();
    Theme.texteCentre(g, "N", cx, cy + 3.5f, Theme.alpha(Theme.IVOIRE, o), 0.55f);
    s.nomZone = "boussole";
    s.zone(cx - r, cy - r, dr, dr, () -> { CarteVue.nord(); MenuHub.bip(mc, 1.5f); }, null, null);

    float cy2d = cy + (dr + 8);     // bouton Vue : bascule 3D ↔ 2D
    // The label is decided only by CarteVue.cInc being above 80; the click calls
    // CarteVue.basculer2D.
    boolean deDessus = CarteVue.cInc > 80;
    rond(g, cx, cy2d, r, s.survol(cx - r, cy2d - r, dr, dr), o);
    Theme.texteCentre(g, deDessus ? "3D" : "2D", cx, cy2d - 3.4f, Theme.alpha(Theme.IVOIRE, o), 0.8f);
    s.nomZone = "2d3d";
    s.zone(cx - r, cy2d - r, dr, dr, () -> { CarteVue.basculer2D(); MenuHub.bip(mc, 1.5f); }, null, null);

    // Zoom + et - se partagent un galet vertical.
    float cy3 = cy2d + (dr + 8), bh = 2 * r * 2;
    Formes.rect(g, cx - r, cy3 - r, dr, bh, r, Theme.alpha(Theme.ARDOISE, 0.9f * o));
    Formes.contour(g, cx - r, cy3 - r, dr, bh, r, 0.75f, Theme.alpha(Theme.BORD, o));
    boolean surP = s.survol(cx - r, cy3 - r, dr, dr), surM = s.survol(cx - r, cy3 + r, dr, dr);
    Theme.iconeCentre(g, "ajouter", cx, cy3, 11, Theme.alpha(surP ? 0xFFFFFFFF : Theme.IVOIRE, o));
    Formes.plein(g, cx - r + 6, cy3 + r - 0.3f, dr - 12, 0.6f, Theme.alpha(Theme.BORD, o));   // filet central
    Theme.iconeCentre(g, "moins", cx, cy3 + 2 * r, 11, Theme.alpha(surM ? 0xFFFFFFFF : Theme.IVOIRE, o));
    s.nomZone = "zoom+";
    // The buttons zoom by ±1.5 about the scaled screen centre, while the keyboard uses ±1.
    s.zone(cx - r, cy3 - r, dr, dr, () -> CarteVue.zoomer(mc, mc.getWindow().getGuiScaledWidth() / 2f, mc.getWindow().getGuiScaledHeight() / 2f, 1.5f), null, null);
    s.nomZone = "zoom-";
    s.zone(cx - r, cy3 + r, dr, dr, () -> CarteVue.zoomer(mc, mc.getWindow().getGuiScaledWidth() / 2f, mc.getWindow().getGuiScaledHeight() / 2f, -1.5f), null, null);

    float cyMoi = cy3 + (bh + 8);       // te centrer : ramène la vue sur le joueur
    rond(g, cx, cyMoi, r, s.survol(cx - r, cyMoi - r, dr, dr), o);
    Theme.iconeCentre(g, "centrer", cx, cyMoi, 13, Theme.alpha(Theme.CYAN, o));
    s.nomZone = "moi";
    // Centres on the player's current position without moving farther out: the distance becomes
    // the smaller of the current one and 60.
    s.zone(cx - r, cyMoi - r, dr, dr, () -> { CarteVue.viser(mc.player.getX(), mc.player.getZ(), Math.min(CarteVue.cDist, 60)); MenuHub.bip(mc, 1.5f); }, null, null);
  }

  /** Bouton rond (boussole, vue, te-centrer) : ombre, disque et anneau
      plus clair au survol. */
  private void rond(GuiGraphicsExtractor g, float cx, float cy, float r, boolean sur, float o) {
    Formes.disque(g, cx + 0.6f, cy + 1.4f, r, Theme.alpha(0xFF000000, 0.3f * o));
    Formes.disque(g, cx, cy, r, Theme.alpha(sur ? Theme.ARDOISE : Theme.ARDOISE, 0.92f * o));
    Formes.anneau(g, cx, cy, r, 0.8f, Theme.alpha(sur ? 0x88FFFFFF : Theme.BORD, o));
  }

  /** Sélectionne une cible et calcule aussitôt l'aperçu du tracé. */
  private void choisir(EcranMenu s, Cible c, boolean viser) {
    // The target is replaced before the route is computed, so the card and highlights follow the
    // new choice even if no route is found.
    cible = c;
    MenuHub.bip(s.mc(), 1.5f);
    // Only list and id choices move the camera, with a distance of at most 70. Clicks on the map
    // pass false, so the view the user is already looking at stays put.
    if (viser && VueMenu.carte()) CarteVue.viser(c.x, c.z, Math.min(CarteVue.cDist, 70));
    Minecraft mc = s.mc();
    essaisApercu = 0;   // repart pour de nouveaux essais d'aperçu
    // Computed synchronously on the click; a null result is retried later by dessinerPlein while
    // the retry window is open.
    apercu = calculerApercu(mc, c);
  }

  /** Aperçu seul (sans guidage). Null si aucun chemin ou en cas d'erreur. */
  private static Chemin.Trace calculerApercu(Minecraft mc, Cible c) {
    // Any RuntimeException from the route search is logged and turned into a null preview, so a
    // failing search never breaks drawing. A search that finds nothing also gives null.
    try {
      Chemin.Trace t = Chemin.calculer(mc, mc.player.getX(), mc.player.getY(), mc.player.getZ(),
          c.x, c.y, c.z);
      if (t != null) MenuHub.LOG.info("[sollevia-menu] apercu : {} m, {} virages", Math.round(t.longueur), t.coins.size());
      return t;
    } catch (RuntimeException e) {
      MenuHub.LOG.warn("[sollevia-menu] apercu : {}", e.toString());
      return null;
    }
  }

  /** Clic sans glisser : l'épingle la plus proche du curseur (à portée), sinon
      la zone sous le clic ; dans le vide, la sélection est effacée. */
  private void choisirA(EcranMenu s, List<Epingle> epingles) {
    Minecraft mc = s.mc();
    // Only pins within 14 menu units of the pointer count; the nearest one wins.
    Epingle proche = null; float best = 14;
    for (Epingle p : epingles) {
      // The test point is 20 units above the foot, close to the pin head's centre.
      float ey = p.sy - 20;       // le clic vise la pastille, au-dessus du pied
      float d = (float) Math.hypot(s.mx - p.sx, s.my - ey);
      if (d < best) { best = d; proche = p; }
    }
    if (proche != null) { choisir(s, new Cible(proche.nom, proche.type, proche.icone, proche.x, proche.y, proche.z, null), false); return; }
    // Turns the pointer into a ground position under the cursor (x, z); zoneDe then finds the
    // smallest zone containing it.
    double[] sol = CarteVue.solSous(mc, s.mx * s.k, s.my * s.k);
    Donnees.Zone z = sol == null ? null : zoneDe(sol[0], sol[1]);
    if (z != null) choisir(s, new Cible(z.nom(), z.type(), z.icone(), z.ax(), z.ay(), z.az(), null), false);
    else { cible = null; apercu = null; }
  }

  /**
   * Unknown types fall to the default branch, so every type string maps to some tint.
   */
  static int couleurType(String t) {
    return switch (t) {
      case "jeu" -> Theme.OR; case "boutique" -> Theme.MAGENTA; case "spectacle" -> Theme.CYAN; default -> Theme.CYAN;
    };
  }

  /** L'id catalogue du lieu nommé (point ou zone), pour tirer son IMAGE — null
      si inconnu (on retombe sur l'icône). */
  static String idLieu(String nom) {
    Donnees.Carte c = MenuHub.D.carte;
    if (c == null || nom == null) return null;
    // Points are searched before zones, and the first match by name wins; a name shared by a point
    // and a zone therefore returns the point's id.
    for (Donnees.Point p : c.points) if (p.nom().equals(nom)) return p.id();
    for (Donnees.Zone z : c.zones) if (z.nom().equals(nom)) return z.id();
    return null;
  }

  /** Choisit un lieu par son id (point ou zone). */
  void choisirLieu(String id) {
    // The id is compared raw against point ids and zone ids, so a zone must be passed without the
    // "zone:" prefix. Because zones are scanned last, a zone match overrides a point with the same
    // id.
    Donnees.Carte c = MenuHub.D.carte;
    if (c == null) return;
    Minecraft mc = Minecraft.getInstance();
    for (Donnees.Point p : c.points) if (p.id().equals(id))
      cible = new Cible(p.nom(), p.type(), p.icone(), p.x(), p.y(), p.z(), null);
    for (Donnees.Zone z : c.zones) if (z.id().equals(id))
      cible = new Cible(z.nom(), z.type(), z.icone(), z.ax(), z.ay(), z.az(), null);
    // The route and camera move happen only while the menu screen is open, since choisir needs the
    // EcranMenu.
    if (cible != null && mc.gui.screen() instanceof EcranMenu s) choisir(s, cible, true);
  }

  Cible cible() { return cible; }

  /**
   * Returns a new list of the points, or an empty one before the map has arrived.
   */
  static List<Donnees.Point> lieux() {
    return MenuHub.D.carte == null ? List.of() : new ArrayList<>(MenuHub.D.carte.points);
  }

  /** La carte PLANE : pan au tirage, zoom à la molette, clic pour choisir
      un point. */
  private void plan2D(EcranMenu s, GuiGraphicsExtractor g, float o) {
    Minecraft mc = s.mc();
    Donnees.Carte c = MenuHub.D.carte;
    // The plan is at most 560 units wide and centred horizontally, filling the height between
    // hautCarte and basCarte.
    float w = Math.min(s.largeurMax(), 560), x = s.vw / 2 - w / 2, y = s.hautCarte;
    float hh = s.basCarte - y;
    Theme.verre(g, x, y, w, hh, 10, o);
    PanneauCarte.this.x = x; PanneauCarte.this.y = y; PanneauCarte.this.w = w; PanneauCarte.this.h = hh;
    if (c == null) {
      s.texteLibre(g, x + 16, y + 16, w - 32, MenuHub.serveur ? Theme.tr("carte.attente") : Theme.tr("carte.sansServeur"),
          MenuHub.serveur ? Theme.ATTENUE : Theme.OR, 0.7f, o);
      return;
    }
    // When a target exists, 28 units at the bottom are kept for its name and the "go" button.
    float rx = x + 10, ry = y + 10, rw = w - 20, rh = hh - 20 - (cible != null ? 28 : 0);
    // Block counts of the inclusive map bounds: x0=0, x1=999 gives 1000.
    int cw = c.x1 - c.x0 + 1, ch = c.z1 - c.z0 + 1;
    // echMin is the largest scale at which the whole map fits: rw = 540 and 1080 blocks gives 0.5,
    // unless the height fits worse.
    echMin = Math.min(rw / cw, rh / ch);
    if (ech < 0 || Float.isNaN(cx2)) { ech = echMin; cx2 = (c.x0 + c.x1) / 2f; cz2 = (c.z0 + c.z1) / 2f; }
    ech = Math.max(echMin, Math.min(8, ech));
    // hx and hz are half the visible width and height in blocks.
    float hx = rw / 2 / ech, hz = rh / 2 / ech;
    // If the map is narrower than the view it stays centred; otherwise the centre is clamped so
    // the view never leaves the map. With ech = 1 and rw = 540, hx = 270, and a map from 0 to 999
    // allows cx2 from 270 to 730.
    cx2 = cw / 2f <= hx ? (c.x0 + c.x1 + 1) / 2f : Math.max(c.x0 + hx, Math.min(c.x1 + 1 - hx, cx2));
    cz2 = ch / 2f <= hz ? (c.z0 + c.z1 + 1) / 2f : Math.max(c.z0 + hz, Math.min(c.z1 + 1 - hz, cz2));
    // ox and oz are chosen so that world x maps to ox + x·ech and world z to oz + z·ech, with
    // cx2/cz2 at the middle of the drawing area.
    float ox = rx + rw / 2 - cx2 * ech, oz = ry + rh / 2 - cz2 * ech;
    g.enableScissor(Math.round(rx), Math.round(ry), Math.round(rx + rw), Math.round(ry + rh));
    if (CarteImage.disponible()) {
      g.pose().pushMatrix();
      // Translates to the map's corner and scales by ech, so the image drawn over cw × ch units
      // with the full texture range lines up with the map's block bounds.
      g.pose().translate(ox + c.x0 * ech, oz + c.z0 * ech);
      g.pose().scale(ech, ech);
      g.blit(CarteImage.ID, 0, 0, cw, ch, 0f, 1f, 0f, 1f);
      g.pose().popMatrix();
    }
    // The guidance route is drawn from its stored points using x ([0]) and z ([2]); at least two
    // points are needed to make a segment.
    if (Gps.actif && Gps.route.size() >= 2) {
      double[] prev = Gps.route.get(0);
      for (int i = 1; i < Gps.route.size(); i++) {
        double[] cur = Gps.route.get(i);
        Theme.trait(g, ox + (float) prev[0] * ech, oz + (float) prev[2] * ech, ox + (float) cur[0] * ech, oz + (float) cur[2] * ech,
            2.2f, Theme.alpha(Theme.OR, 0.95f * o));
        prev = cur;
      }
    }
    // Only points are drawn on the plan; zones appear only in the 3D view.
    for (Donnees.Point p : c.points) {
      if (!garde(p.type())) continue;
      float mx = ox + (float) p.x() * ech, mz = oz + (float) p.z() * ech;
      Formes.disque(g, mx, mz, 5.4f, Theme.alpha(couleurType(p.type()), o));
      Theme.iconeCentre(g, p.icone(), mx, mz, 6.6f, Theme.alpha(0xFF11141A, o));
    }
    Formes.disque(g, ox + (float) mc.player.getX() * ech, oz + (float) mc.player.getZ() * ech, 4.5f, Theme.alpha(Theme.CYAN, o));
    g.disableScissor();

    // The origin of this frame is captured so a release converts the pointer back to world
    // coordinates with the same mapping that was drawn.
    float fox = ox, foz = oz;
    s.nomZone = "carte"; s.zone(rx, ry, rw, rh, null, new EcranMenu.Glisse() {
      // Panning moves the world centre against the drag, converted to blocks by ech; the next
      // frame clamps it to the map.
      @Override public void glisser(float mx, float my, float dx, float dy) { glisseTotal += Math.abs(dx) + Math.abs(dy); cx2 -= dx / ech; cz2 -= dy / ech; }
      @Override public void lacher() {
        if (glisseTotal < 3) {
          float tx = (s.mx - fox) / ech, tz = (s.my - foz) / ech;  // coordonnées du monde
          // The pick radius is 8 screen units converted to blocks, so at ech = 2 a point must lie
          // within 4 blocks of the click.
          Donnees.Point best = null; float bd = 8 / ech;
          for (Donnees.Point p : c.points) { float d = (float) Math.hypot(p.x() - tx, p.z() - tz); if (d < bd) { bd = d; best = p; } }
          if (best != null) choisir(s, new Cible(best.nom(), best.type(), best.icone(), best.x(), best.y(), best.z(), null), false);
        }
        glisseTotal = 0;
      }
    }, d -> ech = Math.max(echMin, Math.min(8, ech * (d > 0 ? 1.2f : 1 / 1.2f))));

    if (cible != null) {   // réserve basse : nom de la cible et bouton pour y aller
      Theme.texte(g, Theme.ajuster(cible.nom, w - 140, 0.9f), x + 14, y + hh - 22, Theme.alpha(Theme.IVOIRE, o), 0.9f);
      // Starts guidance to the target and closes the menu, like the card button in the 3D view.
      s.bouton(g, x + w - 104, y + hh - 26, 92, "suivre", Theme.tr("carte.yAller"), 0, o, () -> {
        Gps.suivre(cible.nom, cible.x, cible.y, cible.z, null); s.fermer();
      });
    }
  }
}
