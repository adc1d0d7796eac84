/*
 * Runs the hub menu screen. Each frame recomputes the layout in menu units, then draws the
 * floating tab bar, the current panel's card, the cards of departing panels and an optional child
 * window. While drawing, it records clickable zones and opaque covers. At the start of the next
 * frame those lists are swapped into zonesVues and cachesVus, so the mouse handlers route against
 * the previous frame's geometry. Tab changes go through choisir, which retires the old panel into
 * partants, builds the new one and switches the mirror and map views. Closing is deferred: fermer
 * stamps fermeture, rendering fades out, and tick closes the screen once the fade window has
 * passed.
 */
package fun.sollevia.frappemod.menuhub;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.Window;

import fun.sollevia.frappemod.FrappeModClient;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Écran du hub : une barre d'onglets flottante en haut (marque, onglets,
 * solde et heure), et en dessous une carte dont le contenu change quand on
 * choisit un onglet. Les panneaux dessinent leur contenu et enregistrent des
 * « zones » à chaque image ; cet écran y route clics, glissés et molette.
 */
final class EcranMenu extends Screen {
    /** Les 7 onglets, dans l'ordre (icône + clé de couleur + clé de nom). */
    static final String[] ONGLETS = {"jeux", "carte", "miroir", "boutique", "amis", "reglages", "aide"};

    static final float R = 0F;

    /**
     * BULLE is the collapsed width and the height of a tab bubble, and Y_BARRE is the vertical
     * centre of the tab bar, both in menu units.
     */
    static final float BULLE = 24f, ECART = 8f, Y_BARRE = 24f;

    /** Échelle du menu par rapport au GUI. */
    float k = 1f;
    /** Taille visible (unités du menu). */
    float vw, vh;
    /** Curseur (unités du menu). */
    float mx = -1, my = -1;
    /** Pixels écran par unité du menu, recalculé à la mise en page. */
    float pxu = 3f;

    /**
     * ouvert is the opening time in milliseconds; entrance animations measure (now - ouvert) /
     * 1000 seconds from it. fermeture stays 0 while the menu is open and is stamped once by
     * fermer; any positive value disables hover and clicks and drives the fade-out.
     */
    final long ouvert = System.currentTimeMillis();
    long fermeture;

    /** Index de l'onglet sélectionné (-1 = aucun). */
    int choisi = -1;
    /** Panneau en place. */
    Panneau panneau;
    /** Panneaux en train de partir (leur carte se replie). */
    private final List<Panneau> partants = new ArrayList<>();

    /** Géométrie de mise en page (unités du menu). */
    float colX, colY0, zoneG, zoneW, hautCarte, basCarte;

    /** Onglet à ouvrir à l'initialisation, consommé une fois. */
    private String demande;

    /** Champ texte partagé : visible seulement quand un panneau le demande
     *  pendant l'image (voir {@link #champVoulu}). */
    EditBox champ;
    /**
     * Reset to false at the start of every drawn frame and set again by champTexte, so a panel
     * that stops drawing its field hides it and drops its focus on the same frame.
     */
    boolean champVoulu;

    /** Position lissée de chaque bulle d'onglet. */
    private final float[] bulleX = new float[ONGLETS.length];
    /** Largeur lissée de chaque bulle (dépliée quand sélectionnée). */
    private final float[] bulleW = new float[ONGLETS.length];
    /** Avancée de survol par onglet (0..1, lissée). */
    private final float[] survolBulle = new float[ONGLETS.length];
    /**
     * nanoTime of the previous frame; 0 means no frame yet, in which case dt falls back to 0.016
     * s.
     */
    private long derniereImage;
    /** Temps écoulé depuis la dernière image (s, borné). */
    float dt = 0.016f;

    // ─── geste zone ───
    interface Glisse {
        /**
         * Receives the pointer's absolute position in menu units plus the movement since the
         * previous drag event; lacher runs on release.
         */
        void glisser(float x, float y, float dx, float dy);

        default void lacher() {}
    }

