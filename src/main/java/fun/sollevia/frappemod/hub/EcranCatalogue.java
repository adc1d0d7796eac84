/*
 * Runs the full-screen hub: a top bar, a sidebar, a scrolling content area and floating panels,
 * all laid out in layout units that are multiplied by `echelle` when drawn. State fields
 * (`onglet`, `fiche`, `recherche`, `panneau`, `defile`) choose what is shown, and every change to
 * them calls `rebuildWidgets()`, which reruns `init()` so that the clickable widgets are created
 * again for the new state. `init()` places only the clickable `Virtuel` widgets, while
 * `extractBackground` draws the content, frame and banner by hand, using the same geometry helpers
 * so that drawing and hit areas match. Panel widgets are registered for input before the content
 * widgets and drawn after them. Data comes from the static state of `Hub`, `Modes`, `Nouv` and
 * `BoutiqueHub`, which `tick()` polls for account and shop changes.
 */
package fun.sollevia.frappemod.hub;

import com.mojang.blaze3d.Blaze3D;

import fun.sollevia.frappemod.menuhub.BoutiqueHub;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Le hub Sollevia — écran plein : accueil façon store, barre latérale, nouveautés, profil, boutique. */
public class EcranCatalogue extends Screen {

    // charte
    static final int FOND = 0xFF0D0D0D, CARTE = 0xFF171717, CARTE2 = 0xFF202020, BORD = 0xFF292929;
    /**
     * Colours are 32-bit ARGB with the alpha in the top byte; the VOILE values are the background
     * colour with partial alpha, used as translucent overlays.
     */
    static final int TEXTE = 0xFFFBFBF9, ATTENUE = 0xFFADA89F;
    static final int VERT = 0xFF367A23, VERT_HAUT = 0xFF5AA83F, VERT_SURVOL = 0xFF6CBA4F, VERT_BAS = 0xFF24521A, VERT_OMBRE = 0xFF1E4612;
    static final int CREME = 0xFFFFF7E6, SABLE = 0xFFECDBB2, OCRE = 0xFFCEB888;
    static final int VOILE = 0xC00D0D0D, VOILE2 = 0xE60D0D0D, POINT = 0xFF7FD45F, OMBRE = 0xB0000000;
    /**
     * HAUT is the height of the top bar and NAV the width of the sidebar, both in layout units;
     * `x0()`, `visible()` and every scissor rectangle are built from these two values.
     */
    static final int HAUT = 32, NAV = 128;
    /**
     * Opened by the top-bar create link and the sidebar create button through `ouvrirSite`; the
     * query string tags where the visit came from.
     */
    static final String CREER = "https://site.example/?utm_source=hub&utm_medium=minecraft";
    static final String TARIFS = "https://site.example/tarifs?utm_source=hub&utm_medium=minecraft";

    /**
     * The balance given when the screen is built; `credits()` uses it only while the account is
     * not linked.
     */
    private final int credits;
    /**
     * The mode whose detail page is open; null means the home grid or the current tab is shown
     * instead.
     */
    private Modes.Mode fiche;
    /**
     * `recherche` is empty when no search is active, `onglet` holds a MENU id or "tendances",
     * `ongletFiche` is "apropos" or "salons", and `panneau` is null or one of "menu", "avatar",
     * "code", "notifs".
     */
    private String recherche = "", onglet = "accueil", ongletFiche = "apropos", panneau = null;
    /**
     * Solo or room choice for group modes; `initFiche` passes `seul || !f.groupe()`, so a mode
     * without groups is always started solo.
     */
    private boolean seul = true;
    /**
     * `defile` is the scroll offset subtracted from content y; `hauteurContenu` is written by the
     * content builders and bounds scrolling; `image` is the index of the cover shown on the detail
     * page.
     */
    private int defile = 0, hauteurContenu = 0, image = 0;
    /**
     * Start time of the current cover image: the detail page moves to the next capture 5 s after
     * it, and the hero frame changes every 4 s counted from it.
     */
    private long imageDepuis = System.currentTimeMillis();
    /**
     * Screen size in layout units, worked out in `init()` from the real size divided by `echelle`.
     */
    private int vw, vh;
    /**
     * Created again on each `init()`, so any code that touches it after a rebuild reaches the new
     * box.
     */
    private EditBox champ;

    /**
     * Asks for the account state only when none has been received, and asks for news only until
     * the first list has arrived.
     */
    public EcranCatalogue(int credits) {
        super(Component.literal("Sollevia"));
        this.credits = credits;
        if (Hub.compteEtat == null) Hub.envoyer("compte");
        // Clearing the cache makes `images()` look up each mode's captures again the next time it
        // is called.
        IMAGES.clear(); // recharge les exemplaires si un nouveau fichier a été posé
        if (!Nouv.recue) Hub.envoyer("nouv;liste"); // demande les nouveautés si elles n'ont pas encore été reçues
    }

    /**
     * When linked, the live balance from `Hub` wins over the value given at construction.
     */
    int credits() { return lie() ? Hub.compteCredits : credits; }
    /**
     * A linked unlimited account shows "◆ ∞"; otherwise, for example, "◆ 12". The width of this
     * string sets the credits box in `cadre` and the room left for the search box in `init`.
     */
    String soldeCourt() { return lie() && Hub.compteIllimite ? "◆ ∞" : "◆ " + credits(); }
    /**
     * Linked only when the account state equals "lie"; a null state counts as not linked.
     */
    static boolean lie() { return "lie".equals(Hub.compteEtat); }

    /**
     * Asks for a new link code and opens the code panel; `tick()` closes that panel by itself once
     * the account shows up as linked.
     */
    void lier() { Hub.envoyer("lier"); panneau = "code"; rebuildWidgets(); }
    /** Page de liaison du site, avec le code en cours s'il est encore valide. */
    static String adresseLiaison() {
        // The code is added only while it exists and `codeJusque`, a time in milliseconds, is
        // still ahead; otherwise the bare page is opened.
        return "https://site.example/lier-minecraft" + (Hub.code != null && System.currentTimeMillis() < Hub.codeJusque
                ? "?code=" + Hub.code : "");
    }

    /**
     * Resolves the translation key with its arguments to a plain string at once, so it can be
     * measured and cut with `ajuster`.
     */
    static String tr(String cle, Object... a) { return Component.translatable(cle, a).getString(); }

    // ── images officielles d'un mode ───────────────────────────────────────────

    /** Une texture des couvertures du hub, par son nom sans extension. */
    static Identifier image(String nom) { return Identifier.parse("frappe_orbitale:textures/gui/hub/" + nom + ".png"); }

    /** Les exemplaires posés dans textures/gui/hub/, par mode — le nom du fichier suffit à les brancher. */
    static final Map<String, String[]> IMAGES = new ConcurrentHashMap<>();

    /** Les captures qui existent pour ce mode ; null = aucune, la carte dessine à la main. */
    static String[] images(Modes.Mode m) {
        // The lookup runs once per mode id and its result, empty or not, is cached until the
        // constructor clears the map again.
        String[] r = IMAGES.computeIfAbsent(m.id(), id -> {
            List<String> v = new ArrayList<>();
            // Only ids of 1 to 32 lowercase letters, digits or underscores are turned into texture
            // paths; any other id caches an empty array.
            if (!id.matches("[a-z0-9_]{1,32}")) return new String[0]; // identifiant malformé : aucune image
            // Checks all six names in turn, e.g. "tsunami", "tsunami2" … "tsunami6", without
            // stopping at a gap, so "tsunami" and "tsunami3" are both found even if "tsunami2" is
            // absent.
            for (int i = 1; i <= 6; i++)                 // le premier exemplaire n'a pas de suffixe
                if (existe(i == 1 ? id : id + i)) v.add(i == 1 ? id : id + i);
            if (id.equals("backrooms") && existe("horreur")) v.add("horreur"); // image supplémentaire
            if (id.equals("tsunami") && existe("bandeau")) v.add("bandeau");   // image supplémentaire
            return v.toArray(new String[0]);
        });
        // Callers test for null rather than for an empty array, so "no captures" is given as null.
        return r.length == 0 ? null : r;
    }
    static boolean existe(String nom) {
        // Any failure of the lookup counts as the image being absent.
        try { return Minecraft.getInstance().getResourceManager().getResource(image(nom)).isPresent(); }
        catch (Exception e) { return false; }
    }

    /**
     * Opening a detail page resets scrolling, restarts the cover rotation, selects the about tab
     * and closes any panel.
     */
    void ouvrirFiche(Modes.Mode m) { fiche = m; defile = 0; image = 0; imageDepuis = System.currentTimeMillis();
        ongletFiche = "apropos"; panneau = null; rebuildWidgets(); }

    /**
     * Rebuilds first because the rebuild replaces `champ`; the value is then set on the new box,
     * whose responder stores the query and rebuilds again.
     */
    void essaiRecherche(String q) { fiche = null; rebuildWidgets(); champ.setValue(q); }
    void essaiJouer() { Hub.jouer(minecraft, Modes.valides.get(0), true, false); }
    void essaiOnglet(String o) { ongletFiche = o; rebuildWidgets(); }
    void essaiPanneau(String p) { panneau = p; rebuildWidgets(); }
    /** Recharge la fiche affichée depuis la liste des modes, puis reconstruit l'écran. */
    void rafraichir() {
        if (fiche != null) { Modes.Mode m = Modes.parId(fiche.id()); if (m != null) fiche = m; }
        rebuildWidgets();
    }
    /**
     * Reports the click through `Hub`, shows a 4-second banner, then opens the address in the
     * system browser.
     */
    static void ouvrirSite(String url) { Hub.envoyer("clic;creer"); Hub.dire(tr("sollevia.hub.ouverture"), 4000); Blaze3D.openUri(URI.create(url)); }

