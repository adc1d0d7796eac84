/*
 * Shows a menu described by the server as a Minecraft screen, and reports clicks and closing back
 * through Ecrans.envoyer. Each frame, extractRenderState scales the pose to a virtual resolution,
 * clears zones and redraws the header, the scrolling blocks and the bottom buttons. While drawing,
 * it registers every clickable rectangle as a Zone. mouseClicked and keyPressed then act on the
 * zones left by the latest frame, so input always matches what was last drawn. remplacer swaps in
 * new server content: it keeps the scroll when only values change, and otherwise starts a sideways
 * slide from the old content. State shared across frames (hover intensities, page per block, last
 * press, scroll, keyboard focus) lives in fields that these methods read and update in turn.
 */
package fun.sollevia.frappemod.ecrans;

import fun.sollevia.frappemod.hub.Hub;
import fun.sollevia.frappemod.scene.NiveauRendu;
import fun.sollevia.frappemod.scene.Reglages;
import fun.sollevia.vfx.ProtocoleEcrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;

/** Écran de jeu décrit par le serveur : entête à onglets, blocs de contenu défilants et boutons,
 *  avec un glissement latéral quand le contenu change. */
public class EcranJeu extends Screen {
    static ProtocoleEcrans.Menu enAttente;
    /**
     * Opaque ARGB colours, since each has 0xFF as its alpha byte, used throughout the drawing
     * code. FOND also serves as the veil colour that hides the old content during a slide.
     */
    final static int FOND = 0xFF0D0D0D, CARTE = 0xFF171717, CARTE2 = 0xFF202020, BORD = 0xFF292929, TEXTE = 0xFFFBFBF9, ATTENUE = 0xFFADA89F, OCRE = 0xFFCEB888;
    final static int VERT = 0xFF367A23, VERT_HAUT = 0xFF5AA83F, VERT_SURVOL = 0xFF6CBA4F, VERT_BAS = 0xFF24521A, VERT_OMBRE = 0xFF1E4612, FOND_ICONE = 0xFF101010;
    /**
     * Height of the top header band in virtual pixels: entete fills from 0 to HAUT and draws a
     * one-pixel border just below it.
     */
    final static int HAUT = 34;
    /** Durée du glissement entre deux contenus. */
    final static int TRANSITION_MS = 300;

    /**
     * Content currently shown; remplacer swaps it. console() checks it for null, while the other
     * option readers assume it is set.
     */
    ProtocoleEcrans.Menu menu;
    /** Contenu précédent et son défilement, redessinés pendant le glissement. */
    private ProtocoleEcrans.Menu ancien;
    /**
     * Scroll offset the old content had when it was replaced, so it slides out at the position the
     * player last saw.
     */
    private int ancienDefile;
    /**
     * Start time of the current slide. It stays 0 until the first replacement, and
     * transitionConsole uses that 0 to skip the sweep on a freshly opened screen.
     */
    private long transDepuis;
    /** Départ des animations d'entrée du contenu courant. */
    private long contenuDepuis = System.currentTimeMillis();
    /** Direction du glissement. */
    private int sens = 1;

    /** Instant d'ouverture, pour l'apparition. */
    private final long ouvert = System.currentTimeMillis();
    /**
     * defile is the scroll offset in virtual pixels, kept within [0, hauteurContenu].
     * hauteurContenu is how far the content overruns the bottom edge, recomputed every frame; a
     * value of 0 or less means there is nothing to scroll.
     */
    private int defile, hauteurContenu;
    /** Index de la zone focalisée au clavier parmi les zones focalisables. */
    private int focus = -1;
    /** Clé de la zone focalisée au clavier, pour la retrouver si l'ordre de dessin change. */
    private String cleFocus;

    /** Page affichée par bloc paginé. */
    private final Map<String, Integer> pages = new HashMap<>();
    /** Intensité de survol lissée par clé : 0 hors survol, 1 pleinement survolé. */
    private final Map<String, Float> survols = new HashMap<>();
    /** Dernier élément pressé et quand, pour l'effet d'enfoncement. */
    private String appuye;
    /**
     * Start time of the press recorded in appuye; appui() turns the elapsed time into a depth that
     * fades over 180 ms.
     */
    private long appuyeDepuis;

    /**
     * fermerA is the deadline of a delayed close, with 0 meaning no close is pending.
     * derniereImage is the timestamp of the previous frame, used to derive the frame time.
     */
    private long fermerA, derniereImage;
    /**
     * Mouse position in virtual coordinates, taken from the render call each frame and used for
     * every hover test.
     */
    private int mx, my;
    /**
     * Scale from real GUI pixels to virtual pixels, at least 1. Mouse events are divided by it and
     * the pose is multiplied by it.
     */
    private float k = 1f;
    private int vw, vh;
    /**
     * True once the arrow keys have moved the focus. Any mouse movement clears it, and while it is
     * set most hover tests ignore the mouse.
     */
    private boolean clavier;

    /**
     * Clickable rectangle in virtual coordinates. dedans is half-open: a zone at x=10 with w=20
     * accepts 10 to 29.99 and rejects 30. Only focusable zones take part in arrow navigation.
     */
    private record Zone(int x, int y, int w, int h, String cle, boolean focusable, Runnable action) {
        boolean dedans(double d, double d1) { return d >= x && d1 >= y && d < x + w && d1 < y + h; }
    }
    /**
     * Rebuilt from scratch every frame in drawing order, so later entries lie on top of earlier
     * ones.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Set when the screen is closed on purpose. removed() reads it to tell a real close apart from
     * being covered by another screen.
     */
    private boolean fini;
    /**
     * Holds the menu of the last screen removed while not finished, so the content survives being
     * covered.
     */
    static ProtocoleEcrans.Menu recouvert;

    /**
     * The screen title comes from the first menu; later replacements change menu but not this
     * title.
     */
    EcranJeu(ProtocoleEcrans.Menu menu) { super(Component.literal(menu.titre())); this.menu = menu; }

    /**
     * Replaces the shown content with the server's new menu. A menu of the same shape is swapped
     * in place. Any other menu starts a slide whose direction follows the step index first and
     * then the tab index.
     */
    void remplacer(ProtocoleEcrans.Menu menu) {
        // New content cancels any pending delayed close, so a reply from the server keeps the
        // screen open.
        fermerA = 0;
        if (forme(menu).equals(forme(this.menu))) {
            // Même structure, autres valeurs : le défilement et le survol restent où ils sont.
            this.menu = menu; return;
        }
        // Worked example: going from step 1 to step 3 gives sens = +1. With no step blocks, going
        // from tab index 2 to tab index 0 gives -1. Any other case falls back to +1.
        int etape = etape(this.menu), etapeN = etape(menu);
        int onglet = indexOnglet(this.menu), ongletN = indexOnglet(menu);
        // L'étape prime l'onglet pour le sens du glissement.
        sens = etape >= 0 && etapeN >= 0 && etape != etapeN ? Integer.signum(etapeN - etape)
            : onglet >= 0 && ongletN >= 0 && onglet != ongletN ? Integer.signum(ongletN - onglet) : 1;
        // The old menu and its scroll are kept so extractRenderState can draw them sliding out
        // until the slide ends.
        ancien = this.menu; ancienDefile = defile; transDepuis = System.currentTimeMillis();
        // Le nouveau contenu entre un peu après le début du glissement.
        contenuDepuis = transDepuis + 100;
        // Scroll, focus and hover are reset because the zones and keys of the new content differ.
        // Clearing survols makes every hover animation start again from 0.
        this.menu = menu; defile = 0; focus = -1; survols.clear(); cleFocus = null;
    }

    /** Structure du menu sans ses valeurs : onglet, étape, titres, identifiants des cartes. */
    private static String forme(ProtocoleEcrans.Menu menu) {
        // Builds a key from the tab, step and title, then for each block its genre, id, title and
        // card ids. For example, tab "a", no step, title "T" and one list block "x" titled "L"
        // with 5 rows give "a|-1|T/2x:L#5". Only list blocks add their row count.
        StringBuilder sb = new StringBuilder(menu.ongletActif()).append('|').append(etape(menu)).append('|').append(menu.titre());
        for (var bloc : menu.blocs()) {
            sb.append('/').append(bloc.genre()).append(bloc.id()).append(':').append(bloc.titre());
            for (var carte : bloc.cartes()) sb.append(',').append(carte.id());
            // A list that gains or loses rows counts as a new shape and slides; changed cell
            // values alone do not.
            if (bloc.genre() == ProtocoleEcrans.B_LISTE) sb.append('#').append(bloc.lignes().size());
        }
        return sb.toString();
    }

    private static int etape(ProtocoleEcrans.Menu menu) {
        // The first block of genre 5 carries the current step index in its colonnes field. Without
        // such a block the result is -1, which keeps the step out of the slide-direction choice.
        for (var bloc : menu.blocs()) if (bloc.genre() == ProtocoleEcrans.B_ETAPES) return bloc.colonnes();
        return -1;
    }

    private static int indexOnglet(ProtocoleEcrans.Menu menu) {
        // Position of the active tab in the tab list, or -1 when no tab id matches ongletActif.
        for (int i = 0; i < menu.onglets().size(); i++) if (menu.onglets().get(i).id().equals(menu.ongletActif())) return i;
        return -1;
    }

    @Override public void removed() {
        // Un écran retiré sans être fini a été recouvert : on garde son menu.
        super.removed();
        // fini is false here only when the screen left without a deliberate close, so its menu is
        // kept in recouvert.
        if (!fini) recouvert = menu;
    }

    /** Ferme l'écran sans prévenir le serveur. */
    void fermerSansPrevenir() {
        // fini is set before the screen change so that removed(), if it runs during
        // setScreen(null), does not record this menu as covered.
        fini = true;
        if (minecraft != null && minecraft.gui.screen() == this) minecraft.gui.setScreen(null);
    }

    /** Surface de jeu dessinée sur la scène. */
    boolean vivant() { return (menu.options() & ProtocoleEcrans.O_FOND_VIVANT) != 0; }

    /** Présentation console. */
    boolean console() { return menu != null && (menu.options() & ProtocoleEcrans.O_CONSOLE) != 0; }
    private static boolean console(ProtocoleEcrans.Menu menu) {
        return (menu.options() & ProtocoleEcrans.O_CONSOLE) != 0;
    }

    /**
     * Console table layout: bit 0x10 together with console mode splits the content into a narrow
     * left column and a ranking on the right.
     */
    private boolean tableauConsole() {
        return console() && (menu.options() & ProtocoleEcrans.O_TABLEAU) != 0;
    }

    /** Niveau de rendu minimal choisi par le joueur. */
    static boolean minimal() {
        // Any Throwable from the settings lookup counts as not minimal, so drawing falls back to
        // the full rendering path.
        try { return Reglages.effectif() == NiveauRendu.MINIMAL; }
        catch (Throwable e) { return false; }
    }

    /** Courbe de rebond amorti (back-out), t borné à [0, 1]. */
    static float rebond(float t) {
        // With the clamped t: t=0 gives 0 and t=1 gives 1. At t=0.5, t1 = -0.5, so the result is 1
        // - 2.70158·0.125 + 1.70158·0.25 ≈ 1.088, which is the overshoot past 1 before settling.
        t = Math.max(0f, Math.min(1f, t));
        float c1 = 1.70158f, c3 = c1 + 1f, t1 = t - 1f;
        return 1f + c3 * t1 * t1 * t1 + c1 * t1 * t1;
    }

    /**
     * A menu accent of 0 stands for no accent and falls back to the built-in colour; either way
     * the value goes through Style.opaque before use.
     */
    int accent() { return Style.opaque(menu.accent() == 0 ? 0x5AA83F : menu.accent()); }

    /**
     * Marks the press as "action|valeur", plays the click sound and sends a Clic with this menu's
     * id. A card clicked with an empty value is stored as "id|", which is exactly the key
     * appui(co.id() + "|") later matches.
     */
    private void clic(String action, String valeur) {
        // L'appui est noté avant l'envoi pour que le bouton s'enfonce aussitôt.
        appuye = action + "|" + valeur; appuyeDepuis = System.currentTimeMillis();
        AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
        Ecrans.envoyer(new ProtocoleEcrans.Clic(menu.id(), action, valeur));
    }

    /**
     * Escape is also caught first in keyPressed, which calls onClose directly.
     */
    @Override public boolean shouldCloseOnEsc() { return true; }

    /**
     * Always tells the server the menu closed. With option bit 1 the screen closes at once.
     * Otherwise it stays up for 1500 ms and tick closes it, unless remplacer first brings new
     * content and cancels the deadline.
     */
    @Override public void onClose() {
        Ecrans.envoyer(new ProtocoleEcrans.Ferme(menu.id()));
        if ((menu.options() & ProtocoleEcrans.O_ECHAP) != 0) {
            fini = true; super.onClose();
        } else fermerA = System.currentTimeMillis() + 1500;   // sinon l'écran laisse au serveur le temps de répondre
    }

    @Override public void tick() {
        // Checked once per client tick, so the close lands on the first tick after the deadline.
        if (fermerA > 0 && System.currentTimeMillis() > fermerA) { fermerA = 0; fini = true; super.onClose(); }
    }