    /**
     * Hit rectangle in menu units with half-open bounds: a zone at x=10, w=5 contains 10 up to but
     * excluding 15. Any of the three handlers may be null.
     */
    record Zone(float x, float y, float w, float h, Runnable clic, Glisse glisse, Consumer<Float> molette) {
        boolean dans(float px, float py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /**
     * zones fills during the current frame; zonesVues holds the previous frame's copy, which is
     * what the mouse handlers search.
     */
    private final List<Zone> zones = new ArrayList<>();
    private List<Zone> zonesVues = new ArrayList<>();
    /** Rectangles opaques posés pendant l'image : ils bloquent le survol des
     *  zones situées dessous. */
    private final List<float[]> caches = new ArrayList<>();
    /**
     * Covers from the previous frame, kept in registration order because survol depends on that
     * order.
     */
    private List<float[]> cachesVus = new ArrayList<>();
    /** Découpe active (panneau défilant) : les clics doivent aussi être dedans. */
    private float[] coupe;
    /**
     * Drag handler captured from the zone hit on a press; it receives drag events until the button
     * is released.
     */
    private Glisse glisse;
    /** Geste au clic droit proposé par le panneau pendant l'image. */
    Glisse glisseDroit;
    /**
     * glisseDroitTotal sums the horizontal plus vertical distance moved during a button-3 gesture,
     * and droitEnCours marks that gesture as active between press and release.
     */
    private float glisseDroitTotal;
    private boolean droitEnCours;
    /** Nom à poser sur la prochaine zone (sonde d'essai) : consommé par {@link #zone}. */
    String nomZone;
    /** Zones nommées de l'image en cours (sonde « Zones » d'Essai). */
    final List<Object[]> nommees = new ArrayList<>();
    /** Zones nommées de la dernière image. */
    List<Object[]> nommeesVues = List.of();

    /**
     * Last pointer position in menu units, used to turn drag events into deltas.
     */
    private float gx, gy;

    /**
     * demande is a tab id to open in init, or null for the home panel. Filling bulleX with NaN
     * makes the first barreHaut frame place each bubble directly instead of sliding it from 0.
     */
    EcranMenu(String demande) {
        super(Component.literal("Sollevia"));
        this.demande = demande;
        Arrays.fill(bulleX, Float.NaN);
    }

    Minecraft mc() {
        return Minecraft.getInstance();
    }

    @Override
    public void added() {
        // Enters the menu view and sends "ouvert". When MenuHub.serveur is set, it also requests
        // friends and shop data, and requests the map only if none is loaded yet.
        VueMenu.entrer(mc());
        MenuHub.envoyer("ouvert");
        if (MenuHub.serveur) {
            MenuHub.envoyer("amis");
            MenuHub.envoyer("boutique");
            if (MenuHub.D.carte == null) MenuHub.envoyer("carte");
        }
        MenuHub.bip(mc(), 1.8f);
    }

    @Override
    public void removed() {
        // Lets the current panel clean up before leaving the menu view and sending "ferme".
        if (panneau != null) panneau.quitter(this);
        VueMenu.sortir(mc());
        MenuHub.envoyer("ferme");
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the menu.
        return false;
    }

    @Override
    protected void init() {
        // Created at a placeholder position; champTexte moves and resizes it every frame it is
        // requested. The responder strips every character outside letters, digits and underscore,
        // so "ab-c" becomes "abc". The setValue call re-enters the responder, but the cleaned
        // string equals itself, so the recursion stops there.
        champ = new EditBox(font, 0, 0, 100, 12, Component.literal(""));
        champ.setBordered(false);
        champ.setMaxLength(16);
        champ.setResponder(s -> {
            String propre = s.replaceAll("[^A-Za-z0-9_]", "");
            if (!propre.equals(s)) champ.setValue(propre);
        });
        champ.setVisible(false);
        champ.setTextColor(0xFFF6F3EC);
        addRenderableWidget(champ);
        // demande is cleared after use because init can run again, for example on a resize. A
        // second choisir on the already selected tab would toggle back to home, and the else
        // branch keeps an existing panel on re-init.
        if (demande != null) {
            choisir(demande);
            demande = null;
        } else if (panneau == null) {
            panneau = new PanneauAccueil();
        }
    }

    /** L'Échap ferme via le fondu ({@code keyPressed}). */
    @Override
    public boolean shouldCloseOnEsc() {
        // Disabling the default close routes Escape through keyPressed, which calls fermer and
        // fades out instead of closing abruptly.
        return false;
    }

    @Override
    public void tick() {
        Minecraft mc = mc();
        // Leaving the place where the menu applies closes it at once, with no fade.
        if (!MenuHub.ici(mc)) {
            mc.gui.setScreen(null);
            return;
        }
        VueMenu.tick(mc);
        // The panel ticks before its child window.
        if (panneau != null) {
            panneau.tick(this);
            if (panneau.enfant != null) panneau.enfant.tick(this);
        }
        // The close window is 420 ms with the map view and 190 ms otherwise, slightly longer than
        // the 400/180 ms fade used in rendering, so the fade ends before the screen goes away.
        long fenetre = VueMenu.carte() ? 420 : 190;
        if (fermeture > 0 && System.currentTimeMillis() - fermeture > fenetre)
            mc.gui.setScreen(null);
    }

    void fermer() {
        // The guard keeps a second Escape from restarting the fade or beeping twice. On the first
        // call it also switches the mirror view off and sends the map view back.
        if (fermeture == 0) {
            fermeture = System.currentTimeMillis();
            MenuHub.bip(mc(), 1.4f);
            if (VueMenu.miroir()) VueMenu.miroir(mc(), false);
            if (VueMenu.carte()) CarteVue.retour();
        }
    }

    // ─── navigation ───

    void choisir(String id) {
        // Linear search by id. An unknown id does nothing, and a match goes through choisir(int),
        // toggle behaviour included.
        for (int i = 0; i < ONGLETS.length; i++)
            if (ONGLETS[i].equals(id)) choisir(i);
    }

    /** Démonte un panneau qui quitte l'écran ; son rendu continue le temps de sa sortie. */
    private void partir(Panneau part) {
        // The panel is told to quit immediately but stays in partants. The render loop keeps
        // drawing its exit and drops it 170 ms after fermeDepuis.
        if (part == null) return;
        part.quitter(this);
        part.ferme = true;
        part.fermeDepuis = System.currentTimeMillis();
        partants.add(part);
    }

    /** Jeux et Aide ne mènent pas à un panneau. */
    static boolean raccourci(String id) {
        // Lets Tab navigation skip these two entries, since choosing them triggers an action
        // rather than showing a panel.
        return id.equals("jeux") || id.equals("aide");
    }

    void ouvrirGuide() {
        // Falls back to "en" when no language code is set; codes starting with "fr" or "de" pick
        // their own page slug, and everything else gets the English one.
        String langue = mc().options.languageCode == null ? "en" : mc().options.languageCode;
        URI cible = URI.create("https://guide.example/"
                + (langue.startsWith("fr")
                        ? "jouer-avec-le-hub"
                        : (langue.startsWith("de") ? "mit-dem-hub-spielen" : "play-with-the-hub"))
                + "?utm_source=hub_menu&utm_medium=menu_g");
        Blaze3D.openUri(cible);
        MenuHub.annoncer(Theme.tr("info.guide"), Theme.CYAN);
    }

    void choisir(int i) {
        // Games and help act immediately and leave choisi and the current panel untouched.
        if (ONGLETS[i].equals("jeux")) { Panneaux.Jeux.catalogue(this); return; }
        if (ONGLETS[i].equals("aide")) { ouvrirGuide(); return; }
        // Choosing the active tab again returns to the home panel, clears the selection and
        // switches both the mirror and map views off.
        if (i == choisi) {
            partir(panneau);
            panneau = new PanneauAccueil();
            choisi = -1;
            VueMenu.miroir(mc(), false);
            VueMenu.carte(mc(), false);
            MenuHub.bip(mc(), 1.4f);
            return;
        }
        // -1 when moving to a tab at or left of the current one, +1 otherwise or when coming from
        // home; for example, choisi=3 and i=1 gives -1, so the new content starts 8 units to the
        // left.
        sensChangement = (choisi >= 0 && i <= choisi) ? -1 : 1;
        partir(panneau);
        choisi = i;
        // The default branch covers "reglages", the only other remaining id, since "jeux" and
        // "aide" returned earlier.
        panneau = switch (ONGLETS[i]) {
            case "carte" -> new PanneauCarte();
            case "miroir" -> new PanneauMiroir();
            case "boutique" -> new PanneauBoutique();
            case "amis" -> new PanneauAmis();
            default -> new Panneaux.Reglages();
        };
        // The mirror view serves both the mirror and the shop. The map view opens only for the map
        // tab, and only when CarteVue.possible() allows it.
        VueMenu.miroir(mc(), ONGLETS[i].equals("miroir") || ONGLETS[i].equals("boutique"));
        VueMenu.carte(mc(), ONGLETS[i].equals("carte") && CarteVue.possible());
        MenuHub.bip(mc(), 1.6f);
    }

    // ─── mise en page ───

    private void mettreEnPage() {
        // Derives pxu, the screen pixels per menu unit, from the window height divided by 310,
        // with the height floored at 240. It prefers gui*0.95 but keeps it within 0.92 to 1.12 of
        // that ratio. Example: height 1080 and GUI scale 3 give a ratio of 3.484, bounds 3.205 to
        // 3.902, and a preferred 2.85, so pxu = 3.205 and k = 1.068.
        Window fenetre = mc().getWindow();
        float gui = Math.max(1, fenetre.getGuiScale());
        float echelle = Math.max(240, fenetre.getHeight()) / 310f;
        pxu = Math.max(0.92f * echelle, Math.min(1.12f * echelle, gui * 0.95f));
        k = pxu / gui;
        vw = width / k;
        vh = height / k;
        float cible = 16f / 9f;
        // The usable area is capped at 16:9 of the visible height and centred; with vw=1000 and
        // vh=400, zoneW = 711.1 and zoneG = 144.4.
        zoneW = Math.min(vw, vh * cible);
        zoneG = (vw - zoneW) / 2f;
        // Cards occupy the band from 50 units below the top to 26 units above the bottom.
        hautCarte = 50f;
        basCarte = vh - 26f;
    }

    float largeurMax() {
        // Width limit shared by cadre and, at 60%, by child windows.
        return zoneW - 40f;
    }

    // ─── rendu ───

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Pas de fond : le voile est dessiné en 2D dans extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Minecraft mc = mc();
        long maintenant = System.nanoTime();
        // dt is in seconds and capped at 0.1, so a stalled frame cannot make the smoothed values
        // jump.
        dt = derniereImage == 0 ? 0.016f : Math.min(0.1f, (maintenant - derniereImage) / 1e9f);
        derniereImage = maintenant;
        // Layout runs every frame, so window resizes and GUI scale changes apply without a
        // re-init.
        mettreEnPage();
        VueMenu.poser(mc, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));