    void quitter() { minecraft.disconnectFromWorld(Component.translatable("sollevia.hub.quitter")); }
    /**
     * The options screen gets this hub as its parent screen.
     */
    void parametres() { minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options)); }
    /**
     * Before switching, it asks for the data the target tab shows: the account for profile or
     * shop, the news list, and the shop catalogue.
     */
    void aller(String o) { if (o.equals("profil") || o.equals("boutique")) Hub.envoyer("compte");
        if (o.equals("nouveautes")) Hub.envoyer("nouv;liste");
        if (o.equals("boutique")) BoutiqueHub.demander();
        // Leaving for a tab also drops the detail page, the search, the scroll offset and any
        // panel.
        onglet = o; fiche = null; recherche = ""; defile = 0; panneau = null; rebuildWidgets(); }
    /**
     * When the player is already in the city the screen just closes; otherwise a solo join is
     * sent, a 6-second banner is shown and the screen is rebuilt so buttons reflect the wait.
     */
    void rejoindreVille() { if (Hub.dansVille) minecraft.gui.setScreen(null);
        else { Hub.envoyer("jouer;ville;seul"); Hub.dire(tr("sollevia.hub.ville.enRoute"), 6000); rebuildWidgets(); } }

    private List<Modes.Mode> trouves() {
        // Valid modes come first, then upcoming ones, and the filter keeps that order for the
        // result grid.
        List<Modes.Mode> s = new ArrayList<>(Modes.valides); s.addAll(Modes.BIENTOT);
        return s.stream().filter(m -> m.correspond(recherche)).toList();
    }

    // ── géométrie en unités HiDPI ──────────────────────────────────────────────
    private int x0() { return NAV + 16; }
    /**
     * Example: vw 620 gives x0 144 and cw 620 − 144 − 16 = 460, which `colonnes()` turns into four
     * columns.
     */
    private int cw() { return vw - x0() - 16; }
    /**
     * Width thresholds: 620 or more gives five columns, 460 or more four, anything narrower three.
     */
    private int colonnes() { return cw() >= 620 ? 5 : cw() >= 460 ? 4 : 3; }

    @Override public void tick() {
        // The shop is polled only while its tab is showing and no detail page covers it.
        if ("boutique".equals(onglet) && fiche == null) suivreBoutique();
        // `tics` is incremented on every tick because it comes first in the condition; every 80
        // ticks the account is asked for again, but only while unlinked and while the code panel
        // or the profile tab is open.
        if (++tics % 80 == 0 && !lie() && ("code".equals(panneau) || fiche == null && "profil".equals(onglet)))
            Hub.envoyer("compte"); // rafraîchit seulement là où c'est utile : profil ou code de liaison
        // When the code panel is open and the account has just become linked, the panel closes,
        // the profile tab opens, and both a notification and a banner are shown.
        if ("code".equals(panneau) && lie()) { // le compte vient d'être lié depuis le site : on l'accueille
            panneau = null; onglet = "profil";
            Hub.notifier(tr("sollevia.hub.lieOk"), Hub.compteNom);
            Hub.dire(tr("sollevia.hub.lieOk"), 5000);
            rebuildWidgets();
        }
    }
    /**
     * Tick counter used only for the 80-tick account refresh.
     */
    private int tics = 0;
    /** Liste qui reçoit les boutons du panneau pendant sa construction. */
    private List<Virtuel> enPanneau;

    @Override public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() { // Échap : un niveau à la fois
        // With no panel open inside the city, Escape leaves the screen; otherwise it toggles: no
        // panel opens "menu", and any open panel is closed.
        if (panneau == null && Hub.dansVille) { minecraft.gui.setScreen(null); return; }
        panneau = panneau == null ? "menu" : null;
        rebuildWidgets();
    }

    /** Échelle du hub : pixels d'écran par unité de mise en page. */
    private float echelle = 1f;

    @Override
    protected void init() {
        // Example: a 1240×700 window gives min(2, 2) = 2; a 1920×1080 window gives min(3.097,
        // 3.086) ≈ 3.086. The floor of 1 means a small window keeps one layout unit per pixel.
        echelle = Math.max(1f, Math.min(width / 620f, height / 350f));
        // With the scale above, 1920×1080 yields a layout of about 622×350, so the layout keeps
        // roughly 620×350 units once the window is large enough.
        vw = Math.round(width / echelle); vh = Math.round(height / echelle);
        // barre du haut
        int x = 36 + largeur("sollevia", 1.35f) + 16;
        // The home and trends links are underlined as active only when no detail page or search is
        // covering them.
        for (String o : new String[]{"accueil", "tendances"}) {
            String id = o; String libelle = tr("sollevia.hub." + o);
            addRenderableWidget(new Lien(x, 8, largeur(libelle, 1.15f) + 12, 16, libelle, onglet.equals(o) && fiche == null && recherche.isBlank(), () -> aller(id)));
            x += largeur(libelle, 1.15f) + 18;
        }
        String creer = tr("sollevia.hub.creer");
        // The create link comes right after the two tabs; its x also fixes where the search box
        // starts.
        addRenderableWidget(new Lien(x, 8, largeur(creer, 1.15f) + 12, 16, creer, false, () -> ouvrirSite(CREER))); // pas d'encadré — les autres liens restent nus
        // The search box starts 24 units after the create link.
        int champX = x + largeur(creer, 1.15f) + 24;
        // Space left between the search start and the right-hand cluster (avatar 22, bell 22,
        // gaps, credits box), clamped to 70–220 units.
        int champL = Math.max(70, Math.min(220, vw - 16 - 22 - 8 - 22 - 8 - largeur(soldeCourt(), 1.0f) - 16 - champX - 8));
        // EditBox is a vanilla widget that does not go through `Virtuel`, so its bounds are turned
        // into real pixels with `enEcran` here.
        champ = new EditBox(font, enEcran(champX), enEcran(8), enEcran(champL), enEcran(16), Component.translatable("sollevia.hub.recherche"));
        // The placeholder is cut to the real pixel width minus a margin so it never runs past the
        // box.
        champ.setHint(Component.literal(ajuster(tr("sollevia.hub.recherche"), enEcran(champL) - 8)));
        // The value is restored from `recherche` because the box is recreated on every rebuild.
        champ.setMaxLength(40); champ.setValue(recherche);
        // `setValue` above passes the same string to this responder; the early return stops that
        // call from starting an endless chain of rebuilds.
        champ.setResponder(s -> { if (s.equals(recherche)) return; // on ne reconstruit que si la recherche change vraiment
            // The rebuild replaces `champ`, so focus is given to the new box to let typing go on
            // without a click.
            recherche = s; fiche = null; defile = 0; rebuildWidgets(); setFocused(champ); champ.setFocused(true); });
        addRenderableWidget(champ);
        // avatar + cloche + crédits
        int a = vw - 16 - 22;
        // These three hit zones sit exactly over the avatar, bell and credits box that `cadre`
        // draws at the same coordinates.
        addRenderableWidget(new Zone(a, 5, 22, 22, "avatar", () -> basculer("avatar")));
        addRenderableWidget(new Zone(a - 30, 5, 22, 22, "cloche", () -> basculer("notifs")));
        int cl = largeur(soldeCourt(), 1.0f) + 14;
        addRenderableWidget(new Zone(a - 38 - cl, 7, cl, 18, "credits", () -> aller("boutique")));
        // barre latérale
        for (int i = 0; i < MENU.length; i++) {
            String id = MENU[i];
            addRenderableWidget(new Lien(8, 82 + i * pas(), 112, 22, "", false, () -> aller(id)));
        }
        // Sidebar buttons are anchored to the bottom of the layout, 58 and 30 units above vh.
        addRenderableWidget(new Bouton(10, vh - 58, 108, 22, tr("sollevia.hub.creerMode"), true, () -> ouvrirSite(CREER)));
        addRenderableWidget(new Lien(10, vh - 30, 108, 18, "⏻  " + tr("sollevia.hub.quitterLien"), false, this::quitter));
        // panneau actif : ses widgets reçoivent les clics avant le contenu
        List<Virtuel> boutonsPanneau = new ArrayList<>();
        // While `enPanneau` is set, `ajouter` collects panel widgets into `boutonsPanneau`; `addWidget`
        // registers them for input only, ahead of the content widgets, so a panel receives clicks
        // first.
        if (panneau != null) { enPanneau = boutonsPanneau; initPanneau(); enPanneau = null;
            for (Virtuel v : boutonsPanneau) addWidget(v); }
        // le contenu
        if (fiche != null) initFiche(); else initAccueil();
        // puis on dessine le panneau par-dessus le contenu : le fond d'abord, les boutons ensuite
        for (Virtuel v : boutonsPanneau) if (v.getMessage().getString().equals("fond")) addRenderableOnly(v);
        for (Virtuel v : boutonsPanneau) if (!v.getMessage().getString().equals("fond")) addRenderableOnly(v);
    }

    /**
     * Sidebar order; each id is also a tab value for `onglet` and the suffix of its translation
     * key.
     */
    static final String[] MENU = {"accueil", "nouveautes", "profil", "amis", "parties", "boutique"};

    /** Page de la boutique sur le site. */
    static final String BOUTIQUE_SITE = "https://site.example/boutique?utm_source=hub&utm_medium=minecraft";
    /** Accents d'or de la boutique (les constantes du hub restent la charte générale). */
    static final int OR_ECLAT = 0xFFFFC857;

    /** L'objet en cours de confirmation d'achat. */
    private String boutiqueConfirmer;
    /** Dernier objet dont l'achat a été envoyé, en attente du résultat. */
    private String boutiqueEnvoye;
    /** Hauteur d'une entrée du menu : hauts écrans, entrées aérées ; petites fenêtres, serrées pour tout tenir. */
    private int pas() { return vh >= 330 ? 26 : 23; }

    /** Pendant initPanneau, les boutons vont dans la liste du panneau ; sinon directement à l'écran. */
    private void ajouter(Virtuel v) { if (enPanneau != null) enPanneau.add(v); else addRenderableWidget(v); }

    /**
     * Clicking the control of the open panel closes it; any other panel id replaces the current
     * panel.
     */
    void basculer(String p) { panneau = p.equals(panneau) ? null : p; rebuildWidgets(); }

    // ── grilles : tout est défini en pixels MINECRAFT et projeté à l'écran ─────
    private int enEcran(float v) { return Math.round(v * echelle); }
    /**
     * Text width in layout units at scale e, rounded.
     */
    int largeur(String s, float e) { return Math.round(font.width(s) * e); }
    /**
     * Drops one trailing character at a time until the text plus "…" fits; if even one character
     * is too wide, that character and "…" are returned anyway.
     */
    String ajuster(String s, int l) {
        if (font.width(s) <= l) return s;
        while (s.length() > 1 && font.width(s + "…") > l) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /**
     * 46 % of the layout height, clamped to 120–200; for vh 350 that is 161.
     */
    private int heroH() { return Math.max(120, Math.min(200, Math.round(vh * 0.46f))); }

    /**
     * On the trends tab the games are sorted by current players, highest first; an empty game list
     * falls back to all valid modes.
     */
    private List<Modes.Mode> ordre() {
        List<Modes.Mode> l = Modes.jeux();
        if (onglet.equals("tendances")) l.sort(Comparator.comparingInt(Modes.Mode::enJeu).reversed());
        if (l.isEmpty()) l = new ArrayList<>(Modes.valides);
        return l;
    }

    /** À la une : la ville sur l'accueil, sinon le premier jeu de la liste. */
    private Modes.Mode une() {
        // The city is featured only on the home tab and only when one exists; otherwise the first
        // entry of `ordre()` is featured.
        Modes.Mode v = Modes.ville();
        return v != null && onglet.equals("accueil") ? v : ordre().get(0);
    }

    /**
     * Builds the widgets for whatever the content area shows: search results, news, a static tab,
     * or the home and trends page.
     */
    private void initAccueil() {
        int x0 = x0(), cw = cw(), cols = colonnes(), gap = 10;
        // Example: cw 460 with 4 columns and gap 10 gives tiles 107 wide and 107 × 9 / 16 = 60
        // tall.
        int tw = (cw - (cols - 1) * gap) / cols, th = tw * 9 / 16;
        // The result grid has no hand-drawn part besides its title, so every card is a widget.
        if (!recherche.isBlank()) { // résultats : un widget par carte, on ne dessine rien à la main
            int y0 = 66 - defile;
            List<Modes.Mode> res = trouves();
            for (int i = 0; i < res.size(); i++)
                tuile(x0 + (i % cols) * (tw + gap), y0 + (i / cols) * (th + 36), tw, th, res.get(i));
            // Rows are rounded up, e.g. 5 results in 4 columns make 2 rows; the extent is measured
            // without the scroll offset.
            hauteurContenu = 34 + ((res.size() + cols - 1) / cols) * (th + 36); return;
        }
        // The news feed builds its own widgets and sets its own content height.
        if (onglet.equals("nouveautes")) { initNouveautes(); return; }
        if (!onglet.equals("accueil") && !onglet.equals("tendances")) {
            int y = 102;
            // Profile, friends and games offer a link button while unlinked, unless the account
            // service reported "indispo".
            if ((onglet.equals("profil") || onglet.equals("amis") || onglet.equals("parties"))
                    && !lie() && !"indispo".equals(Hub.compteEtat))
                addRenderableWidget(new Bouton(x0, y + 40, 200, 24, tr("sollevia.hub.relier"), true, this::lier));
            if (onglet.equals("profil") && lie())
                addRenderableWidget(new Bouton(x0, y + 70, 200, 22, tr("sollevia.hub.mesCreations"), false,
                        () -> ouvrirSite("https://site.example/dashboard?utm_source=hub")));
            // The refresh button moves down to the second row when the dashboard button takes the
            // first.
            if (onglet.equals("profil"))
                addRenderableWidget(new Bouton(x0 + 210, y + (lie() ? 70 : 40), 120, 22, "⟳ " + tr("sollevia.hub.actualiser"),
                        false, () -> { Hub.envoyer("compte"); Hub.dire(tr("sollevia.hub.actualisation"), 2500); }));
            if (onglet.equals("boutique")) initBoutique();
            // These tabs have a fixed layout, so a zero height stops them from scrolling.
            hauteurContenu = 0; return;
        }
        int y = 46 - defile;
        List<Modes.Mode> liste = ordre();
        Modes.Mode une = une();
        // la une
        int hero = heroH();
        // The hero buttons exist only while their 28-unit row, 44 units above the hero's bottom
        // edge, is on screen.
        if (visible(y + hero - 44, 28)) {
            int bx = x0 + 18;
            if (une.estVille()) {
                // While the city is restarting (a wait is pending for its id) the button is grey
                // and its action does nothing.
                boolean charge = Hub.attente != null && une.id().equals(Hub.attenteId);
                String lab = tr(charge ? "sollevia.hub.ville.redemarre" : Hub.dansVille ? "sollevia.hub.ville.retour" : "sollevia.hub.ville.rejoindre");
                // The button is at least 150 wide or the label plus 26, capped at the text column
                // width (min(300, cw / 2)) minus 36.
                int bl = Math.min(Math.max(150, largeur(lab, 1.25f) + 26), Math.min(300, Math.round(cw * 0.5f)) - 36);
                addRenderableWidget(new Bouton(bx, y + hero - 44, bl, 28, lab, !charge,
                        () -> { if (!charge) rejoindreVille(); }).defile());
                bx += bl + 8;
            } else { // un mode classique : bouton Jouer
                // The "▶" label is stored as "Jouer", and `Bouton` draws a play triangle for it
                // instead of text.
                addRenderableWidget(new Bouton(bx, y + hero - 44, 110, 28, "▶", true,
                        () -> Hub.jouer(minecraft, une, true, true)).defile());
                bx += 118;
            }
            int bl2 = Math.max(96, largeur(tr("sollevia.hub.voirFiche"), 1.15f) + 20);
            addRenderableWidget(new Bouton(bx, y + hero - 44, bl2, 28, tr("sollevia.hub.voirFiche"), false,
                    () -> ouvrirFiche(une)).defile());
        }
        // les tuiles
        int yt = y + hero + 30;
        // The first row shows only as many games as there are columns.
        for (int i = 0; i < liste.size() && i < cols; i++)
            tuile(x0 + i * (tw + gap), yt, tw, th, liste.get(i));
        // The upcoming row sits 42 units below the first row's pitch, leaving room for the header
        // drawn by `accueil`.
        int yb = yt + th + 36 + 42;
        for (int i = 0; i < Modes.BIENTOT.size() && i < cols; i++)
            tuile(x0 + i * (tw + gap), yb, tw, th, Modes.BIENTOT.get(i));
        // Adding `defile` back gives the page extent without scroll, so the bound in
        // `mouseScrolled` does not move while scrolling.
        hauteurContenu = yb + th + 36 + defile - 32;
    }

    private void tuile(int x, int y, int w, int h, Modes.Mode m) {
        // A tile whose band, image plus 32-unit caption, is off screen gets no widget, so it can
        // neither be hovered nor clicked.
        if (!visible(y, h + 32)) return; // hors champ : on ne crée même pas le widget
        addRenderableWidget(new Tuile(x, y, w, h + 32, m).defile());
    }

    /** Vrai si la bande [y, y + hauteur) touche la zone de contenu, sous la barre du haut. */
    private boolean visible(int y, int hauteur) { return y + hauteur > HAUT + 1 && y < vh; }

    /** Dimensions de la couverture dans la fiche (format cinéma, 60 % de la largeur du contenu). */
    private int artW() { return Math.round(cw() * 0.6f); }
    /**
     * A 16:9 frame at 60 % of the content width, but never taller than 52 % of the layout height.
     */
    private int artH() { return Math.min(artW() * 9 / 16, Math.round(vh * 0.52f)); }
    /**
     * Only the detail page scrolls the cover; elsewhere it stays at y 62.
     */
    private int artY() { return 62 - (fiche != null ? defile : 0); }

    /**
     * Widget half of the detail page; `ficheMode` draws the matching content with the same
     * `artX/Y/W/H` geometry.
     */
    private void initFiche() {
        Modes.Mode f = fiche;
        int x0 = x0(), ay = artY(), aw = artW(), ah = artH();
        // Retour — nu, comme les liens de navigation, pas enfermé dans un cadre
        if (visible(ay - 24, 16))
            addRenderableWidget(new Lien(x0 - 4, ay - 24, 90, 16, "‹ " + tr("sollevia.hub.retour"), false,
                    () -> { fiche = null; defile = 0; rebuildWidgets(); }).defile());
        // la couverture défile, et on peut la tourner : les captures d'un mode sont rangées par son id
        String[] caps = images(f); int nb = caps == null ? 1 : caps.length;
        // Arrows and dots appear only with two or more captures; the arrows call `changerImage`,
        // which wraps with `floorMod`.
        if (nb > 1 && visible(ay, ah + 14)) { // < et > sur la miniature, indicateur en dessous
            addRenderableWidget(new Zone(x0 + 4, ay + ah / 2 - 14, 20, 28, "gauche", () -> changerImage(-1, nb)).defile());
            addRenderableWidget(new Zone(x0 + aw - 24, ay + ah / 2 - 14, 20, 28, "droite", () -> changerImage(1, nb)).defile());
            for (int i = 0; i < nb; i++) { final int k = i;
                // The dots are centred under the cover, 16 apart: with nb 3 they start at aw / 2 −
                // 24 and occupy 48 units.
                addRenderableWidget(new Zone(x0 + aw / 2 - nb * 8 + i * 16, ay + ah + 4, 12, 10, "point" + i, () -> {
                    image = k; imageDepuis = System.currentTimeMillis(); }).defile()); }
        }
        // colonne de droite
        int infoX = x0 + aw + 16, infoW = cw() - aw - 16;
        // The play button starts 58 units below the cover top, under the title, author and age
        // lines that `ficheMode` draws.
        int y = ay + 58;
        // Playable when the mode is not upcoming and no game state is reported; the city stays
        // joinable whatever the game state.
        boolean dispo = !f.bientot() && (Hub.etatJeu == null || f.estVille());
        // The label follows the same priority: city join/return, then "soon", then the current
        // game state, then the play symbol.
        String labJ = f.estVille() ? tr(Hub.dansVille ? "sollevia.hub.ville.retour" : "sollevia.hub.ville.rejoindre")
                : f.bientot() ? tr("sollevia.hub.bientot") : Hub.etatJeu != null ? Hub.etatJeu : "▶";
        if (visible(y, 40)) addRenderableWidget(new Bouton(infoX, y, infoW, 40, labJ, dispo, () -> {
            // A disabled non-city button still receives clicks, so the `dispo` test keeps it from
            // starting a game.
            if (f.estVille()) rejoindreVille(); else if (dispo) Hub.jouer(minecraft, f, seul || !f.groupe(), true);
        }).defile());
        y += 46;
        // The solo/room selector shows only for available group modes and pushes the rows below it
        // down by 26 units, which `ficheMode` mirrors.
        if (f.groupe() && !f.bientot() && visible(y, 20)) {
            addRenderableWidget(new Choix(infoX, y, infoW / 2 - 3, 20, tr("sollevia.hub.seul"), seul,
                    () -> { seul = true; rebuildWidgets(); }).defile());
            addRenderableWidget(new Choix(infoX + infoW / 2 + 3, y, infoW / 2 - 3, 20, tr("sollevia.hub.salon"), !seul,
                    () -> { seul = false; rebuildWidgets(); }).defile());
        }
        // onglets du dessous
        int top = ay + ah + 18;
        // Both tab links share the same visibility test; the rooms tab is hidden for the city.
        if (visible(top - 2, 16))
            addRenderableWidget(new Lien(x0 - 6, top - 2, largeur(tr("sollevia.hub.apropos"), 1.15f) + 12, 16,
                    tr("sollevia.hub.apropos"), ongletFiche.equals("apropos"), () -> { ongletFiche = "apropos"; rebuildWidgets(); }).defile());
        if (visible(top - 2, 16) && !f.estVille())
            addRenderableWidget(new Lien(x0 + largeur(tr("sollevia.hub.apropos"), 1.15f) + 12, top - 2,
                    largeur(tr("sollevia.hub.salons"), 1.15f) + 12, 16, tr("sollevia.hub.salons"), ongletFiche.equals("salons"),
                    () -> { ongletFiche = "salons"; rebuildWidgets(); }).defile());
        if (ongletFiche.equals("salons") && !f.bientot() && f.groupe()) {
            // Counts the lines the rooms text wraps to at the cover width so the join button lands
            // 9 units per line below it.
            int sl = font.split(Component.translatable("sollevia.hub.salonsTexte", f.enJeu()), artW()).size();
            if (visible(top + 26 + sl * 9, 22))
                addRenderableWidget(new Bouton(x0, top + 26 + sl * 9, 180, 22, tr("sollevia.hub.rejoindreSalon"), true,
                        () -> Hub.jouer(minecraft, f, false, true)).defile());
        }
        // aussi joué (déjà en contenu défilant)
        List<Modes.Mode> autres = new ArrayList<>();
        // Every mode except the current one, valid modes first; only the first row's worth is
        // shown.
        for (Modes.Mode m : Modes.valides) if (!m.id().equals(f.id())) autres.add(m);
        for (Modes.Mode m : Modes.BIENTOT) if (!m.id().equals(f.id())) autres.add(m);
        int cols = colonnes(), gap = 10;
        int tw = (cw() - (cols - 1) * gap) / cols, th = tw * 9 / 16;
        // Uses the same y as the "also played" title in `ficheMode`, plus 16, so the tiles sit
        // under it.
        int yt = similairesY() + 16;
        for (int i = 0; i < autres.size() && i < cols; i++)
            if (visible(yt, th + 32))
                addRenderableWidget(new Tuile(x0 + i * (tw + gap), yt, tw, th + 32, autres.get(i)).defile());
    }

    /** Tourne la couverture de la fiche. */
    void changerImage(int delta, int nb) { image = Math.floorMod(image + delta, nb); imageDepuis = System.currentTimeMillis(); }

    /** Ordonnée de la section « aussi joué » dans la fiche — même calcul pour le contenu et les tuiles. */
    private int similairesY() {
        // Line count of the shown tab: the rooms text plus 3, or the description; with no detail
        // page a default of 4 is used.
        int l = fiche == null ? 4
                : ongletFiche.equals("salons") ? font.split(Component.translatable("sollevia.hub.salonsTexte", fiche.enJeu()), artW()).size() + 3
                : font.split(Component.literal(fiche.description()), artW()).size();
        // Lines are capped at 6 of 9 units each; e.g. an 8-line description adds 54 units below
        // the cover, the tabs row and the line.
        return artY() + artH() + 18 + 22 + Math.min(l, 6) * 9 + 14;
    }

    /** Version de l'état boutique déjà câblée (on ne reconstruit l'écran que sur un vrai changement). */
    private long boutiqueVersion = Long.MIN_VALUE;
    /**
     * Time in milliseconds of the last catalogue request sent from `suivreBoutique`; starting at 0
     * makes the first check send at once.
     */
    private long boutiqueDemandee;

    /** Ouvre la boutique sur le site (navigateur) — annoncé avant. */
    static void ouvrirBoutiqueSite() { Hub.dire(tr("sollevia.hub.ouverture"), 4000); Blaze3D.openUri(URI.create(BOUTIQUE_SITE)); }

    /** Géométrie de la grille : { x0, y0, largeur, colonnes, case, hauteur de case, gap }. */
    private int[] cadreBoutique(int n) {
        // Four columns, at most 4 × 150 + 30 = 630 units wide, centred in the content width.
        int cols = 4, gap = 10, lw = Math.min(cw(), cols * 150 + (cols - 1) * gap);
        int x0 = x0() + (cw() - lw) / 2, y0 = 110;
        // Example: cw 460 gives lw 460 and cells (460 − 30) / 4 = 107 wide.
        int ctw = (lw - (cols - 1) * gap) / cols;
        // At least one row even with an empty catalogue, which keeps the height division valid.
        int rows = Math.max(1, (n + cols - 1) / cols);
        // Cell height is the smaller of cell width + 46 and the share of the remaining height,
        // never below 96; vh 350 with 2 rows gives min(153, 107) = 107.
        int cth = Math.max(96, Math.min(ctw + 46, (vh - y0 - 16 - (rows - 1) * gap) / rows));
        return new int[]{x0, y0, lw, cols, ctw, cth, gap};
    }

    /** Boutons de la boutique : en-tête, puis l'action de chaque objet. */
    private void initBoutique() {
        // Reads the shop state once so every button decision below comes from the same values.
        List<BoutiqueHub.Objet> objets = BoutiqueHub.objets();
        boolean dispo = BoutiqueHub.disponible();
        Integer solde = BoutiqueHub.solde();
        int[] g = cadreBoutique(objets.size());
        int x0 = g[0], lw = g[2];
        // Acheter des éclats sur le site
        addRenderableWidget(new Bouton(x0 + lw - 130, 78, 130, 20, tr("sollevia.hub.boutique.acheterEclats"), true, EcranCatalogue::ouvrirBoutiqueSite));
        // Lier le compte : un achat hub suppose un compte lié
        if (dispo && !BoutiqueHub.lie())
            addRenderableWidget(new Bouton(x0 + lw - 130 - 8 - 120, 78, 120, 20, tr("sollevia.hub.boutique.lier"), false, BoutiqueHub::lier));
        // With no catalogue yet, only a city-join button is offered, and only when the shop is
        // unavailable.
        if (objets.isEmpty()) {
            if (!dispo) addRenderableWidget(new Bouton(x0 + (lw - 160) / 2, g[1] + 40, 160, 22,
                    tr("sollevia.hub.ville.rejoindre"), true, this::rejoindreVille));
            return; // l'hôtel n'a pas encore envoyé le catalogue : la suite vient au prochain rebuild (tick)
        }
        // Cell positions repeat the arithmetic of `dessinerBoutique` so each button sits at the
        // bottom of its drawn card.
        for (int i = 0; i < objets.size(); i++) {
            BoutiqueHub.Objet o = objets.get(i);
            int cx = x0 + (i % g[3]) * (g[4] + g[6]), cy = g[1] + (i / g[3]) * (g[5] + g[6]);
            int bx = cx + 6, by = cy + g[5] - 24, bw = g[4] - 12; // le bouton d'action ancré au bas de la case
            String id = o.id();
            Bouton act;
            // First match wins: owned, then out of the city, VIP-only, purchase already sent,
            // unknown balance, missing funds, awaiting confirmation, and finally a plain buy
            // button.
            if (o.possede()) {
                act = inactif(bx, by, bw, tr("sollevia.hub.boutique.possede"));
            } else if (!dispo) {
                act = inactif(bx, by, bw, tr("sollevia.hub.boutique.enVille"));
            } else if (o.vipSeul() && !BoutiqueHub.vip()) {
                act = inactif(bx, by, bw, tr("sollevia.hub.boutique.vip"));
            } else if (id.equals(boutiqueEnvoye)) {
                act = inactif(bx, by, bw, tr("sollevia.hub.boutique.envoye"));
            } else if (solde == null) {
                act = inactif(bx, by, bw, tr("sollevia.hub.acheter")); // solde inconnu : achat impossible pour l'instant
            } else if (solde < o.prix()) {
                // Shows the shortfall, e.g. a price of 500 with 320 in hand shows 180, and sends
                // the player to the shop website.
                act = new Bouton(bx, by, bw, 18, tr("sollevia.hub.boutique.manque", BoutiqueHub.nombre(o.prix() - solde)),
                        false, EcranCatalogue::ouvrirBoutiqueSite);
            } else if (id.equals(boutiqueConfirmer)) {
                // The second click sends the purchase; remembering the id keeps the card disabled
                // until `suivreBoutique` sees a result.
                act = new Bouton(bx, by, bw, 18, tr("sollevia.hub.boutique.confirmer", BoutiqueHub.nombre(o.prix())),
                        true, () -> { BoutiqueHub.acheter(id); boutiqueEnvoye = id; boutiqueConfirmer = null; rebuildWidgets(); });
            } else {
                // The first click only marks the item for confirmation, so a purchase always takes
                // two clicks.
                act = new Bouton(bx, by, bw, 18, tr("sollevia.hub.acheter"), true,
                        () -> { boutiqueConfirmer = id; rebuildWidgets(); });
            }
            addRenderableWidget(act);
        }
    }

    /** Une action grisée : le libellé reste visible, sans clic. */
    private Bouton inactif(int x, int y, int w, String lab) {
        // Disabled buttons keep the normal size and label but draw in the grey style because
        // `active` is false.
        Bouton b = new Bouton(x, y, w, 18, lab, false, () -> {});
        b.active = false; // ne se clique pas
        return b;
    }

    /** Suit la boutique pendant qu'on la regarde : recharge le catalogue au besoin, câble l'écran sur chaque réponse. */
    private void suivreBoutique() {
        // Polls the shop state; any version change means new data from the server.
        long v = BoutiqueHub.version(); long t = System.currentTimeMillis();
        // While the shop is reachable but the catalogue is empty, it asks again at most once every
        // 8 seconds.
        if (BoutiqueHub.disponible() && BoutiqueHub.objets().isEmpty() && t - boutiqueDemandee > 8000) {
            boutiqueDemandee = t; BoutiqueHub.demander(); // rattrape un catalogue perdu en route
        }
        // `boutiqueVersion` starts at Long.MIN_VALUE, so the first poll always rebuilds.
        if (v != boutiqueVersion) {
            boutiqueVersion = v;
            // Once a result is present, the sent marker is cleared so the card can show its new
            // state.
            if (BoutiqueHub.resultat() != null) boutiqueEnvoye = null; // l'hôtel a tranché : la suite vaut résultat
            rebuildWidgets(); // le bouton reflète le nouvel état (solde neuf, achat accordé…)
        }
    }

    /** Dessin de la boutique : solde, statut du compte, vitrine et dernier résultat. */
    private void dessinerBoutique(GuiGraphicsExtractor g) {
        // Drawing half of the shop; the layout comes from `cadreBoutique`, the same as in
        // `initBoutique`.
        List<BoutiqueHub.Objet> objets = BoutiqueHub.objets();
        boolean dispo = BoutiqueHub.disponible();
        Integer solde = BoutiqueHub.solde();
        int[] geo = cadreBoutique(objets.size());
        int x0 = geo[0], y0 = geo[1], lw = geo[2];
        // le solde, en grand
        String montant = solde == null ? "—" : BoutiqueHub.nombre(solde);
        // The balance is drawn at 1.6 scale; an unknown balance shows a dash.
        g.pose().pushMatrix(); g.pose().translate(x0, 80); g.pose().scale(1.6f, 1.6f);
        g.text(font, "◆ ", 0, 0, OR_ECLAT, true);
        g.text(font, montant, font.width("◆ "), 0, TEXTE, true);
        g.pose().popMatrix();
        // The currency name follows the scaled width of the symbol and amount, 6 units after them.
        int xM = x0 + Math.round(font.width("◆ " + montant) * 1.6f) + 6;
        g.text(font, BoutiqueHub.monnaie(), xM, 85, OR_ECLAT, false);
        // statut du compte sous le solde
        String statut = !dispo ? tr("sollevia.hub.boutique.horsVille")
                : !BoutiqueHub.lie() ? (BoutiqueHub.code().isEmpty() ? tr("sollevia.hub.boutique.nonLie")
                : tr("sollevia.hub.boutique.code", BoutiqueHub.code()))
                : BoutiqueHub.vip() ? tr("sollevia.hub.boutique.vipActif") : "";
        // Status priority: out of the city, then a pending link code or not linked, then VIP
        // active; nothing is shown for a linked non-VIP account.
        if (!statut.isEmpty()) g.text(font, ajuster(statut, lw - 140), x0, 98, ATTENUE, false);
        // The waiting message depends on availability: loading inside the city, or a prompt to go
        // to the city.
        if (objets.isEmpty()) { // le temps que l'hôtel renvoie son catalogue
            String attente = tr(dispo ? "sollevia.hub.boutique.chargement" : "sollevia.hub.boutique.dansLaVille");
            g.text(font, attente, x0 + (lw - font.width(attente)) / 2, y0 + 20, TEXTE, false);
            return;
        }
        // la vitrine
        for (int i = 0; i < objets.size(); i++) {
            // Same cell formula as `initBoutique`.
            BoutiqueHub.Objet o = objets.get(i);
            int cx = x0 + (i % geo[3]) * (geo[4] + geo[6]), cy = y0 + (i / geo[3]) * (geo[5] + geo[6]);
            int cw = geo[4], ch = geo[5];
            // Cards being confirmed or already sent get an outline in their own colour.
            boolean enAchat = o.id().equals(boutiqueConfirmer) || o.id().equals(boutiqueEnvoye);
            g.fill(cx, cy, cx + cw, cy + ch, CARTE);
            // image : la capture si elle est posée, sinon l'aplat et la lettre
            int ih = ch - 62;
            // The image fills the card except the bottom 62 units; when `BoutiqueHub.image` draws
            // nothing, a flat panel with the name's first letter is drawn.
            if (!BoutiqueHub.image(g, o.id(), cx + 1, cy + 1, cw - 2, ih, -1)) {
                g.fill(cx + 1, cy + 1, cx + cw - 1, cy + ih, CARTE2);
                // An empty name shows "?" so there is always one character.
                String ini = o.nom().isEmpty() ? "?" : o.nom().substring(0, 1);
                g.text(font, ini, cx + (cw - font.width(ini)) / 2, cy + ih / 2 - 4, o.couleur(), false);
            }
            g.outline(cx, cy, cw, ch, enAchat ? o.couleur() : BORD);
            // bandeau du bas : rareté, nom, prix
            int ty = cy + ih + 5;
            g.fill(cx + 7, ty + 2, cx + 10, ty + 5, o.couleur());
            // The rarity text is drawn at 0.75 scale in upper case using the root locale, so the
            // result does not depend on the player's language.
            g.pose().pushMatrix(); g.pose().translate(cx + 13, ty + 1); g.pose().scale(0.75f, 0.75f);
            g.text(font, o.rareteTexte().toUpperCase(Locale.ROOT), 0, 0, o.couleur(), false);
            g.pose().popMatrix();
            g.text(font, ajuster(o.nom(), cw - 12), cx + 6, ty + 11, TEXTE, false);
            String prix = BoutiqueHub.nombre(o.prix()) + " " + BoutiqueHub.monnaie();
            g.text(font, "◆", cx + 6, ty + 23, OR_ECLAT, false);
            // The price of an owned item is dimmed.
            g.text(font, ajuster(prix, cw - 22), cx + 16, ty + 23, o.possede() ? ATTENUE : SABLE, false);
        }
        // One line below the last row: ceil(count / columns) rows of cell height plus gap.
        int checkY = y0 + ((objets.size() + geo[3] - 1) / geo[3]) * (geo[5] + geo[6]) + 2;
        // retour de l'hôtel après un achat : le message court fait foi (couleur : succès/échec)
        String res = BoutiqueHub.resultat();
        // A purchase result outranks the shop message, which outranks the default note; the result
        // is coloured by success or failure.
        if (res != null) g.text(font, ajuster(res, lw), x0, checkY, BoutiqueHub.resultatOk() ? POINT : OR_ECLAT, false);
        else if (!BoutiqueHub.message().isEmpty()) g.text(font, ajuster(BoutiqueHub.message(), lw), x0, checkY, OCRE, false);
        else g.text(font, ajuster(tr("sollevia.hub.boutique.note"), lw), x0, checkY, ATTENUE, false);
    }

    /**
     * Called only from `init` when `panneau` is not null; every button goes through `ajouter` into
     * the panel list.
     */
    private void initPanneau() {
        switch (panneau) {
            // Centred menu with six actions stacked at fixed offsets.
            case "menu" -> { int w = 180, x = (vw - w) / 2, y = vh / 2 - 50;
                ajouter(new Bouton(x, y, w, 24, tr("sollevia.hub.reprendre"), true, () -> { panneau = null; rebuildWidgets(); }));
                ajouter(new Bouton(x, y + 30, w, 22, tr("sollevia.hub.parametres"), false, this::parametres));
                // The label and action depend on whether packs are disabled on this server:
                // re-enable or reload; the panel closes first.
                ajouter(new Bouton(x, y + 58, w, 22, tr(Packs.desactiveSurCeServeur ? "sollevia.pack.reactiver" : "sollevia.pack.recharger"),
                        false, () -> { panneau = null; rebuildWidgets();
                            if (Packs.desactiveSurCeServeur) Packs.reactiver(minecraft); else Packs.recharger(minecraft); }));
                ajouter(new Bouton(x, y + 84, w, 18, tr(Packs.auto ? "sollevia.pack.autoOui" : "sollevia.pack.autoNon"),
                        false, () -> { Packs.basculer(); rebuildWidgets(); }));
                ajouter(new Bouton(x, y + 106, w, 18, tr(Maj.auto() ? "sollevia.maj.autoOui" : "sollevia.maj.autoNon"),
                        false, () -> { Maj.basculer(); rebuildWidgets(); }));
                ajouter(new Bouton(x, y + 130, w, 22, tr("sollevia.hub.quitterServeur"), false, this::quitter)); }
            // Dropdown under the avatar; entries that are not settings or quit are passed to
            // `aller` as tab ids.
            case "avatar" -> { int w = 140, x = vw - 16 - w, y = 36;
                String[][] mi = { {"profil", "sollevia.hub.profil"}, {"amis", "sollevia.hub.amis"},
                    {"boutique", "sollevia.hub.boutique"}, {"param", "sollevia.hub.parametres"}, {"quit", "sollevia.hub.quitterServeur"} };
                for (int i = 0; i < mi.length; i++) { String id = mi[i][0];
                    ajouter(new Bouton(x, y + 6 + i * 24, w, 20, tr(mi[i][1]), false, () -> {
                        switch (id) { case "param" -> parametres(); case "quit" -> quitter(); default -> aller(id); } })); }
            }
            // The link-code panel; its body and the code itself are drawn by `dessinerPanneau`.
            case "code" -> {
                int w = 300, x = (vw - w) / 2, y = vh / 2 - 70;
                // A code is live while it exists and its expiry time lies ahead; both here and in
                // the drawing it is checked against the clock at the moment of the call.
                boolean actif = Hub.code != null && System.currentTimeMillis() < Hub.codeJusque;
                // code valide : la page de liaison s'ouvre avec le code prérempli
                if (actif) ajouter(new Bouton(x + 20, y + 96, w - 40, 24, tr("sollevia.hub.ouvrirLiaison"), true,
                        () -> ouvrirSite(adresseLiaison())));
                if (actif) ajouter(new Bouton(x + 20, y + 146, w - 40, 18, "⟳ " + tr("sollevia.hub.actualiser"), false,
                        () -> Hub.envoyer("compte")));
                // Between the two live-code buttons: "new code" while a code is live, otherwise a
                // close button in the same place.
                ajouter(new Bouton(x + 20, y + 124, w - 40, 18, tr(actif ? "sollevia.hub.nouveauCode" : "sollevia.hub.fermer"),
                        false, actif ? this::lier : () -> { panneau = null; rebuildWidgets(); }));
            }
            // Other panels, such as notifications, have no buttons other than the background.
            default -> { }
        }
        // le fond posé en dernier : un clic hors des boutons du panneau le ferme
        ajouter(new Zone(0, 0, vw, vh, "fond", () -> { panneau = null; rebuildWidgets(); }));
    }

    /**
     * Wheel handling for the content area; `defile` changes in steps of 28 units per wheel unit.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double mdx, double mdy) {
        // An open panel swallows the wheel so the content behind it stays still.
        if (panneau != null) return true;
        if (fiche != null) { // la fiche défile jusqu'au « aussi joué » — logique et bornes du rendu
            // Detail limit: the unscrolled position of the "also played" tiles (`similairesY()` +
            // defile + 16) plus one tile height and 44, minus the screen height, never negative.
            int max = Math.max(0, similairesY() + defile + 16
                    + (cw() - (colonnes() - 1) * 10) / colonnes() * 9 / 16 + 44 - vh);
            // A positive `mdy` (wheel up) lowers `defile`; the result is clamped to 0–max.
            int d = Math.max(0, Math.min(max, defile - (int) (mdy * 28)));
            if (d != defile) { defile = d; rebuildWidgets(); } return true; }
        // Page limit: content extent minus the visible height below the bar, plus 10; e.g. an
        // extent of 400 with vh 350 allows up to 92.
        int max = Math.max(0, Math.min(Math.max(0, hauteurContenu - (vh - HAUT) + 10), defile - (int) (mdy * 28)));
        // A rebuild happens only when the offset really moves, since culled widgets must be
        // recreated for the new position.
        if (max != defile) { defile = max; rebuildWidgets(); }
        return true;
    }

    // ── rendu : tout passe par l'échelle, donc les proportions gardent leur sens ──
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // The fill covers the real pixel area before scaling; everything after it is in layout
        // units.
        g.fill(0, 0, width, height, FOND);
        g.pose().pushMatrix();
        g.pose().scale(echelle, echelle);
        // Content first, then the frame on top so scrolled content disappears under the bars, then
        // the status banner above both.
        if (fiche != null) ficheMode(g, fiche); else accueil(g);
        cadre(g); bandeauEtat(g);
        g.pose().popMatrix();
    }

    /** Remplit le cadre avec une capture du mode, recadrée sans déformation ; à défaut, la miniature dessinée. */
    static void visuel(GuiGraphicsExtractor g, Modes.Mode m, int x, int y, int w, int h, int tic) {
        // With no captures, the mode's hand-drawn thumbnail is used instead.
        String[] caps = images(m);
        if (caps == null) { Modes.miniature(g, m, x, y, w, h, tic); return; }
        // recadrage façon object-fit:cover
        float ratio = (float) w / h, cible = 1280f / 720f;
        float u0 = 0, u1 = 1, v0 = 0, v1 = 1;
        if (ratio > cible) { float r = cible / ratio; v0 = (1 - r) / 2; v1 = v0 + r; }
        else { float r = ratio / cible; u0 = (1 - r) / 2; u1 = u0 + r; }
        // `tic` picks the capture modulo the count, so any integer, negative included, is valid.
        g.blit(image(caps[Math.floorMod(tic, caps.length)]), x, y, x + w, y + h, u0, u1, v0, v1);
    }

    /** Le logo officiel du hub (logo.png), carré de côté t. */
    static void logoOfficiel(GuiGraphicsExtractor g, int x, int y, int t) {
        g.blit(image("logo"), x, y, x + t, y + t, 0f, 1f, 0f, 1f);
    }

    /** Bandeau du haut et barre latérale, dessinés à la main. */
    private void cadre(GuiGraphicsExtractor g) {
        // Top bar with its dividing line; the logo, name, avatar, bell and credits match the hit
        // zones placed in `init`.
        g.fill(0, 0, vw, HAUT, CARTE);
        g.fill(0, HAUT, vw, HAUT + 1, BORD);
        logoOfficiel(g, 10, HAUT / 2 - 12, 24);
        titre(g, "sollevia", 36, 10, TEXTE, 1.35f);
        int a = vw - 16 - 22;
        // The face is skipped when no player exists.
        if (minecraft.player != null)
            PlayerFaceExtractor.extractRenderState(g, minecraft.player.getSkin(), a + 2, 7, 18);
        if ("avatar".equals(panneau)) g.outline(a, 5, 22, 22, VERT_HAUT);
        cloche(g, a - 30 + 6, 9, "notifs".equals(panneau));
        // The unread dot shows while notifications exist and the panel has not been opened since.
        if (Hub.notifications.size() > 0 && !Hub.notifsLues) // signalée tant que non ouverte
            g.fill(a - 30 + 15, 7, a - 30 + 20, 12, POINT);
        String tx = soldeCourt();
        int cl = largeur(tx, 1.0f) + 14, cx = a - 38 - cl;
        // The credits box is highlighted when `onglet` is "boutique".
        g.fill(cx, 7, cx + cl, 25, "boutique".equals(onglet) ? CARTE2 : FOND);
        g.outline(cx, 7, cl, 18, "boutique".equals(onglet) ? VERT_HAUT : BORD);
        g.text(font, tx, cx + 7, 12, OCRE, false);

        // la barre latérale
        g.fill(0, HAUT + 1, NAV, vh, CARTE);
        // Sidebar background with a one-unit border at its right edge.
        g.fill(NAV, HAUT + 1, NAV + 1, vh, BORD);
        // Without a player, a fixed placeholder name is shown.
        String nom = minecraft.player != null ? minecraft.player.getName().getString() : "Joueur";
        if (minecraft.player != null)
            PlayerFaceExtractor.extractRenderState(g, minecraft.player.getSkin(), 12, 44, 28);
        g.text(font, ajuster(nom, 72), 46, 47, TEXTE, false);
        g.fill(46, 60, 51, 65, POINT);
        g.text(font, ajuster(tr("sollevia.hub.enLigne"), 66), 55, 59, ATTENUE, false);
        for (int i = 0; i < MENU.length; i++) {
            int ly = 82 + i * pas();
            // An entry counts as active only when its tab is current and no detail page or search
            // is covering it.
            boolean actif = fiche == null && recherche.isBlank() && onglet.equals(MENU[i]);
            if (actif) { g.fill(8, ly, NAV - 8, ly + 22, CARTE2); g.fill(8, ly, 10, ly + 22, VERT_HAUT); }
            icone(g, 18, ly + 7, MENU[i], actif ? TEXTE : ATTENUE);
            // pastille des nouveautés non lues
            int n = MENU[i].equals("nouveautes") && !actif ? Nouv.nonLus() : 0;
            // Counts above 9 are shown as "9+".
            String bt = n > 9 ? "9+" : "" + n;
            int bw = n > 0 ? font.width(bt) + 6 : 0;
            String label = tr("sollevia.hub." + MENU[i]);
            // la pastille n'écrase pas le nom : le titre rétrécit pour tenir entre l'icône et elle
            float lab = Math.min(1.1f, (82f - bw) / Math.max(1, font.width(label)));
            titre(g, label, 32, ly + 7, actif ? TEXTE : ATTENUE, lab);
            // The badge is right-aligned 12 units before the sidebar edge.
            if (n > 0) { g.fill(NAV - 12 - bw, ly + 6, NAV - 12, ly + 16, VERT); g.text(font, bt, NAV - 9 - bw, ly + 7, TEXTE, false); }
        }
    }

    /** Icônes de la barre latérale, faites de pavés — faciles à lire à toutes les échelles. */
    private void icone(GuiGraphicsExtractor g, int x, int y, String o, int c) {
        if (o.equals("nouveautes")) { // mégaphone tourné vers la droite
            g.fill(x, y + 3, x + 2, y + 6, c); g.fill(x + 2, y + 2, x + 4, y + 7, c);
            g.fill(x + 4, y + 1, x + 6, y + 8, c); g.fill(x + 6, y, x + 7, y + 9, c);
            g.fill(x + 3, y + 7, x + 4, y + 9, c); return; // le manche
        }
        // Any id not matched here, "boutique" included, falls to the default shape.
        switch (o) {
            case "accueil" -> { g.fill(x + 1, y + 3, x + 7, y + 8, c);       // la maison
                g.fill(x + 3, y + 1, x + 5, y + 3, c); }
            case "profil" -> { g.fill(x + 2, y, x + 6, y + 4, c);            // le buste
                g.fill(x, y + 5, x + 8, y + 8, c); }
            case "amis" -> { g.fill(x, y + 1, x + 3, y + 4, c);              // deux visages
                g.fill(x + 5, y + 1, x + 8, y + 4, c);
                g.fill(x - 1, y + 5, x + 9, y + 8, c); }
            case "parties" -> { g.fill(x - 1, y + 2, x + 9, y + 7, c);       // la manette
                g.fill(x + 1, y + 4, x + 3, y + 5, CARTE); }
            default -> { g.fill(x, y + 3, x + 8, y + 8, c);                  // le sac
                g.outline(x + 2, y, 4, 4, c); }
        }
    }

    /** La cloche des notifications, en pavés comme les autres icônes de la barre. */
    private void cloche(GuiGraphicsExtractor g, int x, int y, boolean actif) {
        // Uses the bright colour while the notifications panel is open.
        int c = actif ? TEXTE : ATTENUE;
        g.fill(x + 3, y, x + 6, y + 2, c);                       // l'anse
        g.fill(x + 1, y + 2, x + 8, y + 9, c);                   // le corps
        g.fill(x, y + 9, x + 9, y + 11, c);                      // les bords
        g.fill(x + 3, y + 12, x + 6, y + 14, c);                 // le battant
    }

    /** Le logo du hub, l'officiel. */
    static void logo(GuiGraphicsExtractor g, int x, int y, int t) {
        logoOfficiel(g, x, y, t);
    }

    /** Texte mis à l'échelle du hub. */
    private void titre(GuiGraphicsExtractor g, String s, int x, int y, int c, float e) {
        // Text is drawn at scale e from the point (x, y); a drop shadow is added only at scale 2
        // or more.
        g.pose().pushMatrix(); g.pose().translate(x, y); g.pose().scale(e, e);
        g.text(font, s, 0, 0, c, e >= 2f);
        g.pose().popMatrix();
    }

    /** Un titre qui ne déborde jamais sur le contenu voisin : il rétrécit, limite ferme. */
    private void titreBorne(GuiGraphicsExtractor g, String s, int x, int y, int c, float e, int l) {
        // Scale is the smaller of e and what fits in l, but never below 0.8; e.g. 100 units of
        // text in 200 at e 2.6 gives 2.0.
        titre(g, s, x, y, c, Math.max(0.8f, Math.min(e, l / (float) Math.max(1, font.width(s)))));
    }

    /** Le bandeau « Les plus joués › » avec son sous-titre gris, en limites fermes. */
    private void entete(GuiGraphicsExtractor g, String gros, String sousTitre, int y) {
        // Headers that are off screen are skipped.
        if (!visible(y, 24)) return;
        // Clipping keeps a header that scrolls up from drawing over the top bar or sidebar.
        g.enableScissor(NAV + 1, HAUT + 1, vw, vh); // le bandeau défile aussi, et ne passe pas devant les barres
        titreBorne(g, gros + "  ›", x0(), y, TEXTE, 1.35f, cw());
        if (sousTitre != null) g.text(font, ajuster(sousTitre, cw()), x0(), y + 14, ATTENUE, false);
        g.disableScissor();
    }

    // ── contenu ────────────────────────────────────────────────────────────────
    private void accueil(GuiGraphicsExtractor g) {
        // Follows the same branch order as `initAccueil`, so each view draws what its widgets
        // expect.
        int x0 = x0(), cw = cw();
        if (!recherche.isBlank()) {
            int y = 46 - defile; List<Modes.Mode> res = trouves();
            // The results title is drawn only while it is still below the top bar.
            if (y > HAUT) titreBorne(g, tr("sollevia.hub.resultats", recherche, res.size()), x0, y, TEXTE, 1.35f, cw);
            if (res.isEmpty()) g.textWithWordWrap(font, Component.translatable("sollevia.hub.aucun"), x0, y + 26, cw, ATTENUE);
            return;
        }
        if (onglet.equals("nouveautes")) { dessinerNouveautes(g); return; }
        if (!onglet.equals("accueil") && !onglet.equals("tendances")) {
            int y = 52; // sous le bandeau
            // The shop tab uses its own title key; the other tabs use their id as the key suffix.
            titreBorne(g, tr(onglet.equals("boutique") ? "sollevia.hub.boutiqueTitre" : "sollevia.hub." + onglet), x0, y, TEXTE, 2f, cw);
            if (onglet.equals("boutique")) { dessinerBoutique(g); return; }
            // A linked profile shows the account name, balance, plan and creation count; other
            // tabs show a wrapped text, at most 380 wide.
            if (onglet.equals("profil") && lie()) {
                // An empty account name falls back to a fixed literal.
                g.text(font, tr("sollevia.hub.compteLie", Hub.compteNom.isEmpty() ? "site.example" : Hub.compteNom), x0, y + 30, TEXTE, false);
                String solde = Hub.compteIllimite ? "◆ " + tr("sollevia.hub.illimite") : "◆ " + Hub.compteCredits + " " + tr("sollevia.hub.credits");
                g.text(font, ajuster(solde + "  ·  " + tr("sollevia.hub.offre", Hub.compteAdmin ? "Admin" : Hub.compteOffre)
                        + "  ·  " + tr("sollevia.hub.nbCreations", Hub.compteCreations), cw), x0, y + 44, OCRE, false);
            } else {
                g.textWithWordWrap(font, Component.translatable("sollevia.hub.texte." + onglet), x0, y + 30, Math.min(380, cw), ATTENUE);
            }
            return;
        }
        // Same hero geometry as `initAccueil`, so the hand-drawn text and the widget buttons line
        // up.
        int y = 46 - defile;
        int une = heroH(); Modes.Mode u = une();
        if (y + une > HAUT) {
            // The frame index advances every 4 seconds counted from `imageDepuis`.
            visuel(g, u, x0, y, cw, une, (int) ((System.currentTimeMillis() - imageDepuis) / 4000L));
            // Text column: half the content width, at most 300 units.
            int tw = Math.min(300, Math.round(cw * 0.5f));
            voileFondu(g, x0, y, tw, une, cw);
            // The tag reads city, trend or featured depending on the mode and the tab.
            String et = ajuster(tr(u.estVille() ? "sollevia.hub.ville.une" : onglet.equals("tendances") ? "sollevia.hub.uneTendance" : "sollevia.hub.une"), tw - 44);
            g.fill(x0 + 18, y + 16, x0 + 26 + font.width(et), y + 29, VERT);
            g.text(font, et, x0 + 22, y + 19, TEXTE, false);
            titreBorne(g, u.nom(), x0 + 18, y + 36, TEXTE, 2.6f, tw - 36);
            String sous = u.estVille() ? (u.genre() + "  ·  " + u.joueurs()) : (tr("sollevia.hub.par", u.createur()) + "  ·  " + u.genre() + "  ·  " + u.joueurs());
            g.text(font, ajuster(sous, tw - 36), x0 + 18, y + 64, SABLE, false);
            // Only the first sentence is wrapped, at the column width minus 34.
            List<FormattedText> desc = font.getSplitter().splitLines(premierePhrase(u.description()), tw - 34, Style.EMPTY);
            // Lines that fit between y + 78 and the buttons 44 units from the bottom, less 6 for
            // margin; a hero of 161 gives (161 − 128) / 9 = 3 lines.
            int restant = Math.max(0, (une - 44 - 6 - 78) / 9);
            for (int i = 0; i < Math.min(restant, desc.size()); i++) {
                String ligne = desc.get(i).getString();
                // When text remains beyond the last visible line, that line is cut and ends with
                // "…".
                if (i == restant - 1 && desc.size() > restant) { // la dernière ligne visible s'arrête sur des points de suspension
                    String coupe = ligne.stripTrailing();
                    while (coupe.length() > 1 && font.width(coupe + "…") > tw - 34)
                        coupe = coupe.substring(0, coupe.length() - 1);
                    ligne = coupe + "…";
                }
                g.text(font, ligne, x0 + 18, y + 78 + i * 9, TEXTE, false);
            }
            String qui = u.estVille()
                    ? tr(Hub.attente != null && u.id().equals(Hub.attenteId) ? "sollevia.hub.ville.redemarre" : "sollevia.hub.ville.dans", u.enJeu())
                    : tr("sollevia.serveur.enligne", u.enJeu());
            // A player-count pill at the hero's top-right; its dot is bright only when someone is
            // playing.
            g.fill(x0 + cw - 8 - font.width(qui) - 16, y + 10, x0 + cw - 8, y + 24, VOILE2);
            g.fill(x0 + cw - 12 - font.width(qui) - 6, y + 15, x0 + cw - 12 - font.width(qui) - 1, y + 20, u.enJeu() > 0 ? POINT : ATTENUE);
            g.text(font, qui, x0 + cw - 12 - font.width(qui), y + 13, TEXTE, false);
        }
        // The first header is placed 18 units above the first tile row built by `initAccueil`.
        int ty = y + une + 12;
        entete(g, tr(onglet.equals("tendances") ? "sollevia.hub.lesPlusJoues" : "sollevia.hub.recommande"), null, ty);
        // Tile height uses the same formula as `initAccueil`, so the second header sits 30 units
        // above the upcoming row.
        int cols = colonnes(); int th = (cw - (cols - 1) * 10) / cols * 9 / 16;
        int bas = ty + 18 + th + 36 + 12;
        entete(g, tr("sollevia.hub.bientotHub"), tr("sollevia.hub.bientotSous"), bas);
    }

    /** Voile sombre derrière le texte de la une, fondu vers la droite sur la photo. */
    void voileFondu(GuiGraphicsExtractor g, int x, int y, int tw, int hs, int cw) {
        // Solid over 62 % of the text width, then fading out until 155 % of it, never past the
        // content width; e.g. tw 200 gives solid to 124 and fade to 310.
        int voile = Math.round(tw * 0.62f);          // la zone du texte, lisible d'un trait
        int fondu = Math.min(cw, tw + Math.round(tw * 0.55f)); // et pas une poussière plus loin
        g.fill(x, y, x + voile, y + hs, 0xCC0D0D0D);
        // Strips 2 units wide; each strip's alpha follows smoothstep on its position t between the
        // solid edge and the fade end.
        for (int dx = voile; dx < fondu; dx += 2) {  // une courbe douce, opaque à gauche, nue à droite
            float t = (float) (dx - voile) / Math.max(1, fondu - voile);
            // t = 0 keeps alpha 0xCC; t = 0.5 gives 0xCC × 0.5 = 102.
            int a = Math.round(0xCC * (1 - t * t * (3 - 2 * t)));   // smoothstep : la coupure ne se voit pas
            // Once alpha reaches zero, the remaining strips would be invisible, so the loop stops.
            if (a <= 0) break;
            g.fill(x + dx, y, x + Math.min(fondu, dx + 2), y + hs, (a << 24) | 0x0D0D0D);
        }
    }

    /** La première phrase d'une description si elle dépasse 20 caractères ; sinon le texte entier. */
    static String premierePhrase(String texte) {
        // Cuts at the first ". " only when it lies past character 20, keeping the period; e.g.
        // "Survive ten rounds of waves. Then…" keeps the first sentence, while a short opening
        // keeps the whole text.
        int p = texte.indexOf(". ");
        return p > 20 ? texte.substring(0, p + 1) : texte;
    }

    /**
     * Drawing half of the detail page, all under a clip that keeps scrolled content out of the
     * bars.
     */
    private void ficheMode(GuiGraphicsExtractor g, Modes.Mode f) {
        int x0 = x0(), top = artY(), aw = artW(), ah = artH();
        g.enableScissor(NAV + 1, HAUT + 1, vw, vh); // on défile sous le bandeau et la barre latérale
        // couverture qui défile : la capture suivante vient toutes les 5 s
        String[] caps = images(f); int nb = caps == null ? 1 : caps.length;
        // After 5 s the image advances during drawing; with one capture or none, nb is 1 and the
        // index stays 0.
        if (System.currentTimeMillis() - imageDepuis > 5000) { image = (image + 1) % nb; imageDepuis = System.currentTimeMillis(); }
        visuel(g, f, x0, top, aw, ah, image);
        if (nb > 1) { // < et > sur la miniature (géométrie posée par initFiche)
            for (int s = -1; s <= 1; s += 2) {
                // Arrow boxes at the same places as the zones created in `initFiche`.
                int fx = s < 0 ? x0 + 4 : x0 + aw - 24, fy = top + ah / 2 - 14;
                g.fill(fx, fy, fx + 20, fy + 28, OMBRE);
                g.text(font, s < 0 ? "‹" : "›", fx + 7, fy + 10, TEXTE, false);
            }
            // Dots match the clickable zones; the current one is bright.
            for (int i = 0; i < nb; i++)
                g.fill(x0 + aw / 2 - nb * 8 + i * 16 + 2, top + ah + 7, x0 + aw / 2 - nb * 8 + i * 16 + 10,
                        top + ah + 11, i == image ? TEXTE : BORD);
        }
        // colonne de droite
        int infoX = x0 + aw + 16, infoW = cw() - aw - 16;
        titreBorne(g, f.nom(), infoX, top, TEXTE, 2.2f, infoW);
        String par = tr("sollevia.hub.par", f.createur());
        g.text(font, ajuster(par, infoW), infoX, top + 27, SABLE, false);
        // The validated mark is drawn only if it fits after the author line.
        if (font.width(par) + 10 + font.width("✔ " + tr("sollevia.hub.valide")) <= infoW)
            g.text(font, "✔ " + tr("sollevia.hub.valide"), infoX + font.width(par) + 10, top + 27, POINT, false);
        // The age label depends on whether the genre equals "Horreur", ignoring case.
        g.text(font, ajuster(tr(f.genre().equalsIgnoreCase("Horreur") ? "sollevia.hub.age12" : "sollevia.hub.ageTous"), infoW), infoX, top + 40, ATTENUE, false);
        // Info starts under the play button (58 + 46) and the selector row when `initFiche` adds
        // one, 26 more.
        int y = top + 58 + 46 + (f.groupe() && !f.bientot() ? 26 : 0);
        // Six label/value pairs in two columns and three rows 26 units apart; upcoming modes show
        // "-" for players in game.
        String[][] infos = {{tr("sollevia.hub.enJeuInfo"), f.bientot() ? "-" : f.enJeu() + ""}, {tr("sollevia.hub.joueurs"), f.joueurs()},
            {tr("sollevia.hub.duree"), f.duree()}, {tr("sollevia.hub.genre"), f.genre()},
            {tr("sollevia.hub.faitAvec"), "Moteur Sollevia"}, {tr("sollevia.hub.note"), tr("sollevia.hub.nouveau")}};
        for (int i = 0; i < infos.length; i++) {
            int ix = infoX + (i % 2) * (infoW / 2), iy = y + (i / 2) * 26;
            g.text(font, ajuster(infos[i][0], infoW / 2 - 4), ix, iy, ATTENUE, false);
            g.text(font, ajuster(infos[i][1], infoW / 2 - 4), ix, iy + 11, TEXTE, false);
        }
        // la description / les salons
        int ty = top + ah + 18;
        g.fill(x0, ty + 15, x0 + aw, ty + 16, BORD);
        if (ongletFiche.equals("apropos")) {
            List<FormattedCharSequence> lignes = font.split(Component.literal(f.description()), aw);
            // At most 6 description lines, the same cap `similairesY` uses to place the section
            // below.
            for (int i = 0; i < Math.min(6, lignes.size()); i++)
                g.text(font, lignes.get(i), x0, ty + 22 + i * 9, TEXTE, false);
        } else {
            // Group and solo modes show different rooms texts, each given the number of players in
            // game.
            g.textWithWordWrap(font, Component.translatable(f.groupe() ? "sollevia.hub.salonsTexte" : "sollevia.hub.salonsSolo", f.enJeu()), x0, ty + 22, aw, TEXTE);
        }
        // aussi joué
        int sy = similairesY();
        titreBorne(g, tr("sollevia.hub.aussiJoue"), x0, sy, TEXTE, 1.35f, cw());
        // A note is added when at most one mode exists in total.
        if (Modes.valides.size() + Modes.BIENTOT.size() <= 1)
            g.text(font, tr("sollevia.hub.seulMode"), x0, sy + 20, ATTENUE, false);
        g.disableScissor();
    }

    /** Les panneaux flottants du hub (menu, profil, code, notifications), par-dessus le reste. */
    private void dessinerPanneau(GuiGraphicsExtractor g) {
        // Called only from the full-screen "fond" zone, so the panel is painted above the content.
        switch (panneau) {
            // The menu and code panels dim the whole screen; the others are dropdowns.
            case "menu" -> { g.fill(0, 0, vw, vh, 0x990D0D0D); int w = 200, x = (vw - w) / 2, y = vh / 2 - 80;
                g.fill(x, y, x + w, y + 188, CARTE); g.outline(x, y, w, 188, BORD);
                logoOfficiel(g, x + 10, y + 6, 20);
                titre(g, tr("sollevia.hub.menu"), x + 36, y + 12, TEXTE, 1.2f); }
            // Five units wider than the avatar buttons on the left so the box frames them.
            case "avatar" -> { int w = 150, x = vw - 16 - 140 - 5, y = 36;
                g.fill(x, y, x + w, y + 134, CARTE); g.outline(x, y, w, 134, BORD); }
            // Height grows by 22 per notification, with room for one row when the list is empty.
            case "notifs" -> { int w = 240, x = vw - 16 - w, y = 36, h = 34 + Math.max(1, Hub.notifications.size()) * 22;
                g.fill(x, y, x + w, y + h, CARTE); g.outline(x, y, w, h, BORD);
                titre(g, tr("sollevia.hub.notifs"), x + 10, y + 8, TEXTE, 1.2f);
                // Drawing the panel marks the notifications as read, which hides the dot in
                // `cadre`.
                Hub.notifsLues = true; // ouvrir la cloche, c'est les voir
                if (Hub.notifications.isEmpty()) g.text(font, ajuster(tr("sollevia.hub.aucuneNotif"), w - 20), x + 10, y + 28, ATTENUE, false);
                for (int i = 0; i < Hub.notifications.size(); i++) {
                    String[] n = Hub.notifications.get(i);
                    g.fill(x + 10, y + 31 + i * 22, x + 14, y + 35 + i * 22, POINT);
                    g.text(font, ajuster(n[0], w - 30), x + 20, y + 28 + i * 22, TEXTE, false);
                    g.text(font, ajuster(n[1], w - 30), x + 20, y + 38 + i * 22, ATTENUE, false);
                } }
            case "code" -> { g.fill(0, 0, vw, vh, 0x990D0D0D); int w = 300, x = (vw - w) / 2, y = vh / 2 - 70;
                g.fill(x, y, x + w, y + 172, CARTE); g.outline(x, y, w, 172, BORD);
                titre(g, tr("sollevia.hub.relierTitre"), x + 14, y + 10, TEXTE, 1.2f);
                boolean actif = Hub.code != null && System.currentTimeMillis() < Hub.codeJusque;
                // A live code has its first six characters spaced out; otherwise dots are shown.
                String code = actif ? Hub.code.charAt(0) + " " + Hub.code.charAt(1) + " " + Hub.code.charAt(2)
                        + " " + Hub.code.charAt(3) + " " + Hub.code.charAt(4) + " " + Hub.code.charAt(5) : "· · ·";
                // Centred using its width at 2.4 scale.
                titre(g, code, x + (w - Math.round(font.width(code) * 2.4f)) / 2, y + 34, actif ? VERT_SURVOL : ATTENUE, 2.4f);
                // Without a live code the text says linking is unavailable when the account state
                // is "indispo", and that a code is on its way otherwise.
                g.textWithWordWrap(font, Component.translatable(actif ? "sollevia.hub.relierTexte"
                        : "indispo".equals(Hub.compteEtat) ? "sollevia.hub.relierBientot" : "sollevia.hub.relierAttente"), x + 14, y + 62, w - 28, ATTENUE); }
            default -> { }
        }
    }

    /** Le message du bandeau, sous la barre du haut. */
    private void bandeauEtat(GuiGraphicsExtractor g) {
        // No banner text means nothing is drawn.
        String texte = Hub.bandeau();
        if (texte == null) return;
        // Cut to the layout width minus 80 and centred under the top bar.
        String aff = ajuster(texte, vw - 80);
        int w = font.width(aff) + 28, x = (vw - w) / 2, y = HAUT + 8;
        g.fill(x, y, x + w, y + 22, VERT);
        // filet clair au sommet, filet sombre en pied
        g.fill(x, y, x + w, y + 1, VERT_HAUT);
        g.fill(x, y + 20, x + w, y + 22, VERT_BAS);
        g.text(font, aff, x + 14, y + 7, TEXTE, true);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    // ── nouveautés (sondages et réactions compris) ────────────────────────────
    private int nouvW() { return Math.min(cw(), 520); }

    /**
     * Titles are drawn at 1.2 scale, so they wrap at the width divided by 1.2; at most two lines
     * are kept.
     */
    private List<FormattedCharSequence> lignesTitre(Nouv.Msg m, int w) {
        List<FormattedCharSequence> l = font.split(Component.literal(m.titre()), Math.round((w - 20) / 1.2f));
        return l.size() > 2 ? l.subList(0, 2) : l;
    }

    /**
     * Body text keeps at most 14 lines; a blank text adds none.
     */
    private List<FormattedCharSequence> lignesTexte(Nouv.Msg m, int w) {
        if (m.texte().isBlank()) return List.of();
        List<FormattedCharSequence> l = font.split(Component.literal(m.texte()), w - 20);
        return l.size() > 14 ? l.subList(0, 14) : l;
    }

    /** Placement de la mise en page d'une nouveauté — la même pour le dessin et pour les widgets. */
    private int debutChoix(Nouv.Msg m, int y, int w) {
        // Y of the first poll choice: a 26-unit header, 12 per title line plus 2, then 10 per text
        // line plus 4 when there is text.
        int yy = y + 26 + lignesTitre(m, w).size() * 12 + 2;
        int nt = lignesTexte(m, w).size();
        return nt == 0 ? yy : yy + nt * 10 + 4;
    }

    /**
     * Example: one title line, no text, two choices gives 40 + 40 + 4 + 16 + 10 = 110.
     */
    private int hauteurCarte(Nouv.Msg m, int w) {
        return debutChoix(m, 0, w) + m.choix().size() * 20
                + (m.choix().isEmpty() ? 0 : 4) + 16 + 10;
    }

    /**
     * A chip is 16 wide, plus the count's width and 4 when that count is above zero; `Puce` draws
     * the count at x + 15.
     */
    private int largeurPuce(Nouv.Msg m, int i) {
        int n = m.reactions().getOrDefault(Nouv.REACTIONS[i], 0);
        return 16 + (n > 0 ? font.width("" + n) + 4 : 0);
    }

    /** Les widgets du fil des nouveautés : choix de sondage et réactions. */
    private void initNouveautes() {
        // Building the feed counts everything in it as seen, which clears the sidebar badge.
        Nouv.toutVu(); // tout ce qui est à l'écran est vu : le compteur retombe
        // Starts at 92, like `dessinerNouveautes`, so widgets land on the cards drawn there.
        int x0 = x0(), w = nouvW(), y = 92 - defile;
        for (Nouv.Msg m : Nouv.liste) {
            int h = hauteurCarte(m, w);
            if (visible(y, h)) {
                int cy = debutChoix(m, y, w);
                // Choice rows are 20 apart and each one is created only when its 18-unit band is
                // visible.
                for (int i = 0; i < m.choix().size(); i++, cy += 20)
                    if (visible(cy, 18))
                        addRenderableWidget(new ChoixSondage(x0 + 10, cy, w - 20, 18, m, i).defile());
                // The 4-unit gap after the choices, matching `hauteurCarte`.
                if (!m.choix().isEmpty()) cy += 4;
                int bx = x0 + 10;
                for (int i = 0; i < Nouv.REACTIONS.length; i++) {
                    int bw = largeurPuce(m, i);
                    if (visible(cy, 16))
                        addRenderableWidget(new Puce(bx, cy, bw, 16, m, i).defile());
                    // Chips sit side by side, 4 units apart, with widths from `largeurPuce`.
                    bx += bw + 4;
                }
            }
            // Cards are 10 units apart; y advances even for cards that are not built.
            y += h + 10;
        }
        // Extent without the scroll offset, as on the home page.
        hauteurContenu = y + defile - 32;
    }

    /** La pastille colorée de chaque type de nouveauté. */
    static int couleurType(String type) {
        // Known news types get their own badge colour; any other type gets the default.
        return switch (type) {
            case "maj" -> VERT;
            case "evenement" -> 0xFF8A2F4A;
            case "sondage" -> 0xFF5B3A8A;
            case "correctif" -> 0xFF8A5A1A;
            default -> 0xFF2F4A6B;
        };
    }

    private void dessinerNouveautes(GuiGraphicsExtractor g) {
        // Drawing half of the news feed, clipped under the bars.
        int x0 = x0(), w = nouvW(), y = 50 - defile;
        g.enableScissor(NAV + 1, HAUT + 1, vw, vh);
        titreBorne(g, tr("sollevia.hub.nouveautes"), x0, y, TEXTE, 2f, cw());
        g.text(font, ajuster(tr("sollevia.hub.nouvSous"), cw()), x0, y + 22, ATTENUE, false);
        y = 92 - defile;
        // An empty list shows "empty" once news has been received and "loading" before that.
        if (Nouv.liste.isEmpty())
            g.textWithWordWrap(font, Component.translatable(Nouv.recue ? "sollevia.hub.nouvVide" : "sollevia.hub.nouvChargement"),
                    x0, y, w, ATTENUE);
        for (Nouv.Msg m : Nouv.liste) {
            int h = hauteurCarte(m, w);
            if (visible(y, h)) carte(g, m, x0, y, w, h);
            y += h + 10;
        }
        g.disableScissor();
    }

    /**
     * Card body; pinned cards get a highlighted outline.
     */
    private void carte(GuiGraphicsExtractor g, Nouv.Msg m, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, CARTE);
        g.outline(x, y, w, h, m.epingle() ? VERT_HAUT : BORD);
        // la pastille du type
        String et = tr("sollevia.hub.nType." + m.type());
        g.fill(x + 10, y + 9, x + 16 + font.width(et), y + 20, couleurType(m.type()));
        g.text(font, et, x + 13, y + 11, TEXTE, false);
        // A ten-character date is split into the pieces at 8–10, 5–7 and 0–4, given to the
        // translation in that order; any other length is shown as received.
        String date = m.date().length() == 10 ? tr("sollevia.hub.nDate", m.date().substring(8, 10),
                m.date().substring(5, 7), m.date().substring(0, 4)) : m.date();
        g.text(font, date, x + w - 10 - font.width(date), y + 11, ATTENUE, false);
        if (m.epingle()) {
            String ep = tr("sollevia.hub.nEpingle");
            // The pinned label is drawn only if it fits between the type badge and the date.
            if (x + 22 + font.width(et) + font.width(ep) < x + w - 20 - font.width(date))
                g.text(font, ep, x + 22 + font.width(et), y + 11, VERT_SURVOL, false);
        }
        // le titre, puis le texte
        int ty = y + 26;
        for (FormattedCharSequence l : lignesTitre(m, w)) {
            g.pose().pushMatrix(); g.pose().translate(x + 10, ty); g.pose().scale(1.2f, 1.2f);
            g.text(font, l, 0, 0, TEXTE, false); g.pose().popMatrix();
            ty += 12;
        }
        // Same 2-unit gap as in `debutChoix`.
        ty += 2;
        for (FormattedCharSequence l : lignesTexte(m, w)) { g.text(font, l, x + 10, ty, 0xFFD9D4CA, false); ty += 10; }
    }

    /** Un sondage : la barre du pourcentage sous chaque choix, et un clic pour son vote. */
    class ChoixSondage extends Virtuel {
        /**
         * The message and choice index this row stands for.
         */
        final Nouv.Msg m; final int i;

        ChoixSondage(int x, int y, int w, int h, Nouv.Msg msg, int i) {
            // A click votes for this choice and rebuilds so the bars show the new counts.
            super(x, y, w, h, msg.choix().get(i), () -> { Nouv.voter(msg.id(), i); rebuildWidgets(); });
            this.m = msg; this.i = i;
        }

        @Override
        void dessiner(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean s) {
            // With no votes at all the share is 0, which avoids dividing by zero.
            int total = m.total();
            // A choice with no entry in the votes list counts as 0.
            int votesChoix = i < m.votes().size() ? m.votes().get(i) : 0;
            float part = total == 0 ? 0f : votesChoix / (float) total;
            boolean mon = m.monChoix() == i;
            g.fill(x, y, x + w, y + h, s ? 0xFF262626 : CARTE2);
            if (part > 0f)
                g.fill(x, y, x + Math.max(2, Math.round(w * part)), y + h, mon ? 0xFF2C5A1E : 0xFF303030);
            g.outline(x, y, w, h, mon ? VERT_HAUT : s ? ATTENUE : BORD);
            // Example: 3 votes out of 12 reads "3  ·  25 %".
            String pct = votesChoix + "  ·  " + Math.round(part * 100) + " %";
            g.text(font, ajuster((mon ? "✔ " : "") + m.choix().get(i), w - 16 - font.width(pct)), x + 6, y + 5, TEXTE, false);
            g.text(font, pct, x + w - 6 - font.width(pct), y + 5, mon ? TEXTE : ATTENUE, false);
        }
    }

    /** Les dessins des réactions : une lettre par couleur de TEINTES, '.' pour le vide. */
    static final String[][] DESSINS = {
        {".....bb...", "....baab..", "....bab...", "...bab....", "bbbbaabbb.", "bcbaaaaaab", "bcbaaaaab.", "bcbaaaaaab", "bcbaaaaab.", "bbbbbbbb.."},
        {"bbbbbbbb..", "bcbaaaaab.", "bcbaaaaaab", "bcbaaaaab.", "bcbaaaaaab", "bbbbaabbb.", "...bab....", "....bab...", "....baab..", ".....bb..."},
        {".bb...bb.", "bcab.baab", "baaabaaab", "baaaaaaab", ".baaaaab.", "..baaab..", "...bab...", "....b...."},
        {"....b....", "...bab...", "...bab.b.", "..baab.bb", ".baaabaab", ".baacaaab", "baacccaab", "bacccccab", ".bacccab.", "..bbbbb.."},
        {"..bbbbb..", ".baaaaab.", "babaaabab", "bbabababb", "baaaaaaab", "dbbbbbbbd", "bacccccab", ".baccbab.", "..bbbbb.."},
        {"..bbbbb..", ".baaaaab.", "baaaaaaab", "babaaabab", "baaaaaaab", "baaabaaab", "baabcbaab", ".baabaab.", "..bbbbb.."},
    };
    /**
     * One palette per drawing: the letters 'a', 'b', 'c' and 'd' select entries 0 to 3.
     */
    static final int[][] TEINTES = {
        {0xFFFFC83D, 0xFF8A5A00, 0xFF5B8DEF, 0}, {0xFFFFC83D, 0xFF8A5A00, 0xFF5B8DEF, 0},
        {0xFFE5484D, 0xFF8E1B2B, 0xFFFF9AA2, 0}, {0xFFFF7A1A, 0xFF9A2A0A, 0xFFFFD54A, 0},
        {0xFFFFC83D, 0xFF8A5A00, 0xFF7A1F1F, 0xFF5BC0F8}, {0xFFFFC83D, 0xFF8A5A00, 0xFF3A1010, 0}};

    /** Trace un dessin, un pixel par lettre. */
    static void dessin(GuiGraphicsExtractor g, int type, int x, int y) {
        // Each string is one row and each character one layout pixel; '.' is skipped.
        String[] d = DESSINS[type];
        for (int ly = 0; ly < d.length; ly++)
            for (int lx = 0; lx < d[ly].length(); lx++) {
                char c = d[ly].charAt(lx);
                // A letter's offset from 'a' is its palette index.
                if (c != '.') g.fill(x + lx, y + ly, x + lx + 1, y + ly + 1, TEINTES[type][c - 'a']);
            }
    }

    /** Une réaction est un bouton comme les autres : il suit le curseur, il est défilant, il parle aux lecteurs. */
    class Puce extends Virtuel {
        final Nouv.Msg m; final int i;

        Puce(int x, int y, int w, int h, Nouv.Msg msg, int i) {
            // A click sends the reaction and rebuilds so the chip shows the new count and state.
            super(x, y, w, h, Nouv.REACTIONS[i], () -> {
                Nouv.reagir(msg.id(), Nouv.REACTIONS[i]);
                rebuildWidgets();
            });
            this.m = msg; this.i = i;
        }

        @Override
        void dessiner(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean s) {
            // The drawing is centred vertically and starts 3 units in; chips the player has used
            // are filled green.
            boolean mienne = m.miennes().contains(Nouv.REACTIONS[i]);
            int n = m.reactions().getOrDefault(Nouv.REACTIONS[i], 0);
            g.fill(x, y, x + w, y + h, mienne ? 0xFF1F3A17 : s ? 0xFF2A2A2A : CARTE2);
            g.outline(x, y, w, h, mienne ? VERT_HAUT : s ? ATTENUE : BORD);
            // le dessin de la réaction
            dessin(g, i, x + 3, y + (h - DESSINS[i].length) / 2);
            // The count starts at x + 15, just past the 10-pixel drawing, which is the room
            // `largeurPuce` adds.
            if (n > 0) g.text(font, n + "", x + 15, y + 4, mienne ? TEXTE : ATTENUE, false);
        }
    }

    /** Un widget du hub, placé en unités du hub et projeté à l'échelle de l'écran. */
    abstract class Virtuel extends AbstractButton {
        /**
         * Layout-unit bounds kept for drawing; the superclass holds the same bounds in real pixels
         * for hit tests.
         */
        final int vx, vy, vwid, vhaut;
        final Runnable action;

        /** Défilant : caché sous la barre du haut et sous la barre latérale. */
        boolean defilant;
        /**
         * Returns itself so it can be chained right after the constructor.
         */
        Virtuel defile() { this.defilant = true; return this; }

        /** Hors de la zone visible, le bouton ne reçoit ni survol ni clic. */
        @Override
        public boolean isMouseOver(double mx, double my) {
            // Mouse coordinates are in real pixels, so the bar limits are multiplied by `echelle`
            // before comparing.
            return super.isMouseOver(mx, my) && (!defilant || my >= (HAUT + 1) * echelle && mx >= (NAV + 1) * echelle);
        }

        Virtuel(int x, int y, int w, int h, String label, Runnable action) {
            // `echelle` is read here, so widgets have to be created after `init()` has set it,
            // which happens in `init()` itself.
            super(Math.round(x * echelle), Math.round(y * echelle), Math.round(w * echelle), Math.round(h * echelle),
                    Component.literal(label));
            this.vx = x; this.vy = y; this.vwid = w; this.vhaut = h; this.action = action;
        }

        /**
         * Every press runs the stored action, whatever input caused it.
         */
        @Override public void onPress(InputWithModifiers in) { action.run(); }

        @Override
        protected final void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
            // Drawing happens in layout units inside a pushed scale and is clipped for scrolling
            // widgets.
            g.pose().pushMatrix(); g.pose().scale(echelle, echelle);
            // Un défilant est coupé sous les barres du haut et de gauche.
            if (defilant) g.enableScissor(NAV + 1, HAUT + 1, vw, vh);
            // Hover is not shown above the top bar line, matching the filter in `isMouseOver`.
            dessiner(g, vx, vy, vwid, vhaut, isHovered() && (!defilant || my >= (HAUT + 1) * echelle));
            if (defilant) g.disableScissor();
            g.pose().popMatrix();
        }

        abstract void dessiner(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean survole);
        /**
         * Narration reads the label the widget was created with.
         */
        @Override protected void updateWidgetNarration(NarrationElementOutput n) { defaultButtonNarrationText(n); }
    }

    /** Zone invisible qui déclenche une action au clic (avatar, cloche, crédits, fond de panneau). */
    class Zone extends Virtuel {
        /**
         * Draws nothing at rest; zones exist for their hit area and action.
         */
        Zone(int x, int y, int w, int h, String label, Runnable action) { super(x, y, w, h, label, action); }

        @Override
        void dessiner(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean s) {
            // Le fond couvre tout l'écran : il dessine le panneau ouvert.
            if (getMessage().getString().equals("fond")) {
                // The background zone paints the open panel, which puts the panel body under its
                // buttons, as ordered in `init`.
                if (EcranCatalogue.this.panneau != null) EcranCatalogue.this.dessinerPanneau(g);
                return;
            }
            // A hovered zone gets a highlight outline.
            if (s) g.outline(x, y, w, h, VERT_HAUT);
        }
    }

    /** Bouton plein (vert) ou discret (carte). */
    class Bouton extends Virtuel {
        final boolean vert;
        Bouton(int x, int y, int w, int h, String label, boolean vert, Runnable action) {
            // The play symbol is turned into "Jouer" so narration has a word and `dessiner` can
            // recognise it.
            super(x, y, w, h, label.equals("▶") ? "Jouer" : label, action); this.vert = vert;
        }

        @Override
        void dessiner(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean s) {
            String label = getMessage().getString();
            if (vert) {
                g.fill(x, y, x + w, y + h, VERT_BAS);
                // Survol : vert plus clair.
                g.fill(x, y, x + w, y + h - 3, s ? VERT_SURVOL : VERT);
                g.fill(x, y, x + w, y + 2, s ? 0xFF8CD86A : VERT_HAUT);
                // Only a "Jouer" button at least 28 tall gets the triangle; shorter ones show the
                // word.
                if (label.equals("Jouer") && h >= 28) { // le triangle de lecture, dessiné à la main
                    // Example h 28: r = min(12, 10) = 10 and the centre sits 12 units down,
                    // leaving the 3-unit bottom edge out.
                    int cx = x + w / 2 - 6, cy = y + (h - 3) / 2, r = Math.min(12, (h - 8) / 2);
                    for (int i = 0; i <= r; i++) { // triangle plein, dessiné en colonnes
                        g.fill(cx + i, cy - r + i, cx + i + 1, cy + r - i, VERT_OMBRE);
                    }
                    for (int i = 0; i < r; i++) // le liseré clair, à gauche
                        g.fill(cx + i - 1, cy - r + i, cx + i, cy + r - 1 - i, TEXTE);
                } else {
                // Text is scaled down to fit the width minus 10, up to 1.25 for buttons 24 or more
                // tall; a 1-unit offset copy gives the shadow.
                float e = Math.min(h >= 24 ? 1.25f : 1f, (w - 10f) / Math.max(1, font.width(label)));
                g.pose().pushMatrix(); g.pose().translate(x + (w - font.width(label) * e) / 2, y + (h - 3 - 8 * e) / 2 + 1); g.pose().scale(e, e);
                g.text(font, label, 1, 1, VERT_OMBRE, false); g.text(font, label, 0, 0, TEXTE, false);
                g.pose().popMatrix();
                }
            } else {
                // Grey when disabled or when the label is the "soon" text or the current game
                // state, which `initFiche` shows on the play button.
                boolean grise = !active || label.equals(tr("sollevia.hub.bientot")) || label.equals(Hub.etatJeu);
                g.fill(x, y, x + w, y + h, grise ? CARTE2 : s ? 0xFF2E2E2E : VOILE2);
                g.outline(x, y, w, h, s && !grise ? TEXTE : BORD);
                // Same fit-to-width scaling, up to 1.15 for tall buttons.
                float e = Math.min(h >= 24 ? 1.15f : 1f, (w - 10f) / Math.max(1, font.width(label)));
                g.pose().pushMatrix(); g.pose().translate(x + (w - font.width(label) * e) / 2, y + (h - 8 * e) / 2); g.pose().scale(e, e);
                g.text(font, label, 0, 0, grise ? ATTENUE : TEXTE, false);
                g.pose().popMatrix();
            }
        }
    }

    /** Sélecteur segmenté (Seul / Dans un salon). */
    class Choix extends Virtuel {
        final boolean actif;
        Choix(int x, int y, int w, int h, String label, boolean actif, Runnable action) {
            super(x, y, w, h, label, action); this.actif = actif;
        }

        @Override
        void dessiner(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean s) {
            // The selected segment is filled and outlined green; the other shows only a hover
            // outline.
            g.fill(x, y, x + w, y + h, actif ? CARTE2 : CARTE);
            g.outline(x, y, w, h, actif ? VERT_HAUT : s ? ATTENUE : BORD);
            // The label is cut to fit and then centred.
            String label = ajuster(getMessage().getString(), w - 8);
            g.text(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, actif ? TEXTE : ATTENUE, false);
        }
    }

    /** Lien de texte d'un onglet ou d'une action légère. */
    class Lien extends Virtuel {
        final boolean actif;
        Lien(int x, int y, int w, int h, String label, boolean actif, Runnable action) {
            super(x, y, w, h, label, action); this.actif = actif;
        }

        @Override
        void dessiner(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean s) {
            String label = getMessage().getString();
            // An empty label is a sidebar row, whose label is drawn by `cadre`; it shows only a
            // hover outline.
            if (label.isEmpty()) { if (s) g.outline(x, y, w, h, BORD); return; }
            // Scaled to fit the width minus 8, at most 1.15.
            float e = Math.min(1.15f, (w - 8f) / Math.max(1, font.width(label)));
            g.pose().pushMatrix(); g.pose().translate(x + 6, y + 3); g.pose().scale(e, e);
            g.text(font, label, 0, 0, s || actif ? TEXTE : ATTENUE, false);
            g.pose().popMatrix();
            // Hovered or active links are underlined across their scaled text width.
            if (s || actif)
                g.fill(x + 6, y + h - 2, x + 6 + Math.round(font.width(label) * e), y + h - 1, VERT_HAUT);
        }
    }

    /** Une carte de jeu : visuel + bandeau (titre, statut). Un clic ouvre sa fiche. */
    class Tuile extends Virtuel {
        final Modes.Mode mode;
        Tuile(int x, int y, int w, int h, Modes.Mode mode) {
            // The label is the mode's name, and a click opens its detail page.
            super(x, y, w, h, mode.nom(), () -> ouvrirFiche(mode)); this.mode = mode;
        }

        @Override
        void dessiner(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean s) {
            // This local `vh` is the image height, the full height minus the 32-unit caption, not
            // the screen's layout height.
            int infoH = 32, vh = h - infoH;
            g.fill(x - 1, y - 1, x + w + 1, y + h, s ? VERT_HAUT : CARTE);
            // la photo du mode, recadrée sans déformation
            visuel(g, mode, x, y, w, vh, 0);
            // Upcoming modes are darkened and given a grey "soon" badge.
            if (mode.bientot()) g.fill(x, y, x + w, y + vh, 0x990D0D0D); // voile sur les modes à venir
            // The badge comes from the mode's badge code; "aucun" means no badge and any unknown
            // code reads as new.
            String badge = mode.bientot() ? tr("sollevia.hub.bientot") : switch (mode.badge()) {
                case "lobby" -> tr("sollevia.hub.ville.badge"); case "attente" -> tr("sollevia.hub.ville.badgeAttente");
                case "populaire" -> tr("sollevia.hub.populaire");
                case "maj" -> tr("sollevia.hub.maj"); case "aucun" -> null; default -> tr("sollevia.hub.nouveau"); };
            if (badge != null) {
                g.fill(x + 5, y + 5, x + 13 + font.width(badge), y + 17, mode.bientot() ? CARTE2 : VERT);
                g.text(font, badge, x + 9, y + 7, mode.bientot() ? ATTENUE : TEXTE, false);
            }
            g.fill(x, y + vh, x + w, y + h, CARTE);
            // The name is drawn at 1.1 scale, so it is cut to the width divided by 1.1.
            String nom = ajuster(mode.nom(), Math.round((w - 10) / 1.1f));
            g.pose().pushMatrix(); g.pose().translate(x + 5, y + vh + 5); g.pose().scale(1.1f, 1.1f);
            g.text(font, nom, 0, 0, TEXTE, false); g.pose().popMatrix();
            // Upcoming modes show their genre; the others show a players dot, the player count and
            // the genre.
            if (mode.bientot()) g.text(font, ajuster(mode.genre(), w - 10), x + 5, y + vh + 19, ATTENUE, false);
            else {
                g.fill(x + 5, y + vh + 21, x + 10, y + vh + 26, mode.enJeu() > 0 ? POINT : ATTENUE);
                g.text(font, ajuster(tr("sollevia.serveur.enligne", mode.enJeu()) + "  ·  " + mode.genre(), w - 18),
                        x + 13, y + vh + 19, ATTENUE, false);
            }
        }
    }
}