    /**
     * Option bit 4 makes the screen pause the game, as a Screen whose isPauseScreen returns true
     * does.
     */
    @Override public boolean isPauseScreen() { return (menu.options() & ProtocoleEcrans.O_PAUSE_JEU) != 0; }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean bl) {
        // Only left clicks are handled; any other button is reported as unhandled.
        if (!Style.gauche(event)) return false;
        // Mouse positions arrive in real GUI pixels and are divided by k to match the virtual
        // coordinates the zones were recorded in.
        double lx = event.x() / k, ly = event.y() / k;
        // Searching from the end means the zone drawn last, which is on top, wins when zones
        // overlap; only that one action runs.
        for (int i = zones.size() - 1; i >= 0; i--)
            if (zones.get(i).dedans(lx, ly)) { zones.get(i).action().run(); return true; }
        return false;
    }

    @Override public boolean mouseScrolled(double d, double e, double dx, double dy) {
        // Each scroll notch moves 24 virtual pixels, and scrolling up (positive dy) lowers defile.
        // Example: defile 30 and dy = 1 give 6. The result is clamped to [0, max(0,
        // hauteurContenu)], and the event is always consumed.
        defile = Math.max(0, Math.min(Math.max(0, hauteurContenu), defile - (int) (dy * 24)));
        return true;
    }

    /**
     * Any mouse movement leaves keyboard mode, so hover follows the mouse again.
     */
    @Override public void mouseMoved(double d, double d1) { clavier = false; }

    @Override public boolean keyPressed(KeyEvent event) {
        // Escape goes straight to onClose, so the server is notified like any other close.
        if (event.isEscape()) { onClose(); return true; }
        // Focus is an index into the focusable zones of the latest frame, in drawing order, so it
        // shifts if the layout changes between frames.
        List<Zone> cles = zones.stream().filter(Zone::focusable).toList();
        // La zone focalisée peut avoir changé de rang : on la retrouve par sa clé, -1 si elle a disparu.
        if (cleFocus != null && (focus < 0 || focus >= cles.size() || !cles.get(focus).cle().equals(cleFocus)))
            focus = cles.stream().map(Zone::cle).toList().indexOf(cleFocus);
        if (event.isConfirmation()) {
            // Confirm runs the focused zone's action. An out-of-range focus does nothing but still
            // consumes the key.
            if (focus >= 0 && focus < cles.size()) cles.get(focus).action().run();
            return true;
        }
        int dx = event.isRight() ? 1 : event.isLeft() ? -1 : 0;
        int dy = event.isDown() ? 1 : event.isUp() ? -1 : 0;
        // Keys other than the four arrows go to Screen, as do arrows when nothing is focusable.
        if ((dx == 0 && dy == 0) || cles.isEmpty()) return super.keyPressed(event);
        clavier = true;
        // The first arrow press, or a press after the focus has fallen out of range, focuses the
        // first focusable zone instead of moving.
        focus = focus < 0 || focus >= cles.size() ? 0 : voisin(cles, focus, dx, dy);
        Zone z = cles.get(focus);
        cleFocus = z.cle();
        // The scroll is corrected from the zone's position in the latest frame, with an 8-pixel
        // margin. Zones at or below vh - 44, which lie in the button bar, never scroll the
        // content. The new scroll takes effect on the next frame.
        int h0 = hautContenu(), h1 = basContenu();
        // Le défilement suit la zone focalisée.
        if (z.y() < h0) defile = Math.max(0, defile - (h0 - z.y()) - 8);
        else if (z.y() + z.h() > h1 && z.y() < vh - 44)
            defile = Math.min(Math.max(0, hauteurContenu), defile + (z.y() + z.h() - h1) + 8);
        return true;
    }

    /** Zone la plus proche dans le sens des flèches, l'écart latéral pénalisé. */
    private static int voisin(List<Zone> zones, int depuis, int dx, int dy) {
        // Compares centres of zones. From the current centre, each candidate's offset is split
        // into distance along the pushed direction (devant) and sideways drift (travers).
        Zone a = zones.get(depuis);
        double ax = a.x() + a.w() / 2.0, ay = a.y() + a.h() / 2.0;
        int meilleur = depuis; double note = Double.MAX_VALUE;
        for (int i = 0; i < zones.size(); i++) {
            if (i == depuis) continue;
            Zone z = zones.get(i);
            double ex = z.x() + z.w() / 2.0 - ax, ey = z.y() + z.h() / 2.0 - ay;
            double devant = ex * dx + ey * dy;          // dans le sens de la poussée
            double travers = Math.abs(dx != 0 ? ey : ex);
            // Candidates less than 3 pixels ahead are ignored, so navigation never goes backwards
            // or sideways. If nothing is ahead, the current index comes back and the focus stays
            // put.
            if (devant <= 2) continue;                  // pas de retour en arrière
            // Worked example pressing right from (100,100): a zone centred at (160,100) scores 60,
            // while one at (130,130) scores 30 + 30·2.5 = 105, so the level neighbour wins.
            double score = devant + travers * 2.5;
            if (score < note) { note = score; meilleur = i; }
        }
        return meilleur;
    }

    /** Haut du corps défilant : sous l'entête, ou sous le titre du tableau console. */
    private int hautContenu() {
        // Console table: 56 leaves room for the big title and tags drawn by enteteConsole. Plain
        // console: 14. Otherwise 42 clears the header, whose band ends at HAUT plus its border.
        if (console()) return tableauConsole() ? 56 : 14;
        return 42;
    }
    private int basContenu() {
        // The console footer row starts near vh - 30, so content stops 34 pixels above the bottom.
        if (console()) return vh - 34;
        // Without buttons, only an 8-pixel margin is kept. With buttons, 42 clears the bar that
        // boutons draws from vh - 38.
        return vh - (menu.boutons().isEmpty() ? 8 : 42);
    }
    /** Largeur de la colonne de lecture. */
    private int largeurContenu() { return Math.min(vw - 28, 720); }

    /** Ease-out cubique, t borné à [0, 1]. */
    private static float doux(float t) { t = Math.max(0f, Math.min(1f, t)); float u = 1f - t; return 1f - u * u * u; }

    @Override public void extractBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        // Fades in over the first 220 ms after opening; the factor multiplies the alpha of each
        // veil below.
        float apparition = Math.min(1f, (System.currentTimeMillis() - ouvert) / 220f);
        // A live surface keeps the scene visible: blur only in full rendering without the
        // announcement banner, then a dark veil at alpha 0.86 (minimal), 0.12 (banner) or 0.26.
        if (vivant()) {
            // Scène visible derrière : un voile léger, plus opaque en rendu minimal.
            boolean minimal = minimal();
            boolean bandeau = bandeauTele();
            if (!minimal && !bandeau) extractBlurredBackground(ctx);
            float teinte = minimal ? 0.86f : bandeau ? 0.12f : 0.26f;
            ctx.fill(0, 0, width, height, Style.alpha(0xFF0A0E16, teinte * apparition));
        } else {
            // Option bit 2 requests a blur on ordinary menus. The veil then uses the menu's own
            // background colour, or the default when it is 0.
            if ((menu.options() & ProtocoleEcrans.O_FLOU) != 0) extractBlurredBackground(ctx);
            int fond = Style.opaque(menu.fond() == 0 ? 0x0D0D0D : menu.fond());
            ctx.fill(0, 0, width, height, Style.alpha(fond, 0.84f * apparition));
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor ctx, int sx, int sy, float partialTick) {
        // Coordonnées virtuelles d'au moins 640×360, mises à l'échelle par k.
        k = Math.max(1f, Math.min(width / 640f, height / 360f));
        // Example: a 960×540 GUI gives k = 1.5 and a 640×360 virtual screen. An 800×360 GUI keeps
        // k = 1 and a virtual width of 800.
        vw = Math.round(width / k);
        vh = Math.round(height / k);
        mx = Math.round(sx / k);
        my = Math.round(sy / k);
        // Zones are rebuilt on every frame, so anything not drawn this frame cannot be clicked.
        zones.clear();
        long t = System.currentTimeMillis();
        // Frame time in seconds, capped at 0.1 so a stall does not make animations jump. The very
        // first frame assumes 0.016.
        float dtRel = derniereImage == 0 ? 0.016f : Math.min(0.1f, (t - derniereImage) / 1000f);
        derniereImage = t;
        // Stored for anim(), which reads it as the step size of every hover decay during this
        // frame.
        dtImage = dtRel;
        // Opening animation over 260 ms with a cubic ease-out; it lifts the content and slides the
        // buttons up.
        float apparition = doux((t - ouvert) / 260f);
        // Everything up to the matching pop is drawn in virtual coordinates multiplied by k.
        ctx.pose().pushMatrix();
        ctx.pose().scale(k, k);
        Font f = this.font;
        int X = largeurContenu();
        int marge = (vw - X) / 2;

        // Each strate call starts a new stratum of the extractor, so later sections stack above
        // earlier ones.
        strate(ctx);
        if (!console()) entete(ctx, f, t, apparition);
        strate(ctx);
        int y0 = hautContenu(), y1 = basContenu();
        // 1 when no slide is running. Once the slide reaches 1, ancien is dropped and the old
        // content is no longer drawn.
        float glissade = ancien == null ? 1f : doux((t - transDepuis) / (float) TRANSITION_MS);
        if (glissade >= 1f) ancien = null;
        // Le contenu défile sous l'entête et au-dessus des boutons.
        ctx.enableScissor(0, y0 - 6, vw, y1);
        // The old content moves up to 60 pixels against sens and is drawn without zones or hover
        // (interactif=false). A FOND veil rising towards 0.95 then hides it. Live surfaces skip the
        // slide entirely.
        if (ancien != null && !vivant()) {
            int decAncien = Math.round(-sens * glissade * 60f);
            contenu(ctx, f, ancien, marge + decAncien, X, y0, y1, t, false, ancienDefile, dtRel);
            if (!vivant()) ctx.fill(0, y0 - 6, vw, y1, Style.alpha(FOND, Math.min(1f, glissade * 1.4f) * 0.95f));
        }
        // The new content starts 80 pixels to the sens side and eases to 0. lever lowers it by up
        // to 12 pixels during the opening fade.
        int dec = Math.round(sens * (1f - glissade) * 80f + (1f - apparition) * 0f), lever = Math.round((1f - apparition) * 12f);
        ctx.pose().pushMatrix();
        ctx.pose().translate(0, lever);
        // contenu returns the scrolled bottom; adding defile gives the unscrolled bottom and
        // subtracting y1 the overrun. Example: y1 = 318 and a returned bottom of 400 at defile 0
        // allow 82 pixels of scroll.
        hauteurContenu = contenu(ctx, f, menu, marge + dec, X, y0, y1, t, true, defile, dtRel) + defile - y1;
        ctx.pose().popMatrix();
        // A second veil fades from 0.9 to 0 over the new content while the slide runs.
        if (ancien != null && !vivant()) ctx.fill(0, y0 - 6, vw, y1, Style.alpha(FOND, (1f - glissade) * 0.9f));
        ctx.disableScissor();
        // Ascenseur discret.
        if (hauteurContenu > 0) {
            // Thumb length is h²/(h + overrun), at least 20. Example: h = 276 and overrun 82 give
            // 76176/358 ≈ 212. py then moves in proportion to defile.
            int h = y1 - y0, pouce = Math.max(20, h * h / (h + hauteurContenu));
            int py = y0 + (h - pouce) * defile / Math.max(1, hauteurContenu);
            ctx.fill(marge + X + 6, py, marge + X + 8, py + pouce, Style.alpha(0xFFFFFFFF, 0.22f));
        }
        strate(ctx);
        // Drawn after the content and outside its scissor, so the announcement stays on top and
        // unclipped.
        if (bandeauTele()) bandeauTele(ctx, f, t, marge, y1);
        // Console mode replaces the normal header and button bar with its own header, footer and
        // sweep, each on its own stratum.
        if (console()) {
            strate(ctx); enteteConsole(ctx, f, t, apparition, marge, X);
            strate(ctx); boutonsConsole(ctx, f, t, apparition);
            strate(ctx); transitionConsole(ctx, t);
        } else boutons(ctx, f, t, apparition, dtRel);
        ctx.pose().popMatrix();
    }

    // ─── Bandeau d'annonce ───

    boolean bandeauTele() { return menu != null && vivant() && (menu.options() & ProtocoleEcrans.O_TABLEAU) != 0; }

    /** Repère « REPLAY » et annonce courante : entrée en rebond, tenue, sortie en glisse. */
    private void bandeauTele(GuiGraphicsExtractor ctx, Font f, long t, int marge, int y1) {
        // The announcement comes from the static Ecrans.annonce, set elsewhere; its age is
        // measured from Ecrans.annonceDepuis.
        ProtocoleEcrans.Annonce a = Ecrans.annonce;
        // The REPLAY dot pulses between 0.55 and 1.0 opacity, following |sin| of the time.
        float halo = 0.55f + 0.45f * (float) Math.abs(Math.sin(t / 700.0));
        int cx = marge;
        int py = hautContenu() - 2;
        String repEtiquette = "REPLAY";
        int rw = Police.l(f, repEtiquette) + 22;
        // In console mode the REPLAY tag is drawn by enteteConsole under the big title instead.
        if (!console()) {
            Police.arrondi(ctx, cx, py - 16, rw, 13, -804383712, true);
            Style.disque(ctx, cx + 8, py - 9.5f, 3f, Style.alpha(Style.ROUGE, halo));
            tx(ctx, repEtiquette, cx + 14, py - 13, TEXTE, false);
        }
        if (a == null) return;
        // Duration is clamped to 300..15000 ms whatever the server sends; the banner vanishes once
        // its age passes it.
        long age = t - Ecrans.annonceDepuis, duree = Math.max(300, Math.min(15000, a.dureeMs()));
        if (age > duree) return;
        // Enters with a back-out over 420 ms from 120 pixels to the left. sortie drops from 1 to 0
        // over the last 300 ms.
        float rebond = rebond(age / 420f);
        float sortie = Math.min(1f, (duree - age) / 300f);
        float corps = 1.6f;
        // The width fits whichever is wider, the title at scale 1.6 or the subtitle at normal
        // size, plus 34 pixels of padding.
        int w = Math.max(Math.round(Police.lt(f, a.texte()) * corps), Police.l(f, a.sousTexte())) + 34, h = 38;
        // Example: a 3000 ms announcement at age 2850 gives sortie = 0.5, so it sits 30 pixels
        // left of its place with opacity 0.6.
        int x = marge + Math.round((1f - rebond) * -120f - (1f - sortie) * 60f);
        int y = y1 - h - (console() ? 2 : 10);
        float opacite = Math.min(1f, sortie * 1.2f);
        int c = a.couleur() == 0 ? accent() : Style.opaque(a.couleur());
        ctx.pose().pushMatrix();
        ctx.pose().translate(x, y);
        // Shear matrix: the x column gets -0.18·y, so the panel leans. It is popped before the
        // text, so the letters stay upright.
        ctx.pose().mul(new Matrix3x2f(1f, 0f, -0.18f, 1f, 0f, 0f));
        Police.arrondi(ctx, 3, 4, w, h, Style.alpha(0xFF000000, 0.45f * opacite), true);
        Police.arrondi(ctx, 0, 0, w, h, Style.alpha(PANNEAU, 0.90f * opacite), true);
        Police.arrondi(ctx, 0, 0, 6, h, Style.alpha(c, opacite), true);                    // filet de couleur de l'annonce
        ctx.pose().popMatrix();
        if (!a.sousTexte().isEmpty())
            tx(ctx, a.sousTexte().toUpperCase(Locale.ROOT), x + 16, y + 5, Style.alpha(c, opacite), false);
        Police.texte(ctx, f, a.texte(), x + 14, y + 16, Style.alpha(TEXTE, opacite), corps, true, true);
    }

    // ─── Sections ────────────────────────────────────────────────

    private void entete(GuiGraphicsExtractor ctx, Font f, long t, float apparition) {
        // The header band is semi-transparent over a live scene and nearly opaque otherwise.
        ctx.fill(0, 0, vw, HAUT, Style.alpha(CARTE, vivant() ? 0.62f : 0.96f));
        ctx.fill(0, HAUT, vw, HAUT + 1, BORD);
        int px = 12;
        ctx.fill(px, 9, px + 3, 25, accent());
        float corps = 1.45f;
        // Title drawn at scale 1.45 and vertically centred in the band; 8·corps is its scaled
        // glyph height.
        Police.texte(ctx, font, menu.titre(), px + 9, (HAUT - 8f * corps) / 2f, TEXTE, corps, true);
        // Tabs start 18 pixels after the end of the scaled title.
        int ox = px + (9 + Math.round(Police.l(f, menu.titre()) * corps) + 18);

        // Sous-titre aligné à droite.
        int limite = vw - px;
        if (!menu.sousTitre().isEmpty()) {
            // Only the subtitle's own width is taken from the right edge, so the tabs must fit
            // between ox and limite.
            String st = Police.ajuster(f, menu.sousTitre(), Math.max(60, vw / 3));
            limite -= Police.l(f, st);
            tx(ctx, st, limite, 13, OCRE, false);
            limite -= 14;
        }

        // Onglets soulignés, resserrés s'ils ne tiennent pas.
        float ko = 1.1f;
        // Total tab width at scale 1.1, each tab with 18 pixels of padding.
        int large = 0; for (var it : menu.onglets()) large += Math.round(Police.l(f, it.libelle()) * ko) + 18;
        // When the tabs overflow, the scale shrinks in proportion, down to 0.75. Example: 300
        // needed for 200 available gives 1.1·200/300 ≈ 0.73, raised to 0.75.
        if (large > limite - ox && large > 0) ko = Math.max(0.75f, ko * (limite - ox) / large);
        for (var onglet : menu.onglets()) {
            boolean actif = onglet.id().equals(menu.ongletActif());
            int w = Math.round(Police.l(f, onglet.libelle()) * ko) + (ko < 1f ? 10 : 14);
            // Tabs that still do not fit after shrinking are left out, together with every tab
            // after them.
            if (ox + w > limite) break;
            String cle = "onglet:" + onglet.id();
            boolean survol = mx >= ox && mx < ox + w && my >= 6 && my < 30;
            // Blends the label from dim to bright when the tab is hovered, active or
            // keyboard-focused.
            float sv = anim(cle, survol || actif || estFocusCle(cle), 0.016f);
            Police.texte(ctx, f, onglet.libelle(), ox + 7, (HAUT - 8f * ko) / 2f, Style.melange(ATTENUE, TEXTE, sv), ko, false);
            // Le souligné suit le survol ; il est plein sur l'onglet actif.
            int ligne = Math.round((w - 14) * (actif ? 1f : sv));
            // The underline grows from the centre with the hover value. The active tab always
            // shows a full accent line.
            if (ligne > 0) ctx.fill(ox + 7 + (w - 14 - ligne) / 2, 27, ox + 7 + (w - 14 + ligne) / 2, 29, actif ? accent() : VERT_HAUT);
            // Clicking a tab sends its key "onglet:id" with an empty value; the server decides
            // what to show next.
            zones.add(new Zone(ox, 4, w, 28, cle, true, () -> clic(cle, "")));
            // Tabs are spaced 4 pixels apart.
            ox += w + 4;
        }
    }

    /**
     * Wraps the extractor's nextStratum so sections and cards can be layered in drawing order.
     */
    private static void strate(GuiGraphicsExtractor ctx) {
        ctx.nextStratum();
    }

    /**
     * Frame time copied from extractRenderState so helpers that only receive the time can still
     * animate by elapsed time.
     */
    private float dtImage = 0.016f;
    /** Défilement du contenu en cours de dessin, posé par contenu(). */
    private int def0;
    /** Mode console du contenu en cours de dessin, posé par contenu(). */
    private boolean consoleContenu;
    /** Fond des panneaux et contour des titres. */
    private static final int PANNEAU = 0xFF0E1420, CONTOUR = 0xFF0B0F18;
    /** Fond imposé aux icônes vectorielles, 0 pour le fond par défaut. */
    private int fondIcone;

    /** Survol lissé par clé : se rapproche de la cible par déclin exponentiel selon le temps d'image. */
    private float anim(String cle, boolean survol, float dt) {
        // Keys never seen start from 0, so a newly drawn element fades in its hover rather than
        // snapping.
        float z = survols.getOrDefault(cle, 0f);
        float cible = survol ? 1f : 0f;
        // Per-frame decay factor 0.78^(dt·60), with dt clamped to 0.001..0.25. At 60 fps, dt =
        // 0.016 gives about 0.788, so the value closes about 21% of the gap each frame whatever
        // the frame rate.
        float f = (float) Math.pow(0.78, Math.max(0.001f, Math.min(0.25f, dtImage)) * 60);
        z += (cible - z) * (1f - f);
        // Snaps to the target once within 0.01, so a value that has settled is exactly 0 or 1.
        if (Math.abs(cible - z) < 0.01f) z = cible;
        // The value is stored back so the next frame continues from here; survols.clear() in
        // remplacer restarts all of them.
        survols.put(cle, z);
        return z;
    }

    /** Vrai si la zone focalisée au clavier porte la clé donnée. */
    private boolean estFocusCle(String cle) {
        // Keyboard focus only shows while keyboard mode is on; after a mouse move no key matches.
        return clavier && cle.equals(cleFocus);
    }

    /** Dessine les blocs d'un menu ; rend le bas du contenu. interactif=false pour l'ancien contenu (sans zones). */
    private int contenu(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Menu menu, int marge, int X, int y0, int y1, long t, boolean interactif, int defile, float dt) {
        // Start of drawing, shifted up by the scroll; every block pushes y down by its own height
        // plus a gap.
        int y = y0 + 4 - defile;
        // Saved so helpers can compute the unscrolled position y + def0 and the room left before
        // y1, independent of the scroll.
        def0 = defile;
        // Tableau : colonne de gauche réduite, la liste occupe la colonne de droite.
        boolean colonnesConsole = (menu.options() & ProtocoleEcrans.O_TABLEAU) != 0;
        // Running bottom of the right-hand column in table mode, advanced separately from y.
        int yCol = y;
        int xCol = marge, Xcol = X, margeTotale = marge, Xtotal = X;
        // In table mode, ordinary blocks use 42% of the width; lists go to the right column, which
        // starts at 54%.
        if (colonnesConsole) Xcol = Math.round(X * 0.42f);
        // Read from the menu being drawn, not from the current one, because the old content may
        // have other options during a slide.
        boolean console = console(menu);
        consoleContenu = console;
        // Console sans titre de scène : le titre du menu sert de titre de page.
        if (console && !colonnesConsole && !menu.titre().isEmpty()
            && menu.blocs().stream().noneMatch(b -> b.genre() == ProtocoleEcrans.B_CARTES && b.taille() >= ProtocoleEcrans.T_SCENE))
            y = titrePage(ctx, f, new ProtocoleEcrans.Bloc(1, "page", menu.titre(), 0, 3, 0,
                List.of(), List.of(), List.of(), List.of(), menu.sousTitre()), marge, y, X, t);
        // Picks a drawing method for each block from its genre and, for genre 1, from its size;
        // each method returns the new bottom y.
        for (var bloc : menu.blocs()) {
            // Le profil se dessine dans l'entête console, les étapes n'y sont pas montrées.
            if (bloc.genre() == ProtocoleEcrans.B_PROFIL || (console && bloc.genre() == ProtocoleEcrans.B_ETAPES)) continue;
            // Every block starts a new stratum so it draws above the previous one.
            strate(ctx);
            if (colonnesConsole && bloc.genre() == ProtocoleEcrans.B_LISTE) {
                // The list column spans from 54% of the full width to its right edge, and its
                // height is tracked in yCol instead of y.
                int x1 = margeTotale + Math.round(Xtotal * 0.54f), X1 = margeTotale + Xtotal - x1;
                if (!bloc.titre().isEmpty()) { Police.texte(ctx, f, bloc.titre(), x1, yCol, TEXTE, 1.35f, true); yCol += 19; }
                yCol = liste(ctx, f, menu, bloc, x1, yCol, X1, t) + 14;
                continue;
            }
            // From here on, marge and X are overwritten with the left column and stay that way for
            // the remaining blocks.
            if (colonnesConsole) { marge = xCol; X = Xcol; }
            // Variantes de scène désignées par la taille du bloc.
            if (bloc.genre() == ProtocoleEcrans.B_CARTES && bloc.taille() == ProtocoleEcrans.T_ACCUEIL) {
                // Genre 1 with size 6 is the home layout, which draws its own title, so no page
                // title comes before it.
                y = accueil(ctx, f, bloc, marge, y, X, y0, y1, t, interactif) + 14;
                continue;
            }
            // Genre 1 with size 7 is the results layout of stacked cards.
            if (bloc.genre() == ProtocoleEcrans.B_CARTES && bloc.taille() == ProtocoleEcrans.T_BILAN) {
                y = bilan(ctx, f, bloc, marge, y, X, y0, y1, t, interactif) + 10;
                continue;
            }
            // Genre 1 with size 3 or more first gets a centred page title: size 4 uses badges,
            // size 5 portraits, and any other size the 16:9 grid.
            if (bloc.genre() == ProtocoleEcrans.B_CARTES && bloc.taille() >= ProtocoleEcrans.T_SCENE) {
                y = titrePage(ctx, f, bloc, marge, y, X, t);
                y = switch (bloc.taille()) {
                    case ProtocoleEcrans.T_BADGES -> badges(ctx, f, bloc, marge, y, X, y0, y1, t, interactif);
                    case ProtocoleEcrans.T_PORTRAITS -> portraits(ctx, f, bloc, marge, y, X, y0, y1, t, interactif);
                    default -> scene(ctx, f, bloc, marge, y, X, y0, y1, t, interactif);
                };
                y += 14;
                continue;
            }
            // Step blocks (genre 5) never show a title here; the frieze needs none.
            if (!bloc.titre().isEmpty() && bloc.genre() != ProtocoleEcrans.B_ETAPES) {
                // Titre tronqué à la largeur disponible, mise à l'échelle comprise.
                Police.texte(ctx, f, Police.ajuster(f, bloc.titre(), Math.round(X / 1.35f)), marge, y, TEXTE, 1.35f, true); y += 19;
            }
            // Genre 1 below size 3 uses cards, 2 the ranking list, 3 the paged rules and 5 the
            // step frieze. Any other genre is shown as wrapped text.
            y = switch (bloc.genre()) {
                case ProtocoleEcrans.B_CARTES -> cartes(ctx, f, menu, bloc, marge, y, X, y0, y1, t, interactif);
                case ProtocoleEcrans.B_LISTE -> liste(ctx, f, menu, bloc, marge, y, X, t);
                case ProtocoleEcrans.B_REGLES -> regles(ctx, f, bloc, marge, y, X, y0, y1, interactif);
                case ProtocoleEcrans.B_ETAPES -> etapes(ctx, f, bloc, marge, y, X, t);
                default -> {
                    if (console) {
                        // À la console, le texte courant est centré sur un panneau.
                        List<FormattedCharSequence> bl = Police.couper(f, bloc.texte(), Math.min(X, 420) - 16);
                        // The panel is as wide as the longest wrapped line, not the full column,
                        // so short text sits on a small centred plate.
                        int bl0 = 0; for (var ln : bl) bl0 = Math.max(bl0, f.width(ln));
                        // The panel is 8 pixels wider than the text on each side and 10 pixels
                        // tall per line.
                        int ce = marge + (X - bl0) / 2;
                        Police.arrondi(ctx, ce - 8, y - 3, bl0 + 16, bl.size() * 10 + 5, Style.alpha(PANNEAU, 0.72f), true);
                        for (var ln : bl) { tx(ctx, ln, ce, y, Style.melange(TEXTE, ATTENUE, 0.3f), false); y += 10; }
                        yield y;
                    }
                    // Outside the console, plain text wraps to the full column width, one line
                    // every 10 pixels.
                    for (var ln : Police.couper(f, bloc.texte(), X)) { tx(ctx, ln, marge, y, ATTENUE, false); y += 10; }
                    yield y;
                }
            };
            // Fixed 14-pixel gap after each block.
            y += 14;
        }
        // In table mode, the right-hand list may reach lower than the left column, so the deeper
        // of the two bottoms is returned.
        return Math.max(y, yCol);
    }

    /** Frise d'étapes : pastilles numérotées reliées, cochées une fois franchies. */
    private int etapes(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Bloc bloc, int x, int y, int X, long t) {
        // Step labels come from the block's headers; with none, nothing is drawn and no height is
        // used.
        List<String> labels = bloc.entetes(); if (labels.isEmpty()) return y;
        int n = labels.size();
        // Each step gets an equal slice X/n and is centred in it. colonnes holds the index of the
        // current step.
        int actif = bloc.colonnes(), pas = X / n;
        // The segment leading into the current step fills over 400 ms from when the content
        // appeared.
        float joue = doux((t - contenuDepuis) / 400f);
        for (int i = 0; i < n; i++) {
            // Circle centres sit 8 pixels below the top of the frieze.
            int cx = x + pas * i + pas / 2, cy = y + 8;
            if (i < n - 1) {
                int l0 = cx + 10, l1 = cx + pas - 10;
                ctx.fill(l0, cy - 1, l1, cy + 1, BORD);
                // Example with 4 steps and actif = 2: segment 0 is fully filled, segment 1 fills
                // with joue, and segment 2 stays grey.
                if (i < actif) ctx.fill(l0, cy - 1, l0 + Math.round((l1 - l0) * (i < actif - 1 ? 1f : joue)), cy + 1, accent());
            }
            // Steps before the current one count as done and get a tick; the current one pulses;
            // later ones show their number.
            boolean fait = i < actif, arret = i == actif;
            // The current step's radius swings by ±0.6 around 7.5 with the time.
            float rayon = arret ? 7.5f + (float) Math.sin(t / 260.0) * 0.6f : 7f;
            Style.disque(ctx, cx, cy, rayon + 1.2f, arret ? Style.alpha(accent(), 0.5f) : FOND);
            Style.disque(ctx, cx, cy, rayon, fait ? accent() : arret ? accent() : CARTE2);
            // A tick is drawn on done steps; the others get their 1-based number in the centre.
            if (fait) Style.picto(ctx, "coche", cx - 4, cy - 4, 8, 0xFFFFFF);
            else { String num = "" + (i + 1); tx(ctx, num, cx - Police.l(f, num) / 2 + (arret ? 0 : 0), cy - 4, arret ? Style.texteSur(accent()) : ATTENUE, false); }
            // Labels are fitted to the slice width minus 6 so neighbours do not overlap.
            String lab = Police.ajuster(f, labels.get(i), pas - 6);
            tx(ctx, lab, cx - Police.l(f, lab) / 2, cy + 12,
                arret ? TEXTE : fait ? Style.melange(ATTENUE, TEXTE, 0.4f) : ATTENUE, false);
        }
        // The frieze always takes 32 pixels: circles plus one line of labels.
        return y + 32;
    }

    /** Sélection en cartes : icônes, état verrouillé/coché, progression, couleurs et bouton. */
    private int cartes(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Menu menu, ProtocoleEcrans.Bloc bloc, int x, int y, int X, int y0, int y1, long t, boolean interactif) {
        // A block without cards draws nothing and takes no height.
        List<ProtocoleEcrans.Carte> cartes = bloc.cartes(); if (cartes.isEmpty()) return y;
        int taille = bloc.taille();
        // The server's column count wins. Otherwise, size 2 uses 2..4 columns of about 170 pixels,
        // size 0 at least 3 of about 96, and other sizes 2..5 of about 132.
        int voulues = bloc.colonnes() > 0 ? bloc.colonnes()
            : taille == ProtocoleEcrans.T_GRANDE ? Math.max(2, Math.min(4, X / 170))
            : taille == ProtocoleEcrans.T_PETITE ? Math.max(3, X / 96) : Math.max(2, Math.min(5, X / 132));
        // Never more columns than cards. Example: X = 612 and size 1 want 4 columns, but 3 cards
        // use 3, each (612 - 20)/3 = 197 wide.
        int colonnes = Math.max(1, Math.min(voulues, Math.max(1, cartes.size())));
        int espace = 10, w = (X - espace * (colonnes - 1)) / colonnes;
        // If any card carries an image, every card gets a 16:9 icon area (0.5625·w) so the row
        // stays even.
        boolean avecImage = cartes.stream().anyMatch(co -> co.icone().startsWith("img:"));
        // Example: w = 197, size 1 and no image give an icon area of round(197·0.52) = 102 pixels.
        int icone = taille == ProtocoleEcrans.T_PETITE ? 44 : Math.round(w * (avecImage ? 0.5625f : taille == ProtocoleEcrans.T_GRANDE ? 0.60f : 0.52f));
        // Seules les zones qu'au moins une carte utilise sont réservées.
        boolean aBarre = false, aCoul = false, aBouton = false, aSous = false;
        // Each optional section is reserved on every card as soon as one card uses it, so all
        // cards share one height.
        for (var co : cartes) { aBarre |= co.max() > 0; aCoul |= !co.couleurs().isEmpty(); aBouton |= !co.bouton().isEmpty(); aSous |= !co.sousTitre().isEmpty(); }
        // Size-0 cards allow one subtitle line, others two, and only when some card has a
        // subtitle.
        int sous0 = aSous ? (taille == ProtocoleEcrans.T_PETITE ? 1 : 2) : 0;
        // Card height is the icon area plus title, subtitle lines, bar (16), swatches (17) and
        // button (24), plus 12 more for enlarged console titles.
        int totalH = icone + 8 + 13 + sous0 * 10 + (aBarre ? 16 : 0) + (aCoul ? 17 : 0) + (aBouton ? 24 : 0) + 6 + (console(menu) && taille != ProtocoleEcrans.T_PETITE ? 12 : 0);
        // Sur une ou deux rangées, la zone d'icône rétrécit pour que tout tienne à l'écran.
        int rangees = (cartes.size() + colonnes - 1) / colonnes;
        if (rangees <= 2) {
            // Room per row, measured from the unscrolled top of the block down to y1.
            int haute = (y1 - (y + def0) - espace * (rangees - 1) - 4) / rangees;
            // The overrun is taken from the icon area only while that leaves at least 36 pixels;
            // otherwise the cards keep their height and scroll.
            if (totalH > haute && icone - (totalH - haute) >= 36) { icone -= totalH - haute; totalH = haute; }
        }
        for (int i = 0; i < cartes.size(); i++) {
            strate(ctx); var co = cartes.get(i);
            // Row-major placement: card i goes to column i % colonnes and row i / colonnes.
            int cx = x + (i % colonnes) * (w + espace), cy = y + (i / colonnes) * (totalH + espace);
            // Cards fully outside the visible band are neither drawn nor registered.
            if (cy > y1 || cy + totalH < y0 - 10) continue;                       // hors vue
            // Cards appear 45 ms apart and take 260 ms to enter; before their start they are
            // skipped, including their zone.
            float fondu = doux((t - contenuDepuis - i * 45L) / 260f);
            if (fondu <= 0) continue;                                               // pas encore entrée
            // Card states: 1 gets an accent frame and a tick, 2 a lock and veil, 3 a veil with no
            // hover, 4 a green tick.
            boolean verrou = co.etat() == ProtocoleEcrans.E_VERROUILLEE, grise = co.etat() == ProtocoleEcrans.E_GRISEE, retenue = co.etat() == ProtocoleEcrans.E_CHOISIE, gagnante = co.etat() == ProtocoleEcrans.E_REUSSIE;
            String cle = "carte:" + bloc.id() + ":" + co.id();
            // The hover test is limited to the visible part of the card, so a card half under the
            // header does not react above y0.
            boolean survol = interactif && mx >= cx && mx < cx + w && my >= Math.max(cy, y0) && my < Math.min(cy + totalH, y1);
            // Only the current content registers zones; the sliding old content is drawn with
            // interactif=false.
            if (interactif) zoneContenu(cx, cy, w, totalH, y0, y1, cle, () -> clic(co.id(), ""));
            boolean au = interactif && estFocusCle(cle);
            // Keyboard focus lights a card even in keyboard mode. Mouse hover counts only outside
            // it, and never on state-3 cards.
            float sv = interactif ? anim(cle, (survol && !clavier || au) && !grise, 0.016f) : 0f;
            // Card clicks are stored as "id|", so this key matches a plain click on the card.
            float enf = appui(co.id() + "|");
            int desc = Math.round((1f - fondu) * 16f);
            // The card drops from 16 pixels above as it enters, lifts 3 pixels on hover and sinks
            // 2 when pressed.
            int sy = cy + desc - Math.round(sv * 3f) + Math.round(enf * 2f);
            int cadre = retenue ? accent() : Style.melange(BORD, accent(), sv);
            boolean console = console(menu);
            // Console cards are rounded panels with a glowing edge; others are square, with a
            // frame that thickens after half hover.
            if (console) {
                Police.arrondi(ctx, cx + 2, sy + 4, w, totalH, Style.alpha(0xFF000000, 0.35f + sv * 0.2f), true);
                Police.arrondi(ctx, cx, sy, w, totalH, Style.alpha(Style.melange(PANNEAU, -14536630, sv), 0.86f), true);
                Police.arrondi(ctx, cx + 4, sy + 4, w - 8, icone - 4, Style.alpha(-16315886, 0.6f), true);
                if (retenue || sv > 0.01f) lisere(ctx, cx, sy, w, totalH, Math.max(sv, retenue ? 0.6f : 0f), t, true);
            } else {
                ctx.fill(cx + 2, sy + 4, cx + w + 2, sy + totalH + 3, Style.alpha(0xFF000000, 0.35f + sv * 0.2f));
                ctx.fill(cx - 1, sy - 1, cx + w + 1, sy + totalH + 1, cadre);
                // A second, wider frame appears for state 1 and once hover passes 0.5, fading in
                // over the rest of the hover.
                if (retenue || sv > 0.5f) ctx.fill(cx - 2, sy - 2, cx + w + 2, sy + totalH + 2, Style.alpha(cadre, retenue ? 0.9f : (sv - 0.5f) * 1.4f));
                ctx.fill(cx, sy, cx + w, sy + totalH, Style.melange(CARTE, CARTE2, sv));
                ctx.fill(cx, sy, cx + w, sy + icone, FOND_ICONE);
            }
            // Icône : image « img: », icône vectorielle « sollevia: » à la console, sinon icône de Style.
            if (co.icone().startsWith("img:")) image(ctx, co.icone().substring(4), cx, sy, w, icone, sv);
            else if (console && co.icone().startsWith("sollevia:")) {
                // Console vector icons are capped at 40 pixels and grow 10% on hover.
                float side = Math.min(icone - 14, 40) * (1f + 0.1f * sv);
                float flot = (float) Math.sin((t + i * 300) / 700.0) * 1.5f * sv;
                iconeV(ctx, f, co.icone(), cx + w / 2f, sy + icone / 2f + flot, side,
                    co.etat() == ProtocoleEcrans.E_REUSSIE ? VERT_HAUT : -15055);
            } else if (!co.icone().isEmpty()) {
                // Size-0 cards use a fixed 30-pixel icon. Others use the icon area minus 12,
                // capped by the card width and 84.
                int side = taille == ProtocoleEcrans.T_PETITE ? 30 : Math.min(icone - 12, Math.min(w - 24, 84));
                // Item icons whose id contains ":kart_" are enlarged by 1.45, up to 8 pixels past
                // the icon area.
                if (co.icone().startsWith("item:") && co.icone().contains(":kart_"))
                    side = Math.min(icone + 8, Math.round(side * 1.45f));
                // The hover enlargement is applied to the side first; the icon is then centred
                // with the width Style reports for that size.
                int taillePx = Math.round(side * (1f + 0.1f * sv));
                int l = Style.largeurIcone(f, co.icone(), taillePx);
                float flot = (float) Math.sin((t + i * 300) / 700.0) * 1.5f * sv;
                Style.icone(ctx, f, co.icone(), cx + (w - l) / 2, sy + (icone - taillePx) / 2 + Math.round(flot), taillePx, accent());
            }
            ctx.fill(cx, sy + icone - 1, cx + w, sy + icone, Style.alpha(0xFFFFFFFF, 0.05f));
            if (!co.pastille().isEmpty()) {
                int pc = co.couleurPastille() == 0 ? VERT : Style.opaque(co.couleurPastille());
                ctx.fill(cx + 5, sy + 5, cx + 5 + (Police.l(f, co.pastille()) + 8), sy + 17, pc);
                tx(ctx, co.pastille(), cx + 9, sy + 7, Style.texteSur(pc), false);
            }
            // Text starts 6 pixels below the icon area.
            int yc = sy + icone + 6;
            if (console && taille != ProtocoleEcrans.T_PETITE) {
                // Titre agrandi, sur deux lignes au plus.
                var lignes = f.split(Police.c(co.titre()), Math.round((w - 14) / 1.2f));
                for (int li = 0; li < Math.min(2, lignes.size()); li++) {
                    ctx.pose().pushMatrix();
                    ctx.pose().translate(cx + 7, yc + li * 12);
                    ctx.pose().scale(1.2f, 1.2f);
                    ctx.text(f, lignes.get(li), 0, 0, TEXTE, true);
                    ctx.pose().popMatrix();
                }
                // Advances 26 pixels for a wrapped title and 14 for a single line.
                yc += lignes.size() > 1 ? 26 : 14;
            } else {
                Police.texte(ctx, f, Police.ajuster(f, co.titre(), Math.round((w - 12) / 1.15f)), cx + 6, yc, TEXTE, 1.15f, true);
                yc += 14;
            }
            // Each card shows no more subtitle lines than were reserved for all cards.
            if (sous0 > 0 && !co.sousTitre().isEmpty()) {
                var sous = Police.couper(f, co.sousTitre(), w - 12);
                for (int li = 0; li < Math.min(sous0, sous.size()); li++)
                    tx(ctx, sous.get(li), cx + 6, yc + li * 10, ATTENUE, false);
            }
            // Fixed offset after the subtitle area, even when this card has no subtitle, so the
            // bars line up across cards.
            int yb = yc + sous0 * 10;
            // Barre de progression, remplie en douceur à l'entrée.
            if (aBarre && co.max() > 0) {
                // Bar colour: the card's own if set, else green for state 4, else the accent.
                int fill = co.couleurBarre() == 0 ? (gagnante ? VERT_HAUT : accent()) : Style.opaque(co.couleurBarre());
                // Clamped to [0, 1], so a value above max shows a full bar and a negative one an
                // empty bar. max > 0 was checked, so the division is defined.
                float ratio = Math.max(0f, Math.min(1f, (float) co.valeur() / co.max()));
                // Fills over 700 ms, staggered 45 ms per card like the entry.
                float pulse = doux((t - contenuDepuis - i * 45L) / 700f);
                ctx.fill(cx + 6, yb + 4, cx + w - 6, yb + 9, -16119286);
                ctx.fill(cx + 6, yb + 4, cx + 6 + Math.round((w - 12) * ratio * pulse), yb + 9, fill);
                // Label defaults to "value/max", for example "3/10", right-aligned above the bar.
                String val = co.texteBarre().isEmpty() ? co.valeur() + "/" + co.max() : co.texteBarre();
                tx(ctx, val, cx + w - 6 - Police.l(f, val), yb - 6, ATTENUE, false);
                // Cards without a bar still skip the bar's height when another card has one.
                yb += 16;
            } else if (aBarre) yb += 16;
            // Couleurs cliquables, encadrées à la sélection ou au survol.
            if (aCoul) {
                int sx = cx + 6;
                // 12-pixel swatches every 16 pixels; the loop stops before a swatch would pass 4
                // pixels from the right edge.
                for (int k = 0; k < co.couleurs().size() && sx + 13 <= cx + w - 4; k++, sx += 16) {
                    final int idx = k; int c = Style.opaque(co.couleurs().get(k));
                    boolean chx = k == co.couleurChoisie();
                    boolean surv = interactif && mx >= sx && mx < sx + 12 && my >= yb && my < yb + 12;
                    if (chx || surv) ctx.fill(sx - 2, yb - 2, sx + 14, yb + 14, chx ? TEXTE : ATTENUE);
                    ctx.fill(sx, yb, sx + 12, yb + 12, c);
                    // Swatch zones are kept out of arrow navigation and only exist while the whole
                    // swatch is inside the visible band. A click sends "couleur:" followed by the
                    // swatch index.
                    if (interactif && yb >= y0 && yb + 12 <= y1) zones.add(new Zone(sx, yb, 12, 12, "couleur", false, () -> clic(co.id(), "couleur:" + idx)));
                }
                yb += 17;
            }
            // Button states: state 2 and state 3 cards get the dark style 1; all others get green.
            if (aBouton && !co.bouton().isEmpty()) {
                boolean survBtn = interactif && mx >= cx + 6 && mx < cx + w - 6 && my >= yb && my < yb + 18;
                boutonVert(ctx, f, cx + 6, yb, w - 12, 18, co.bouton(),
                    verrou || grise ? 1 : 0, survBtn ? 1f : 0f, appui(co.id() + "|bouton"));
                // The button zone is stacked above the card zone, so mouseClicked, which searches
                // from the end, sends "bouton" rather than a plain card click.
                if (interactif && yb >= y0 && yb + 18 <= y1) zones.add(new Zone(cx + 6, yb, w - 12, 18, "b", false, () -> clic(co.id(), "bouton")));
            }
            // A veil over the whole card marks states 2 and 3.
            if (verrou || grise) ctx.fill(cx, sy, cx + w, sy + totalH, verrou ? -1609757427 : -2146628339);    // voile
            if (verrou) { Style.disque(ctx, cx + w - 14, sy + 14, 9, -14013910); Style.picto(ctx, "cadenas", cx + w - 19, sy + 9, 10, 15328989); }
            if (gagnante || retenue) { Style.disque(ctx, cx + w - 14, sy + 14, 9, gagnante ? VERT_HAUT : accent()); Style.picto(ctx, "coche", cx + w - 19, sy + 9, 10, 0xFFFFFF); }
            // Reflet : une bande éclaircie traverse l'icône au survol.
            if (sv > 0.05f && !verrou && !grise) {
                // The shine band crosses the card every w + 80 pixels at one pixel per 6 ms,
                // starting 40 pixels before the left edge.
                int ry = cx + Math.round(t / 6L % (w + 80) - 40L);
                ctx.enableScissor(cx, sy, cx + w, sy + icone);
                // Fourteen one-pixel strips with alpha peaking at the middle strip (k = 7) and
                // fading to 0 at the ends.
                for (int k = 0; k < 14; k++) ctx.fill(ry + k, sy, ry + k + 1, sy + icone, Style.alpha(0xFFFFFFFF, 0.05f * sv * (1f - Math.abs(k - 7) / 7f)));
                ctx.disableScissor();
            }
        }
        // Height of all rows and the gaps between them, without a trailing gap.
        return y + ((cartes.size() + colonnes - 1) / colonnes) * (totalH + espace) - espace;
    }

    /** Texture 16:9 recadrée pour remplir le cadre, avec un léger zoom au survol (0 = au repos).
     *  Un identifiant invalide ne dessine rien. */
    private static void image(GuiGraphicsExtractor ctx, String icone, int cx, int cy, int w, int h, float sv) {
        // An id that Identifier.parse rejects with a RuntimeException draws nothing.
        Identifier tex;
        try { tex = Identifier.parse(icone); }
        catch (RuntimeException e) { return; }
        // Compares the frame's aspect ratio with the 16:9 texture to choose which axis to crop.
        float wr = (float) w / h, sr = 16f / 9f;
        float u0 = 0, u1 = 1, v0 = 0, v1 = 1;
        // Wider frame: the texture's vertical range is cropped. Example: 200×100 gives wr = 2, s ≈
        // 0.889, v from 0.056 to 0.944.
        if (wr > sr) { float s = sr / wr; v0 = (1 - s) / 2; v1 = v0 + s; }
        else           { float s = wr / sr; u0 = (1 - s) / 2; u1 = u0 + s; }
        // Full hover zooms 6% by trimming 3% of the visible range on each side.
        float zoom = 0.06f * sv, dx = (u1 - u0) * zoom / 2, dy = (v1 - v0) * zoom / 2;
        // Draws the chosen texture window stretched over the frame.
        ctx.blit(tex, cx, cy, cx + w, cy + h, u0 + dx, u1 - dx, v0 + dy, v1 - dy);
    }

    /** Bouton : plein vert (style 0) ou rouge (style 2) avec liseré et ombre du texte ;
     *  sinon sombre à contour. S'enfonce légèrement à l'appui. */
    private void boutonVert(GuiGraphicsExtractor ctx, Font f, int bx, int bt, int bw, int bh, String libelle, int style, float sv, float enf) {
        // Pressing moves the top edge down by up to 2 pixels while the filled buttons keep their
        // bottom, so the button looks squashed.
        int dy = Math.round(enf * 2);   // décalage à l'appui
        // The filled styles share one layout: a darker lip, a face 3 pixels shorter, and a 2-pixel
        // highlight on top.
        if (style == ProtocoleEcrans.S_PRIMAIRE || style == ProtocoleEcrans.S_DANGER) {
            boolean vert = style == ProtocoleEcrans.S_PRIMAIRE;
            int bordC = vert ? VERT_BAS : -9560542;
            int haut = vert ? Style.melange(VERT, VERT_SURVOL, sv) : Style.melange(-4705734, -3127217, sv);
            int liseré = vert ? Style.melange(VERT_HAUT, -7546774, sv) : -1939603;
            int ombre = vert ? VERT_OMBRE : -11922666;
            // The border colour fills the whole button first; the face drawn next leaves 3 pixels
            // of it visible at the bottom.
            ctx.fill(bx, bt + dy, bx + bw, bt + bh, bordC);
            ctx.fill(bx, bt + dy, bx + bw, bt + bh - 3, haut);
            ctx.fill(bx, bt + dy, bx + bw, bt + dy + 2, liseré);
            // The label is scaled to at most 1.25 on buttons 24 pixels or taller, and shrunk so it
            // fits the width minus 10.
            float e0 = Math.min(bh >= 24 ? 1.25f : 1f, (bw - 10f) / Math.max(1, Police.l(f, libelle)));
            ctx.pose().pushMatrix();
            // Centres the scaled label; the shadow copy is drawn one pixel right and down, beneath
            // the main text.
            ctx.pose().translate(bx + (bw - Police.l(f, libelle) * e0) / 2f, bt + dy + (bh - 3 - 8f * e0) / 2f + 1f);
            ctx.pose().scale(e0, e0);
            tx(ctx, libelle, 1, 1, ombre, false);
            tx(ctx, libelle, 0, 0, TEXTE, false);
            ctx.pose().popMatrix();
            return;
        }
        // Dark style: the whole button shifts with the press and gets an outline that brightens
        // with hover.
        ctx.fill(bx, bt + dy, bx + bw, bt + bh + dy, Style.melange(-435352307, -13750738, sv));
        ctx.outline(bx, bt + dy, bw, bh, Style.melange(BORD, TEXTE, sv));
        // Same fit rule as the filled styles, capped at 1.15 on tall buttons.
        float e = Math.min(bh >= 24 ? 1.15f : 1f, (bw - 10f) / Math.max(1, Police.l(f, libelle)));
        ctx.pose().pushMatrix();
        ctx.pose().translate(bx + (bw - Police.l(f, libelle) * e) / 2f, bt + dy + (bh - 8f * e) / 2f);
        ctx.pose().scale(e, e);
        tx(ctx, libelle, 0, 0, TEXTE, false);
        ctx.pose().popMatrix();
    }

    /**
     * Normal bottom bar: buttons of fitted width, centred as a group and 26 pixels tall.
     */
    private void boutons(GuiGraphicsExtractor ctx, Font f, long t, float apparition, float dt) {
        // No buttons means no bar; basContenu then lets the content reach vh - 8.
        if (menu.boutons().isEmpty()) return;
        ctx.fill(0, vh - 38, vw, vh, Style.alpha(CARTE, vivant() ? 0.55f : 0.9f));
        ctx.fill(0, vh - 38, vw, vh - 37, BORD);
        // Widths are computed before drawing because the group is centred on its total width.
        int[] taille = new int[menu.boutons().size()];
        int largeur = 0;
        for (int i = 0; i < taille.length; i++) {
            var bouton = menu.boutons().get(i);
            // At least 100 pixels wide: the label at scale 1.25 plus 30 of padding, or 46 when an
            // icon shares the button.
            taille[i] = Math.max(100, Math.round(Police.l(f, bouton.libelle()) * 1.25f) + (bouton.icone().isEmpty() ? 30 : 46));
            largeur += taille[i] + (i > 0 ? 10 : 0);
        }
        // Gaps of 10 pixels between buttons are included in largeur, so the group is centred
        // exactly.
        int x = (vw - largeur) / 2;
        // Slides up 20 pixels during the opening animation.
        int y = vh - 32 + Math.round((1f - apparition) * 20f);      // glisse par le bas
        for (int i = 0; i < taille.length; i++) {
            var bouton = menu.boutons().get(i);
            String cle = "bouton:" + bouton.id();
            // Hover uses the drawn position, not the lifted one, so the zone does not move while
            // hovering.
            boolean survol = mx >= x && mx < x + taille[i] && my >= y && my < y + 26;
            float sv = anim(cle, (survol && !clavier) || estFocusCle(cle), dt);
            // Bottom buttons are focusable. Style 3 also marks the screen finished and goes to the
            // hub after sending the click.
            zones.add(new Zone(x, y, taille[i], 26, cle, true, () -> {
                clic(bouton.id(), "");
                if (bouton.style() == ProtocoleEcrans.S_HUB) { fini = true; Hub.versHub(minecraft); }   // quitter : retour au hub
            }));
            // Le style « quitter » s'affiche comme un bouton secondaire.
            int styleBouton = bouton.style() == ProtocoleEcrans.S_HUB ? ProtocoleEcrans.S_SECONDAIRE : bouton.style();
            // Espace laissé à gauche du libellé pour l'icône.
            boutonVert(ctx, f, x, y - Math.round(sv * 1.5f), taille[i], 26,
                bouton.icone().isEmpty() ? bouton.libelle() : ("   " + bouton.libelle()), styleBouton, sv, appui(bouton.id() + "|"));
            // The label was padded with spaces so the 12-pixel icon fits at its left.
            if (!bouton.icone().isEmpty())
                Style.icone(ctx, f, bouton.icone(), x + 10, y + 6 - Math.round(sv * 1.5f), 12, TEXTE);
            // Keyboard focus adds a light outline 2 pixels outside the button.
            if (estFocusCle(cle)) ctx.outline(x - 2, y - 2, taille[i] + 4, 30, TEXTE);
            // Buttons are spaced 10 pixels apart, matching the spacing used to compute largeur.
            x += taille[i] + 10;
        }
    }

    /**
     * String text goes through Police.c before drawing; already formatted sequences are drawn as
     * they are.
     */
    private void tx(GuiGraphicsExtractor ctx, String s, int x, int y, int c, boolean ombre) { ctx.text(font, Police.c(s), x, y, c, ombre); }
    private void tx(GuiGraphicsExtractor ctx, FormattedCharSequence s, int x, int y, int c, boolean ombre) { ctx.text(font, s, x, y, c, ombre); }

    /** Enfoncement restant après un clic sur l'élément (1 juste pressé, 0 relâché). */
    private float appui(String element) {
        // Only the last element pressed sinks; pressing another element moves the effect to it.
        if (appuye == null || !appuye.equals(element)) return 0f;
        // Linear fade over 180 ms. Example: 90 ms after the click gives 0.5.
        return Math.max(0, 1f - (System.currentTimeMillis() - appuyeDepuis) / 180f);
    }

    /** Ajoute une zone focalisable limitée à la partie visible du contenu. */
    private void zoneContenu(int x, int y, int w, int h, int y0, int y1, String cle, Runnable action) {
        // Clipped to the visible band [y0, y1] so hidden parts of scrolled content do not take
        // clicks.
        int haut = Math.max(y, y0); int bas = Math.min(y + h, y1);
        // A card entirely outside the band gets no zone and cannot be focused.
        if (bas > haut) zones.add(new Zone(x, haut, w, bas - haut, cle, true, action));
    }

    /** Titre de page centré et sa légende sur une pastille. */
    private int titrePage(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Bloc bloc, int x, int y, int X, long t) {
        // Entry bounce over 420 ms from when the content appeared; the title drops in from above.
        float in = rebond((t - contenuDepuis) / 420f);
        // The console draws the game-style title centred, then its caption on a rounded plate.
        if (consoleContenu) {
            if (!bloc.titre().isEmpty()) {
                // Scale is capped at 3.1 and shrunk so the title fits the width minus 40.
                float e0 = Math.min(3.1f, (X - 40f) / Math.max(1, Police.lt(f, bloc.titre())));
                Police.titreJeuCentre(ctx, f, bloc.titre(), x + X / 2f, y + (1f - in) * -20f,
                    e0, -1, -7264, CONTOUR, Style.assombrir(accent(), 0.15f), Math.min(1f, in * 1.4f));
                // Advances by the scaled glyph height (9·scale) plus 14.
                y += Math.round(9f * e0) + 14;
            }
            if (!bloc.texte().isEmpty()) {
                // The caption plate is as wide as the text at scale 1.2 plus 22 pixels, and 17
                // tall.
                int w = Math.round(Police.l(f, bloc.texte()) * 1.2f) + 22, h = 17;
                int bx = x + (X - w) / 2;
                Police.arrondi(ctx, bx, y, w, h, Style.alpha(PANNEAU, 0.82f * Math.min(1f, in)), true);
                Police.anneau(ctx, bx, y, w, h, Style.alpha(0xFFFFFFFF, 0.2f * Math.min(1f, in)), true);
                Police.texte(ctx, f, bloc.texte(), bx + 11, y + 4, TEXTE, 1.2f, false, false);
                y += h + 10;
            }
            return y;
        }
        // Outside the console the cap is 2.4 and the margin 20.
        float e = Math.min(2.4f, (X - 20f) / Math.max(1, Police.lt(f, bloc.titre())));
        // The title drops from 18 pixels above while fading in 1.4 times faster than it moves.
        if (!bloc.titre().isEmpty()) {
            ctx.pose().pushMatrix();
            ctx.pose().translate(0, (1f - in) * -18f);
            Police.cerneCentre(ctx, f, bloc.titre(), x + X / 2f, y, Style.alpha(TEXTE, Math.min(1f, in * 1.4f)), CONTOUR, e);
            ctx.pose().popMatrix();
            y += Math.round(9f * e) + 6;
        }
        if (!bloc.texte().isEmpty()) {
            // Smaller plate at scale 1.05, 14 pixels tall.
            int w = Math.round(Police.l(f, bloc.texte()) * 1.05f) + 18, h = 14;
            int bx = x + (X - w) / 2;
            Police.arrondi(ctx, bx, y, w, h, Style.alpha(PANNEAU, 0.86f * Math.min(1f, in)), true);
            Police.anneau(ctx, bx, y, w, h, Style.alpha(0xFFFFFFFF, 0.22f * Math.min(1f, in)), true);
            Police.texte(ctx, f, bloc.texte(), bx + 9, y + 3, TEXTE, 1.05f, false, false);
            y += h + 8;
        }
        return y;
    }

    /** Index de la carte sous la souris (hors mode clavier) ou focalisée au clavier, sinon -1.
     *  Chaque entrée de rendu vaut {x, y, w, h, index}. */
    private int survolee(List<int[]> rendu, String prefixe, List<ProtocoleEcrans.Carte> cartes) {
        // Walks the tiles in drawing order and returns the index of the first match, not its
        // position in the list.
        for (int i = 0; i < rendu.size(); i++) {
            var z = rendu.get(i);
            // In keyboard mode the mouse is ignored, so a resting pointer does not fight the
            // focus.
            if (!clavier && mx >= z[0] && mx < z[0] + z[2] && my >= z[1] && my < z[1] + z[3]) return z[4];
            // Focus keys are the block prefix plus the card id, the same keys the tiles register.
            if (estFocusCle(prefixe + cartes.get(z[4]).id())) return z[4];
        }
        return -1;
    }

    private static int choisie(List<ProtocoleEcrans.Carte> cartes) {
        // The first card in state 1 is taken as the retained one; -1 when none is in that state.
        for (int i = 0; i < cartes.size(); i++) if (cartes.get(i).etat() == ProtocoleEcrans.E_CHOISIE) return i;
        return -1;
    }

    private void marque(GuiGraphicsExtractor ctx, ProtocoleEcrans.Carte c, int x, int y) {
        // A lock for state 2, a tick for states 1 and 4; other states get no mark.
        if (c.etat() == ProtocoleEcrans.E_VERROUILLEE) { Style.disque(ctx, x, y, 9, -534765536); Style.picto(ctx, "cadenas", x - 5, y - 5, 10, 15328989); }
        else if (c.etat() == ProtocoleEcrans.E_CHOISIE || c.etat() == ProtocoleEcrans.E_REUSSIE) { Style.disque(ctx, x, y, 9, c.etat() == ProtocoleEcrans.E_REUSSIE ? VERT_HAUT : accent()); Style.picto(ctx, "coche", x - 5, y - 5, 10, 0xFFFFFF); }
    }

    /**
     * Draws nothing when the card has no badge text; a colour of 0 uses the default green.
     */
    private void pastilleCarte(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Carte c, int x, int y) {
        if (c.pastille().isEmpty()) return;
        int pc = c.couleurPastille() == 0 ? VERT : Style.opaque(c.couleurPastille());
        Police.arrondi(ctx, x, y, Police.l(f, c.pastille()) + 10, 13, pc, true);
        tx(ctx, c.pastille(), x + 5, y + 3, Style.texteSur(pc), false);
    }

    /** Liseré lumineux qui respire autour d'un cadre. */
    private void lisere(GuiGraphicsExtractor ctx, int cx, int sy, int w, int sh, float sv, long t, boolean z) {
        // Nothing is drawn at 0.01 or below, so cards at rest cost no ring draws.
        if (sv <= 0.01f) return;
        // The two accent rings breathe between 0.3 and 1.0 times their alpha; the inner white ring
        // follows the hover only.
        float pulse = 0.65f + 0.35f * (float) Math.sin(t / 240.0);
        Police.anneau(ctx, cx - 5, sy - 5, w + 10, sh + 10, Style.alpha(accent(), 0.22f * sv * pulse), z);
        Police.anneau(ctx, cx - 3, sy - 3, w + 6, sh + 6, Style.alpha(accent(), 0.55f * sv * pulse), z);
        Police.anneau(ctx, cx - 1, sy - 1, w + 2, sh + 2, Style.alpha(0xFFFFFFFF, 0.95f * sv), z);
    }

    // ─── Scène : grille de vignettes 16:9 ──────────────────

    private int scene(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Bloc bloc, int x, int y, int X, int y0, int y1, long t, boolean interactif) {
        // 16:9 tiles centred in a grid, with the hovered or retained card's caption below them.
        List<ProtocoleEcrans.Carte> cartes = bloc.cartes();
        int n = cartes.size();
        if (n == 0) return y;
        boolean console = consoleContenu;
        // Column choice: explicit count; up to 4 cards on one row, except 4 console cards as 2×2;
        // 5 or 6 cards on 3 columns; more on 4.
        int cols = bloc.colonnes() > 0 ? bloc.colonnes() : n <= 4 ? (console && n == 4 ? 2 : n) : n <= 6 ? 3 : 4;
        int rows = (n + cols - 1) / cols;
        int gap = 14;
        // Height left for tiles, keeping 40 pixels for the caption, or 24 in the console.
        int dispo = y1 - (y + def0) - (console ? 24 : 40);
        int w = (X - gap * (cols - 1)) / cols;
        Math.round(w * 9f / 16f);
        // One or two cards are kept at 42% of the width at most, so they do not become huge.
        if (n <= 2) w = Math.min(w, Math.round(X * 0.42f));
        // Tile height follows 16:9 from the width.
        int h = Math.round(w * 9f / 16f);
        // Trop haut pour l'écran : les vignettes rétrécissent.
        if (rows * h + gap * (rows - 1) > dispo) {
            // Too tall: the height is split evenly over the rows, at least 40, and the width is
            // shrunk to stay 16:9.
            h = Math.max(40, (dispo - gap * (rows - 1)) / rows);
            w = Math.min(w, Math.round(h * 16f / 9f));
        }
        // The grid is centred horizontally on the actual tile width, which may have shrunk.
        int x0 = x + (X - (cols * w + gap * (cols - 1))) / 2;
        // The console pushes the grid down by a third of the spare height.
        if (console) y += Math.max(0, (dispo - (rows * h + gap * (rows - 1))) / 3);
        List<int[]> rendu = new ArrayList<>();
        // Each entry is {x, y, w, h, index}, the shape survolee reads.
        for (int i = 0; i < n; i++)
            rendu.add(new int[]{x0 + i % cols * (w + gap), y + i / cols * (h + gap), w, h, i});
        // The sliding old content never reports a hovered tile.
        int surv = interactif ? survolee(rendu, "carte:" + bloc.id() + ":", cartes) : -1;
        // Le survolé est dessiné le dernier, par-dessus ses voisins.
        List<Integer> ordre = new ArrayList<>();
        // The hovered tile goes last, so it is drawn above its neighbours.
        for (int i = 0; i < n; i++) if (i != surv) ordre.add(i);
        if (surv >= 0) ordre.add(surv);
        for (int idx : ordre) {
            strate(ctx);
            var carte = cartes.get(idx);
            int[] r = rendu.get(idx);
            int rx = r[0], ry = r[1];
            // Staggered 60 ms per tile: a back-out bounce over 460 ms for the drop, and a 200 ms
            // fade.
            float ease = rebond((t - contenuDepuis - idx * 60L) / 460f);
            float fondu = doux((t - contenuDepuis - idx * 60L) / 200f);
            // Tiles whose fade has not started are skipped, including their zone.
            if (fondu <= 0f) continue;
            String cle = "carte:" + bloc.id() + ":" + carte.id();
            // The zone uses the resting rectangle, not the scaled and dropped one.
            if (interactif) zoneContenu(rx, ry, w, h, y0, y1, cle, () -> clic(carte.id(), ""));
            boolean grise = carte.etat() == ProtocoleEcrans.E_GRISEE, verrou = carte.etat() == ProtocoleEcrans.E_VERROUILLEE;
            // State-3 tiles never get hover.
            float sv = interactif ? anim(cle, idx == surv && !grise, 0.016f) : 0f;
            float enf = appui(carte.id() + "|");
            boolean retenue = carte.etat() == ProtocoleEcrans.E_CHOISIE;
            // Example: full hover with no press scales by 1.065; right after a click it is 1.035.
            float sc = 1f + 0.065f * sv - 0.03f * enf;
            // The tile drops in from 40 pixels below its place.
            int sy = ry + Math.round((1f - ease) * 40f);
            ctx.pose().pushMatrix();
            // Translates to the centre, scales, then translates back, so the tile grows around its
            // centre.
            ctx.pose().translate(rx + w / 2f, sy + h / 2f);
            ctx.pose().scale(sc, sc);
            ctx.pose().translate(-(rx + w / 2f), -(sy + h / 2f));
            // Shadow offset 2 right and 5 down, darker on hover.
            Police.arrondi(ctx, rx + 2, sy + 5, w, h, Style.alpha(0xFF000000, (0.45f + 0.2f * sv) * fondu), false);
            if (carte.icone().startsWith("img:")) {
                image(ctx, carte.icone().substring(4), rx, sy, w, h, 0f);
            } else {
                Police.arrondi(ctx, rx, sy, w, h, Style.alpha(-15064526, 0.92f * fondu), false);
                int tp = Math.round(Math.min(h * 0.62f, w * 0.5f) * (1f + 0.08f * sv));
                Style.icone(ctx, f, carte.icone(),
                    rx + (w - Style.largeurIcone(f, carte.icone(), tp)) / 2,
                    sy + (h - tp) / 2 - Math.round(h * 0.08f), tp, accent());
            }
            // State 2 and state 3 tiles get different veils.
            if (verrou || grise) Police.arrondi(ctx, rx, sy, w, h, verrou ? -1207234792 : -1878323432, false);
            // Title scale: 2.2 times the tile width over 200 (clamped to 0.75..1.25), and shrunk
            // to fit the width minus 18.
            float e = Math.min(2.2f * Math.max(0.75f, Math.min(1.25f, w / 200f)),
                (w - 18f) / Math.max(1, Police.lt(f, carte.titre())));
            if (console) {
                Police.titreJeuCentre(ctx, f, carte.titre(), rx + w / 2f, sy + h - 9f * e - 12f, e, -1, -7264, CONTOUR, -15064522, fondu);
            } else {
                Police.cerneCentre(ctx, f, carte.titre(), rx + w / 2f, sy + h - 9f * e - 9f, Style.alpha(TEXTE, fondu), CONTOUR, e);
            }
            pastilleCarte(ctx, f, carte, rx + 7, sy + 7);
            marque(ctx, carte, rx + w - 13, sy + 13);
            lisere(ctx, rx, sy, w, h, Math.max(sv, retenue ? 0.75f : 0f), t, false);
            ctx.pose().popMatrix();
        }
        // Légende de la carte survolée, sinon de la carte retenue.
        int yb = y + rows * h + gap * (rows - 1) + 8;
        // The caption shows the hovered tile, otherwise the first tile in state 1, otherwise
        // nothing.
        int sel = surv >= 0 ? surv : choisie(cartes);
        if (sel >= 0 && !cartes.get(sel).sousTitre().isEmpty()) {
            float e = consoleContenu ? 1.35f : 1.1f;
            String s = Police.ajuster(f, cartes.get(sel).sousTitre(), Math.round((X - 20) / e));
            Police.texte(ctx, f, s, x + (X - Police.l(f, s) * e) / 2f, yb, Style.alpha(TEXTE, 0.95f), e, true, false);
        }
        // Leaves 14 pixels for the caption line whether or not one is drawn.
        return yb + 14;
    }

    /** Modèle 3D de l'icône dans le cadre ; à défaut (ou en rendu minimal), l'icône plate. */
    private void modele(GuiGraphicsExtractor ctx, Font f, String icone, int x, int y, int w, int h, float taille, float rx, float ry) {
        // Tries the 3D model first unless the render level is minimal; the flat icon is only a
        // fallback.
        boolean dessine = false;
        if (!minimal()) {
            ctx.pose().pushMatrix();
            // The pose is reset to identity, so positions and size are multiplied by k to land in
            // real screen pixels.
            ctx.pose().identity();   // coordonnées écran réelles
            // Modele3D.dessiner reports whether it drew; false leads to the flat icon below.
            dessine = Modele3D.dessiner(ctx, icone, Math.round(x * k), Math.round(y * k),
                Math.round((x + w) * k), Math.round((y + h) * k), taille * k, rx, ry);
            ctx.pose().popMatrix();
        }
        // Icons starting with "joueur:" get no flat fallback; the area stays empty.
        if (!dessine && !icone.isEmpty() && !icone.startsWith("joueur:")) {
            // The flat icon takes 80% of the smaller side and is centred.
            int cote = Math.round(Math.min(w, h) * 0.8f);
            Style.icone(ctx, f, icone, x + (w - Style.largeurIcone(f, icone, cote)) / 2, y + (h - cote) / 2, cote, accent());
        }
    }

    /** Liste de badges inclinés à gauche, panneau de l'actif à droite avec sa scène animée. */
    private int badges(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Bloc bloc, int x, int y, int X, int y0, int y1, long t, boolean zone) {
        // Slanted badges on the left, one per card, and a panel for the active card on the right.
        var co = bloc.cartes(); int n = co.size(); if (n == 0) return y;
        // Badges take 44% of the width; the panel starts 46 pixels after them.
        int pw = Math.round(X * 0.44f);
        int ph = 9;
        int dispo = y1 - (y + def0) - 24;
        // Row height splits the free height among the badges with 9-pixel gaps, clamped to 22..38.
        int h = Math.max(22, Math.min(38, (dispo - ph * (n - 1)) / n));
        List<int[]> rendu = new ArrayList<>();
        for (int i = 0; i < n; i++)
            rendu.add(new int[]{x + 14, y + i * (h + ph), pw, h, i});
        int surv = zone ? survolee(rendu, "carte:" + bloc.id() + ":", co) : -1;
        // Active badge: hovered, else the first card in state 1, else the first card.
        int actif = surv >= 0 ? surv : Math.max(0, choisie(co));   // la première par défaut
        for (int i = 0; i < n; i++) {
            strate(ctx);
            var co2 = co.get(i); var r = rendu.get(i);
            // Badges enter 70 ms apart, sliding in from 90 pixels on the left.
            float ease = rebond((t - contenuDepuis - i * 70L) / 420f);
            float fondu = doux((t - contenuDepuis - i * 70L) / 180f);
            if (fondu <= 0) continue;
            String cleBadge = "carte:" + bloc.id() + ":" + co2.id();
            // The zone extends 10 pixels on each side to cover the slant.
            if (zone) zoneContenu(r[0] - 10, r[1], pw + 20, h, y0, y1, cleBadge, () -> clic(co2.id(), ""));
            boolean sel = i == actif, ko = co2.etat() == ProtocoleEcrans.E_VERROUILLEE;
            float a = anim(cleBadge, sel, 0.016f);
            float scale = 1f + 0.06f * a;
            // The active badge slides 10 pixels right as its animation rises.
            int bx = r[0] + Math.round((1f - ease) * -90f) + Math.round(a * 10f);
            int by = r[1];
            ctx.pose().pushMatrix();
            ctx.pose().translate(bx, by + h / 2f);
            ctx.pose().scale(scale, scale);
            // Shear -0.24 turns the badge into a parallelogram. The translate before and after
            // makes the slant pivot on the badge's middle row.
            ctx.pose().mul(new Matrix3x2f(1f, 0f, -0.24f, 1f, 0f, 0f));   // parallélogramme
            ctx.pose().translate(0, -h / 2f);
            int fondBadge = Style.melange(Style.alpha(-15459542, 0.86f * fondu), Style.alpha(accent(), fondu), a);
            Police.arrondi(ctx, 3, 4, pw, h, Style.alpha(0xFF000000, 0.4f * fondu), true);
            Police.arrondi(ctx, 0, 0, pw, h, fondBadge, true);
            // Étendard de tête, dans la couleur de la pastille (accent par défaut).
            int haut = co2.couleurPastille() == 0 ? accent() : Style.opaque(co2.couleurPastille());
            int eh = h + 18;
            Police.arrondi(ctx, -6, -3, eh, h + 6, Style.alpha(haut, fondu), true);
            Police.anneau(ctx, -6, -3, eh, h + 6, Style.alpha(0xFFFFFFFF, 0.55f * fondu), true);
            if (!co2.pastille().isEmpty()) {
                // The badge text scale is capped at 1.35 and shrunk to fit the flag.
                float ke = Math.min(1.35f, (eh - 10f) / Math.max(1, Police.lt(f, co2.pastille())));
                Police.cerneCentre(ctx, f, co2.pastille(), -6f + eh / 2f, (h - 9f * ke) / 2f, -1, Style.assombrir(haut, 0.55f), ke);
            }
            // Name scale follows the badge height: (h - 6)/10, capped at 1.6.
            float ne = Math.min(1.6f, (h - 6) / 10f);
            int nc = Style.melange(TEXTE, Style.texteSur(Style.opaque(accent())), a);
            Police.texte(ctx, f, Police.ajuster(f, co2.titre(), Math.round((pw - eh - 30) / ne), true),
                eh + 8, (h - 9f * ne) / 2f, Style.alpha(nc, fondu), ne, true, true);
            // The chevron appears once the activation passes 0.05 and sways 2 pixels.
            if (a > 0.05f)
                Police.texte(ctx, f, "\u00bb", pw - 18 + (float) Math.sin(t / 160.0) * 2f, (h - 12.599999f) / 2f, Style.alpha(nc, a), 1.4f, false, true);
            if (ko) {
                Police.arrondi(ctx, 0, 0, pw, h, -1878323432, true);
                Style.picto(ctx, "cadenas", pw - 22, (h - 10) / 2, 10, 15328989);
            }
            // The white ring marks only the active badge, faded by its animation value.
            if (sel) Police.anneau(ctx, -1, -1, pw + 2, h + 2, Style.alpha(0xFFFFFFFF, 0.9f * a), true);
            ctx.pose().popMatrix();
        }
        // Panneau de l'actif, à droite.
        strate(ctx);
        // Panel height is 0.78 of its width, limited by the free height.
        int px = x + pw + 46, pX = x + X - px, pH = Math.min(dispo, Math.round(pX * 0.78f)), py = y;
        float pe = doux((t - contenuDepuis) / 360f);
        Police.arrondi(ctx, px + 3, py + 5, pX, pH, Style.alpha(0xFF000000, 0.4f * pe), false);
        Police.arrondi(ctx, px, py, pX, pH, Style.alpha(-15920612, 0.9f * pe), false);
        var c2 = co.get(actif);
        // The console uses bigger description text (1.3 against 1.1); the scene below starts after
        // two lines of it.
        float ka = consoleContenu ? 1.3f : 1.1f;
        var desc = Police.couper(f, c2.sousTitre(), Math.round((pX - 20) / ka));
        int dy = py + 9;
        for (int i = 0; i < Math.min(2, desc.size()); i++) {
            ctx.pose().pushMatrix(); ctx.pose().translate(px + 10, dy); ctx.pose().scale(ka, ka);
            ctx.text(font, desc.get(i), 0, 0, Style.alpha(TEXTE, pe), false); ctx.pose().popMatrix();
            dy += Math.round(11f * ka);
        }
        // Scène animée : ciel, route à marquages défilants, traînées, et le modèle de l'actif.
        int bx = px + 6, by = py + 14 + Math.round(22f * ka), bw = pX - 12, bh = pH - 20 - Math.round(22f * ka);
        // Below 31 pixels the animated scene is left out.
        if (bh > 30) {
            // Scroll speed grows with the active index: index 0 gives 0.7, index 1 gives 1.35.
            float flux = 0.7f + actif * 0.65f;   // vitesse de défilement propre à chaque entrée
            ctx.enableScissor(bx, by, bx + bw, by + bh);
            int ciel = Style.melange(-14204822, -10580016, 0.5f), sol = -13881288;
            Police.arrondi(ctx, bx, by, bw, bh, ciel, false);
            int horiz = by + Math.round(bh * 0.58f);
            ctx.fill(bx, horiz, bx + bw, by + bh, sol);
            ctx.fill(bx, horiz, bx + bw, horiz + 2, -1513240);
            // Road dashes 18 long every 36 pixels, shifting at 120·flux pixels per second and
            // wrapping every 36.
            for (int mx2 = bx - 36 + (36 - (int) ((t / 1000.0) * 120.0 * flux % 36.0)); mx2 < bx + bw; mx2 += 36)
                ctx.fill(mx2, horiz + (by + bh - horiz) / 2, mx2 + 18, horiz + (by + bh - horiz) / 2 + 2, -994742);
            // A fixed seed gives the same nine streak rows, lengths and phases every frame, so
            // only the time moves them.
            Random traits = new Random(7);
            for (int i = 0; i < 9; i++) {
                // Each streak's row, length and phase come from the seeded generator in the same
                // order every frame.
                int ny = by + 6 + traits.nextInt(Math.max(1, bh - 12));
                int nl = 20 + traits.nextInt(30);
                // Streaks move right to left at 260·flux pixels per second and wrap over the width
                // plus their length plus 40.
                int nx = bx + bw - (int) ((t / 1000.0 * 260.0 * flux + traits.nextInt(400)) % (bw + nl + 40));
                ctx.fill(nx, ny, nx + nl, ny + 1, Style.alpha(0xFFFFFFFF, 0.35f + 0.1f * actif));
            }
            // The model bounces up to 2.5 pixels at a pace that grows with flux.
            float jeu = (float) Math.abs(Math.sin(t / (120.0 / flux))) * 2.5f;
            // The model faces sideways (90° plus a small sway) at 90% of the scene height.
            modele(ctx, f, c2.icone(), bx, by - Math.round(jeu) + 4, bw, bh, bh * 0.9f, 90f + (float) Math.sin(t / 400.0) * 4f, 8f);
            ctx.disableScissor();
        }
        // The block is as tall as the badge list or the panel, whichever is taller.
        return y + Math.max(n * (h + ph) - ph, pH);
    }

    /** Grille de portraits paginée à gauche (flèches et points), volet de l'actif à droite. */
    private int portraits(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Bloc bloc, int x, int y, int X, int y0, int y1, long t, boolean zone) {
        // A paged grid of four-column portraits on the left, and a panel for the active card on
        // the right.
        var co = bloc.cartes(); int n = co.size(); if (n == 0) return y;
        // The grid takes 55% of the width; 36 pixels are kept for the page arrows on each side.
        int leftW = Math.round(X * 0.55f);
        final int COLS = 4, DOT = 9;
        // Portraits are nearly square, 0.92 as tall as wide.
        int gap = 8, w = (leftW - 36 - gap * (COLS - 1)) / COLS, h = Math.round(w * 0.92f);
        // Autant de rangées que la hauteur disponible en contient, trois au plus.
        int usable = y1 - (y + def0) - 18;
        // Example: 200 pixels usable and h + gap = 70 allow (200 + 8)/70 = 2 rows.
        int rows = Math.max(1, Math.min(3, (usable + gap) / (h + gap)));
        // Example: 10 cards on 2 rows give 8 per page and 2 pages.
        int per = COLS * rows, nbPages = (n + per - 1) / per;
        // The first time a block is seen, it opens on the page of its state-1 card: index 9 with 8
        // per page opens page 1.
        if (!pages.containsKey(bloc.id())) pages.put(bloc.id(), Math.max(0, choisie(co)) / per);   // s'ouvre sur la page de la carte retenue
        // The stored page is clamped in case the card count shrank.
        int page = Math.max(0, Math.min(nbPages - 1, pages.get(bloc.id())));
        int sx = x + 18;
        List<int[]> rendu = new ArrayList<>();
        // Only the cards of the current page are laid out; r[4] keeps their index in the full
        // list.
        for (int k = 0; k < per && page * per + k < n; k++)
            rendu.add(new int[]{sx + k % COLS * (w + gap), y + k / COLS * (h + gap), w, h, page * per + k});
        int surv = zone ? survolee(rendu, "carte:" + bloc.id() + ":", co) : -1;
        // Active card: hovered, else the state-1 card, else the first card on the page.
        int actif = surv >= 0 ? surv : (choisie(co) >= 0 ? choisie(co) : page * per);
        for (var r : rendu) {
            strate(ctx);
            int i = r[4]; var c3 = co.get(i);
            // Entry is staggered by position on the page, so every page animates in the same
            // order.
            float ease = rebond((t - contenuDepuis - (i - page * per) * 40L) / 380f);
            float fondu = doux((t - contenuDepuis - (i - page * per) * 40L) / 160f);
            if (fondu <= 0) continue;
            String pk = "carte:" + bloc.id() + ":" + c3.id();
            if (zone) zoneContenu(r[0], r[1], w, h, y0, y1, pk, () -> clic(c3.id(), ""));
            float au = anim(pk, i == surv, 0.016f);
            boolean retenue = c3.etat() == ProtocoleEcrans.E_CHOISIE, ko = c3.etat() == ProtocoleEcrans.E_VERROUILLEE;
            // Portraits grow from 70% to full size as they enter, and 8% more on hover.
            float k = (0.7f + 0.3f * ease) * (1f + 0.08f * au);            // apparition + zoom au survol
            ctx.pose().pushMatrix();
            ctx.pose().translate(r[0] + w / 2f, r[1] + h / 2f);
            ctx.pose().scale(k, k);
            ctx.pose().translate(-(r[0] + w / 2f), -(r[1] + h / 2f));
            Police.arrondi(ctx, r[0] + 2, r[1] + 4, w, h, Style.alpha(0xFF000000, 0.4f * fondu), true);
            Police.arrondi(ctx, r[0], r[1], w, h, Style.alpha(retenue ? Style.melange(-15064526, accent(), 0.35f) : Style.melange(-15459542, -14273974, au), 0.9f * fondu), true);
            int ti = Math.round(w * (c3.icone().contains(":kart_") ? 1.05f : 0.72f) * (1f + 0.06f * au));
            float flot = (float) Math.sin((t + i * 260) / 650.0) * 1.5f * au;
            Style.icone(ctx, f, c3.icone(), r[0] + (w - Style.largeurIcone(f, c3.icone(), ti)) / 2, r[1] + (h - ti) / 2 + Math.round(flot), ti, accent());
            if (ko) Police.arrondi(ctx, r[0], r[1], w, h, -1710551272, true);
            marque(ctx, c3, r[0] + w - 9, r[1] + 9);
            if (!c3.pastille().isEmpty() && ko) {   // la pastille n'est montrée que sur les portraits verrouillés
                var ligne = Police.ajuster(f, c3.pastille(), w - 6);
                tx(ctx, ligne, r[0] + (w - Police.l(f, ligne)) / 2, r[1] + h - 12, OCRE, false);
            }
            lisere(ctx, r[0], r[1], w, h, Math.max(au, retenue ? 0.7f : 0f), t, true);
            ctx.pose().popMatrix();
        }
        // Navigation entre pages : flèches de part et d'autre, points sous la grille.
        int yGrille = rows * (h + gap) - gap;
        // Arrows and dots appear only with more than one page.
        if (nbPages > 1) {
            int yc = y + yGrille / 2, fw = 14, fh = 28;
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                // The left arrow sits at the block's edge, the right one just after the last
                // column.
                int fx = sgn < 0 ? x : sx + COLS * (w + gap) + 2;
                // An arrow that would leave the page range is drawn faded and gets no zone.
                final int cible = page + sgn; boolean dispo = cible >= 0 && cible < nbPages;
                boolean survolFleche = zone && dispo && mx >= fx && mx < fx + fw && my >= yc - 14 && my < yc + 14;
                Police.arrondi(ctx, fx, yc - 14, fw, fh, Style.alpha(survolFleche ? accent() : -15459542, dispo ? 0.92f : 0.35f), true);
                Police.texte(ctx, f, sgn < 0 ? "\u2039" : "\u203a", fx + 3, yc - 7, Style.alpha(TEXTE, dispo ? 1f : 0.4f), 1.5f, false, true);
                // Changing page resets contenuDepuis, so the portraits of the new page replay
                // their entry. These zones are not focusable.
                if (zone && dispo) zones.add(new Zone(fx, yc - 14, fw, fh, "page" + sgn, false, () -> { pages.put(bloc.id(), cible); contenuDepuis = System.currentTimeMillis(); AbstractWidget.playButtonClickSound(minecraft.getSoundManager()); }));
            }
            // Dots 9 pixels apart, centred under the grid; the current page has a larger accent
            // dot.
            int startx = sx + (COLS * (w + gap) - gap - nbPages * DOT) / 2;
            for (int d = 0; d < nbPages; d++)
                Style.disque(ctx, startx + d * DOT + 3, y + yGrille + 8, d == page ? 3 : 2, d == page ? accent() : -2130706433);
        }
        // Volet de l'actif : modèle, bandeau du nom, détails, couleurs et bouton.
        var c2 = co.get(Math.max(0, Math.min(n - 1, actif)));
        // The panel fills the width right of the grid after a 20-pixel gap.
        int px2 = x + leftW + 20, pX2 = x + X - px2;
        // Model height is 0.72 of the panel width, clamped to 60..usable - 70.
        int pY2 = Math.max(60, Math.min(usable - 70, Math.round(pX2 * 0.72f)));
        float pe2 = doux((t - contenuDepuis) / 300f);
        strate(ctx);
        // The model turns one degree every 22 ms, tilted 14°.
        modele(ctx, f, c2.icone(), px2, y - 4, pX2, pY2, pY2 * 1.25f, t / 22f % 360f, 14f);
        strate(ctx);
        int bandY = y + pY2 + 4;
        ctx.pose().pushMatrix();
        ctx.pose().translate(px2, bandY);
        // The name band leans with a -0.2 shear.
        ctx.pose().mul(new Matrix3x2f(1f, 0f, -0.2f, 1f, 0f, 0f));
        Police.arrondi(ctx, 0, 0, pX2, 28, Style.alpha(PANNEAU, 0.92f * pe2), true);
        Police.arrondi(ctx, 0, 0, 5, 28, Style.alpha(accent(), pe2), true);
        ctx.pose().popMatrix();
        // The name scale is capped at 2 and shrunk to fit the band width minus 26.
        float ne1 = Math.min(2.0f, (pX2 - 26f) / Math.max(1, Police.lt(f, c2.titre())));
        if (consoleContenu) Police.titreJeu(ctx, f, c2.titre(), px2 + 14, bandY + (28f - 9f * ne1) / 2f - 2f, ne1, -1, -7264, CONTOUR, Style.assombrir(accent(), 0.3f), pe2);
        else Police.cerne(ctx, f, c2.titre(), px2 + 14, bandY + (28f - 9f * ne1) / 2f, Style.alpha(TEXTE, pe2), CONTOUR, ne1);
        int yDetail = bandY + 34;
        // À la console, les détails reposent sur un panneau sombre.
        if (consoleContenu) {
            // The console panel's height adds up the detail sections drawn below: 10 per subtitle
            // line, 12, 17 and 18.
            int bh = (c2.sousTitre().isEmpty() ? 0 : Police.couper(f, c2.sousTitre(), pX2 - 8).size() * 10)
                + (c2.texteBarre().isEmpty() ? 0 : 12) + (c2.pastille().isEmpty() ? 0 : 17)
                + (c2.couleurs().isEmpty() ? 0 : 18);
            if (bh > 0) Police.arrondi(ctx, px2, yDetail - 4, pX2, bh + 6, Style.alpha(PANNEAU, 0.78f * pe2), true);
        }
        if (!c2.sousTitre().isEmpty()) {
            for (var ln : Police.couper(f, c2.sousTitre(), pX2 - 8)) {
                ctx.text(font, ln, px2 + 4, yDetail, Style.alpha(TEXTE, 0.9f * pe2), false);
                yDetail += 10;
            }
        }
        if (!c2.texteBarre().isEmpty()) { tx(ctx, c2.texteBarre(), px2 + 4, yDetail + 1, OCRE, false); yDetail += 12; }
        if (!c2.pastille().isEmpty()) { pastilleCarte(ctx, f, c2, px2 + 4, yDetail + 2); yDetail += 17; }
        if (!c2.couleurs().isEmpty()) {
            int sx2 = px2 + 4;
            // Swatches stop before passing the panel's right edge.
            for (int ki = 0; ki < c2.couleurs().size() && sx2 + 13 <= px2 + pX2; ki++, sx2 += 16) {
                final int idx = ki; int cc = Style.opaque(c2.couleurs().get(ki));
                boolean chx = ki == c2.couleurChoisie();
                boolean survC = zone && mx >= sx2 && mx < sx2 + 12 && my >= yDetail && my < yDetail + 12;
                if (chx || survC) Police.arrondi(ctx, sx2 - 2, yDetail - 2, 16, 16, chx ? TEXTE : ATTENUE, true);
                Police.arrondi(ctx, sx2, yDetail, 12, 12, cc, true);
                if (zone) zones.add(new Zone(sx2, yDetail, 12, 12, "couleur", false, () -> clic(c2.id(), "couleur:" + idx)));
            }
            yDetail += 18;
        }
        if (!c2.bouton().isEmpty()) {
            boolean survB = zone && mx >= px2 + 4 && mx < px2 + pX2 - 4 && my >= yDetail && my < yDetail + 20;
            int bw2 = pX2 - 8;
            // State-2 cards get the dark button style.
            boutonVert(ctx, f, px2 + 4, yDetail, bw2, 20, c2.bouton(),
                c2.etat() == ProtocoleEcrans.E_VERROUILLEE ? 1 : 0, survB ? 1f : 0f, appui(c2.id() + "|bouton"));
            if (zone) zones.add(new Zone(px2 + 4, yDetail, bw2, 20, "b", false, () -> clic(c2.id(), "bouton")));
            yDetail += 24;
        }
        // The block is as tall as the grid with its dots, or as the detail column, whichever is
        // lower.
        return Math.max(y + yGrille + 16, yDetail);
    }

    // ─── Sections console ────────────────────────────────────

    /** Bouton « retour » du menu, s'il existe. */
    private ProtocoleEcrans.Bouton boutonRetour() {
        // The back button is the style-1 button whose id is "retour"; the console draws it in the
        // header.
        for (var b : menu.boutons())
            if (b.style() == ProtocoleEcrans.S_SECONDAIRE && b.id().equals("retour")) return b;
        return null;
    }

    /** Bloc profil du joueur, s'il existe. */
    private ProtocoleEcrans.Bloc profil() {
        // Only the first profile block that has at least one card is used.
        for (var b : menu.blocs())
            if (b.genre() == ProtocoleEcrans.B_PROFIL && !b.cartes().isEmpty()) return b;
        return null;
    }

    /** Touche clavier dessinée à la main ; rend la largeur occupée. */
    private int cleClavier(GuiGraphicsExtractor ctx, Font f, String libelle, int x, int y, float alpha) {
        // Key cap at scale 0.85, at least 14 wide, with a 1-pixel shadow under a face 1 pixel
        // shorter.
        float e0 = 0.85f;
        int w = Math.max(14, Math.round(Police.l(f, libelle) * e0) + 8), h = 12;
        Police.arrondi(ctx, x, y + 1, w, h, Style.alpha(-9736322, alpha), true);                       // ombre courte
        Police.arrondi(ctx, x, y, w, h - 1, Style.alpha(-1250847, alpha), true);
        Police.texte(ctx, f, libelle, x + (w - Police.l(f, libelle) * e0) / 2f, y + 2.2f, Style.alpha(-15065818, alpha), e0, false, false);
        return w;
    }

    /** Entête console : bouton retour en haut à gauche, profil du joueur, et pour le tableau
     *  le titre du menu avec ses étiquettes. */
    private void enteteConsole(GuiGraphicsExtractor ctx, Font f, long t, float enTete, int marge, int X) {
        // Header elements bounce in over 420 ms from when the screen opened, not from the last
        // content change.
        float ap = rebond((t - ouvert) / 420f);
        var retour = boutonRetour();
        // The back button slides in 40 pixels from the left and shows its label next to an "Échap"
        // key cap.
        if (retour != null) {
            String cle = "bouton:" + retour.id(); var bouton = retour;
            String rot = bouton.libelle();
            int rx = 12 + Math.round((1f - ap) * -40f), ry = 12, rh = 17;
            // Width covers the chevron, the label at scale 1.05, a gap and the key cap.
            int rw = 22 + Math.round(Police.l(f, rot) * 1.05f) + 8 + Police.l(f, "Échap") + 14;
            boolean survol = mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
            float sv = anim(cle, (survol && !clavier) || estFocusCle(cle), 0.016f);
            Police.arrondi(ctx, rx, ry, rw, rh, Style.alpha(Style.melange(PANNEAU, accent(), sv * 0.55f), (0.72f + 0.2f * sv) * enTete), true);
            Police.anneau(ctx, rx, ry, rw, rh, Style.alpha(0xFFFFFFFF, (0.16f + 0.5f * sv) * enTete), true);
            // Chevron « ‹ ».
            Dessin.trait(ctx, rx + 12 - sv * 1.5f, ry + rh / 2f, rx + 16 - sv * 1.5f, ry + 4.5f, 1.8f, TEXTE, k);
            Dessin.trait(ctx, rx + 12 - sv * 1.5f, ry + rh / 2f, rx + 16 - sv * 1.5f, ry + rh - 4.5f, 1.8f, TEXTE, k);
            Police.texte(ctx, f, rot, rx + 22, ry + 4.5f, TEXTE, 1.05f, false, false);
            cleClavier(ctx, f, "Échap", rx + 22 + Math.round(Police.l(f, rot) * 1.05f) + 8, ry + 2, 0.9f * enTete);
            // The back zone is not focusable, so arrow navigation skips it.
            zones.add(new Zone(rx, ry, rw, rh, cle, false, () -> clic(bouton.id(), "")));
        }
        var prof = profil();
        // The profile shows the first card of the profile block.
        if (prof != null) profilJoueur(ctx, f, prof.cartes().get(0), t, ap);
        // Only the table layout adds the big title and tags below.
        if (!tableauConsole()) return;

        // Tableau console : le titre du menu, puis le sous-titre et le repère « REPLAY ».
        float ke = Math.min(2.3f, X * 0.6f / Math.max(1, Police.lt(f, menu.titre())));
        // Title and tags fade in 1.4 times faster than they slide.
        float pop = Math.min(1f, ap * 1.4f);
        float fin = Police.titreJeu(ctx, f, menu.titre(), marge + 2 + (1f - ap) * -30f, 10f,
            ke, -1, -7264, CONTOUR, Style.assombrir(accent(), 0.15f), pop);
        // Tags line up under the title, whose height is 9 times its scale.
        int ux = marge + 4, uy = Math.round(10f + 9f * ke) + 8;   // sous le titre
        if (!menu.sousTitre().isEmpty()) {
            float ie = 1.1f; int tag = Math.round(Police.l(f, menu.sousTitre()) * ie) + 20;
            Police.arrondi(ctx, ux, uy, tag, 16, Style.alpha(PANNEAU, 0.8f * pop), true);
            Police.anneau(ctx, ux, uy, tag, 16, Style.alpha(0xFFFFFFFF, 0.18f * pop), true);
            Police.texte(ctx, f, menu.sousTitre(), ux + 10, uy + 4, Style.alpha(TEXTE, pop), ie, false, false);
            ux += tag + 6;
        }
        // On a live table the REPLAY tag sits next to the subtitle tag.
        if (bandeauTele()) {
            float halo = 0.55f + 0.45f * (float) Math.abs(Math.sin(t / 600.0));
            String lib = "REPLAY"; int tag = Police.l(f, lib) + 26;
            Police.arrondi(ctx, ux, uy, tag, 16, Style.alpha(-4705734, 0.92f * pop), true);
            Dessin.disque(ctx, ux + 9, uy + 8, 3.2f, Style.alpha(0xFFFFFFFF, halo * pop), k);
            Police.texte(ctx, f, lib, ux + 16, uy + 4, Style.alpha(TEXTE, pop), 1f, false, true);
        }
        if (fin < 0) return;
    }

    /** Cartouche du joueur en haut à droite : médaillon avec la pastille, nom, enjeu et jauge. */
    private void profilJoueur(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Carte p, long t, float ap) {
        // A fixed 168×34 cartouche 12 pixels from the right edge, sliding in from 50 pixels
        // further right.
        int pw = 168, ph = 34, ppx = vw - 12 - pw + Math.round((1f - ap) * 50f), ppy = 10;   // glisse depuis la droite
        Police.arrondi(ctx, ppx + 2, ppy + 3, pw, ph, Style.alpha(0xFF000000, 0.35f), true);
        Police.arrondi(ctx, ppx, ppy, pw, ph, Style.alpha(PANNEAU, 0.84f), true);
        Police.anneau(ctx, ppx, ppy, pw, ph, Style.alpha(0xFFFFFFFF, 0.14f), true);
        float cx = ppx + 18, cy = ppy + ph / 2f;
        Dessin.disque(ctx, cx, cy + 1f, 13.5f, Style.assombrir(accent(), 0.45f), k);
        Dessin.disque(ctx, cx, cy, 13f, accent(), k);
        Dessin.anneau(ctx, cx, cy, 13f, 1.4f, Style.alpha(0xFFFFFFFF, 0.6f), k);
        // The medallion label is scaled to fit about 18 pixels, at most 1.5.
        String stade = p.pastille(); float se = Math.min(1.5f, 18f / Math.max(1, Police.lt(f, stade)));
        Police.titreJeuCentre(ctx, f, stade, cx, cy - 5.5f * se, se, -1, -5704, CONTOUR, Style.assombrir(accent(), 0.4f), 1f);
        int tx3 = ppx + 38, ty = ppy + 6;
        Police.texte(ctx, f, p.titre(), tx3, ty, TEXTE, 1.05f, false, true);
        String enj = p.sousTitre(); float ej = Police.l(f, enj) * 1.05f;
        Police.texte(ctx, f, enj, ppx + pw - 10 - ej, ty, -10133, 1.05f, false, false);
        Dessin.etoileDoree(ctx, ppx + pw - 18 - ej, ppy + 10.5f, 4.5f, 0f, 1f, k);
        int bx2 = tx3, by2 = ppy + 21, bw = pw - 48, bh = 6;
        Police.arrondi(ctx, bx2, by2, bw, bh, -16447473, true);
        // Fill ratio valeur/max clamped to [0, 1], or 0 when max is 0. It grows over 900 ms
        // starting 200 ms after opening.
        int gar = Math.round(bw * (p.max() > 0 ? Math.max(0f, Math.min(1f, (float) p.valeur() / p.max())) : 0f) * doux((t - ouvert - 200L) / 900f));
        // Fills 3 pixels wide or less are not drawn.
        if (gar > 3) { Police.arrondi(ctx, bx2, by2, gar, bh, -15055, true); ctx.fill(bx2 + 2, by2 + 1, bx2 + gar - 2, by2 + 2, -2130706433); }
    }

    /** Bas de l'écran console : « quitter » à gauche, aides clavier, puis les autres boutons
     *  en parallélogrammes empilés depuis la droite. */
    private void boutonsConsole(GuiGraphicsExtractor ctx, Font f, long t, float ap) {
        // Splits the buttons: the header back button is skipped, a style-3 button goes to the
        // left, the rest to the right.
        List<ProtocoleEcrans.Bouton> reste = new ArrayList<>();
        ProtocoleEcrans.Bouton sortie = null;
        var retour = boutonRetour();
        for (var b : menu.boutons()) {
            // Compared by identity with the button boutonRetour returned, so only that exact entry
            // is skipped.
            if (b == retour) continue;   // déjà dans l'entête
            // With several style-3 buttons, the last one is used.
            if (b.style() == ProtocoleEcrans.S_HUB) sortie = b; else reste.add(b);
        }
        // The footer row rises 20 pixels during the opening.
        int rowY = vh - 30 + Math.round((1f - ap) * 20f);   // glisse par le bas
        int ox = 14;
        if (sortie != null) {
            ProtocoleEcrans.Bouton fermer = sortie;
            String cle = "bouton:" + fermer.id();
            int fw = Police.l(f, fermer.libelle()) + 30, fh = 17;
            int fx = ox, fy = rowY + 4;
            boolean survol = mx >= fx && mx < fx + fw && my >= fy && my < fy + fh;
            float sv = anim(cle, (survol && !clavier) || estFocusCle(cle), 0.016f);
            Police.arrondi(ctx, fx, fy, fw, fh, Style.alpha(Style.melange(PANNEAU, accent(), sv * 0.5f), 0.7f + 0.2f * sv), true);
            Police.anneau(ctx, fx, fy, fw, fh, Style.alpha(0xFFFFFFFF, 0.14f + 0.4f * sv), true);
            Dessin.icone(ctx, f, "hub", fx + 11, fy + fh / 2f, 9f, TEXTE, k);
            tx(ctx, fermer.libelle(), fx + 20, fy + 5, TEXTE, false);
            // The hub button is focusable; it sends its click, marks the screen finished and goes
            // to the hub.
            zones.add(new Zone(fx, fy, fw, fh, cle, true, () -> { clic(fermer.id(), ""); fini = true; Hub.versHub(minecraft); }));
            ox += fw + 12;
        }
        int hintY = rowY + 6;
        // Langue des aides : celle du client, corrigée d'après les libellés des boutons.
        boolean fr = minecraft.options.languageCode.startsWith("fr");
        // Each button label whose start is known can set the language; a later button overrides an
        // earlier one.
        for (var b : menu.boutons()) {
            String ll = b.libelle().toLowerCase(Locale.ROOT);
            if (ll.startsWith("retour") || ll.startsWith("accueil") || ll.startsWith("rejouer") || ll.startsWith("départ") || ll.startsWith("course suivante")) fr = true;
            if (ll.startsWith("back") || ll.startsWith("home") || ll.startsWith("play again") || ll.startsWith("start") || ll.startsWith("next race")) fr = false;
        }
        // The Escape hint reuses the back button's label when there is one.
        String libChoisir = fr ? "Choisir" : "Select", libFermer = retour != null ? retour.libelle() : (fr ? "Fermer" : "Close");
        // The hint row starts after the hub button, with an "Entrée" key cap, then the select
        // text.
        int hx = ox + (cleClavier(ctx, f, "Entrée", ox, hintY, 0.85f) + 4);
        tx(ctx, libChoisir, hx, hintY + 2, Style.alpha(TEXTE, 0.8f), false);
        hx += Police.l(f, libChoisir) + 12;
        tx(ctx, libFermer, hx + (cleClavier(ctx, f, "Échap", hx, hintY, 0.85f) + 4), hintY + 2, Style.alpha(TEXTE, 0.8f), false);
        // The right-hand buttons are laid out from the right edge, 14 pixels in.
        int x = vw - 14;
        // Walking backwards keeps the list order from left to right on screen.
        for (int i = reste.size() - 1; i >= 0; i--) {
            var b = reste.get(i);
            // Style 0 = primaire (accent), 2 = rouge, autres = sombre.
            boolean primaire = b.style() == ProtocoleEcrans.S_PRIMAIRE;
            // Primary buttons (style 0) are taller and use a larger label.
            float echelle = primaire ? 1.45f : 1.1f; int oh = primaire ? 26 : 22;
            // Width is the label at its scale plus 34, or 50 with an icon; primary labels are
            // measured with Police.lt.
            int ow = Math.round((primaire ? Police.lt(f, b.libelle()) : Police.l(f, b.libelle())) * echelle) + (b.icone().isEmpty() ? 34 : 50);
            // x moves left by the width before drawing, then by a 10-pixel gap after.
            x -= ow;
            int oy = rowY - (primaire ? 2 : 0);
            String cle = "bouton:" + b.id();
            boolean survol = mx >= x && mx < x + ow && my >= oy && my < oy + oh;
            float sv = anim(cle, (survol && !clavier) || estFocusCle(cle), 0.016f);
            float enf = appui(b.id() + "|");
            int bx = x;
            zones.add(new Zone(x, oy, ow, oh, cle, true, () -> clic(b.id(), "")));
            // The press sinks the button 2 pixels; hover lifts it 1.5.
            int dec = Math.round(enf * 2f - sv * 1.5f);
            ctx.pose().pushMatrix();
            ctx.pose().translate(bx, oy + dec);
            // The translate before and after the shear keeps the button's middle row in place, so
            // it leans around its centre.
            ctx.pose().translate(0f, oh / 2f);
            ctx.pose().mul(new Matrix3x2f(1f, 0f, -0.22f, 1f, 0f, 0f));
            ctx.pose().translate(0f, -oh / 2f);
            // Primary buttons lighten the accent on hover; style 2 uses a fixed colour; others
            // blend a dark panel.
            int fond = primaire ? Style.eclaircir(accent(), 0.12f * sv)
                : b.style() == ProtocoleEcrans.S_DANGER ? -4705734 : Style.alpha(Style.melange(PANNEAU, -14011056, sv), 0.88f);
            Police.arrondi(ctx, 3, 4, ow, oh, Style.alpha(0xFF000000, 0.4f), true);
            if (primaire) Police.arrondi(ctx, 0, 3, ow, oh, Style.assombrir(accent(), 0.45f), true);
            Police.arrondi(ctx, 0, 0, ow, oh, fond, true);
            if (primaire) Police.arrondi(ctx, 3, 2, ow - 6, Math.max(3, oh / 3), Style.alpha(0xFFFFFFFF, 0.18f), true);
            Police.anneau(ctx, 0, 0, ow, oh, Style.alpha(0xFFFFFFFF, primaire ? 0.55f + 0.4f * sv : 0.25f + 0.5f * sv), true);
            ctx.pose().popMatrix();
            int con = bx + 14;
            if (!b.icone().isEmpty()) {
                // Icon "sollevia:jouer" is drawn as a play triangle; other icons go through
                // Style.icone at 12 pixels.
                if ((b.icone().startsWith("sollevia:") ? b.icone().substring(9) : "").equals("jouer")) {
                    // Triangle « lecture » dessiné.
                    Dessin.poly(ctx, new float[]{con, con + 9, con},
                        new float[]{oy + dec + oh / 2f - 6f, oy + dec + oh / 2f, oy + dec + oh / 2f + 6f}, TEXTE, k);
                } else {
                    Style.icone(ctx, f, b.icone(), con, oy + dec + (oh - 12) / 2, 12, TEXTE);
                }
                con += 16;
            }
            if (primaire) {
                Police.titreJeu(ctx, f, b.libelle(), con + 2, oy + dec + (oh - 9f * echelle) / 2f - 1f, echelle, -1, -3896, CONTOUR, Style.assombrir(accent(), 0.5f), 1f);
            } else {
                Police.texte(ctx, f, b.libelle(), con + 2, oy + dec + (oh - 8f * echelle) / 2f, TEXTE, echelle, false, false);
            }
            if (estFocusCle(cle)) Police.anneau(ctx, bx - 3, oy + dec - 3, ow + 6, oh + 6, TEXTE, true);
            x -= 10;
        }
    }

    /** Bande oblique de l'accent qui balaie l'écran au changement de contenu. */
    private void transitionConsole(GuiGraphicsExtractor ctx, long t) {
        // Runs only during the first 380 ms after a content change, and never before the first
        // change.
        long age = t - transDepuis;
        if (transDepuis != 0 && age <= 380 && !minimal()) {
            float d = doux(age / 380f);
            // For sens ≥ 0 the band travels from -120 to vw + 120; for negative sens it travels
            // from vw + 120 back to -120.
            float pos = -120f + d * (vw + 240) * (sens >= 0 ? 1 : -1) + (sens >= 0 ? 0 : vw + 240);
            ctx.pose().pushMatrix();
            ctx.pose().translate(pos, 0f);
            ctx.pose().mul(new Matrix3x2f(1f, 0f, -0.35f, 1f, 0f, 0f));
            // Alpha peaks mid-sweep: d = 0.5 gives 230, and the ends give 229.5·0.7 ≈ 161.
            int a = Math.round(229.5f * (1f - Math.abs(d - 0.5f) * 0.6f));
            // The top byte takes the computed alpha and the low 24 bits take the accent's colour.
            ctx.fill(-50, -20, 50, vh + 20, a << 24 | accent() & 0xFFFFFF);
            // A thin white line trails the band on the side it comes from.
            ctx.fill(54 * (sens >= 0 ? -1 : 1) - 4, -20, 54 * (sens >= 0 ? -1 : 1) + 4, vh + 20,
                Math.round(a * 0.8f) << 24 | 0xFFFFFF);
            ctx.pose().popMatrix();
        }
    }

    /** Icône centrée : vectorielle pour « sollevia: », sinon icône de Style. */
    private void iconeV(GuiGraphicsExtractor ctx, Font f, String icone, float x, float y, float taille, int couleur) {
        // The static Dessin.fond is set before each vector icon: fondIcone when set, the default
        // otherwise.
        Dessin.fond = fondIcone == 0 ? -15329770 : fondIcone;
        // Dessin.icone reports whether it drew; on false the Style icon below is drawn instead.
        if (icone.startsWith("sollevia:") && Dessin.icone(ctx, f, icone.substring(9), x, y, taille, couleur, k)) return;
        int cote = Math.round(taille);
        // Centres the fallback icon on (x, y) using the width Style reports.
        Style.icone(ctx, f, icone, Math.round(x - Style.largeurIcone(f, icone, cote) / 2f), Math.round(y - cote / 2f), cote, couleur);
    }

    /** Accueil : grand titre, une grande tuile et deux petites en 16:9, puis une rangée d'entrées. */
    private int accueil(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Bloc bloc, int x, int y, int X, int y0, int y1, long t, boolean interactif) {
        // Home layout: a big 16:9 tile, two stacked small ones to its right, then a row of compact
        // entries for any further cards.
        List<ProtocoleEcrans.Carte> cartes = bloc.cartes();
        float in = rebond((t - contenuDepuis) / 520f);
        float e = 3.2f;
        // Big title at scale 3.2, sliding 50 pixels in from the left; its caption sits right after
        // it on the baseline.
        if (!bloc.titre().isEmpty()) {
            Police.titreJeu(ctx, f, bloc.titre(), x + 6 + (1f - in) * -50f, y + 2, e, -1, -8054,
                CONTOUR, Style.assombrir(accent(), 0.1f), Math.min(1f, in * 1.5f));
            if (!bloc.texte().isEmpty())
                Police.texte(ctx, f, bloc.texte(), x + 10 + Police.lt(f, bloc.titre()) * e + 10f,
                    y + 9f * e - 8f, Style.alpha(TEXTE, 0.85f * Math.min(1f, in)), 1.15f, true, false);
            y += Math.round(9f * e) + 18;
        }
        int n = cartes.size();
        if (n == 0) return y;
        int gap = 10;
        // Height left from here to the bottom of the band.
        int dispo = y1 - (y + def0) - 2;
        // Cards beyond the third become entries on an extra row.
        int extra = Math.max(0, n - 3);
        int hb = extra > 0 ? 44 : 0;
        // The big tile first takes all the height, minus the extra row (44 plus a gap) when there
        // is one.
        int hg = dispo - (extra > 0 ? hb + gap : 0);
        int wg = Math.round(1.7777778f * hg);
        int hp = (hg - gap) / 2;
        int wp = Math.round(1.7777778f * hp);
        // Réduit jusqu'à ce que la grande et les petites tiennent en largeur.
        while (wg + gap + wp > X && hg > 80) {
            // Example: X = 612, height 260 and three cards. hg = 229 gives 407 + 10 + 194 = 611,
            // which fits; 230 gives 615, which does not.
            hg--;
            wg = Math.round(1.7777778f * hg);
            hp = (hg - gap) / 2;
            wp = Math.round(1.7777778f * hp);
        }
        // The entries row then takes the remaining height, at most 58.
        if (extra > 0) hb = Math.min(58, dispo - hg - gap);
        // The group is centred on its real width; a single card is only the big tile.
        int total = n > 1 ? wg + gap + wp : wg;
        int x0 = x + (X - total) / 2;
        List<int[]> rendu = new ArrayList<>();
        // Card 0 is the big tile; cards 1 and 2 fill the right column.
        rendu.add(new int[]{x0, y, wg, hg, 0});
        if (n > 1) rendu.add(new int[]{x0 + wg + gap, y, wp, hp, 1});
        // The third tile takes hg - hp - gap, so the odd pixel of an uneven split lands there.
        // With hg = 229: 109 and 110.
        if (n > 2) rendu.add(new int[]{x0 + wg + gap, y + hp + gap, wp, hg - hp - gap, 2});
        if (extra > 0) {
            // Entries share the group width evenly, with 10-pixel gaps.
            int we = (total - gap * (extra - 1)) / extra;
            for (int j = 0; j < extra; j++)
                rendu.add(new int[]{x0 + j * (we + gap), y + hg + gap, we, hb, 3 + j});
        }
        // Hover and focus use the tile rectangles; the hovered tile is drawn last.
        int surv = interactif ? survolee(rendu, "carte:" + bloc.id() + ":", cartes) : -1;
        List<Integer> ordre = new ArrayList<>();
        for (int i = 0; i < rendu.size(); i++) if (i != surv) ordre.add(i);
        if (surv >= 0) ordre.add(surv);
        for (int idx : ordre) {
            strate(ctx);
            int[] r = rendu.get(idx);
            var carte = cartes.get(r[4]);
            // Tiles start 80 ms after the content plus 70 ms each.
            float ease = rebond((t - contenuDepuis - 80L - idx * 70L) / 480f);
            float fondu = doux((t - contenuDepuis - 80L - idx * 70L) / 200f);
            if (fondu <= 0f) continue;
            String cle = "carte:" + bloc.id() + ":" + carte.id();
            if (interactif) zoneContenu(r[0], r[1], r[2], r[3], y0, y1, cle, () -> clic(carte.id(), ""));
            float sv = interactif ? anim(cle, idx == surv && carte.etat() != ProtocoleEcrans.E_GRISEE, 0.016f) : 0f;
            float enf = appui(carte.id() + "|");
            // The first three rectangles get picture tiles dropping 40 pixels; entries slide 60
            // pixels in from the right.
            if (idx < 3) {
                tuileImage(ctx, f, carte, r[0], r[1] + Math.round((1f - ease) * 40f), r[2], r[3], sv, enf, fondu, t, idx == 0);
                continue;
            }
            tuileEntree(ctx, f, carte, r[0] + Math.round((1f - ease) * 60f), r[1], r[2], r[3], sv, enf, fondu, t);
        }
        return y + hg + (extra > 0 ? gap + hb : 0);
    }

    /** Tuile illustrée : image, ou fond coloré strié avec le modèle 3D, puis titre et légende. */
    private void tuileImage(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Carte carte, int x, int y, int w, int h, float sv, float enf, float fondu, long t, boolean grande) {
        // Hover enlarges the tile by up to 4.5% around its centre; a press shrinks it by 3%.
        float sc = 1f + 0.045f * sv - 0.03f * enf;
        ctx.pose().pushMatrix();
        ctx.pose().translate(x + w / 2f, y + h / 2f);
        ctx.pose().scale(sc, sc);
        ctx.pose().translate(-(x + w / 2f), -(y + h / 2f));
        Police.arrondi(ctx, x + 3, y + 6, w, h, Style.alpha(0xFF000000, (0.45f + 0.2f * sv) * fondu), false);
        // The card's badge colour doubles as the tile colour, with the accent when it is 0.
        int coul = carte.couleurPastille() == 0 ? accent() : Style.opaque(carte.couleurPastille());
        // An image fills the tile; otherwise a coloured plate with moving stripes and the 3D
        // model.
        if (carte.icone().startsWith("img:")) {
            image(ctx, carte.icone().substring(4), x, y, w, h, 0f);
        } else {
            Police.arrondi(ctx, x, y, w, h, Style.alpha(coul, fondu), false);
            // Stripes are clipped 3 pixels inside the tile.
            ctx.enableScissor(x + 3, y + 3, x + w - 3, y + h - 3);
            int pas = 22;
            // Stripes every 22 pixels, shifting one pixel every 60 ms; starting h pixels early
            // covers the slant.
            for (int sx = x - h - pas + (int) (t / 60L % pas); sx < x + w; sx += pas) {
                ctx.pose().pushMatrix();
                ctx.pose().translate(sx, y);
                ctx.pose().mul(new Matrix3x2f(1f, 0f, -0.9f, 1f, 0f, 0f));
                ctx.fill(0, 0, 9, h, Style.alpha(0xFFFFFFFF, 0.07f * fondu));
                ctx.pose().popMatrix();
            }
            ctx.disableScissor();
            // The model sits in the right three quarters; it turns faster as hover rises.
            if (!carte.icone().isEmpty()) {
                float fl = (float) Math.sin(t / 500.0) * 2f * (0.4f + sv);
                modele(ctx, f, carte.icone(), x + w / 4, y - 6 + Math.round(fl), w * 3 / 4, h - 10,
                    h * (grande ? 1.3f : 1.75f), 210f + t / 30f % 360f * (0.25f + 0.75f * sv), 18f);
            }
        }
        // Title scale is capped at 3 on the big tile and 1.9 on small ones, and fits the width
        // minus 30.
        float e = Math.min(grande ? 3f : 1.9f, (w - 30f) / Math.max(1, Police.lt(f, carte.titre())));
        int ty = y + h - Math.round(9f * e);
        // With a caption the title is raised 26 pixels to leave room for its plate, otherwise 10.
        int dec = carte.sousTitre().isEmpty() ? 10 : 26;
        Police.titreJeu(ctx, f, carte.titre(), x + 12, ty - dec, e, -1, -7264, CONTOUR, Style.assombrir(coul, 0.25f), fondu);
        if (!carte.sousTitre().isEmpty()) {
            float es = grande ? 1.1f : 0.95f;
            String s = Police.ajuster(f, carte.sousTitre(), Math.round((w - 34) / es));
            Police.arrondi(ctx, x + 10, y + h - 21, Math.round(Police.l(f, s) * es) + 14, 14, Style.alpha(PANNEAU, 0.78f * fondu), true);
            Police.texte(ctx, f, s, x + 17, y + h - 18, Style.alpha(TEXTE, fondu), es, false, false);
        }
        pastilleCarte(ctx, f, carte, x + 9, y + 9);
        lisere(ctx, x, y, w, h, sv, t, false);
        ctx.pose().popMatrix();
    }

    /** Tuile d'entrée compacte : pastille d'icône, titre, légende et flèche au survol. */
    private void tuileEntree(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Carte carte, int x, int y, int w, int h, float sv, float enf, float fondu, long t) {
        // The badge colour tints the entry, with the accent as fallback.
        int coul = carte.couleurPastille() == 0 ? accent() : Style.opaque(carte.couleurPastille());
        // Hover slides the entry 5 pixels right; a press moves it back 2.
        int bx = x + Math.round(sv * 5f - enf * 2f);
        Police.arrondi(ctx, bx + 2, y + 4, w, h, Style.alpha(0xFF000000, 0.4f * fondu), true);
        Police.arrondi(ctx, bx, y, w, h,
            Style.alpha(Style.melange(Style.melange(PANNEAU, coul, 0.35f), coul, sv), (0.86f + 0.12f * sv) * fondu), true);
        Police.arrondi(ctx, bx, y, 5, h, Style.alpha(coul, fondu), true);
        // The icon disc is at most 26 pixels and leaves 5 pixels above and below.
        float d = Math.min(h - 10, 26);
        float cx = bx + 10 + d / 2f;
        float cy = y + h / 2f;
        Dessin.disque(ctx, cx, cy, d / 2f + 2f, Style.alpha(Style.assombrir(coul, 0.35f), fondu), k);
        // fondIcone is set only around this iconeV call and cleared right after, so other icons
        // keep the default background.
        fondIcone = Style.assombrir(coul, 0.35f);
        iconeV(ctx, f, carte.icone(), cx, cy, d * 0.66f, Style.alpha(0xFFFFFFFF, fondu));
        fondIcone = 0;
        int tx0 = Math.round(bx + 18 + d);
        float e = Math.min(1.45f, (w - (tx0 - bx) - 18f) / Math.max(1, Police.lt(f, carte.titre())));
        // Title and caption share the entry only when a caption exists and the entry is at least
        // 30 pixels tall.
        boolean deux = !carte.sousTitre().isEmpty() && h >= 30;
        float ty = deux ? y + h / 2f - 9f * e + 1f : y + (h - 9f * e) / 2f;
        Police.titreJeu(ctx, f, carte.titre(), tx0, ty, e, -1, -5184, CONTOUR, Style.assombrir(coul, 0.45f), fondu);
        if (deux)
            tx(ctx, Police.ajuster(f, carte.sousTitre(), w - (tx0 - bx) - 18), tx0 + 1,
                Math.round(y + h / 2f + 3f), Style.alpha(Style.melange(TEXTE, ATTENUE, 0.3f), fondu), false);
        // A small chevron on the right swings while the entry is hovered.
        if (sv > 0.05f) {
            float fl = (float) Math.sin(t / 160.0) * 1.5f;
            Dessin.trait(ctx, bx + w - 14 + fl, y + h / 2f - 4f, bx + w - 10 + fl, y + h / 2f, 1.8f, Style.alpha(TEXTE, sv), k);
            Dessin.trait(ctx, bx + w - 10 + fl, y + h / 2f, bx + w - 14 + fl, y + h / 2f + 4f, 1.8f, Style.alpha(TEXTE, sv), k);
        }
        // A white ring strengthens with hover.
        if (sv > 0.01f) Police.anneau(ctx, bx - 1, y - 1, w + 2, h + 2, Style.alpha(0xFFFFFFFF, 0.9f * sv), true);
        if (!carte.pastille().isEmpty()) {
            int pw = Police.l(f, carte.pastille()) + 10;
            Police.arrondi(ctx, bx + w - pw - 6, y + 4, pw, 12, Style.alpha(-15055, fondu), true);
            tx(ctx, carte.pastille(), bx + w - pw - 1, y + 6, -15068666, false);
        }
    }

    /** Nombre entier en tête d'un texte (signe « + » facultatif), -1 s'il n'y en a pas. */
    private static int nombre(String entete) {
        // Matches digits at the very start, after an optional "+". For example "+12 pts" gives 12,
        // while "pts 12" gives -1.
        Matcher m = Pattern.compile("^\\+?(\\d+)").matcher(entete);
        // Integer.parseInt would throw on digits beyond the int range.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Bilan : cartes empilées qui entrent l'une après l'autre ; la forme dépend du contenu
     *  (barre d'étoiles, temps fort en image, déblocage d'objet, simple note). */
    private int bilan(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Bloc bloc, int x, int y, int X, int y0, int y1, long t, boolean interactif) {
        // Results layout: stacked full-width cards whose shape depends on the card's content.
        List<ProtocoleEcrans.Carte> cartes = bloc.cartes();
        int n = cartes.size();
        if (n == 0) return y;
        int gap = 8;
        int[] hs = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            var carte = cartes.get(i);
            // Heights by type: progress 72, image 78, item 64, plain note 32.
            hs[i] = carte.max() > 0 ? 72
                : carte.icone().startsWith("img:") ? 78 : carte.icone().startsWith("item:") ? 64 : 32;
            total += hs[i] + (i > 0 ? gap : 0);
        }
        // Keeps 46 pixels free below the stack.
        int dispo = y1 - (y + def0) - 46;
        if (total > dispo) {
            // Too tall: every card is scaled by the same ratio, no lower than 0.62, so the stack
            // can still overflow and scroll.
            float r = Math.max(0.62f, (float) dispo / total);
            int nouveau = 0;
            for (int i = 0; i < n; i++) {
                // Example: 250 needed and 200 free give r = 0.8, so 72, 78 and 32 become 58, 62
                // and 26.
                hs[i] = Math.max(26, Math.round(hs[i] * r));
                nouveau += hs[i] + (i > 0 ? gap : 0);
            }
        }
        for (int i = 0; i < n; i++) {
            var carte = cartes.get(i);
            // Cards start 300 ms after the content, then 160 ms apart.
            long debut = contenuDepuis + 300L + i * 160L;
            float ease = rebond((t - debut) / 480f);
            float fondu = doux((t - debut) / 220f);
            int hi = hs[i];
            // Cards not started yet are not drawn, but y still advances, so positions do not jump
            // as they appear.
            if (fondu > 0f) {
                strate(ctx);
                int bx = x + Math.round((1f - ease) * -70f);
                Police.arrondi(ctx, bx + 2, y + 4, X, hi, Style.alpha(0xFF000000, 0.35f * fondu), true);
                Police.arrondi(ctx, bx, y, X, hi, Style.alpha(PANNEAU, 0.8f * fondu), true);
                Police.anneau(ctx, bx, y, X, hi, Style.alpha(0xFFFFFFFF, 0.12f * fondu), true);
                // The type test follows the same order as the height choice, so each card gets the
                // height of its own shape.
                if (carte.max() > 0) carteEtoiles(ctx, f, carte, bx, y, X, hi, t, debut, fondu);
                else if (carte.icone().startsWith("img:")) carteTempsFort(ctx, f, carte, bx, y, X, hi, t, debut, fondu);
                else if (carte.icone().startsWith("item:")) carteDeblocage(ctx, f, carte, bx, y, X, hi, t, debut, fondu);
                else carteNote(ctx, f, carte, bx, y, X, hi, fondu);
            }
            // Each card advances by its height plus an 8-pixel gap; the last gap is taken back on
            // return.
            y += hi + gap;
        }
        return y - gap;
    }

    /** Gain d'étoiles : compteur qui monte, barre qui passe de l'ancienne valeur (couleurChoisie)
     *  à la nouvelle, avec un tour complet et un halo quand elle repart de zéro. */
    private void carteEtoiles(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Carte carte, int x, int y, int w, int h, long t, long debut, float fondu) {
        // The star grows from 20% to full size with a back-out 150 ms after the card starts.
        float ease = rebond((t - debut - 150L) / 420f);
        float r = Math.min(h * 0.3f, 15f) * Math.max(0.2f, ease);
        float ex = x + 10 + Math.min(h * 0.3f, 15f);
        float ey = y + h * 0.36f;
        // Eight rays turn one degree every 40 ms.
        float ang = t / 40f % 360f;
        for (int j = 0; j < 8; j++) {
            double rad = Math.toRadians(ang + j * 45);
            Dessin.trait(ctx, ex + (float) Math.cos(rad) * r * 1.2f, ey + (float) Math.sin(rad) * r * 1.2f,
                ex + (float) Math.cos(rad) * r * 1.7f, ey + (float) Math.sin(rad) * r * 1.7f, 1.4f,
                Style.alpha(-10133, 0.35f * fondu * ease), k);
        }
        Dessin.etoileDoree(ctx, ex, ey, r, (float) Math.sin(t / 700.0) * 8f, fondu, k);
        // The number counts up over 1100 ms, starting 350 ms after the card.
        float compte = doux((t - debut - 350L) / 1100f);
        // The star character is stripped from the title.
        String s = carte.titre().replace("\u2605", "").trim();
        int nb = nombre(s);
        // Example: "+40" at count 0.5 shows "+20". Any text after the number stays.
        if (nb >= 0) s = "+" + Math.round(nb * compte) + s.replaceFirst("^\\+?\\d+", "");
        // Scale follows the card height: 72 gives (72 - 44)/9 + 0.2 ≈ 3.3, capped at 2.
        float e = Math.min(2f, (h - 44) / 9f + 0.2f);
        int tx0 = Math.round(ex + Math.min(h * 0.3f, 15f) + 10f);
        Dessin.etoileDoree(ctx,
            tx0 + Police.titreJeu(ctx, f, s, tx0, y + 5, e, -2872, -15055, CONTOUR, -6661632, fondu) + 9f,
            y + 5 + 4.5f * e, 4.2f * e * 0.75f, (float) Math.sin(t / 500.0) * 10f, fondu, k);
        int pw = carte.pastille().isEmpty() ? 0 : Police.l(f, carte.pastille()) + 12;
        if (pw > 0) {
            Police.arrondi(ctx, x + w - pw - 8, y + 8, pw, 13,
                Style.alpha(Style.opaque(carte.couleurPastille() == 0 ? accent() : carte.couleurPastille()), fondu), true);
            tx(ctx, carte.pastille(), x + w - pw - 2, y + 11, Style.alpha(TEXTE, fondu), false);
        }
        int sy = Math.round(y + 7 + 9f * e + 5f);
        // The subtitle is dropped when it would reach the bar or its label.
        int limite = y + h - 8 - (carte.texteBarre().isEmpty() ? 9 : 20);
        if (!carte.sousTitre().isEmpty() && sy + 9 <= limite - 2)
            tx(ctx, Police.ajuster(f, carte.sousTitre(), w - (tx0 - x) - 10), tx0 + 1, sy,
                Style.alpha(Style.melange(TEXTE, ATTENUE, 0.25f), fondu), false);
        int bx = x + 10, bw = w - 20, bh = 8;
        int by = y + h - bh - (carte.texteBarre().isEmpty() ? 9 : 20);
        // couleurChoisie holds the old value and valeur the new one, both as fractions of max
        // clamped to [0, 1].
        float avant = Math.max(0f, Math.min(1f, (float) carte.couleurChoisie() / carte.max()));
        float apres = Math.max(0f, Math.min(1f, (float) carte.valeur() / carte.max()));
        // The bar animates over 1500 ms, starting 500 ms after the card.
        float jeu = doux((t - debut - 500L) / 1500f);
        float base = avant;
        float halo = 0f;
        float fin;
        // An old value above the new one means the bar wrapped.
        if (avant > apres) {
            // La barre se remplit jusqu'au bout, puis repart de zéro vers la nouvelle valeur.
            if (jeu < 0.42f) {
                // In the first 42% of the time the bar fills from the old value to full.
                fin = avant + (1f - avant) * (jeu / 0.42f);
            } else {
                base = 0f;
                fin = apres * Math.min(1f, (jeu - 0.42f) / 0.58f);
                halo = Math.max(0f, 1f - (jeu - 0.42f) / 0.25f);
            }
        } else {
            // Otherwise it moves straight from the old value to the new one.
            fin = avant + (apres - avant) * jeu;
        }
        Police.arrondi(ctx, bx, by, bw, bh, Style.alpha(-16447473, fondu), true);
        // The old part (base) is drawn on top of the growing part in its own colour, so the gain
        // stands out.
        int wb = Math.round(bw * base);
        int wf = Math.round(bw * fin);
        float pouls = 0.75f + 0.25f * (float) Math.sin(t / 180.0);
        // Bars 4 pixels wide or less are not drawn.
        if (wf > 4) {
            Police.arrondi(ctx, bx, by, wf, bh, Style.alpha(Style.eclaircir(-15055, 0.35f * pouls), fondu), true);
            if (wb > 4) Police.arrondi(ctx, bx, by, Math.min(wb, wf), bh, Style.alpha(-2516450, fondu), true);
            ctx.fill(bx + 3, by + 1, bx + wf - 3, by + 2, Style.alpha(-1862270977, fondu));
            // The spark rides the leading edge until the animation ends, or until the fill nearly
            // reaches the new value.
            if (avant > apres ? jeu < 1f : fin < apres - 0.002f)
                Dessin.etoile(ctx, bx + wf, by + bh / 2f, 4.5f, Style.alpha(0xFFFFFFFF, fondu), t / 4f % 360f, k);
        }
        // The halo flashes at the restart from zero and fades over a quarter of the animation.
        // Example: 8/10 to 3/10 at jeu 0.5 gives a halo of 0.68.
        if (halo > 0f) Police.anneau(ctx, bx - 3, by - 3, bw + 6, bh + 6, Style.alpha(-7558, halo * fondu), true);
        if (!carte.texteBarre().isEmpty())
            tx(ctx, Police.ajuster(f, carte.texteBarre(), bw), bx, by + bh + 3, Style.alpha(-10133, fondu), false);
    }

    /** Déblocage : modèle de l'objet sur des rayons tournants, étiquette, nom et légende. */
    private void carteDeblocage(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Carte carte, int x, int y, int w, int h, long t, long debut, float fondu) {
        // The model box is c + 16 wide and c tall, with c the card height minus 10.
        int c = h - 10;
        int bx = x + 5;
        int by = y + 5;
        // The badge colour tints the box and tag, with its own fallback colour.
        int coul = carte.couleurPastille() == 0 ? -15055 : Style.opaque(carte.couleurPastille());
        Police.arrondi(ctx, bx, by, c + 16, c, Style.alpha(Style.melange(PANNEAU, coul, 0.28f), fondu), true);
        float rot = t / 30f % 360f;
        // Six translucent rays turning one degree every 30 ms.
        for (int j = 0; j < 6; j++) {
            double rad = Math.toRadians(rot + j * 60);
            float cx = bx + (c + 16) / 2f;
            float cy = by + c / 2f;
            Dessin.poly(ctx,
                new float[]{cx, cx + (float) Math.cos(rad - 0.18) * c * 0.6f, cx + (float) Math.cos(rad + 0.18) * c * 0.6f},
                new float[]{cy, cy + (float) Math.sin(rad - 0.18) * c * 0.6f, cy + (float) Math.sin(rad + 0.18) * c * 0.6f},
                Style.alpha(0xFFFFFFFF, 0.08f * fondu), k);
        }
        // The model pops in 200 ms after the card, scaled by the bounce but never below 30%.
        float ease = rebond((t - debut - 200L) / 500f);
        ctx.enableScissor(bx, by, bx + c + 16, by + c);
        // The model is drawn larger than the box and clipped to it.
        modele(ctx, f, carte.icone(), bx - 6, by - 4, c + 28, c + 6, c * 1.8f * Math.max(0.3f, ease),
            200f + t / 25f % 360f, 16f);
        ctx.disableScissor();
        int tx0 = bx + c + 24;
        int tw = x + w - tx0 - 10;
        int ty = y + 8;
        if (!carte.pastille().isEmpty()) {
            Police.arrondi(ctx, tx0, ty, Police.l(f, carte.pastille()) + 12, 13, Style.alpha(coul, fondu), true);
            tx(ctx, carte.pastille(), tx0 + 6, ty + 3, Style.alpha(Style.texteSur(coul), fondu), false);
            ty += 17;
        }
        String s = carte.titre();
        // Scale that fits the title in the text width, capped at 1.5.
        float e = Math.min(1.5f, tw / Math.max(1.0f, Police.lt(f, s)));
        // Below 0.95 the title wraps at scale 1.05 instead of shrinking further.
        if (e >= 0.95f) {
            Police.titreJeu(ctx, f, s, tx0, ty, e, -1, -7264, CONTOUR, Style.assombrir(coul, 0.5f), fondu);
            ty += Math.round(9f * e) + 6;
        } else {
            // Titre trop long : renvoyé à la ligne en petit corps.
            for (FormattedCharSequence seq : f.split(Police.t(s), Math.round(tw / 1.05f))) {
                ctx.pose().pushMatrix();
                ctx.pose().translate(tx0, ty);
                ctx.pose().scale(1.05f, 1.05f);
                ctx.text(f, seq, 0, 0, Style.alpha(TEXTE, fondu), true);
                ctx.pose().popMatrix();
                ty += 11;
            }
            ty += 2;
        }
        // The subtitle appears only if it starts more than 8 pixels above the card's bottom.
        if (!carte.sousTitre().isEmpty() && ty + 8 < y + h)
            tx(ctx, Police.ajuster(f, carte.sousTitre(), tw), tx0, ty, Style.alpha(ATTENUE, fondu), false);
    }

    /** Temps fort : image (et modèle qui la traverse), étiquette clignotante, titre, score à droite. */
    private void carteTempsFort(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Carte carte, int x, int y, int w, int h, long t, long debut, float fondu) {
        // The image fills the card height minus 10, with a 16:9 width.
        int ih = h - 10;
        // A 16:9 width for the card height: 78 tall gives 68 × 121.
        int iw = Math.round(ih * 16f / 9f);
        int ix = x + 5;
        int iy = y + 5;
        // The image zoom breathes between 0 and 0.8 with the time.
        image(ctx, carte.icone().substring(4), ix, iy, iw, ih, 0.4f + 0.4f * (float) Math.sin(t / 1400.0));
        // The button field names a model that crosses the image every 3200 ms.
        if (!carte.bouton().isEmpty()) {
            // Loop position from 0 to 1 over 3200 ms, counted from the card's start.
            float p = (t - debut) % 3200L / 3200f;
            ctx.enableScissor(ix, iy, ix + iw, iy + ih);
            modele(ctx, f, carte.bouton(), ix - iw / 3 + Math.round(p * iw * 1.4f), iy + ih / 3,
                iw / 2, ih * 2 / 3, ih * 0.9f, 90f, 8f);
            ctx.disableScissor();
        }
        int coul = carte.couleurPastille() == 0 ? Style.ROUGE : Style.opaque(carte.couleurPastille());
        int tx0 = ix + iw + 10;
        int ty = y + 8;
        if (!carte.pastille().isEmpty()) {
            Police.arrondi(ctx, tx0, ty, Police.l(f, carte.pastille()) + 20, 13, Style.alpha(coul, fondu), true);
            Dessin.disque(ctx, tx0 + 7, ty + 6.5f, 2.5f,
                Style.alpha(0xFFFFFFFF, (0.55f + 0.45f * (float) Math.abs(Math.sin(t / 500.0))) * fondu), k);
            tx(ctx, carte.pastille(), tx0 + 13, ty + 3, Style.alpha(TEXTE, fondu), false);
            ty += 18;
        }
        // Width taken by the score on the right, removed from the title's room.
        float droite = 0f;
        String s = carte.texteBarre();
        if (!s.isEmpty()) {
            // Score scale follows the card height, at most 2.4.
            float e = Math.min(2.4f, (h - 16) / 9f);
            float ws = Police.lt(f, s) * e;
            float ease = rebond((t - debut - 450L) / 480f);
            Police.titreJeu(ctx, f, s, x + w - 10 - ws, y + (h - 9f * e) / 2f - 2f,
                e * Math.max(0.4f, ease) + e * (1f - Math.max(0.4f, ease)) * 0f, -2872, -15055,
                CONTOUR, -6661632, fondu);
            droite = ws;
        }
        // Title room runs from the image to the score, less 14 pixels.
        int tw = Math.round(x + w - tx0 - 14 - droite);
        float e2 = Math.min(1.45f, tw / Math.max(1.0f, Police.lt(f, carte.titre())));
        Police.titreJeu(ctx, f, carte.titre(), tx0, ty, e2, -1, -7264, CONTOUR, Style.assombrir(coul, 0.4f), fondu);
        int ly = ty + (Math.round(9f * e2) + 7);
        for (FormattedCharSequence seq : Police.couper(f, carte.sousTitre(), Math.max(20, tw))) {
            // Subtitle lines stop before they would pass the card's bottom edge.
            if (ly + 8 > y + h - 2) break;
            tx(ctx, seq, tx0, ly, Style.alpha(Style.melange(TEXTE, ATTENUE, 0.3f), fondu), false);
            ly += 10;
        }
    }

    /** Note simple : icône, texte sur une ligne et pastille à droite. */
    private void carteNote(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Carte carte, int x, int y, int w, int h, float fondu) {
        // Icon size follows the card height, at most 20.
        float d = Math.min(h - 10, 20);
        int coul = carte.couleurPastille() == 0 ? accent() : Style.opaque(carte.couleurPastille());
        iconeV(ctx, f, carte.icone(), x + 8 + d / 2f, y + h / 2f, d, Style.alpha(coul, fondu));
        // Badge width is reserved before fitting the title, so the two never overlap.
        int pw = carte.pastille().isEmpty() ? 0 : Police.l(f, carte.pastille()) + 12;
        int tx0 = Math.round(x + 14 + d);
        Police.texte(ctx, f,
            Police.ajuster(f, carte.titre(), Math.round((w - (tx0 - x) - pw - 14) / 1.05f)), tx0,
            y + (h - 8.4f) / 2f, Style.alpha(TEXTE, fondu), 1.05f, false, false);
        // The badge is centred vertically at the right edge.
        if (pw > 0) {
            Police.arrondi(ctx, x + w - pw - 8, y + (h - 13) / 2, pw, 13, Style.alpha(-15055, fondu), true);
            tx(ctx, carte.pastille(), x + w - pw - 2, y + (h - 13) / 2 + 3, Style.alpha(-15068666, fondu), false);
        }
    }

    /** Classement en lignes : rang en médaille, nom à gauche, colonnes alignées à droite ;
     *  les lignes glissent en cascade. */
    private int liste(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Menu menu, ProtocoleEcrans.Bloc bloc, int x, int y, int X, long t) {
        // Ranking rows: an optional rank disc, a name column, and value columns aligned right.
        List<String> en = bloc.entetes();
        // Column count covers both the headers and the widest row, so extra cells still get a
        // column.
        int nCol = Math.max(en.size(), bloc.lignes().stream().mapToInt(l -> l.cellules().size()).max().orElse(0));
        // Place réservée au rang à gauche si une ligne en porte un.
        int medIn = x + (bloc.lignes().stream().anyMatch(l -> l.rang() > 0) ? 34 : 8);
        // Width left for the columns after the rank space and an 8-pixel margin.
        int colW = X - (medIn - x) - 8;
        int[] cx = new int[Math.max(1, nCol)];
        if (nCol > 0) {
            // The name column takes 46% of the width, or all of it with a single column.
            int rang = nCol == 1 ? colW : Math.round(colW * 0.46f);
            // Example: width 500 and 3 columns give a name width of 230 and a step of 135; columns
            // 1 and 2 end 365 and 500 pixels from the start.
            int pas = nCol > 1 ? (colW - rang) / (nCol - 1) : 0;
            cx[0] = medIn;
            for (int i = 1; i < nCol; i++) cx[i] = medIn + rang + pas * i;
        }
        // Headers: the first is left-aligned, the others end at their column's right edge; a rule
        // follows.
        if (!en.isEmpty()) {
            for (int i = 0; i < en.size(); i++) {
                String et = en.get(i);
                if (i == 0) tx(ctx, et, cx[0], y, ATTENUE, false);
                else tx(ctx, et, cx[i] - Police.l(f, et), y, ATTENUE, false);   // aligné à droite
            }
            y += 12;
            ctx.fill(x, y - 2, x + X, y - 1, BORD);
        }
        // Option 1 : cascade lente, podium mis en valeur.
        boolean animee = (bloc.options() & ProtocoleEcrans.L_ANIMEE) != 0;
        // Rows enter 30 ms apart, or 140 ms with option 1.
        long dureeC = animee ? 140L : 30L;
        for (int i = 0; i < bloc.lignes().size(); i++) {
            // A new stratum every three rows rather than every row.
            if (i % 3 == 0) strate(ctx);   // par lot, pas par ligne
            var ligne = bloc.lignes().get(i);
            boolean podium = animee && ligne.rang() >= 1 && ligne.rang() <= 3;
            boolean cons = console(menu);
            // Podium rows (ranks 1 to 3 with option 1) are taller; console rows are 2 pixels
            // taller.
            int ligneH = podium ? (cons ? 28 : 26) : (cons ? 22 : 20);
            // Each row slides 40 pixels in from the right over 240 ms.
            float entree = doux((t - contenuDepuis - i * dureeC) / 240f);
            if (entree > 0f) {
                int glis = Math.round((1f - entree) * 40f);
                boolean soi = ligne.style() == 1;   // la ligne du joueur
                // Table mode draws rounded rows with the player's row in accent; otherwise stripes
                // alternate with an accent edge on the player's row.
                if ((menu.options() & ProtocoleEcrans.O_TABLEAU) != 0) {
                    int volume = soi ? Style.alpha(accent(), 0.88f) : Style.alpha(PANNEAU, 0.7f);
                    Police.arrondi(ctx, x + glis, y, X, ligneH - 3, Style.alpha(volume, entree * ((volume >>> 24) / 255f)), true);
                    if (soi) Police.anneau(ctx, x + glis - 1, y - 1, X + 2, ligneH - 1, Style.alpha(0xFFFFFFFF, 0.8f * entree), true);
                } else {
                    ctx.fill(x + glis, y, x + X + glis, y + ligneH - 2,
                        Style.alpha(soi ? Style.alpha(accent(), 0.3f) : (i % 2 == 0 ? CARTE2 : CARTE), entree));
                    if (soi) ctx.fill(x + glis, y, x + 3 + glis, y + ligneH - 2, accent());
                }
                // The podium underline grows across the row as it enters, in the rank's colour.
                if (podium) ctx.fill(x + glis, y + ligneH - 3, x + glis + Math.round(X * entree), y + ligneH - 2, Style.alpha(Style.couleurPlace(ligne.rang()), 0.7f));
                if (ligne.rang() > 0) {
                    int couleur = Style.couleurPlace(ligne.rang());
                    // Only ranks 1 to 3 get a disc; other ranks show just their number.
                    float rayon = ligne.rang() <= 3 ? (podium ? 9.5f : 7.5f) : 0f;
                    if (rayon > 0) Style.disque(ctx, x + 17 + glis, y + (ligneH - 2) / 2f, rayon * (0.6f + 0.4f * entree), couleur);
                    String num = "" + ligne.rang();
                    tx(ctx, num, x + 17 + glis - Police.l(f, num) / 2, y + (ligneH - 2) / 2 - 4, ligne.rang() <= 3 ? -15329770 : TEXTE, false);
                }
                int xc = cx[0] + glis, yc = y + (ligneH - 2) / 2 - 4;
                if (!ligne.icone().isEmpty()) { Style.icone(ctx, f, ligne.icone(), xc, y + (ligneH - 18) / 2, 16, accent()); xc += 20; }
                // Cells beyond the computed columns are not drawn.
                for (int ci = 0; ci < ligne.cellules().size() && ci < cx.length; ci++) {
                    String c = ligne.cellules().get(ci);
                    int ccl = ci == 0 ? TEXTE : soi ? TEXTE : ATTENUE;
                    if (ci == 0) {
                        // The name is fitted to the room before the second column, or almost the
                        // whole width.
                        String nom = Police.ajuster(f, c, nCol > 1 ? cx[1] - 50 - (cx[0] - x) : X - 40);
                        if (podium) Police.texte(ctx, f, nom, xc, yc - (cons ? 2 : 1), ccl, cons ? 1.3f : 1.15f, true);
                        else if (cons) Police.texte(ctx, f, nom, xc, yc - 1, ccl, 1.15f, false, false);
                        else tx(ctx, nom, xc, yc, ccl, false);
                    } else if (cons) {
                        // Console value cells are scaled by 1.12 and right-aligned on the scaled
                        // width.
                        Police.texte(ctx, f, c, cx[ci] - Police.l(f, c) * 1.12f + glis, yc - 1, ccl, 1.12f, false, false);
                    } else {
                        // Dernière colonne de la ligne du joueur dans l'accent.
                        tx(ctx, c, cx[ci] - Police.l(f, c) + glis, yc, ci == cx.length - 1 && soi && (menu.options() & ProtocoleEcrans.O_TABLEAU) == 0 ? accent() | 0xFF000000 : ccl, false);
                    }
                }
            }
            y += ligneH;
        }
        return y;
    }

    /** Règles paginées : une carte par règle (icône et texte), navigation sous la page. */
    private int regles(GuiGraphicsExtractor ctx, Font f, ProtocoleEcrans.Bloc bloc, int x, int y, int X, int y0, int y1, boolean interactif) {
        // Paged rules: no pages means nothing drawn and no height used.
        if (bloc.pages().isEmpty()) return y;
        int n = bloc.pages().size();
        // Missing page entries start at 0; stored pages are clamped in case the page count shrank.
        int page = Math.max(0, Math.min(n - 1, pages.getOrDefault(bloc.id(), 0)));
        var pp = bloc.pages().get(page);
        if (!pp.titre().isEmpty()) { Police.texte(ctx, f, pp.titre(), x, y, OCRE, 1.2f, true); y += 17; }
        for (var rg : pp.regles()) {
            // The icon column is at least 24 pixels, or wider if the icon is.
            int colIcone = rg.icone().isEmpty() ? 0 : Math.max(24, Style.largeurIcone(f, rg.icone(), 24));
            var lignes = Police.couper(f, rg.texte(), X - colIcone - 26);
            // Each rule card is at least 32 pixels, otherwise 10 per wrapped line plus 14.
            int rh = Math.max(32, lignes.size() * 10 + 14);
            ctx.fill(x, y, x + X, y + rh - 4, CARTE);
            ctx.fill(x, y, x + 2, y + rh - 4, accent());
            if (colIcone > 0) Style.icone(ctx, f, rg.icone(), x + 8, y + (rh - 4 - 24) / 2, 24, accent());
            // Text is centred vertically in the card minus its 4-pixel gap.
            int ry = y + (rh - 4 - lignes.size() * 10) / 2 + 1;
            for (var ln : lignes) { tx(ctx, ln, x + colIcone + 16, ry, TEXTE, false); ry += 10; }
            y += rh;
        }
        // Pagination
        if (n > 1) {
            // The page counter sits between the arrows, as "2 / 5".
            y += 4;
            String ind = (page + 1) + " / " + n;
            int cx = x + X / 2;
            tx(ctx, ind, cx - Police.l(f, ind) / 2, y + 6, ATTENUE, false);
            // Previous uses the dark style 1, next the green style 0. Neither takes a press
            // offset.
            if (page > 0) {
                boolean survol = mx >= cx - 70 && mx < cx - 24 && my >= y && my < y + 20;
                boutonVert(ctx, f, cx - 70, y, 46, 20, "‹", 1, survol ? 1f : 0f, 0f);
                // The lambda stores an absolute page number from this frame, one below the current
                // page.
                if (interactif) zoneContenu(cx - 70, y, 46, 20, y0, y1, "page-", () -> { pages.put(bloc.id(), page - 1); AbstractWidget.playButtonClickSound(minecraft.getSoundManager()); });
            }
            if (page < n - 1) {
                boolean survol = mx >= cx + 24 && mx < cx + 70 && my >= y && my < y + 20;
                boutonVert(ctx, f, cx + 24, y, 46, 20, "›", 0, survol ? 1f : 0f, 0f);
                // These page zones are focusable through zoneContenu, under the keys "page-" and
                // "page+".
                if (interactif) zoneContenu(cx + 24, y, 46, 20, y0, y1, "page+", () -> { pages.put(bloc.id(), page + 1); AbstractWidget.playButtonClickSound(minecraft.getSoundManager()); });
            }
            y += 22;
        }
        // Returns the bottom after the last rule and, on paged blocks, after the 22-pixel
        // navigation row.
        return y;
    }

}