        // Publishes the previous frame's zones, covers and named zones before clearing them for
        // this frame. Copying matters because the input handlers read the published lists while
        // drawing refills the working ones. coupe, champVoulu and glisseDroit also reset here, so
        // panels must declare them again on every frame.
        zonesVues = new ArrayList<>(zones);
        cachesVus = new ArrayList<>(caches);
        zones.clear();
        caches.clear();
        nommeesVues = new ArrayList<>(nommees);
        nommees.clear();
        coupe = null;
        champVoulu = false;
        glisseDroit = null;
        // Converts the GUI-space mouse position into menu units.
        mx = mouseX / k;
        my = mouseY / k;

        // With the HUD hidden, nothing is drawn and super is skipped. Only a full-screen
        // rotate/zoom zone for the mirror view and the full map's own zones are registered, so
        // those views stay controllable.
        if (mc.gui.hud.isHidden()) {
            champ.setVisible(false);
            if (VueMenu.miroir())
                zone(0, 0, vw, vh, null, PanneauMiroir.ROTATION, PanneauMiroir.ZOOM);
            if (VueMenu.carte() && panneau instanceof PanneauCarte cartePleine) cartePleine.zonesSeules(this);
            return;
        }

        long t = System.currentTimeMillis();
        float dureeF = VueMenu.carte() ? 400 : 180;
        // Overall opacity stays 1 while open. After fermeture it becomes 1 minus Theme.borne of
        // the elapsed fraction; 90 ms into a 180 ms fade, that fraction is 0.5.
        float global = fermeture > 0 ? 1f - Theme.borne((t - fermeture) / dureeF) : 1f;
        // Seconds since opening, used by every staggered entrance animation below.
        float ouv = (t - ouvert) / 1000f;

        // Scaling by k lets everything drawn until the matching pop use menu units.
        g.pose().pushMatrix();
        g.pose().scale(k, k);

        // A full-screen panel draws itself without a card and without the veil.
        boolean plein = panneau != null && panneau.plein();
        // Voile 2D, sauf en miroir ou sous un panneau plein écran.
        if (!VueMenu.miroir() && !plein)
            Formes.plein(g, 0, 0, vw, vh,
                    Theme.alpha(0xFF04060A, 0.34f * global * Theme.sortie(ouv / 0.25f)));
        if (VueMenu.miroir() && panneau instanceof PanneauMiroir miroir)
            miroir.avatar(this, g, global);
        if (VueMenu.miroir() && panneau instanceof PanneauBoutique boutique)
            boutique.vitrine(this, g, global);
        // Un panneau plein écran se dessine directement, sans carte, en fondu d'entrée.
        if (plein) {
            // Fades in over 250 ms from the panel's depuis timestamp.
            float fondu = global * Theme.borne((t - panneau.depuis) / 250f);
            panneau.dessinerPlein(this, g, fondu);
        }

        // The bar is drawn before the cards, so card zones are registered later and win the
        // top-down hit test where they overlap.
        barreHaut(g, ouv, global);

        // Les panneaux partants finissent leur sortie (170 ms), sauf les pleins écrans.
        partants.removeIf(part -> t - part.fermeDepuis > 170);
        for (Panneau part : partants)
            if (!part.plein())
                dessinerCarte(g, part, (t - part.fermeDepuis) / 1000f, true, global);
        if (panneau != null && !plein)
            dessinerCarte(g, panneau, (t - panneau.depuis) / 1000f, false, global);
        // The child window is drawn last, so its zones and its cover sit above everything else.
        if (panneau != null && panneau.enfant != null) {
            Panneau enfant = panneau.enfant;
            dessinerEnfant(g, enfant, (t - enfant.depuis) / 1000f, global);
        }

        annonce(g, global);
        aidesBas(g, global);

        g.pose().popMatrix();

        // The field shows only when requested this frame and while global is above 0.5, so it
        // disappears halfway through the close fade.
        champ.setVisible(champVoulu && global > 0.5f);
        if (!champVoulu && champ.isFocused()) champ.setFocused(false);

        // super renders the widgets, including the EditBox, in GUI pixels outside the scaled
        // matrix; this is why champTexte multiplies by k.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    // ─── barre d'onglets flottante ───

    private void barreHaut(GuiGraphicsExtractor g, float ouv, float global) {
        float cy = Y_BARRE;
        // Delayed by 50 ms and revealed over 300 ms, times the close fade.
        float apparition = Theme.sortie((ouv - 0.05f) / 0.3f) * global;

        // Marque à gauche — logo + nom.
        float xMarque = zoneG + 22f;
        Theme.logo(g, xMarque - 1, cy - 8f, 16f, apparition);
        Theme.texte(g, "Sollevia", xMarque + 19f, cy - 5.2f, Theme.alpha(Theme.IVOIRE, apparition), 1.25f);

        // L'heure, discrète, à droite.
        String heure = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        float xHeure = zoneG + zoneW - 22f;
        Theme.texteDroite(g, heure, xHeure, cy - 5.5f, Theme.alpha(Theme.ATTENUE, apparition), 1.1f);
        // Le solde à gauche de l'heure — lu depuis la boutique (MenuHub.D).
        xHeure -= 14 + Theme.largeur(heure, 1.1f);
        soldePuce(g, xHeure, cy, apparition);

        // Each bubble is BULLE wide, except the selected one, which adds its label width at scale
        // 0.82 plus 8. total includes the 8-unit gaps; with nothing selected, 7*24 + 6*8 = 216, so
        // the row starts at vw/2 - 108.
        int n = ONGLETS.length;
        float gap = 8f;
        float[] debuts = new float[n];
        float[] mondes = new float[n];
        float total = 0;
        for (int i = 0; i < n; i++) {
            mondes[i] = i == choisi ? BULLE + Theme.largeur(Theme.tr("onglet." + ONGLETS[i]), 0.82f) + 8f : BULLE;
            total += mondes[i] + (i > 0 ? gap : 0);
        }
        // cy2 runs across the row and records each bubble's left edge in debuts.
        float cy2 = vw / 2 - total / 2;
        for (int i = 0; i < n; i++) {
            debuts[i] = cy2;
            cy2 += mondes[i] + gap;
        }

        // Le fond de la barre : une pilule qui s'allonge à l'ouverture, avec un filet.
        float debutV = Theme.sortieForte((ouv - 0.02f) / 0.32f) * global;
        // The pill grows from 60% to 100% of total+16 as debutV rises. Its height is BULLE+8 = 32
        // with a radius of 16.
        if (debutV > 0.01f) {
            float longV = (total + 16) * (0.6f + 0.4f * debutV);
            float hV = BULLE + 8f;
            Formes.rect(g, vw / 2 - longV / 2, cy - hV / 2, longV, hV, hV / 2, Theme.alpha(Theme.ARDOISE, 0.96f * debutV));
            Formes.contour(g, vw / 2 - longV / 2, cy - hV / 2, longV, hV, hV / 2, 0.75f, Theme.alpha(Theme.BORD, debutV));
        }

        // Les bulles : elles s'écartent du centre à l'ouverture, décalées du milieu vers les bords.
        final float EXTREME = (n - 1) / 2f;
        int survolee = -1;
        float centreBarre = vw / 2;
        for (int i = 0; i < n; i++) {
            float avance = (ouv - 0.06f - Math.abs(i - EXTREME) * 0.035f) / 0.3f;
            float p = Theme.sortieForte(avance);
            float a = Theme.borne(avance * 2.4f) * global;
            // init des géométries lissées (première image : direct, sans glisser)
            if (Float.isNaN(bulleX[i])) { bulleX[i] = debuts[i]; bulleW[i] = mondes[i]; }
            // Position and width are smoothed toward the layout targets using dt, so a newly
            // widened selection slides its neighbours.
            bulleX[i] = Theme.vers(bulleX[i], debuts[i], dt, 0.07f);
            bulleW[i] = Theme.vers(bulleW[i], mondes[i], dt, 0.07f);
            // A bubble that is still invisible registers no zone and cannot be clicked on that
            // frame.
            if (a <= 0.01f) continue;
            // p interpolates from the bar centre out to the smoothed position, giving the opening
            // spread.
            float ox = centreBarre + (bulleX[i] - centreBarre) * p;
            float bw = bulleW[i];
            float bx = ox, bh = BULLE, by = cy - bh / 2f;
            boolean actif = i == choisi;
            // The hover area is padded by 2 units horizontally and 4 vertically, matching the
            // click zone registered below.
            boolean survol = fermeture == 0 && dedans(bx - 2, by - 4, bw + 4, bh + 8);
            if (survol) {
                survolee = i;
            }
            // Targets 1 for a hovered or active tab and 0 otherwise.
            survolBulle[i] = Theme.vers(survolBulle[i], survol && !actif ? 1f : (actif ? 1f : 0f), dt, 0.06f);
            float sv = survolBulle[i];
            int accent = actif
                    ? Theme.CYAN
                    : Theme.accent(ONGLETS[i]);

            // L'icône se soulève d'un pixel au survol, sauf sur l'onglet actif.
            int couleurIcône = actif ? Theme.CYAN : accent;
            int couleurTexte = actif ? Theme.CYAN : Theme.melange(Theme.ATTENUE, Theme.IVOIRE, sv);
            float lateral = BULLE * 0.62f;
            float gesteY = (survol && !actif) ? -1f * sv : 0f;
            Theme.iconeDuoCentre(g, ONGLETS[i], bx + bh / 2f, cy + gesteY, lateral,
                    Theme.alpha(couleurTexte, a), Theme.alpha(couleurIcône, a),
                    (actif ? 0.7f : 0.35f * sv) * a);

            // Le libellé de l'onglet actif, coupé à la largeur de la bulle.
            if (actif && bw > BULLE + 8) {
                String libellé = Theme.tr("onglet." + ONGLETS[i]);
                g.enableScissor(Math.round(bx), Math.round(by), Math.round(bx + bw), Math.round(by + bh));
                Theme.texte(g, libellé, bx + bh - 1, cy - 3.4f, Theme.alpha(Theme.IVOIRE, a), 0.82f);
                g.disableScissor();
            }

            // Filet sous l'onglet actif.
            if (actif)
                Formes.rect(g, bx + bh / 2f - 5, cy + bh / 2f + 1.5f, 10, 2, 1, Theme.alpha(Theme.CYAN, a));
            // Pastille : nombre de demandes d'amis reçues.
            int nb = ONGLETS[i].equals("amis") ? MenuHub.D.recues.size() : 0;
            if (nb > 0) {
                Formes.disque(g, bx + bh - 4, by + 4, 4.6f, Theme.alpha(Theme.MAGENTA, a));
                Theme.texteCentre(g, nb > 9 ? "9+" : "" + nb, bx + bh - 4, by + 1.4f,
                        Theme.alpha(Theme.NUIT, a), 0.58f);
            }

            // i changes on each pass, so the lambda captures the copy idx.
            int idx = i;
            // nomZone is set just before zone, which tags the zone with it and then clears it.
            nomZone = "bulle:" + ONGLETS[i];
            zone(bx - 2, by - 4, bw + 4, bh + 8, () -> choisir(idx), null, null);
        }

        // Infobulle : le nom et le raccourci, posés sous la bulle survolée.
        if (survolee >= 0 && survolee != choisi) {
            String libellé = Theme.tr("onglet." + ONGLETS[survolee]);
            float wT = Theme.largeur(libellé, 0.78f) + 26, cx3 = bulleX[survolee] + BULLE / 2f, ty = cy + 12 + 9;
            Theme.pilule(g, cx3 - wT / 2, ty, wT, 14, Theme.alpha(Theme.ARDOISE, 0.94f * global), Theme.alpha(Theme.BORD, global));
            Theme.texte(g, libellé, cx3 - wT / 2 + 7, ty + 3.6f, Theme.alpha(Theme.IVOIRE, global), 0.78f);
            Theme.texteDroite(g, "" + (survolee + 1), cx3 + wT / 2 - 7, ty + 4, Theme.alpha(Theme.DISCRET, global), 0.6f);
        }
    }

    /** Puce-solde à gauche de l'heure : icône + solde + monnaie.
    * Cliquable → onglet boutique */
    private float soldePuce(GuiGraphicsExtractor g, float x, float cy, float global) {
        // A null balance shows a dash. x is the right edge, and xT is computed as the left edge
        // from the measured width of icon, amount and currency.
        var B = MenuHub.D.boutique;
        String solde = B.solde == null ? "—" : PanneauBoutique.nombre(B.solde.intValue());
        String unité = B.monnaie();
        float h = 18;
        float wTotal = 19 + Theme.largeur(solde, 0.95f) + 4 + Theme.largeur(unité, 0.66f);
        float xT = x - wTotal, cP = cy - h / 2;
        // Uses survol rather than dedans, so a cover drawn later can block this hover.
        boolean survol = survol(xT - 4, cP, wTotal + 8, h);
        Theme.iconeDuo(g, "eclat", xT, cy - 7, 14, Theme.alpha(Theme.OR, global),
                Theme.alpha(Theme.OR, global), (survol ? 0.7f : 0.35f) * global);
        Theme.texte(g, solde, xT + 19, cy - 3.9f, Theme.alpha(Theme.IVOIRE, global), 0.95f);
        Theme.texte(g, unité, xT + 19 + Theme.largeur(solde, 0.95f) + 4, cy - 2.4f,
                Theme.alpha(survol ? Theme.IVOIRE : Theme.ATTENUE, global), 0.66f);
        // Marque VIP
        if (B.vip) {
            float wv = Theme.largeurCapitales("VIP", 0.62f);
            Theme.capitales(g, "VIP", xT - wv - 10, cy - 2.2f, Theme.alpha(Theme.OR, global), 0.62f);
            xT -= wv + 10;
        }
        nomZone = "solde";
        zone(xT - 4, cP, x - xT + 8, h, () -> choisir("boutique"), null, null);
        return xT - 12; // prochain mur
    }

    // ─── cartes ───

    /**
     * Cadre {x, y, w, h} d'un panneau : largeur bornée à la zone et à sa
     * largeur souhaitée, hauteur au contenu (ou pleine hauteur), posé à gauche
     * si {@link Panneau#aGauche}, centré sinon.
     */
    private float[] cadre(Panneau p) {
        // Width is the smaller of largeurMax and the panel's wish. Height is the card band unless
        // the panel wants full height, otherwise its content plus 50; with a 300-unit band and
        // hContenu 120, the card is 170 tall.
        float w = Math.min(largeurMax(), p.largeur(this));
        float ch = Math.min(basCarte - hautCarte, p.hauteurMax(this));
        float mc = p.pleineHauteur() ? ch : Math.min(ch, p.hContenu + 50);
        float x = p.aGauche() ? zoneG + 22 : vw / 2 - w / 2;
        float y = hautCarte;
        return new float[]{x, y, w, mc};
    }

    /** Sens du dernier changement d'onglet (+1 vers la droite, -1 vers la
     * gauche) : oriente le glissement latéral du contenu. */
    private int sensChangement = 1;

    /**
     * Dessine une carte et son panneau. À l'entrée, la coque se déroule vers
     * le bas puis le contenu apparaît avec un léger glissement latéral ; un
     * panneau qui part rejoue l'apparition à l'envers, plus vite.
     */
    private void dessinerCarte(GuiGraphicsExtractor g, Panneau p, float dep, boolean part, float global) {
        float[] cadre = cadre(p);
        float x = cadre[0], y = cadre[1], w = cadre[2], haut = cadre[3];

        float coque, contenuA;
        // When leaving, inv drops from 1 to 0 over 160 ms. Content uses inv*2-1, so it fades over
        // the first half while the shell is still there; at 40 ms, inv is 0.75 and the content
        // argument is 0.5.
        if (part) {
            float inv = 1f - Theme.borne(dep / 0.16f); // part en ~160 ms
            coque = Theme.sortie(inv);
            contenuA = Theme.borne(inv * 2f - 1f); // avant la coque ⇒ pas de flash
        } else {
            Theme.sortie(dep / 0.12f);
            // When entering, the shell unrolls from 60 ms over 300 ms, and the content starts at
            // 160 ms over 180 ms, after the shell.
            coque = Theme.sortieForte((dep - 0.06f) / 0.30f);
            contenuA = Theme.borne((dep - 0.16f) / 0.18f); // contenu après la coque
        }
        coque *= global;
        contenuA *= global;
        // Returning here skips the geometry update, so p.x to p.h keep their previous values while
        // the card is invisible.
        if (coque <= 0.01f) return;
        // Only entering panels slide. The offset starts at 8 units times sensChangement and eases
        // to 0.
        float dx = part ? 0f : (1f - Theme.sortie((dep - 0.06f) / 0.30f)) * 8f * sensChangement;
        // yb is the bottom edge of the shell unrolled so far.
        float yb = y + haut * coque;

        // Géométrie retenue par le panneau, puis la coque de verre.
        {
            // The stored frame is what dessinerEnfant later uses to place a child next to its
            // parent.
            p.x = x;
            p.y = y;
            p.w = w;
            p.h = haut;
            Theme.verre(g, x, y, w, Math.max(2, yb - y), 10, Math.min(1f, coque * 1.3f));
            // Departing cards add no cover, so they never block hover on the card replacing them.
            if (!part) caches.add(new float[]{x, y, w, yb - y});
        }
        if (contenuA <= 0.02f) return;

        // Le décalage latéral s'applique au contenu seulement.
        g.pose().pushMatrix();
        g.pose().translate(dx, 0);
        enTete(g, p, x, y, w, contenuA);
        // The body starts 42 units below the top, and its height follows the unrolled shell minus
        // 48. It is skipped until more than 4 units are available.
        float corpsY = y + 42;
        float corpsH = Math.min(haut, yb - y) - 48;
        if (corpsH > 4) corps(g, p, x, corpsY, w, corpsH, contenuA);
        g.pose().popMatrix();
    }

    private void enTete(GuiGraphicsExtractor g, Panneau p, float x, float y, float w, float alpha) {
        float xT = x + 16, ligne = y + 20;
        Theme.texte(g, p.titre(), xT, ligne - 6, Theme.alpha(Theme.IVOIRE, alpha), 1.45f);
        String note = p.note(this);
        if (note != null)
            Theme.texteDroite(g, Theme.ajuster(note, w * 0.45f, 0.72f), x + w - 16, ligne - 3,
                    Theme.alpha(Theme.ATTENUE, alpha), 0.72f);
    }

    private void corps(GuiGraphicsExtractor g, Panneau p, float x, float y, float w, float h, float alpha) {
        // maxDef uses hContenu measured on the previous frame, so the clamp lags one frame after
        // the content changes. defileVu then eases toward the clamped defile.
        float maxDef = Math.max(0, p.hContenu - h);
        p.defile = Math.max(0, Math.min(maxDef, p.defile));
        p.defileVu = Theme.vers(p.defileVu, p.defile, dt, 0.06f);
        // Au-delà de la hauteur visible, le contenu défile sous un masque de coupe.
        g.enableScissor(Math.round(x + 2), Math.round(y), Math.round(x + w - 2), Math.round(y + h));
        // The clip is saved and restored so zones and hover tests outside this body use the
        // caller's clip again.
        float[] ancien = coupe;
        coupe = new float[]{x + 2, y, w - 4, h};
        // The scroll zone is registered before the panel's own zones, so those win clicks. Each
        // wheel notch moves 22 units, and positive dy scrolls up: with maxDef 100, defile 90 and
        // dy -1, the result 112 clamps to 100.
        if (maxDef > 0) {
            zone(x, y, w, h, null, null,
                    molette -> p.defile = Math.max(0, Math.min(maxDef, p.defile - molette * 22f)));
        }
        // Remeasures the content from the value p.corps returns, plus 8, with a minimum of 10.
        p.hContenu = Math.max(10, p.corps(this, g, x + 16, y + 2 - p.defileVu, w - 32, alpha) + 8);
        coupe = ancien;
        g.disableScissor();

        if (maxDef > 0) {
            // Thumb length is h²/(h+maxDef), for example 133.3 when h=200 and maxDef=100. Its
            // offset moves in proportion to defileVu/maxDef.
            float ratio = h * h / (h + maxDef);
            Formes.rect(g, x + w - 6, y + (h - ratio) * (p.defileVu / maxDef), 2.2f, ratio, 1.1f,
                    Theme.alpha(Theme.ATTENUE, 0.55f * alpha));
        }
    }

    // ─── panneau enfant (fenêtre au-dessus) ───

    private void dessinerEnfant(GuiGraphicsExtractor g, Panneau enfant, float dep, float global) {
        Panneau parent = panneau;
        // The child is capped at 60% of largeurMax, and its height is its content plus 50, limited
        // to the card band.
        float w = Math.min(largeurMax() * 0.60f, enfant.largeur(this));
        float h = Math.min(basCarte - hautCarte, enfant.hContenu + 50);
        // Posé juste à droite de son parent ; ramené vers la gauche s'il n'y a
        // plus la place. Hauteur alignée sur l'ancre donnée par le parent.
        float x = parent.x + parent.w + 10;
        // If the right side lacks room, the child is pulled left to end 14 units inside the area,
        // but never further left than 30 units past the parent's left edge.
        if (x + w > zoneG + zoneW - 14) x = Math.max(parent.x + 30, zoneG + zoneW - 14 - w);
        // Aligned 24 units above the anchor set by the parent, then clamped to the card band.
        float y = Math.max(hautCarte, Math.min(basCarte - h, parent.enfantAncre - 24));

        // The window grows over 260 ms, and its content fades in from 120 ms over 160 ms.
        float p = Theme.sortieForte(dep / 0.26f) * global;
        float contenuA = Theme.borne((dep - 0.12f) / 0.16f) * global;
        if (p <= 0.01f) return;

        // The window slides from 14 units left to its resting place. The cover uses the unshifted
        // rectangle.
        float gl = (1f - p) * -14f;
        enfant.x = x;
        enfant.y = y;
        enfant.w = w;
        enfant.h = h;
        Theme.verre(g, x + gl, y, w, h, 10, p);
        caches.add(new float[]{x, y, w, h});
        if (contenuA <= 0.02f) return;
        enTete(g, enfant, x + gl, y, w, contenuA);
        corps(g, enfant, x + gl, y + 42, w, h - 48, contenuA);
    }

    // ─── annonce + aides ───

    private void annonce(GuiGraphicsExtractor g, float global) {
        // a[0] is the message and a[1] its tint written as a decimal integer, which parseInt
        // reads. The pill is centred 52 units above the bottom.
        String[] a = MenuHub.annonce();
        if (a == null) return;
        float taille = 0.84f;
        float w = Theme.largeur(a[0], taille) + 30;
        float x = vw / 2 - w / 2, cy = vh - 52;
        int teinte = Integer.parseInt(a[1]);
        Theme.pilule(g, x, cy, w, 18, Theme.alpha(0xFF0B0F15, 0.95f * global), Theme.alpha(teinte, global));
        Formes.disque(g, x + 10, cy + 9, 3, Theme.alpha(teinte, global));
        Theme.texte(g, a[0], x + 18, cy + 5.2f, Theme.alpha(Theme.IVOIRE, global), taille);
    }

    private void aidesBas(GuiGraphicsExtractor g, float global) {
        // A panel's own hints take priority; otherwise the defaults depend on whether the mirror
        // view is on.
        String[][] aides = panneau != null ? panneau.aides(this) : null;
        if (aides == null) {
            if (VueMenu.miroir())
                aides = new String[][]{{Theme.tr("v2.souris"), Theme.tr("v2.tourner")},
                        {Theme.tr("v2.molette"), Theme.tr("v2.distance")},
                        {"F1", Theme.tr("v2.photo")},
                        {MenuHub.nomTouche(), Theme.tr("v2.fermer")}};
            else aides = new String[][]{{MenuHub.nomTouche(), Theme.tr("v2.fermer")},
                    {FrappeModClient.nomToucheCatalogue(), Theme.tr("v2.jeux")}};
        }
        // Each hint advances x by its key width, 5, its label width and a 16-unit gap.
        float x = zoneG + 22, cy = vh - 19, taille = 11.5f, a = 0.92f * global;
        for (String[] t : aides) {
            float wT = Theme.touche(g, t[0], x, cy, taille, a);
            Theme.texte(g, t[1], x + wT + 5, cy + 2.8f, Theme.alpha(Theme.ATTENUE, a), 0.68f);
            x += wT + 5 + Theme.largeur(t[1], 0.68f) + 16;
        }
    }

    // ─── routage (zones) ───

    boolean dedans(float x, float y, float w, float h) {
        // Always false while closing. Otherwise the point must lie inside the half-open rectangle
        // and, when set, inside the clip.
        if (fermeture > 0) return false;
        if (mx < x || my < y || mx >= x + w || my >= y + h) return false;
        if (coupe != null && (mx < coupe[0] || my < coupe[1] || mx >= coupe[0] + coupe[2] || my >= coupe[1] + coupe[3]))
            return false;
        return true;
    }

    void zone(float x, float y, float w, float h, Runnable clic, Glisse glisse, Consumer<Float> molette) {
        // Inside a scrolling body, the zone is trimmed to the clip, and a zone entirely outside it
        // is dropped.
        if (coupe != null) {
            float x2 = Math.max(x, coupe[0]), y2 = Math.max(y, coupe[1]);
            float x3 = Math.min(x + w, coupe[0] + coupe[2]), y3 = Math.min(y + h, coupe[1] + coupe[3]);
            if (x3 <= x2 || y3 <= y2) return;
            x = x2;
            y = y2;
            w = x3 - x2;
            h = y3 - y2;
        }
        zones.add(new Zone(x, y, w, h, clic, glisse, molette));
        // Names are kept only when Essai.ZONES is on; nomZone is then cleared.
        if (Essai.ZONES && nomZone != null) nommees.add(new Object[]{nomZone, x, y, w, h});
        nomZone = null;
    }

    /** Couvercle opaque (voir {@link #caches}) — sans effet sur les rendus 2D. */
    void cacher(float x, float y, float w, float h) {
        caches.add(new float[]{x, y, w, h});
    }

    /** Survol réel : dans la zone ET pas caché par une surface enregistrée
     *  après celle qui contient la zone (ordre du rendu 2D). */
    boolean survol(float x, float y, float w, float h) {
        // Walks the previous frame's covers in registration order. Once a cover enclosing the zone
        // (within half a unit) is found, any later cover under the pointer hides the hover. For
        // example, a row on the main card is not hovered when the child window drawn afterwards
        // lies over it.
        if (!dedans(x, y, w, h)) return false;
        boolean apres = false;
        for (float[] c : cachesVus) {
            if (apres && mx >= c[0] && my >= c[1] && mx < c[0] + c[2] && my < c[1] + c[3]) return false;
            if (x >= c[0] - 0.5f && y >= c[1] - 0.5f && x + w <= c[0] + c[2] + 0.5f
                    && y + h <= c[1] + c[3] + 0.5f) apres = true;
        }
        return true;
    }

    // ─── composants de rangée ───

    /**
     * Rangée : icône + libellé à gauche, valeur à droite ; si {@code action}
     * n'est pas nulle, la rangée devient un lien (flèche, clic). Hauteur 21.
     */
    float ligne(GuiGraphicsExtractor g, float x, float y, float w, String icône, String libellé, String valeur,
                int couleurValeur, float alpha, Runnable action) {
        float h = 21;
        // Only rows with an action highlight. The hover box extends 6 units on each side.
        boolean dedans = action != null && survol(x - 6, y, w + 12, h);
        if (dedans) Formes.rect(g, x - 6, y + 0.5f, w + 12, h - 1, 6, Theme.alpha(Theme.ARDOISE, alpha));
        float xT = x + 2;
        if (icône != null) {
            Theme.icone(g, icône, x + 2, y + 5, 11, Theme.alpha(dedans ? Theme.CYAN : Theme.ATTENUE, alpha));
            xT = x + 20;
        }
        float wVal = valeur == null ? 0 : Theme.largeur(valeur, 0.74f) + 8;
        // The label gets the width left after the icon offset, the value width (measured at 0.74
        // plus 8) and 12 units, and is shortened to fit.
        float wLib = w - (xT - x) - wVal - 12;
        Theme.texte(g, Theme.ajuster(libellé, wLib, 0.86f), xT, y + 6.6f, Theme.alpha(Theme.IVOIRE, alpha), 0.86f);
        if (valeur != null)
            Theme.texteDroite(g, valeur, x + w - (action != null ? 9 : 0), y + 7.3f, Theme.alpha(couleurValeur, alpha),
                    0.74f);
        if (action != null)
            Theme.icone(g, "avant", x + w - 6, y + 7.5f, 6, Theme.alpha(dedans ? Theme.IVOIRE : Theme.DISCRET, 0.8f * alpha));
        nomZone = libellé;
        if (action != null) zone(x - 6, y, w + 12, h, action, null, null);
        return h;
    }

    /** Titre de section, en capitales + filet. Hauteur 16. */
    float section(GuiGraphicsExtractor g, float x, float y, float w, String texte, float alpha) {
        // The rule starts 8 units after the capital text and fills the remaining width, never
        // going negative.
        float wT = Theme.capitales(g, texte, x, y + 5f, Theme.alpha(Theme.CYAN, 0.9f * alpha), 0.6f);
        Formes.plein(g, x + wT + 8, y + 7.5f, Math.max(0, w - wT - 8), 0.6f, Theme.alpha(0x1EFFFFFF, alpha));
        return 16;
    }

    /** Paragraphe coupé à la largeur. Retourne la hauteur. */
    float texteLibre(GuiGraphicsExtractor g, float x, float y, float w, String texte, int couleur, float taille, float alpha) {
        // Wraps at w/taille font pixels, at least 20, because each line is drawn scaled by taille.
        // Each line is 10.5*taille tall: with w=200 and taille 0.8, lines wrap at 250 px and step
        // by 8.4.
        List<FormattedCharSequence> ls = font.split(Theme.c(texte), Math.max(20, Math.round(w / taille)));
        float yy = y;
        for (FormattedCharSequence l : ls) {
            g.pose().pushMatrix();
            g.pose().translate(x, yy);
            g.pose().scale(taille, taille);
            g.text(font, l, 0, 0, Theme.alpha(couleur, alpha), false);
            g.pose().popMatrix();
            yy += 10.5f * taille;
        }
        return yy - y;
    }

    /** Interrupteur 24×13, l'ON en accent. */
    void interrupteur(GuiGraphicsExtractor g, float x, float y, boolean actif, float alpha, Runnable action) {
        // The knob sits 6.5 units from the right end when on and from the left end when off.
        float w = 24, h = 13;
        boolean dedans = survol(x - 2, y - 2, w + 4, h + 4);
        Theme.pilule(g, x, y, w, h, Theme.alpha(actif ? Theme.CYAN : Theme.ENCRE3, alpha),
                dedans ? Theme.alpha(Theme.IVOIRE, 0.8f * alpha) : 0);
        Formes.disque(g, actif ? x + w - 6.5f : x + 6.5f, y + h / 2, 4.6f,
                Theme.alpha(actif ? 0xFFFFFFFF : 0xFFC9CDD6, alpha));
        nomZone = "interrupteur";
        zone(x - 2, y - 2, w + 4, h + 4, action, null, null);
    }

    /** Contrôle segmenté ; {@code actif} = index choisi. Retourne la hauteur occupée. */
    float segments(GuiGraphicsExtractor g, float x, float y, float w, String[] labels, int actif, float alpha,
                   IntConsumer clic) {
        // Spare width is shared equally. With w=200 and three labels of 30 units, monde is 3*44 =
        // 132, gaps total 8, excedent is 20, and each segment is 64 wide.
        float taille = 0.74f, h = 17, pa = 4;
        // L'espace restant est réparti à parts égales ; si la ligne déborde,
        // les segments passent à la ligne suivante.
        float monde = 0;
        for (String L : labels) monde += Theme.largeur(L, taille) + 14;
        float excedent = Math.max(0, (w - monde - pa * (labels.length - 1)) / labels.length);
        float px = x, py = y;
        for (int i = 0; i < labels.length; i++) {
            float bw = Theme.largeur(labels[i], taille) + 14 + excedent;
            // A segment that would overflow by more than half a unit starts a new row.
            if (px + bw > x + w + 0.5f) {
                px = x;
                py += h + pa;
            }
            boolean elu = i == actif;
            boolean dedans = survol(px, py, bw, h);
            Theme.pilule(g, px, py, bw, h,
                         Theme.alpha(elu ? Theme.IVOIRE : (dedans ? Theme.ENCRE3 : Theme.ARDOISE), alpha),
                         elu ? 0 : Theme.alpha(Theme.BORD, 0.7f * alpha));
            Theme.texteCentre(g, labels[i], px + bw / 2, py + 5, Theme.alpha(elu ? Theme.NUIT : Theme.IVOIRE, alpha), taille);
            int idx = i;
            nomZone = labels[i];
            zone(px, py, bw, h, () -> {
                MenuHub.bip(mc(), 1.5f);
                clic.accept(idx);
            }, null, null);
            px += bw + pa;
        }
        // Height from y to the bottom of the last row.
        return py - y + h;
    }

    /**
     * Curseur glissé. Hauteur 25.
     */
    float curseur(GuiGraphicsExtractor g, float x, float y, float w, String libellé, String valeur, float pos,
                  float alpha, Consumer<Float> action) {
        Theme.texte(g, libellé, x, y + 1, Theme.alpha(Theme.IVOIRE, alpha), 0.82f);
        Theme.texteDroite(g, valeur, x + w, y + 1.5f, Theme.alpha(Theme.CYAN, alpha), 0.76f);
        // pos is the fill fraction. Clicks and drags both map the pointer x to (x - left)/width
        // clamped to 0..1; at x=100, width 200 and pointer 150, that is 0.25.
        float a = y + 15, b = w;
        boolean dedans = survol(x - 2, a - 5, b + 4, 13);
        Formes.rect(g, x, a + 1.6f, b, 2.6f, 1.3f, Theme.alpha(Theme.ENCRE3, alpha));
        Formes.rect(g, x, a + 1.6f, b * pos, 2.6f, 1.3f, Theme.alpha(Theme.CYAN, alpha));
        if (dedans) Formes.disque(g, x + b * pos, a + 2.9f, 8, Theme.alpha(Theme.CYAN, 0.25f * alpha));
        Formes.disque(g, x + b * pos, a + 2.9f, 5, Theme.alpha(0xFFFFFFFF, alpha));
        // This gx is the lambda's absolute pointer x, not the field.
        Glisse s = (gx, gy, dx, dy) -> action.accept(Math.max(0f, Math.min(1f, (gx - x) / b)));
        zone(x - 2, a - 5, b + 4, 13, () -> action.accept(Math.max(0f, Math.min(1f, (mx - x) / b))), s, null);
        return 25;
    }

    /** Bouton. Variantes : 0 primaire / 1 secondaire / 2 danger / 3 or.
     * Hauteur 19. {@code w}=0 ⇒ largeur au texte. Retourne la largeur. */
    float bouton(GuiGraphicsExtractor g, float x, float y, float w, String icône, String libellé,
                 int variante, float alpha, Runnable action) {
        // w of 0 or less sizes the button to its text plus 20, or plus 34 with an icon. The
        // default branch covers variant 1 and any unlisted value.
        float h = 19, taille = 0.8f;
        if (w <= 0) w = Theme.largeur(libellé, taille) + (icône == null ? 20 : 34);
        boolean dedans = survol(x, y, w, h);
        int fond = switch (variante) {
            case 0 -> dedans ? Theme.CYAN : Theme.IVOIRE;
            case 2 -> dedans ? 0xFFFF85D6 : Theme.MAGENTA;
            case 3 -> dedans ? 0xFFFFD77E : Theme.OR;
            default -> dedans ? Theme.ENCRE3 : Theme.ARDOISE;
        };
        int texte = variante == 1 ? Theme.IVOIRE : Theme.NUIT;
        Theme.pilule(g, x, y, w, h, Theme.alpha(fond, alpha), variante == 1 ? Theme.alpha(dedans ? 0x66FFFFFF : Theme.BORD, alpha) : 0);
        // Text and icon together are centred; the icon takes 14 units before the text.
        float xT = x + (w - (Theme.largeur(libellé, taille) + (icône == null ? 0 : 14))) / 2;
        if (icône != null) {
            Theme.icone(g, icône, xT, y + 4, 11, Theme.alpha(texte, alpha));
            xT += 14;
        }
        Theme.texte(g, libellé, xT, y + 5.6f, Theme.alpha(texte, alpha), taille);
        nomZone = libellé;
        zone(x, y, w, h, () -> {
            MenuHub.bip(mc(), 1.3f);
            action.run();
        }, null, null);
        return w;
    }

    /** Champ texte (rendu du vrai champ, simplifié : contour + focus en accent). Hauteur 19. */
    void champTexte(GuiGraphicsExtractor g, float x, float y, float w, String placeholder, float alpha) {
        // Draws only the frame and the placeholder. The real EditBox is placed in GUI pixels by
        // multiplying by k, with a (k-1)*2 nudge to centre it.
        boolean dedans = survol(x, y, w, 19);
        Theme.pilule(g, x, y, w, 19, Theme.alpha(Theme.ARDOISE, alpha),
                     Theme.alpha(champ.isFocused() ? Theme.CYAN : (dedans ? Theme.ATTENUE : Theme.BORD), alpha));
        if (champ.getValue().isEmpty() && !champ.isFocused())
            Theme.texte(g, placeholder, x + 10, y + 5.6f, Theme.alpha(Theme.DISCRET, alpha), 0.8f);
        champVoulu = true;
        champ.setX(Math.round((x + 10) * k));
        champ.setY(Math.round((y + 5.5f) * k + (k - 1f) * 2)); // centré dans la pilule
        champ.setWidth(Math.round((w - 20) * k));
        nomZone = "champ";
        // Clicking the frame gives the screen's focus and the field's own focus to the EditBox.
        zone(x, y, w, 19, () -> {
            setFocused(champ);
            champ.setFocused(true);
        }, null, null);
    }

    // ─── entrées ───

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean bis) {
        // Updates the cursor position from the event. While closing, every click is swallowed.
        float mx2 = (float) event.x() / k, my2 = (float) event.y() / k;
        mx = mx2;
        my = my2;
        if (fermeture > 0) return true;
        // Geste du bouton 3 proposé par le panneau, sauf sur une surface quand un enfant est ouvert.
        if (event.button() == 3) {
            // Button 3 starts the panel's gesture unless a child window is open and the press
            // lands on a cover. Without a gesture it acts immediately as retour.
            if (glisseDroit != null && !(panneau != null && panneau.enfant != null && dansCache(mx2, my2))) {
                droitEnCours = true;
                glisseDroitTotal = 0;
                gx = mx2;
                gy = my2;
                return true;
            }
            retour();
            return true;
        }
        // A click on the visible field goes to the widget for cursor placement; any other click
        // removes its focus.
        if (champ.isVisible() && champ.isMouseOver(event.x(), event.y())) return super.mouseClicked(event, bis);
        if (champ.isFocused()) champ.setFocused(false);
        // Searches from the last registered zone down, so the topmost drawn wins. Zones with only
        // a wheel handler are ignored. A zone with both handlers captures the drag and also
        // clicks. Clicks that hit nothing are still consumed.
        for (int i = zonesVues.size() - 1; i >= 0; i--) {
            Zone z = zonesVues.get(i);
            if (z.dans(mx2, my2) && (z.clic() != null || z.glisse() != null)) {
                if (z.glisse() != null) {
                    glisse = z.glisse();
                    gx = mx2;
                    gy = my2;
                }
                if (z.clic() != null) z.clic().run();
                return true;
            }
        }
        return true;
    }

    /** Une surface opaque de la dernière image couvre-t-elle ce point ? */
    private boolean dansCache(float mx, float my) {
        for (float[] c : cachesVus)
            if (mx >= c[0] && my >= c[1] && mx < c[0] + c[2] && my < c[1] + c[3]) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        float mx2 = (float) event.x() / k, my2 = (float) event.y() / k;
        // Geste du bouton 3 : la distance parcourue le distingue d'un simple clic.
        if (droitEnCours && glisseDroit != null) {
            glisseDroitTotal += Math.abs(mx2 - gx) + Math.abs(my2 - gy);
            glisseDroit.glisser(mx2, my2, mx2 - gx, my2 - gy);
            gx = mx2;
            gy = my2;
            return true;
        }
        if (glisse != null) {
            glisse.glisser(mx2, my2, mx2 - gx, my2 - gy);
            gx = mx2;
            gy = my2;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A button-3 gesture that moved less than 3 units in total counts as a click and triggers
        // retour.
        if (droitEnCours && event.button() == 3) { // un geste court (< 3) vaut un clic ⇒ retour
            droitEnCours = false;
            if (glisseDroit != null) glisseDroit.lacher();
            if (glisseDroitTotal < 3) retour();
            return true;
        }
        // Any other release ends a captured drag.
        if (glisse != null) {
            glisse.lacher();
            glisse = null;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Gives dy to the topmost zone with a wheel handler under the pointer; the event is
        // consumed even when none matches.
        float mx2 = (float) mx / k, my2 = (float) my / k;
        for (int i = zonesVues.size() - 1; i >= 0; i--) {
            Zone z = zonesVues.get(i);
            if (z.molette() != null && z.dans(mx2, my2)) {
                z.molette().accept((float) dy);
                return true;
            }
        }
        return true;
    }

    /**
     * Retour interne : ferme d'abord l'enfant, laisse ensuite la carte
     * remonter sa propre pile, sinon revient à l'accueil depuis l'onglet
     * choisi. Ne ferme jamais le menu.
     */
    void retour() {
        // Order of precedence: close the child, then let the map step back through its own stack
        // (the empty block means it handled it), then re-select the chosen tab, which toggles back
        // to home.
        if (panneau == null) return;
        if (panneau.enfant != null) panneau.fermerEnfant(this);
        else if (panneau instanceof PanneauCarte carte && carte.retour(this)) { }
        else if (choisi >= 0) choisir(choisi); // sommaire de la page
        MenuHub.bip(mc(), 1.2f);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the field has focus, Escape only unfocuses it and non-Enter keys go to the field.
        // Enter submits to the friends panel when it is current, and does nothing otherwise.
        Minecraft mc = mc();
        int touche = event.key();
        if (champ.isFocused() && champ.isVisible()) {
            if (touche == 41) { // Échap
                champ.setFocused(false);
                return true;
            }
            if (touche != 40 && touche != 88) // Entrée, Entrée du pavé
                return champ.keyPressed(event);
            if (panneau instanceof PanneauAmis amis) amis.envoyerAjout(this);
            return true;
        }

        // Escape or the menu's own key starts the fade-out close.
        if (touche == 41 ||
            MenuHub.touche.matches(event)) {
            fermer();
            return true;
        }

        // Toggling the HUD makes extractRenderState take its hidden branch.
        if (mc.options.keyToggleGui.matches(event)) {
            mc.gui.hud.toggle();
            return true;
        }

        if (mc.options.keyTogglePerspective.matches(event)) {
            MenuHub.annoncer(Theme.tr("info.vueBloquee"), Theme.ATTENUE);
            return true;
        }
        // Returning false leaves the screenshot key unhandled here so the game can take it.
        if (mc.options.keyScreenshot.matches(event)) return false; // capture d'écran
        // Touche du catalogue des jeux : ouvre le catalogue par-dessus le menu.
        for (KeyMapping kb : mc.options.keyMappings) {
            if (kb.getName().equals("key.frappe_orbitale.catalogue")
                    && kb.matches(event)) {
                Panneaux.Jeux.catalogue(this);
                return true;
            }
        }
        // The map panel sees keys before Backspace, Tab and the digits.
        if (panneau instanceof PanneauCarte carte && carte.touche(this, touche)) return true;
        if (touche == 42) { // Retour arrière
            retour();
            return true;
        }
        if (touche == 43) { // Tab
            // dir is 1 forward and 0 with Shift. From home, Tab starts at index 0 and Shift+Tab at
            // the last one, and tabs without a panel are skipped: Tab from home lands on "carte",
            // Shift+Tab on "reglages". garde caps the loop at seven steps.
            int dir = !event.hasShiftDown() ? 1 : 0;
            int cible = choisi < 0 ? (dir != 0 ? 0 : ONGLETS.length - 1)
                    : Math.floorMod(choisi + (dir != 0 ? 1 : -1), ONGLETS.length);
            // Tab saute les onglets sans panneau ; Maj+Tab parcourt à l'envers.
            int garde = 0;
            while (garde < ONGLETS.length && raccourci(ONGLETS[cible])) {
                cible = Math.floorMod(cible + (dir != 0 ? 1 : -1), ONGLETS.length);
                garde++;
            }
            choisir(cible);
            return true;
        }
        // Digit keys map straight to indices 0 to 6, so they can also trigger the games and help
        // shortcuts.
        if (touche >= 30 && touche < 30 + ONGLETS.length) { // touches 1 à 7
            choisir(touche - 30);
            return true;
        }
        // Every remaining key is consumed so it does not reach other handlers.
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters reach the field only while it is focused and visible; otherwise they
        // are swallowed.
        if (champ.isFocused() && champ.isVisible()) return champ.charTyped(event);
        return true;
    }
}
