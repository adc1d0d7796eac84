/*
 * Draws a full-screen menu from the server screen protocol with VHS-style effects: scanlines,
 * animated grain, glitching titles, flicker and a tape "cut" transition. It also turns mouse,
 * wheel and keyboard input into protocol clicks. Each frame, extractRenderState clears the
 * clickable zones, picks one layout from the kinds of blocks the menu carries (home, levels, room,
 * summary, pages or confirmation), then draws the shared chrome and the post effects. The input
 * handlers act on the zones recorded during the last drawn frame, and a click sends a Clic with
 * the current menu id. remplacer swaps the menu data and starts a cut only when the layout
 * signature changes; hover levels, flicker start times and page indices persist across frames in
 * maps keyed by element id.
 */
package fun.sollevia.frappemod.ecrans;

import fun.sollevia.frappemod.hub.Hub;
import fun.sollevia.vfx.ProtocoleEcrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/**
 * Interprete le protocole serveur pour le rendre. C'est le bloc, pas le nom
 * d'ecran, qui decide de la composition : un ecran apporte ses blocs.
 */
public final class EcranHorreur extends EcranJeu {

    /**
     * Palette used throughout the drawing code. Most draw calls pass these through Style.alpha
     * with a fade factor, usually the element's entrance value, rather than drawing them directly.
     */
    static final int NOIR = 0xFF0A0906;
    static final int PANNEAU = 0xFF15120B;
    static final int PANNEAU2 = 0xFF201B10;
    static final int JAUNE = 0xFFD8C26A, JAUNE_PALE = 0xFFF0E3A6;
    static final int MOQUETTE = 0xFF9C8638, NEON = 0xFFF2F7EA;
    static final int VERT_NEON = 0xFF9DF2B4, ROUGE = 0xFFC8372D, ROUGE_VIF = 0xFFFF4A3D;
    static final int TEXTE = 0xFFEDE7D2, ATTENUE = 0xFFA69E85, SOMBRE = 0xFF2A2516;
    static final int PAPIER = 0xFFE6DDBE, ENCRE = 0xFF2B2418;

    /**
     * Length of the VHS cut in milliseconds. remplacer makes new content appear at its midpoint
     * (160 ms after the cut starts). tournerPage backdates the cut start by half this value, so a
     * page turn plays only the second half.
     */
    static final int COUPURE_MS = 320;
    /** Police de ressource, par identifiant. */
    private static FontDescription police(String nom) {
        return new FontDescription.Resource(net.minecraft.resources.Identifier.parse(nom));
    }
    /** Police des titres. */
    static final FontDescription TITRE = police("sollevia:horreur_titre");
    /** Police VHS (pastilles, chiffres, en-tetes). */
    static final FontDescription VHS = police("sollevia:horreur_vhs");

    /** Grain anime : quatre images en rotation. */
    private static final Identifier[] GRAIN = {
            Identifier.parse("frappe_orbitale:horreur/grain0"),
            Identifier.parse("frappe_orbitale:horreur/grain1"),
            Identifier.parse("frappe_orbitale:horreur/grain2"),
            Identifier.parse("frappe_orbitale:horreur/grain3")
    };

    /**
     * Font used by largeurTitre, suite and titreH; essai resets it to TITRE on construction and on
     * every menu replacement.
     */
    private FontDescription titre = TITRE;
    /** Espacement entre les lettres des titres. */
    private static final float ESPACE = 0.9F;

    /**
     * Opening instant. It drives the 260 ms background fade, the opening sweep in coupure and the
     * elapsed-time clock in the footer.
     */
    private final long ouvert = System.currentTimeMillis();
    /**
     * Zero means no cut has happened yet, and coupure() then draws nothing for it.
     */
    private long coupure;          // instant de la coupure VHS
    /**
     * Base time for every entree() delay and for the summary counters; it is moved forward on
     * layout changes and page turns so the staggered entrances replay.
     */
    private long contenuDepuis = System.currentTimeMillis();    // les donnees courantes apparaissent a partir d'ici
    /**
     * Clickable areas in virtual (unscaled) coordinates, cleared and rebuilt in drawing order on
     * every frame. mouseClicked scans the list from the end, and the keyboard focus index counts
     * only the focusable entries.
     */
    private final List<Zone> zones = new ArrayList<>();
    /** clef d'element -> intensite de survol (0..1), pour l'interpolation. */
    private final Map<String, Float> survols = new HashMap<>();
    /** clef d'element -> instant du debut de survol (clignotement d'allumage). */
    private final Map<String, Long> allumages = new HashMap<>();
    /** id de bloc de pages -> page affichee. */
    private final Map<String, Integer> pagesVues = new HashMap<>();

    /**
     * Clears pending toasts when the screen opens; any Throwable from that client call is
     * swallowed so screen construction goes on regardless.
     */
    EcranHorreur(ProtocoleEcrans.Menu menu) {
        super(menu);
        essai(menu);
        try {
            var toasts = Minecraft.getInstance().gui.toastManager();
            toasts.clear();
        } catch (Throwable ignore) {}
    }

    private void essai(ProtocoleEcrans.Menu menu) {
        titre = TITRE;
    }

    @Override
    void remplacer(ProtocoleEcrans.Menu menu) {
        // The previous menu is kept before the swap so its layout signature can be compared with
        // the new one.
        var ancien = this.menu;
        super.remplacer(menu);
        this.menu = menu;
        essai(menu);
        if (forme(ancien).equals(forme(menu))) return;  // meme composition : pas de coupure
        // A layout change starts a cut, delays content to mid-cut and drops focus, hover and
        // flicker state, because the same element keys may now name different elements.
        coupure = System.currentTimeMillis();
        contenuDepuis = coupure + COUPURE_MS / 2;
        focus = -1;
        survols.clear();
        allumages.clear();
    }

    /**
     * Forme d'un ecran = ce qui affecte la composition, hors etats. Le suffixe
     * #pa/#pb/#pc de l'id est ignore, les blocs de genre 4 et 6 aussi.
     */
    private static String forme(ProtocoleEcrans.Menu menu) {
        // Builds a layout signature. Example: id "salle#pb", title "X", one genre-1 block "g" of
        // size 3 with cards a and b gives "salle|X". Then "/1g,a,b" is appended. Card states are
        // not included, so state changes never trigger a cut. Genre-1 blocks of size 5 contribute
        // no card ids, so the room grid can change its tiles without a cut.
        var sb = new StringBuilder(menu.id().replaceAll("#p[abc]$", "")).append('|').append(menu.titre());
        for (var bloc : menu.blocs()) {
            if (bloc.genre() == ProtocoleEcrans.B_TEXTE || bloc.genre() == ProtocoleEcrans.B_PROFIL) continue;
            sb.append('/').append(bloc.genre()).append(bloc.id());
            if (bloc.genre() == ProtocoleEcrans.B_CARTES && bloc.taille() != ProtocoleEcrans.T_PORTRAITS) {
                for (var c : bloc.cartes()) sb.append(',').append(c.id());
            }
        }
        return sb.toString();
    }

    // --- input ---

    /** La carte cliquee s'enfonce un court instant. */
    private String appuye;
    private long appuyeDepuis;

    /**
     * Records the pressed element and time for the appui animation, plays the click sound only
     * when a client is attached, then sends the element id and parameter tagged with the current
     * menu id. Callers pass card or button ids, not zone keys.
     */
    private void clic(String id, String param) {
        appuye = id;
        appuyeDepuis = System.currentTimeMillis();
        if (minecraft != null) AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
        Ecrans.envoyer(new ProtocoleEcrans.Clic(menu.id(), id, param));
    }

    /**
     * Press depth decays linearly from 1 to 0 over 180 ms and applies only to the most recently
     * clicked id; for example, 90 ms after the click it is 0.5.
     */
    private float appui(String id) {
        if (appuye == null || !appuye.equals(id)) return 0f;
        return Math.max(0f, 1f - (System.currentTimeMillis() - appuyeDepuis) / 180f);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doublon) {
        // Only the left button is handled. Other buttons return false so they pass on.
        if (!Style.gauche(event)) return false;
        // Screen coordinates are divided by the current scale factor to match the virtual space
        // the zones were recorded in.
        double sx = event.x() / facteur, sy = event.y() / facteur;
        // des zones peuvent se chevaucher : la derniere ajoutee est dessus
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (z.dedans(sx, sy)) {
                // Only the topmost matching zone runs, and the click is consumed.
                z.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // feuilleter les pages a la molette
        ProtocoleEcrans.Bloc p = bloc(ProtocoleEcrans.B_REGLES, -1);
        // Scrolling down (negative v) goes to the next page. The method returns true even without
        // a pages block, so wheel events are always consumed here.
        if (p != null && v != 0) tournerPage(p, v < 0 ? 1 : -1);
        return true;
    }

    // --- navigation clavier ---
    // Les fleches parcourent les zones actives ; Entree active la carte ou le
    // bouton choisi, Echap ferme. Le focus n'apparait qu'en mode clavier : la
    // souris garde son propre retour (survols).

    private int focus = -1;
    private boolean clavier;

    @Override
    public void mouseMoved(double mx, double my) {
        // Any mouse movement leaves keyboard mode, which hides the focus frames and lets mouse
        // hover count again in survol.
        clavier = false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the screen before any other key handling.
        if (event.isEscape()) {
            onClose();
            return true;
        }
        // feuilleter les pages au clavier : flèches gauche/droite
        ProtocoleEcrans.Bloc p = bloc(ProtocoleEcrans.B_REGLES, -1);
        // Left/right flip pages only while not in keyboard mode. Once an arrow has put the screen
        // in keyboard mode, the same keys move focus instead.
        if (p != null && (event.isLeft() || event.isRight()) && !clavier) {
            tournerPage(p, event.isRight() ? 1 : -1);
            return true;
        }
        // The focus index points into this filtered list, so non-focusable zones such as the back
        // button are never reached by arrows.
        var navigables = zones.stream().filter(Zone::focusable).toList();
        // Confirmation runs the focused zone. With no valid focus but some focusable zone, it
        // clicks the first style-0 button of the menu. It is always consumed.
        if (event.isConfirmation()) {
            if (focus >= 0 && focus < navigables.size()) {
                navigables.get(focus).action().run();
            } else if (!navigables.isEmpty()) {
                // Entree sans choix : le premier bouton de style 0
                for (var b : menu.boutons()) {
                    if (b.style() == ProtocoleEcrans.S_PRIMAIRE) { clic(b.id(), ""); return true; }
                }
            }
            return true;
        }
        int dx = event.isRight() ? 1 : event.isLeft() ? -1 : 0;
        int dy = event.isDown() ? 1 : event.isUp() ? -1 : 0;
        // Non-arrow keys, or arrows with nothing to navigate, go to the parent handler.
        if (dx == 0 && dy == 0 || navigables.isEmpty()) return super.keyPressed(event);
        clavier = true;
        // The first arrow press only selects the first focusable zone, without moving.
        if (focus < 0 || focus >= navigables.size()) { focus = 0; return true; }
        focus = voisin(navigables, focus, dx, dy);
        return true;
    }

    /** Carte visee : la plus proche dans la direction demandee (cout directionnel). */
    private static int voisin(List<Zone> zones, int i, int dx, int dy) {
        Zone c = zones.get(i);
        double cx = c.x() + c.w() / 2.0, cy = c.y() + c.h() / 2.0;
        double meilleur = Double.MAX_VALUE;
        int choix = i;
        for (int j = 0; j < zones.size(); j++) {
            if (j == i) continue;
            Zone z = zones.get(j);
            double ax = z.x() + z.w() / 2.0 - cx, ay = z.y() + z.h() / 2.0 - cy;
            double dans = ax * dx + ay * dy;
            // Offset across the direction of travel; the 2.5 weight favours zones roughly in line
            // over closer diagonal ones.
            double travers = Math.abs(dx != 0 ? ay : ax);
            if (dans <= 2) continue;
            double cout = dans + travers * 2.5;
            if (cout < meilleur) {
                meilleur = cout;
                choix = j;
            }
        }
        return choix;
    }

    /** Cet element a le focus clavier (et compte comme survole). */
    private boolean focusSur(String id) {
        // Walks the focusable zones, counting them, to find the focus-th one and compare its id.
        // During drawing it sees only the zones added so far in the current frame.
        if (!clavier || focus < 0) return false;
        int i = -1;
        for (var z : zones) {
            if (!z.focusable()) continue;
            if (++i == focus) return z.id().equals(id);
        }
        return false;
    }

    private boolean survol(int x, int y, int w, int h, String id) {
        // Mouse hit test against the virtual cursor set at the start of the frame, active only
        // outside keyboard mode; a keyboard-focused element also counts as hovered.
        return (!clavier && mx >= x && mx < x + w && my >= y && my < y + h) || focusSur(id);
    }

    /**
     * Intensite de survol, interpolee d'une frame a l'autre.
     * 0 = repos, 1 = survole.
     */
    private float anim(String id, boolean survole) {
        // Moves 25% of the way toward the target on each call, which happens once per drawn frame:
        // from 0 it goes 0.25, 0.4375, 0.578…, and it snaps to the target once within 0.01.
        float courante = survols.getOrDefault(id, 0f);
        // The flicker start is recorded only when hover begins from near zero and none is pending,
        // so a steady hover does not restart it.
        if (survole && courante < 0.02f && !allumages.containsKey(id)) {
            allumages.put(id, System.currentTimeMillis());  // declenche le clignotement d'allumage
        }
        // Leaving hover forgets the start, so the next hover flickers again.
        if (!survole) allumages.remove(id);
        float cible = survole ? 1f : 0f;
        float nouvelle = courante + (cible - courante) * 0.25f;
        if (Math.abs(cible - nouvelle) < 0.01f) nouvelle = cible;
        survols.put(id, nouvelle);
        return nouvelle;
    }

    /** Neon qui s'allume en clignotant au debut du survol. */
    private float allumage(String id, long now) {
        Long depuis = allumages.get(id);
        if (depuis == null || minimal()) return 1f;
        long dt = now - depuis;
        if (dt < 50) return 1f;
        if (dt < 100) return 0.15f;
        if (dt < 140) return 0.85f;
        if (dt < 210) return 0.25f;
        return 1f;
    }

    /**
     * Registers a keyboard-focusable zone; only the back button adds a non-focusable one directly.
     */
    private void zone(int x, int y, int w, int h, String id, Runnable action) {
        zones.add(new Zone(x, y, w, h, id, true, action));
    }

    /**
     * Returns the first block of the given genre, with a negative taille meaning any size, or null
     * when none matches. Layout choice depends on this first-match order.
     */
    private ProtocoleEcrans.Bloc bloc(int genre, int taille) {
        for (var b : menu.blocs()) {
            if (b.genre() == genre && (taille < 0 || b.taille() == taille)) return b;
        }
        return null;
    }

    /**
     * Looks up a genre-4 text block by id, such as "decompte" or "info".
     */
    private ProtocoleEcrans.Bloc texteBloc(String id) {
        for (var b : menu.blocs()) {
            if (b.genre() == ProtocoleEcrans.B_TEXTE && b.id().equals(id)) return b;
        }
        return null;
    }

    /**
     * The back button is the style-1 button with id "retour". Its presence lowers the header,
     * draws the top-left button and keeps it out of the footer row.
     */
    private ProtocoleEcrans.Bouton boutonRetour() {
        for (var b : menu.boutons()) {
            if (b.style() == ProtocoleEcrans.S_SECONDAIRE && b.id().equals("retour")) return b;
        }
        return null;
    }

    // --- dessin ---

    /** Bruit deterministe dans [0, 1] pour un instant et une graine. */
    private static float bruit(long t, int graine) {
        // Mixes time and seed with multiplications and xor-shifts, keeps the low 24 bits and
        // divides by 16777215, giving a value in [0,1]. The same (t, graine) always gives the same
        // value, so callers quantise time (now/70, now/90…) to get steady jumps.
        long h = t * -7046029254386353131L + graine * -4417276706812531889L;
        long m = (h ^ h >>> 29) * -4658895280553007687L;
        return ((m ^ m >>> 32) & 0xffffffL) / 1.6777215E07F;
    }

    /** Baisse de courant breve et periodique (1 = allume). */
    private static float flanche(long now, int graine) {
        // The period is 5200 plus floorMod(graine, 2300) ms, so 5200–7499, shifted by graine×37
        // ms. Each period starts with 60 ms at 0.35, 50 ms lit, then 60 ms at 0.55. With graine 0
        // the dips fall in the first 170 ms of every 5200 ms.
        if (minimal()) return 1f;
        long t = Math.floorMod(now + graine * 37L, (long) (5200 + Math.floorMod(graine, 2300)));
        if (t < 60) return 0.35f;
        if (t < 110) return 1f;
        if (t < 170) return 0.55f;
        return 1f;
    }

    private static Component comp(String texte, FontDescription police) {
        // A null text becomes empty so the width and draw helpers never receive null.
        return Component.literal(texte == null ? "" : texte).withStyle(style -> style.withFont(police));
    }

    private int largeurTexte(Font f, String texte) {
        return f.width(Police.c(texte));
    }

    private int largeurVhs(Font f, String texte) {
        return f.width(comp(texte, VHS));
    }

    private void texteSimple(GuiGraphicsExtractor g, Font f, String texte, float x, float y, int couleur,
            float echelle) {
        Police.texte(g, f, texte, x, y, couleur, echelle, false, false);
    }

    /**
     * Draws nothing for null or empty text. Scaling happens inside a pushed matrix, so (x,y) is
     * the top-left of the scaled text.
     */
    private void vhs(GuiGraphicsExtractor g, Font f, String texte, float x, float y, int couleur, float echelle) {
        if (texte == null || texte.isEmpty()) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(echelle, echelle);
        g.text(f, comp(texte, VHS), 0, 0, couleur, false);
        g.pose().popMatrix();
    }

    /** Largeur d'un titre en capitales, lettres espacees. */
    private float largeurTitre(Font f, String texte, float echelle) {
        // Must match suite's per-letter spacing so centring and fitting agree. Example: letters 6
        // and 6 wide at echelle 2 give (6 + 6 + 0.9) × 2 = 25.8. An empty or null title gives 0.
        if (texte == null || texte.isEmpty()) return 0f;
        String maj = texte.toUpperCase(Locale.ROOT);
        float w = 0f;
        for (int i = 0; i < maj.length(); i++) {
            w += f.width(comp(String.valueOf(maj.charAt(i)), titre)) + (i > 0 ? ESPACE : 0f);
        }
        return w * echelle;
    }

    /** Texte dessine lettre par lettre, avec l'espacement des titres. */
    private void suite(GuiGraphicsExtractor g, Font f, String texte, float x, float y, int couleur) {
        // Letters are drawn one at a time so that ESPACE can be inserted after each. The text is
        // not upper-cased here, and titreH passes it in already upper-cased.
        float dx = 0f;
        for (int i = 0; i < texte.length(); i++) {
            Component c = comp(String.valueOf(texte.charAt(i)), titre);
            g.pose().pushMatrix();
            g.pose().translate(dx + x, y);
            g.text(f, c, 0, 0, couleur, false);
            g.pose().popMatrix();
            dx += f.width(c) + ESPACE;
        }
    }

    /**
     * Titre en capitales : ombre, halo neon, franges rouge/bleue, vacillement
     * et bref decalage d'une bande. Renvoie la largeur dessinee.
     */
    private float titreH(GuiGraphicsExtractor g, Font f, String texte, float x, float y, float echelle, int couleur,
            float alpha, long now, float glitch) {
        // Nearly invisible or empty titles are skipped and report width 0, which callers then
        // treat as taking no room.
        if (texte == null || texte.isEmpty() || alpha <= 0.01f) return 0f;
        String maj = texte.toUpperCase(Locale.ROOT);
        // The seed comes from the upper-cased text, so each title keeps its own flicker and glitch
        // schedule from frame to frame.
        int graine = maj.hashCode();
        boolean mini = minimal();
        float vac = flanche(now, graine);
        // Jitter changes every 70 ms, within ±0.45×glitch px horizontally and ±0.3×glitch px
        // vertically.
        float jx = mini ? 0f : (bruit(now / 70L, graine) - 0.5f) * 0.9f * glitch;
        float jy = mini ? 0f : (bruit(now / 70L + 911L, graine) - 0.5f) * 0.6f * glitch;
        float larg = largeurTitre(f, texte, echelle);
        g.pose().pushMatrix();
        g.pose().translate(x + jx, y + jy);
        g.pose().scale(echelle, echelle);
        // Offsets below are divided by the scale so the shadow, halo and fringes keep the same
        // on-screen size whatever the title scale.
        float inv = 1f / echelle;
        // Hard shadow about 0.95 px right and 1.6 px down.
        suite(g, f, maj, 0.35f * inv + 0.6f * inv, 1.6f * inv, Style.alpha(0xFF000000, 0.75f * alpha));
        if (!mini) {
            int halo = Style.alpha(NEON, 0.075f * alpha * vac);
            // Eight faint copies on a 2.2 px circle build the neon halo, dimmed further by the
            // flicker value.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4.0;
                suite(g, f, maj, (float) Math.cos(a) * 2.2f * inv, (float) Math.sin(a) * 2.2f * inv, halo);
            }
            // Red and cyan copies shifted 0.8 px either way give the colour fringes.
            suite(g, f, maj, -0.8f * inv, 0f, Style.alpha(0xFFFF3B30, 0.42f * alpha));
            suite(g, f, maj, 0.8f * inv, 0f, Style.alpha(0xFF2FD8FF, 0.32f * alpha));
        }
        // When flanche dims, the fill colour moves toward a darkened version of itself instead of
        // just fading.
        int coul = Style.alpha(Style.melange(Style.assombrir(couleur, 0.55f), couleur, vac), alpha);
        // The slice glitch fires during the first 140 ms of a per-title period of 4000–6999 ms,
        // and only when glitch exceeds 0.3.
        long t = Math.floorMod(now + graine * 13L, (long) (4000 + Math.floorMod(graine * 7L, 3000)));
        if (!mini && t < 140 && glitch > 0.3f) {
            // le haut des lettres glisse un instant
            int coupe = 2 + Math.floorMod(graine, 5);
            g.enableScissor(-4, -4, Math.round(larg / echelle) + 8, coupe);
            suite(g, f, maj, 2.4f * glitch, 0f, coul);
            g.disableScissor();
            g.enableScissor(-4, coupe, Math.round(larg / echelle) + 8, 20);
            suite(g, f, maj, 0f, 0f, coul);
            g.disableScissor();
        } else {
            suite(g, f, maj, 0f, 0f, coul);
        }
        g.pose().popMatrix();
        return larg;
    }

    private void titreHCentre(GuiGraphicsExtractor g, Font f, String texte, float cx, float y, float echelle,
            int couleur, float alpha, long now, float glitch) {
        // Centres on cx using the same width computation titreH uses.
        titreH(g, f, texte, cx - largeurTitre(f, texte, echelle) / 2f, y, echelle, couleur, alpha, now, glitch);
    }

    private int pastilleVhs(GuiGraphicsExtractor g, Font f, String texte, int x, int y, int fond, int couleur,
            float alpha) {
        // Returns the drawn width, text width at 1.05 plus 12 px of padding, or 0 for empty text
        // so callers can add it to a cursor unconditionally.
        if (texte == null || texte.isEmpty()) return 0;
        float echelle = 1.05f;
        int w = Math.round(largeurVhs(f, texte) * echelle) + 12;
        g.fill(x, y, x + w, y + 13, Style.alpha(fond, alpha));
        vhs(g, f, texte, x + 6, y + 2.5f, Style.alpha(couleur, alpha), echelle);
        return w;
    }

    /**
     * One-pixel outline inside the rectangle; the side strips skip the top and bottom rows so
     * corners are not drawn twice.
     */
    private static void cadre(GuiGraphicsExtractor g, int x, int y, int w, int h, int couleur) {
        g.fill(x, y, x + w, y + 1, couleur);
        g.fill(x, y + h - 1, x + w, y + h, couleur);
        g.fill(x, y + 1, x + 1, y + h - 1, couleur);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, couleur);
    }

    /** Contour neon sur trois epaisseurs. */
    private void neon(GuiGraphicsExtractor g, int x, int y, int w, int h, float intensite, int couleur) {
        // Three outlines at 3, 2 and 1 px outside the rectangle, with alpha factors 0.1, 0.22 and
        // 0.92 times the intensity; nothing is drawn at or below 0.01.
        if (intensite <= 0.01f) return;
        cadre(g, x - 3, y - 3, w + 6, h + 6, Style.alpha(couleur, 0.1f * intensite));
        cadre(g, x - 2, y - 2, w + 4, h + 4, Style.alpha(couleur, 0.22f * intensite));
        cadre(g, x - 1, y - 1, w + 2, h + 2, Style.alpha(couleur, 0.92f * intensite));
    }

    private static void panneau(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        // Offset shadow (2,3), translucent body, then a faint one-pixel highlight along the top.
        g.fill(x + 2, y + 3, x + w + 2, y + h + 3, Style.alpha(0xFF000000, 0.45f * alpha));
        g.fill(x, y, x + w, y + h, Style.alpha(PANNEAU, 0.88f * alpha));
        g.fill(x, y, x + w, y + 1, Style.alpha(JAUNE_PALE, 0.22f * alpha));
    }

    /** Lignes de balayage, une sur trois. */
    private static void balayage(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        if (alpha <= 0.01f) return;
        int couleur = Style.alpha(0xFF000000, alpha);
        // One dark row every three pixels.
        for (int ly = y; ly < y + h; ly += 3) {
            g.fill(x, ly, x + w, ly + 1, couleur);
        }
    }

    private void grain(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha, long now) {
        if (alpha <= 0.01f) return;
        // A new grain frame every 50 ms cycles through the four sprites; minimal mode freezes it
        // on frame 0 with a fixed offset.
        long t = minimal() ? 0L : now / 50L;
        int img = (int) Math.floorMod(t, 4L);
        // A pseudo-random shift of 0–63 px; the sprite is drawn 64 px larger than the area and
        // scissored, so the shifted image still covers it.
        int dx = Math.round(bruit(t, 7) * 63f);
        int dy = Math.round(bruit(t, 8) * 63f);
        g.enableScissor(x, y, x + w, y + h);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, GRAIN[img], x - dx, y - dy, w + 64, h + 64,
                Style.alpha(0xFFFFFFFF, alpha));
        g.disableScissor();
    }

    /** Image 16:9 recadree sur la zone, zoomee avec le survol, decalee par le parallaxe. */
    private static void image(GuiGraphicsExtractor g, String id, int x, int y, int w, int h, float zoom,
            float decal) {
        // An unparsable id draws nothing.
        Identifier ident;
        try {
            ident = Identifier.parse(id);
        } catch (RuntimeException e) {
            return;
        }
        float ratio = (float) w / h;
        float source = 16f / 9f;
        float u0 = 0f;
        float u1 = 1f;
        float v0 = 0f;
        float v1 = 1f;
        // Cover-style crop for a 16:9 source. Wider areas crop the top and bottom evenly. Narrower
        // ones crop the sides, offset by decal in [-1,1] within the slack. Example: a 100×100 area
        // gives part 0.5625, so u runs from 0.21875 to 0.78125 at decal 0.
        if (ratio > source) {
            float part = source / ratio;
            v0 = (1f - part) / 2f;
            v1 = v0 + part;
        } else {
            float part = ratio / source;
            u0 = (1f - part) / 2f + decal * (1f - part) / 2f;
            u1 = u0 + part;
        }
        // Zoom trims up to 7% of the visible span, half from each side, for a centred zoom-in.
        float z = 0.07f * zoom;
        float du = (u1 - u0) * z / 2f;
        float dv = (v1 - v0) * z / 2f;
        g.blit(ident, x, y, x + w, y + h, u0 + du, u1 - du, v0 + dv, v1 - dv);
    }

    /** Icones "sollevia:..." dessinees ici ; sinon Dessin, puis Style en repli. */
    private void icone(GuiGraphicsExtractor g, Font f, String id, float cx, float cy, float taille, int couleur) {
        // Only "sollevia:" ids are drawn by the switch; any other id leaves nom empty and falls to
        // the default branch.
        String nom = id.startsWith("sollevia:") ? id.substring(9) : "";
        float r = taille / 2f;
        // Cut-out colour: the panel colour with the icon's own alpha, so holes fade together with
        // the icon.
        int creux = Style.alpha(PANNEAU, (couleur >>> 24 & 0xff) / 255f);
        switch (nom) {
            case "lampe": {
                // Lamp body, switch knob, flared head and a faint cone of light to the right.
                float lx = cx - r * 0.1f;
                g.fill(Math.round(lx - r), Math.round(cy - r * 0.22f), Math.round(lx + r * 0.15f),
                        Math.round(cy + r * 0.22f), couleur);
                g.fill(Math.round(lx - r * 0.6f), Math.round(cy - r * 0.34f), Math.round(lx - r * 0.38f),
                        Math.round(cy - r * 0.22f), couleur);
                Dessin.poly(g, new float[]{lx + r * 0.1f, lx + r * 0.45f, lx + r * 0.45f, lx + r * 0.1f},
                        new float[]{cy - r * 0.22f, cy - r * 0.42f, cy + r * 0.42f, cy + r * 0.22f}, couleur, facteur);
                Dessin.poly(g, new float[]{lx + r * 0.5f, lx + r * 1.2f, lx + r * 1.2f, lx + r * 0.5f},
                        new float[]{cy - r * 0.36f, cy - r * 0.85f, cy + r * 0.85f, cy + r * 0.36f},
                        Style.alpha(couleur, 0.35f), facteur);
                break;
            }
            case "cle":
                // Key: ring at upper left, diagonal shaft and a short tooth.
                Dessin.anneau(g, cx - r * 0.45f, cy - r * 0.35f, r * 0.45f, r * 0.2f, couleur, facteur);
                Dessin.trait(g, cx - r * 0.15f, cy - r * 0.05f, cx + r * 0.8f, cy + r * 0.85f, r * 0.22f, couleur,
                        facteur);
                Dessin.trait(g, cx + r * 0.45f, cy + r * 0.5f, cx + r * 0.75f, cy + r * 0.25f, r * 0.18f, couleur,
                        facteur);
                break;
            case "croix":
                g.fill(Math.round(cx - r * 0.25f), Math.round(cy - r * 0.85f), Math.round(cx + r * 0.25f),
                        Math.round(cy + r * 0.85f), couleur);
                g.fill(Math.round(cx - r * 0.85f), Math.round(cy - r * 0.25f), Math.round(cx + r * 0.85f),
                        Math.round(cy + r * 0.25f), couleur);
                break;
            case "antenne":
                // Radio: body with a cut-out slot, slanted antenna and a knob on its tip.
                g.fill(Math.round(cx - r * 0.45f), Math.round(cy - r * 0.2f), Math.round(cx + r * 0.45f),
                        Math.round(cy + r * 0.95f), couleur);
                g.fill(Math.round(cx - r * 0.25f), Math.round(cy + r * 0.05f), Math.round(cx + r * 0.25f),
                        Math.round(cy + r * 0.35f), creux);
                Dessin.trait(g, cx + r * 0.25f, cy - r * 0.2f, cx + r * 0.55f, cy - r * 0.95f, r * 0.14f, couleur,
                        facteur);
                Dessin.disque(g, cx + r * 0.55f, cy - r * 0.95f, r * 0.14f, couleur, facteur);
                break;
            case "carnet":
                // Notebook: cover, four cut-out ruled lines of at least 1 px, and a cut-out spine
                // strip on the left.
                g.fill(Math.round(cx - r * 0.7f), Math.round(cy - r * 0.9f), Math.round(cx + r * 0.7f),
                        Math.round(cy + r * 0.9f), couleur);
                for (int i = 0; i < 4; i++) {
                    g.fill(Math.round(cx - r * 0.45f), Math.round(cy - r * 0.5f + i * r * 0.38f),
                            Math.round(cx + r * 0.45f),
                            Math.round(cy - r * 0.5f + i * r * 0.38f + Math.max(1f, r * 0.1f)), creux);
                }
                g.fill(Math.round(cx - r * 0.7f), Math.round(cy - r * 0.9f), Math.round(cx - r * 0.55f),
                        Math.round(cy + r * 0.9f), creux);
                break;
            case "oeil":
                // Eye: hexagon outline, cut-out iris and a filled pupil.
                Dessin.poly(g,
                        new float[]{cx - r, cx - r * 0.5f, cx + r * 0.5f, cx + r, cx + r * 0.5f, cx - r * 0.5f},
                        new float[]{cy, cy - r * 0.55f, cy - r * 0.55f, cy, cy + r * 0.55f, cy + r * 0.55f}, couleur,
                        facteur);
                Dessin.disque(g, cx, cy, r * 0.4f, creux, facteur);
                Dessin.disque(g, cx, cy, r * 0.18f, couleur, facteur);
                break;
            case "porte":
                // Door: leaf, a faint open edge on the right and a cut-out handle of at least 1.1
                // px radius.
                g.fill(Math.round(cx - r * 0.62f), Math.round(cy - r), Math.round(cx + r * 0.62f),
                        Math.round(cy + r), couleur);
                g.fill(Math.round(cx + r * 0.62f), Math.round(cy - r), Math.round(cx + r * 0.86f),
                        Math.round(cy + r), Style.alpha(couleur, 0.35f));
                Dessin.disque(g, cx + r * 0.3f, cy + r * 0.08f, Math.max(1.1f, r * 0.17f), creux, facteur);
                break;
            case "bande":
                // Cassette: body, two cut-out reels and a cut-out window below.
                g.fill(Math.round(cx - r), Math.round(cy - r * 0.62f), Math.round(cx + r),
                        Math.round(cy + r * 0.62f), couleur);
                Dessin.disque(g, cx - r * 0.45f, cy - r * 0.05f, r * 0.26f, creux, facteur);
                Dessin.disque(g, cx + r * 0.45f, cy - r * 0.05f, r * 0.26f, creux, facteur);
                g.fill(Math.round(cx - r * 0.5f), Math.round(cy + r * 0.35f), Math.round(cx + r * 0.5f),
                        Math.round(cy + r * 0.5f), creux);
                break;
            case "pas":
                Dessin.disque(g, cx - r * 0.35f, cy + r * 0.25f, r * 0.32f, couleur, facteur);
                Dessin.disque(g, cx - r * 0.35f, cy + r * 0.8f, r * 0.17f, couleur, facteur);
                Dessin.disque(g, cx + r * 0.35f, cy - r * 0.45f, r * 0.32f, couleur, facteur);
                Dessin.disque(g, cx + r * 0.35f, cy + r * 0.1f, r * 0.17f, couleur, facteur);
                break;
            case "groupe":
            case "seul":
                // "seul" draws one centred figure; "groupe" shifts it left and adds a second,
                // fainter figure on the right.
                Dessin.disque(g, cx + (nom.equals("seul") ? 0f : -r * 0.35f), cy - r * 0.45f, r * 0.32f, couleur,
                        facteur);
                g.fill(Math.round(cx + (nom.equals("seul") ? -r * 0.45f : -r * 0.8f)),
                        Math.round(cy - r * 0.05f), Math.round(cx + (nom.equals("seul") ? r * 0.45f : r * 0.1f)),
                        Math.round(cy + r * 0.9f), couleur);
                if (nom.equals("groupe")) {
                    Dessin.disque(g, cx + r * 0.45f, cy - r * 0.3f, r * 0.27f, Style.alpha(couleur, 0.75f), facteur);
                    g.fill(Math.round(cx + r * 0.2f), Math.round(cy + r * 0.08f), Math.round(cx + r * 0.85f),
                            Math.round(cy + r * 0.9f), Style.alpha(couleur, 0.75f));
                }
                break;
            case "cadenas":
                // Padlock: shackle ring over a body with a cut-out keyhole.
                Dessin.anneau(g, cx, cy - r * 0.3f, r * 0.45f, r * 0.16f, couleur, facteur);
                g.fill(Math.round(cx - r * 0.65f), Math.round(cy - r * 0.15f), Math.round(cx + r * 0.65f),
                        Math.round(cy + r * 0.85f), couleur);
                g.fill(Math.round(cx - r * 0.08f), Math.round(cy + r * 0.2f), Math.round(cx + r * 0.08f),
                        Math.round(cy + r * 0.55f), creux);
                break;
            default: {
                // Dessin.fond is static state set just before the call. Unknown "sollevia:" names are
                // tried in Dessin.icone, and only if that returns false does the id go to
                // Style.icone, centred on its reported width.
                Dessin.fond = PANNEAU;
                if (!nom.isEmpty() && Dessin.icone(g, f, nom, cx, cy, taille, couleur, facteur)) return;
                if (id.isEmpty()) return;
                int t = Math.round(taille);
                Style.icone(g, f, id, Math.round(cx - Style.largeurIcone(f, id, t) / 2f),
                        Math.round(cy - t / 2f), t, couleur);
                break;
            }
        }
    }

    /**
     * Cubic ease-out on a clamped input: 0.5 gives 1 − 0.125 = 0.875.
     */
    private static float doux(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }

    /** Apparition d'un element apres un retard : clignote puis se stabilise. */
    private float entree(long now, long retard) {
        // Before its delay an element returns 0, and callers then skip both drawing and the zone.
        // After it, the element flickers 0.6, 0.1, 0.8, 0.3 over 150 ms, then eases from 0.7 to 1
        // over 120 ms. Minimal mode eases 0→1 over 160 ms instead.
        long t = now - contenuDepuis - retard;
        if (t < 0) return 0f;
        if (minimal()) return doux(t / 160f);
        if (t < 40) return 0.6f;
        if (t < 80) return 0.1f;
        if (t < 120) return 0.8f;
        if (t < 150) return 0.3f;
        return doux((t - 150) / 120f) * 0.3f + 0.7f;
    }

    /** Langue des aides : devinee d'apres les textes du menu, sinon d'apres le client. */
    private boolean francais() {
        // Pools the menu's visible texts and pads them with spaces so the space-delimited word
        // patterns match at either end.
        var sb = new StringBuilder(menu.titre()).append(' ').append(menu.sousTitre());
        for (var b : menu.boutons()) sb.append(' ').append(b.libelle());
        for (var bloc : menu.blocs()) {
            sb.append(' ').append(bloc.texte());
            for (var c : bloc.cartes()) sb.append(' ').append(c.titre()).append(' ').append(c.sousTitre());
        }
        String s = " " + sb.toString().toLowerCase(Locale.ROOT) + " ";
        // The French check runs first, so text with both French and English markers counts as
        // French. (?s) lets the match cross newlines.
        if (s.matches("(?s).*([\u00e9\u00e8\u00ea\u00e0\u00f9\u00e7\u00e2\u00ee\u00f4\u0153]| le | la | les | de | du | des | tu | ton | ta | et | niveau | retour | continuer | annuler ).*")) {
            return true;
        }
        if (s.matches("(?s).*( the | you | your | level | back | continue | cancel ).*")) {
            return false;
        }
        // With no marker in either language, it falls back to the client language, or to French
        // when there is no client.
        return minecraft == null || minecraft.options.languageCode.startsWith("fr");
    }

    private boolean replay() {
        // Replay needs both a live game and bit 0x10 of the menu options.
        return vivant() && (menu.options() & ProtocoleEcrans.O_TABLEAU) != 0;
    }

    // --- rendu ---

    private float facteur = 1f;
    private int vw, vh, mx, my;

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int smx, int smy, float partial) {
        // Background fade-in over the first 260 ms after opening.
        float ouv = Math.min(1f, (System.currentTimeMillis() - ouvert) / 260f);
        boolean mini = minimal();
        // In game, the world is blurred unless in minimal or replay mode, under a veil of 0.4
        // (0.18 in replay, 0.9 in minimal). Outside a game, blur needs option bit 2 and the veil
        // is 0.9.
        if (vivant()) {
            // jeu en cours : monde flou derriere, voile leger
            if (!mini && !replay()) extractBlurredBackground(g);
            g.fill(0, 0, width, height, Style.alpha(0xFF110E06, (mini ? 0.9f : replay() ? 0.18f : 0.4f) * ouv));
        } else {
            if ((menu.options() & ProtocoleEcrans.O_FLOU) != 0 && !mini) extractBlurredBackground(g);
            g.fill(0, 0, width, height, Style.alpha(NOIR, 0.9f * ouv));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int smx, int smy, float partial) {
        // The scale, virtual size and virtual cursor are recomputed each frame, and the zones are
        // cleared so only what this frame draws can be clicked.
        facteur = Math.max(1f, Math.min((float) width / 640f, (float) height / 360f));
        vw = Math.round(width / facteur);
        vh = Math.round(height / facteur);
        mx = Math.round(smx / facteur);
        my = Math.round(smy / facteur);
        zones.clear();
        long now = System.currentTimeMillis();
        boolean mini = minimal();
        Font f = this.font;

        g.pose().pushMatrix();
        g.pose().scale(facteur, facteur);

        int pad = 14;
        // Content column is at most 760 virtual px wide, with 14 px margins, centred.
        int aw = Math.min(vw - pad * 2, 760);
        int ax = (vw - aw) / 2;

        // legere secousse de camera
        float camx = mini ? 0 : (bruit(now / 90L, 3) - 0.5f) * 0.5f;
        float camy = mini ? 0 : (bruit(now / 90L, 4) - 0.5f) * 0.4f;
        g.pose().pushMatrix();
        g.pose().translate(camx, camy);

        var accueil = bloc(ProtocoleEcrans.B_CARTES, ProtocoleEcrans.T_ACCUEIL);
        var niveaux = bloc(ProtocoleEcrans.B_CARTES, ProtocoleEcrans.T_SCENE);
        var salle = bloc(ProtocoleEcrans.B_CARTES, ProtocoleEcrans.T_PORTRAITS);
        var bilan = bloc(ProtocoleEcrans.B_CARTES, ProtocoleEcrans.T_BILAN);
        var pages = bloc(ProtocoleEcrans.B_REGLES, -1);

        // A home block takes the whole screen with no header. Otherwise the header is drawn, then
        // the first layout present in this priority order: levels, room, summary, pages, then the
        // confirmation text.
        if (accueil != null) {
            accueil(g, f, accueil, ax, aw, now);
        } else {
            int y = entete(g, f, ax, aw, now, bilan != null);
            if (niveaux != null) {
                niveaux(g, f, niveaux, bloc(ProtocoleEcrans.B_CARTES, ProtocoleEcrans.T_BADGES), ax, y, aw, now);
            } else if (salle != null) {
                salle(g, f, salle, bloc(ProtocoleEcrans.B_LISTE, -1), ax, y, aw, now);
            } else if (bilan != null) {
                bilan(g, f, bilan, bloc(ProtocoleEcrans.B_LISTE, -1), ax, y, aw, now);
            } else if (pages != null) {
                pages(g, f, pages, ax, y, aw, now);
            } else {
                confirmation(g, f, ax, y, aw, now);
            }
        }

        // cadre commun : retour, profil du joueur, rangee de pied
        retour(g, f, now);
        profil(g, f, now);
        pied(g, f, now);

        g.pose().popMatrix();

        // post-fx : balayage, grain anime, parasites, coupure VHS
        balayage(g, 0, 0, vw, vh, mini ? 0.05f : 0.07f);
        grain(g, 0, 0, vw, vh, mini ? 0.04f : 0.075f, now);
        if (!mini) parasites(g, now);
        coupure(g, f, now);

        g.pose().popMatrix();
    }

    /** Parasites ambiants : une bande de bruit, de temps en temps. */
    private void parasites(GuiGraphicsExtractor g, long now) {
        // periode tiree au sort toutes les 8 s
        long per = 6000 + Math.round(bruit(now / 8000L, 21) * 4000);
        // The period is re-rolled every 8 s to between 6000 and 10000 ms, and the band shows
        // during the first 131 ms of each period.
        if (Math.floorMod(now, per) > 130) return;
        // Position and height (4–14 px) are drawn from the current period index, so each burst
        // lands somewhere different.
        int y = Math.round(bruit(now / per, 22) * (vh - 20));
        int h = 4 + Math.round(bruit(now / per, 23) * 10);
        g.fill(0, y, vw, y + h, Style.alpha(0xFFFFFFFF, 0.05f));
        grain(g, 0, y, vw, h, 0.55f, now);
        g.fill(0, y + h, vw, y + h + 1, Style.alpha(0xFF000000, 0.35f));
    }

    /** Coupure VHS animee : noir, grain fort, bande qui traverse, retour lisible. */
    private void coupure(GuiGraphicsExtractor g, Font f, long now) {
        long dans = now - coupure;
        long dansOuvert = now - ouvert;
        // ouverture de l'ecran : fondu depuis le noir, ligne claire qui remonte
        if (dansOuvert < 260 && !minimal()) {
            float t = dansOuvert / 260f;
            g.fill(0, 0, vw, vh, Style.alpha(NOIR, 1f - t));
            grain(g, 0, 0, vw, vh, 0.5f * (1f - t), now);
            int yl = Math.round(vh * (1f - t));
            g.fill(0, yl, vw, yl + 3, Style.alpha(0xFFFFFFFF, 0.25f * (1f - t)));
        }
        // Nothing to draw when no cut has happened or once it is over; minimal mode only fades out
        // the black.
        if (coupure == 0 || dans > COUPURE_MS) return;
        if (minimal()) {
            float t = dans / (float) COUPURE_MS;
            g.fill(0, 0, vw, vh, Style.alpha(NOIR, 1f - t));
            return;
        }
        float t = dans / (float) COUPURE_MS;
        // image noire, grain fort au debut
        float noir = dans < 110 ? 0.92f : 0.92f * (1f - (t - 0.34f) / 0.66f);
        g.fill(0, 0, vw, vh, Style.alpha(NOIR, Math.max(0f, noir)));
        grain(g, 0, 0, vw, vh, dans < 110 ? 0.7f : 0.7f * (1f - t), now);
        // bande VHS qui traverse
        int y = Math.round(vh - t * (vh + 30));
        g.fill(0, y, vw, y + 12, Style.alpha(0xFF000000, 0.6f));
        g.fill(0, y + 12, vw, y + 14, Style.alpha(0xFFFFFFFF, 0.18f));
        // marqueur d'avance rapide en haut a droite
        if (dans < 110) {
            vhs(g, f, "\u25B6\u25B6", vw - 40, 14, Style.alpha(TEXTE, 0.8f), 1.4f);
        }
    }

    /** En-tete : titre, sous-titre en pastille VHS, pastille REPLAY. */
    private int entete(GuiGraphicsExtractor g, Font f, int x, int w, long now, boolean replayEcole) {
        // Starts at y 40 when a back button sits above, otherwise at 14.
        int y = boutonRetour() != null ? 40 : 14;
        // Title scale is capped at 2.9 (2.6 on the summary) and shrunk so the title fits in 62% of
        // the width. Example: w 600 and a base width of 100 allow 3.72, which is capped to 2.9.
        float s = Math.min(replayEcole ? 2.6f : 2.9f,
                (w * 0.62f) / Math.max(1f, largeurTitre(f, menu.titre(), 1f)));
        float ent = entree(now, 0);
        titreH(g, f, menu.titre(), x + 2, y, s, JAUNE_PALE, ent, now, 1f);
        // Sub-line placed under the title, whose height is taken as 11.5 px per unit of scale.
        int py = Math.round(y + 11.5f * s) + 4;
        int sx = x + 3;
        if (!menu.sousTitre().isEmpty()) {
            sx += pastilleVhs(g, f, menu.sousTitre(), sx, py, 0xD0100D07, TEXTE, ent) + 6;
        }
        if (replayEcole && replay()) {
            boolean clign = (now / 600) % 2 == 0;
            // Leading spaces leave room for the blinking dot, which is on for 600 ms out of each
            // 1200 ms, and always on in minimal mode.
            int grande = pastilleVhs(g, f, "   REPLAY", sx, py, 0xE0701812, TEXTE, ent);
            if (clign || minimal()) {
                Dessin.disque(g, sx + 8, py + 6.5f, 2.6f, Style.alpha(ROUGE_VIF, ent), facteur);
            }
            sx += grande;
        }
        // Returns the y where the chosen layout begins.
        return py + 22;
    }

    // --- blocs de layout ---

    /* ACCUEIL : carte vedette + 2 tuiles + rangee basse (taille 6). */
    private void accueil(GuiGraphicsExtractor g, Font f, ProtocoleEcrans.Bloc bloc,
                         int x, int w, long now) {
        var cartes = bloc.cartes();
        // Home layout. It has its own title at scale 3.4, with the block text beside it only if it
        // fits within 56% of the width.
        int y = 12;
        float hEcr = 3.4f;
        float ent0 = entree(now, 0);
        if (!bloc.titre().isEmpty()) {
            float tw = titreH(g, f, bloc.titre(), x + 2, y, hEcr, JAUNE_PALE, ent0, now, 1f);
            // sous-titre en VHS a droite du titre, s'il tient
            if (!bloc.texte().isEmpty() && x + 18 + tw + largeurVhs(f, bloc.texte()) * 1.25f < x + w * 0.56f) {
                vhs(g, f, bloc.texte(), x + 8 + tw + 10, y + 11.5f * hEcr - 12,
                        Style.alpha(JAUNE, 0.9f * ent0), 1.25f);
            }
            y += Math.round(11.5f * hEcr) + 12;
        }
        int n = cartes.size();
        if (n == 0) return;
        // vedette en 16:9, deux tuiles empilees a droite ; on reduit la hauteur
        // jusqu'a ce que l'ensemble tienne en largeur
        int hb = vh - 36;
        int gap = 9, bas = 46;
        int hGrande = hb - y - (n > 3 ? bas + gap : 0);
        int wGrande = Math.round(16f / 9f * hGrande);
        int hPetite = (hGrande - gap) / 2;
        int wPetite = Math.round(16f / 9f * hPetite);
        // Height shrinks one pixel at a time until everything fits the width, but never below 80.
        while (wGrande + gap + wPetite > w && hGrande > 80) {
            hGrande--;
            wGrande = Math.round(16f / 9f * hGrande);
            hPetite = (hGrande - gap) / 2;
            wPetite = Math.round(16f / 9f * hPetite);
        }
        int larg = n > 1 ? wGrande + gap + wPetite : wGrande;
        int hx0 = x + (w - larg) / 2;

        // disposition : [vedette, tuile1, tuile2] + entrees de la rangee basse
        List<int[]> placements = new ArrayList<>();
        placements.add(new int[]{hx0, y, wGrande, hGrande, 0});
        if (n > 1) placements.add(new int[]{hx0 + wGrande + gap, y, wPetite, hPetite, 1});
        // The third tile takes the remaining height so the two side tiles end exactly level with
        // the feature tile.
        if (n > 2) placements.add(new int[]{hx0 + wGrande + gap, y + hPetite + gap, wPetite, hGrande - hPetite - gap, 2});
        if (n > 3) {
            // The bottom row shares the full group width among the remaining cards. Example: 549
            // px and 2 entries give (549 − 9)/2 = 270 each.
            int eg = (larg - gap * (n - 4)) / (n - 3);
            for (int i = 0; i < n - 3; i++) placements.add(new int[]{hx0 + i * (eg + gap), y + hGrande + gap, eg, bas, 3 + i});
        }
        // Each entry holds x, y, w, h and the card index; its position in the list sets both the
        // entrance delay and the style, tile for the first three and entry for the rest.
        for (int i = 0; i < placements.size(); i++) {
            int[] p = placements.get(i);
            var c = cartes.get(p[4]);
            // entrees decalees entre elements
            float ent = entree(now, 90 + i * 85L);
            if (ent <= 0f) continue;    // element pas encore apparu : pas de zone cliquable
            String id = "carte:" + bloc.id() + ":" + c.id();
            // States 2 and 3 are drawn darkened, with a muted title.
            boolean rouge = c.etat() == ProtocoleEcrans.E_GRISEE || c.etat() == ProtocoleEcrans.E_VERROUILLEE;
            // The zone is added before drawing so that focusSur, called while drawing, can already
            // find it.
            zone(p[0], p[1], p[2], p[3], id, () -> clic(c.id(), ""));
            float anim = anim(id, survol(p[0], p[1], p[2], p[3], id));
            float neon = allumage(id, now);
            if (i < 3) {
                tuile(g, f, c, p[0], p[1], p[2], p[3], anim, neon, ent, now, i == 0, rouge);
            } else {
                tuileEntree(g, f, c, p[0], p[1], p[2], p[3], anim, neon, ent, now, rouge);
            }
        }
    }

    private void tuile(GuiGraphicsExtractor g, Font f, ProtocoleEcrans.Carte c,
                       int x, int y, int w, int h, float anim, float neon,
                       float ent, long now, boolean vedette, boolean rouge) {
        // Pressing reduces the hover zoom on image tiles.
        float app = appui(c.id());
        // ombre portee dure
        g.fill(x + 3, y + 4, x + w + 3, y + h + 4, Style.alpha(0xFF000000, 0.5f * ent));
        // illustration
        if (c.icone().startsWith("img:")) {
            // parallaxe lent, zoom porte par le survol
            float par = minimal() ? 0 : (float) Math.sin(now / 5200.0) * 0.5f;
            image(g, c.icone().substring(4), x, y, w, h, anim - app * 0.5f, par);
        } else {
            g.fill(x, y, x + w, y + h, Style.alpha(PANNEAU2, ent));
            if (!c.icone().isEmpty()) {
                icone(g, f, c.icone(), x + w / 2f, y + h * 0.42f, h * 0.38f, Style.alpha(JAUNE, ent));
            }
        }
        // voile sombre qui s'efface au survol
        g.fill(x, y, x + w, y + h, Style.alpha(0xFF2A2207, (0.22f - anim * 0.12f) * ent));
        balayage(g, x, y, w, h, 0.10f * ent);
        grain(g, x, y, w, h, 0.10f * ent, now);
        if (rouge) g.fill(x, y, x + w, y + h, Style.alpha(NOIR, 0.55f * ent));
        // Black overlay that lifts as the entrance completes.
        if (ent < 1f) g.fill(x, y, x + w, y + h, Style.alpha(NOIR, 1f - ent));

        // bandeau sombre semi transparent + titre
        float h1 = Math.min(vedette ? 3f : 1.85f, (w - 26f) / Math.max(1f, largeurTitre(f, c.titre(), 1f)));
        // Banner height is the title height plus 12 px, or 26 px when a subtitle line is needed.
        int banH = Math.round(11.5f * h1) + (c.sousTitre().isEmpty() ? 12 : 26);
        g.fill(x, y + h - banH, x + w, y + h, Style.alpha(0xFF0B0904, 0.72f * ent));
        g.fill(x, y + h - banH, x + w, y + h - banH + 1, Style.alpha(JAUNE, 0.35f * ent));
        titreH(g, f, c.titre(), x + 11, y + h - banH + 5, h1, rouge ? ATTENUE : JAUNE_PALE, ent, now,
                0.6f + 0.4f * anim);
        if (!c.sousTitre().isEmpty()) {
            float hs = vedette ? 1.1f : 0.95f;
            texteSimple(g, f, Police.ajuster(f, c.sousTitre(), Math.round((w - 24) / hs)),
                    x + 12, y + h - 14, Style.alpha(TEXTE, ent), hs);
        }
        // pastille REC sur la vedette, pastille coloree sur les autres
        if (vedette) {
            // REC dot blinks in 700 ms steps, steady in minimal mode; the pastille text replaces
            // "REC" when present.
            boolean clign = (now / 700) % 2 == 0 || minimal();
            if (clign) Dessin.disque(g, x + 12, y + 12.5f, 3f, Style.alpha(ROUGE_VIF, ent), facteur);
            String rec = c.pastille().isEmpty() ? "REC" : c.pastille();
            vhs(g, f, rec, x + 19, y + 7, Style.alpha(TEXTE, ent), 1.3f);
        } else if (!c.pastille().isEmpty()) {
            // A custom badge colour keeps its RGB with a fixed high alpha, and 0 selects the
            // default dark badge.
            int coulPastille = c.couleurPastille() == 0 ? 0xE0100D07 : 0xE0000000 | c.couleurPastille() & 0xFFFFFF;
            pastilleVhs(g, f, c.pastille(), x + 7, y + 7, coulPastille, TEXTE, ent);
        }
        // bordure neon qui s'allume au survol
        neon(g, x, y, w, h, anim * neon * ent, NEON);
        if (focusSur("carte:accueil:" + c.id())) cadre(g, x - 4, y - 4, w + 8, h + 8, Style.alpha(JAUNE, 0.6f));
    }

    private void tuileEntree(GuiGraphicsExtractor g, Font f, ProtocoleEcrans.Carte c,
                             int x, int y, int w, int h, float anim, float neon,
                             float ent, long now, boolean rouge) {
        // Accent colour comes from the card, MOQUETTE when it is 0.
        int col = c.couleurPastille() == 0 ? MOQUETTE : Style.opaque(c.couleurPastille());
        // glisse a droite au survol, recule a l'appui
        int dx = Math.round(anim * 3f - appui(c.id()) * 2f);
        x += dx;
        panneau(g, x, y, w, h, ent);
        // halo de la couleur de la carte au survol
        if (anim > 0.01f) {
            g.fill(x, y, x + w, y + h, Style.alpha(Style.melange(PANNEAU2, col, 0.25f), 0.7f * anim * ent));
        }
        // barre de couleur + icone encadree
        g.fill(x, y, x + 3, y + h, Style.alpha(col, ent));
        // Icon box is up to 28 px, leaving at least 7 px above and below.
        int isz = Math.min(h - 14, 28);
        int ix = x + 11, iy = y + (h - isz) / 2;
        g.fill(ix, iy, ix + isz, iy + isz, Style.alpha(Style.assombrir(col, 0.55f), ent));
        cadre(g, ix, iy, isz, isz, Style.alpha(col, 0.6f * ent));
        icone(g, f, c.icone(), ix + isz / 2f, iy + isz / 2f, isz * 0.62f, Style.alpha(rouge ? ATTENUE : JAUNE_PALE, ent));
        int tx = ix + isz + 9;
        float h1 = Math.min(1.45f, (w - (tx - x) - 14f) / Math.max(1f, largeurTitre(f, c.titre(), 1f)));
        boolean deux = !c.sousTitre().isEmpty();
        // With a subtitle, the title sits just above the middle; otherwise it is centred
        // vertically.
        float ty = deux ? y + h / 2f - 11.5f * h1 + 1 : y + (h - 11.5f * h1) / 2f;
        titreH(g, f, c.titre(), tx, ty, h1, rouge ? ATTENUE : JAUNE_PALE, ent, now, 0.4f * anim);
        if (deux) {
            texteSimple(g, f, Police.ajuster(f, c.sousTitre(), w - (tx - x) - 10),
                    tx, y + h / 2f + 4, Style.alpha(ATTENUE, ent), 1f);
        }
        if (!c.pastille().isEmpty()) {
            int pw = largeurVhs(f, c.pastille()) + 10;
            g.fill(x + w - pw - 5, y + 5, x + w - 5, y + 16, Style.alpha(JAUNE, ent));
            vhs(g, f, c.pastille(), x + w - pw, y + 6.5f, Style.alpha(NOIR, ent), 1f);
        }
        neon(g, x, y, w, h, anim * neon * ent, NEON);
    }

    /** NIVEAUX : rangee de niveaux + rangee d'interrupteurs (taille 3/4). */
    private void niveaux(GuiGraphicsExtractor g, Font f, ProtocoleEcrans.Bloc bloc,
                         ProtocoleEcrans.Bloc interr, int x, int y, int w, long now) {
        // Switches sit right-aligned at the top, 12 px lower when the back button is present.
        if (interr != null) interrupteurs(g, f, interr, x + w, 18 + (boutonRetour() != null ? 12 : 0), now);
        var salles = bloc.cartes();
        int n = salles.size();
        if (n == 0) return;
        int gap = 11;
        // Level cards share the width equally, with height at most 1.5 × width and within the
        // space left, and width at most height/1.32. Example: w 612, 4 cards, 180 px available
        // give eg 144, h 180 and cw 136, centred with 17 px on each side.
        int dispo = vh - 80 - y;
        int eg = (w - gap * (n - 1)) / n;
        int h = Math.min(dispo, Math.round(eg * 1.5f));
        int cw = Math.min(eg, Math.round(h / 1.32f));      // autant que la hauteur le permet
        int startX = x + (w - (n * cw + gap * (n - 1))) / 2;
        int survI = -1;
        for (int i = 0; i < n; i++) {
            var salle = salles.get(i);
            int cx = startX + i * (cw + gap);
            float ent = entree(now, 80 + i * 110L);
            if (ent <= 0f) continue;
            String id = "carte:" + bloc.id() + ":" + salle.id();
            // State 1 is current, 2 locked, 3 greyed and 4 done.
            boolean verrou = salle.etat() == ProtocoleEcrans.E_VERROUILLEE;
            boolean grise = salle.etat() == ProtocoleEcrans.E_GRISEE;
            zone(cx, y, cw, h, id, () -> clic(salle.id(), ""));
            boolean survol = survol(cx, y, cw, h, id);
            if (survol) survI = i;
            // Locked cards keep their zone and stay clickable but never animate on hover.
            float anim = anim(id, survol && !verrou);
            float neon = allumage(id, now);
            float app = appui(salle.id());
            boolean courant = salle.etat() == ProtocoleEcrans.E_CHOISIE;
            // Card lifts up to 4 px with hover and sinks 2 px when pressed; the zone stays at y.
            int cyDecale = y - Math.round(anim * 4f) + Math.round(app * 2f);
            g.fill(cx + 3, cyDecale + 5, cx + cw + 3, cyDecale + h + 5, Style.alpha(0xFF000000, 0.5f * ent));
            // fond : illustration du niveau, ou fond sombre si verrouille
            if (!verrou && salle.icone().startsWith("img:")) {
                image(g, salle.icone().substring(4), cx, cyDecale, cw, h, anim, 0f);
            } else {
                g.fill(cx, cyDecale, cx + cw, cyDecale + h, Style.alpha(0xFF090806, ent));
            }
            g.fill(cx, cyDecale, cx + cw, cyDecale + h, Style.alpha(0xFF2A2207, (verrou ? 0.0f : 0.25f - anim * 0.15f) * ent));
            balayage(g, cx, cyDecale, cw, h, 0.12f * ent);
            grain(g, cx, cyDecale, cw, h, (verrou ? 0.32f : 0.10f) * ent, now);
            if (grise) g.fill(cx, cyDecale, cx + cw, cyDecale + h, Style.alpha(NOIR, 0.5f * ent));
            // niveau verrouille : "?" + cadenas
            if (verrou) {
                titreHCentre(g, f, "?", cx + cw / 2f, cyDecale + h * 0.32f, 4f, Style.alpha(ATTENUE, 0.8f), ent, now, 1f);
                icone(g, f, "sollevia:cadenas", cx + cw / 2f, cyDecale + h * 0.66f, 14f, Style.alpha(ATTENUE, 0.8f * ent));
            }
            if (ent < 1f) g.fill(cx, cyDecale, cx + cw, cyDecale + h, Style.alpha(NOIR, 1f - ent));

            // bande basse semi transparente : pastille en VHS, titre, texte de barre
            float nh = Math.min(1.75f, (cw - 16f) / Math.max(1f, largeurTitre(f, salle.titre(), 1f)));
            int banH = Math.round(11.5f * nh) + 34;
            g.fill(cx, cyDecale + h - banH, cx + cw, cyDecale + h, Style.alpha(0xFF0B0904, 0.8f * ent));
            g.fill(cx, cyDecale + h - banH, cx + cw, cyDecale + h - banH + 1,
                    Style.alpha(courant ? NEON : JAUNE, (courant ? 0.8f : 0.35f) * ent));
            vhs(g, f, salle.pastille(), cx + 8, cyDecale + h - banH + 4, Style.alpha(JAUNE, ent), 1.05f);
            titreH(g, f, salle.titre(), cx + 8, cyDecale + h - banH + 18, nh,
                    verrou ? ATTENUE : JAUNE_PALE, ent, now, 0.5f + 0.5f * anim);
            // Locked cards with no bar text get a default label.
            String texteBarre = salle.texteBarre().isEmpty() && verrou ? "Pas encore atteint" : salle.texteBarre();
            if (!texteBarre.isEmpty()) {
                texteSimple(g, f, Police.ajuster(f, texteBarre, cw - 14), cx + 8, cyDecale + h - 11,
                        Style.alpha(courant ? VERT_NEON : ATTENUE, ent), 0.85f);
            }
            // coche : niveau fait (etat 4) ou en cours
            if (salle.etat() == ProtocoleEcrans.E_REUSSIE || courant) {
                int bx = cx + cw - 13, by = cyDecale + 13;
                g.fill(bx - 8, by - 8, bx + 8, by + 8, Style.alpha(courant ? NEON : 0xFF2E5A3A, 0.92f * ent));
                Dessin.trait(g, bx - 4, by, bx - 1, by + 3, 2f, Style.alpha(courant ? NOIR : VERT_NEON, ent), facteur);
                Dessin.trait(g, bx - 1, by + 3, bx + 4, by - 3, 2f, Style.alpha(courant ? NOIR : VERT_NEON, ent), facteur);
            }
            // The current level keeps a flickering outline at 0.75 even when not hovered, seeded
            // per index so cards flicker apart.
            neon(g, cx, cyDecale, cw, h, Math.max(anim * neon, courant ? 0.75f * flanche(now, i * 31) : 0f) * ent, NEON);
        }
        // texte du niveau survole (ou du niveau en cours) en dessous
        int idx = survI >= 0 ? survI : -1;
        // With nothing hovered, the description comes from the last card in state 1.
        if (idx < 0) for (int i = 0; i < n; i++) if (salles.get(i).etat() == ProtocoleEcrans.E_CHOISIE) idx = i;
        if (idx >= 0 && !salles.get(idx).sousTitre().isEmpty()) {
            // Up to two lines at scale 1.15, wrapped at (w − 60)/1.15 and centred one by one.
            var lignes = Police.couper(f, salles.get(idx).sousTitre(), Math.round((w - 60) / 1.15f));
            int yy = y + h + 9;
            for (int i = 0; i < Math.min(2, lignes.size()); i++) {
                int lw = Math.round(f.width(lignes.get(i)) * 1.15f);
                int lx = x + (w - lw) / 2;
                g.fill(lx - 6, yy - 2, lx + lw + 6, yy + 11, Style.alpha(0xFF0B0904, 0.7f));
                g.pose().pushMatrix();
                g.pose().translate(lx, yy);
                g.pose().scale(1.15f);
                g.text(f, lignes.get(i), 0, 0, TEXTE, false);
                g.pose().popMatrix();
                yy += 13;
            }
        }
    }

    /** Rangee d'interrupteurs, alignee a droite. */
    private void interrupteurs(GuiGraphicsExtractor g, Font f, ProtocoleEcrans.Bloc bloc,
                               int droite, int y, long now) {
        int x = droite;
        var list = bloc.cartes();
        // Built right to left from droite, so the list order still reads left to right; each
        // switch is 7 px from the next.
        for (int i = list.size() - 1; i >= 0; i--) {
            var lev = list.get(i);
            float sc = 1.25f;
            boolean verrou = lev.etat() == ProtocoleEcrans.E_VERROUILLEE;
            boolean actif = lev.etat() == ProtocoleEcrans.E_CHOISIE;
            // Width is the title at scale 1.25 plus 22 px of padding, or 34 px for a locked switch
            // to make room for the padlock.
            int w = Math.round(largeurTitre(f, lev.titre(), sc)) + (verrou ? 34 : 22);
            int h = 20;
            x -= w;
            String id = "carte:" + bloc.id() + ":" + lev.id();
            float ent = entree(now, 60 + i * 70L);
            zone(x, y, w, h, id, () -> clic(lev.id(), ""));
            boolean survol = survol(x, y, w, h, id);
            float anim = anim(id, survol && !verrou);
            int col = lev.couleurPastille() == 0 ? NEON : Style.opaque(lev.couleurPastille());
            g.fill(x, y, x + w, y + h, Style.alpha(actif ? Style.assombrir(col, 0.15f) : PANNEAU, (actif ? 0.95f : 0.85f) * ent));
            if (!actif && anim > 0.01f) g.fill(x, y, x + w, y + h, Style.alpha(PANNEAU2, anim * ent));
            cadre(g, x, y, w, h, Style.alpha(actif ? col : JAUNE, (actif ? 0.9f : 0.3f + 0.4f * anim) * ent));
            // On an active switch, the text colour is chosen from Style.texteSur's result for the
            // fill colour: TEXTE when it returns that light value, NOIR otherwise.
            int tc = actif ? (Style.texteSur(col) == 0xFFFBFBF9 ? TEXTE : NOIR) : verrou ? ATTENUE : TEXTE;
            float tx = x + 11;
            if (verrou) {
                icone(g, f, "sollevia:cadenas", x + 11, y + h / 2f, 9f, Style.alpha(ATTENUE, ent));
                tx += 12;
            }
            Police.texte(g, f, lev.titre().toUpperCase(Locale.ROOT), tx, y + 5.5f,
                    Style.alpha(tc, ent), 1.15f, false, false);
            if (actif) neon(g, x, y, w, h, 0.6f * flanche(now, 77 + i) * ent, col);
            // bulle au survol : le sous-titre s'affiche sous l'interrupteur
            if (survol && !lev.sousTitre().isEmpty()) {
                String txt = lev.sousTitre();
                int tw = largeurTexte(f, txt) + 12;
                // Tooltip is right-aligned with its switch but kept at least 6 px inside the
                // screen.
                int ttx = Math.max(6, Math.min(vw - tw - 6, x + w - tw));
                g.fill(ttx, y + h + 4, ttx + tw, y + h + 17, Style.alpha(0xFF0B0904, 0.9f));
                texteSimple(g, f, txt, ttx + 6, y + h + 7, TEXTE, 1f);
            }
            x -= 7;
        }
    }

    /** SALLE : grille de tuiles avec vignette, liste laterale (taille 5). */
    private void salle(GuiGraphicsExtractor g, Font f, ProtocoleEcrans.Bloc bloc,
                       ProtocoleEcrans.Bloc dossiers, int x, int y, int w, long now) {
        // Room layout. The grid takes 58% of the width when a side list exists, using two columns
        // unless there is at most one tile. Example: 5 tiles give 2 columns and 3 rows.
        int grilleW = dossiers == null ? w : Math.round(w * 0.58f);
        var tuiles = bloc.cartes();
        int n = tuiles.size();
        int cols = n <= 1 ? 1 : 2;
        int rows = (n + cols - 1) / cols;
        int gap = 9;
        int hb = vh - 44;
        int cw = (grilleW - gap * (cols - 1)) / cols;
        // Tile height is at most 74, else the space above hb split among rows. Example: y 100 and
        // hb 316 with 3 rows give (316 − 100 − 18)/3 = 66.
        int ch = Math.min(74, (hb - y - gap * (rows - 1)) / Math.max(1, rows));
        for (int i = 0; i < n; i++) {
            var t = tuiles.get(i);
            int cx = x + (i % cols) * (cw + gap);
            int cy = y + (i / cols) * (ch + gap);
            // entrees decalees, tuile par tuile
            float ent = entree(now, 80 + i * 90L);
            if (ent <= 0f) continue;
            String id = "carte:" + bloc.id() + ":" + t.id();
            // In this layout state 3 marks a locked tile, which is muted and gets no hover.
            boolean verrou = t.etat() == ProtocoleEcrans.E_GRISEE;
            boolean courant = t.etat() == ProtocoleEcrans.E_CHOISIE;
            zone(cx, cy, cw, ch, id, () -> clic(t.id(), ""));
            boolean survol = survol(cx, cy, cw, ch, id);
            float anim = anim(id, survol && !verrou);
            float neon = allumage(id, now);
            int acc = t.couleurPastille() == 0 ? JAUNE : Style.opaque(t.couleurPastille());
            panneau(g, cx, cy, cw, ch, ent);
            if (courant) g.fill(cx, cy, cx + cw, cy + ch, Style.alpha(Style.melange(PANNEAU2, acc, 0.22f), 0.9f * ent));
            else if (anim > 0.01f) g.fill(cx, cy, cx + cw, cy + ch, Style.alpha(PANNEAU2, anim * ent));
            g.fill(cx, cy, cx + 3, cy + ch, Style.alpha(acc, (verrou ? 0.4f : 1f) * ent));
            // VIGNETTE : boite d'icone encadree, pas de photo
            int vsz = Math.min(ch - 18, 34);
            int vx = cx + 12, vy = cy + 10;
            g.fill(vx, vy, vx + vsz, vy + vsz, Style.alpha(Style.assombrir(acc, 0.6f), ent));
            cadre(g, vx, vy, vsz, vsz, Style.alpha(acc, 0.7f * ent));
            icone(g, f, t.icone(), vx + vsz / 2f, vy + vsz / 2f, vsz * 0.6f, Style.alpha(verrou ? ATTENUE : acc, ent));
            // texte : titre puis deux lignes de sous-titre au plus
            int tx = vx + vsz + 10;
            // Title scale leaves 70 px on the right for the badge.
            float th = Math.min(1.6f, (cw - (tx - cx) - 70f) / Math.max(1f, largeurTitre(f, t.titre(), 1f)));
            titreH(g, f, t.titre(), tx, cy + 8, th, verrou ? ATTENUE : JAUNE_PALE, ent, now,
                    0.3f + 0.5f * anim);
            var lignes = Police.couper(f, t.sousTitre(), cw - (tx - cx) - 10);
            int ly = Math.round(cy + 12 + 11.5f * th);
            for (int i2 = 0; i2 < Math.min(2, lignes.size()); i2++) {
                g.text(f, lignes.get(i2), tx, ly, Style.alpha(verrou ? Style.assombrir(ATTENUE, 0.3f) : ATTENUE, ent), false);
                ly += 10;
            }
            if (!t.pastille().isEmpty()) {
                int pw = largeurVhs(f, t.pastille()) + 12;
                g.fill(cx + cw - pw - 6, cy + 6, cx + cw - 6, cy + 19, Style.alpha(courant ? acc : 0xFF3A3424, ent));
                vhs(g, f, t.pastille(), cx + cw - pw, cy + 8.5f,
                        Style.alpha(courant ? NOIR : TEXTE, ent), 1.05f);
            }
            neon(g, cx, cy, cw, ch, Math.max(anim * neon, courant ? 0.7f : 0f) * ent, courant ? acc : NEON);
        }
        if (dossiers != null) liste(g, f, dossiers, x + grilleW + 14, y, w - grilleW - 14, now);
        // decompte en bas de la colonne droite, conseil en bas de la grille
        var decompte = texteBloc("decompte");
        if (decompte != null && !decompte.texte().isEmpty()) {
            int hx = x + grilleW + 14, hy = hb - 58;
            // "label|digits" splits at the first '|'. Text without one is shown whole as the
            // digits, under a default label.
            String[] pd = decompte.texte().split("\\|", 2);
            vhs(g, f, pd.length > 1 ? pd[0] : "DESCENTE DANS", hx, hy,
                    Style.alpha(JAUNE, 0.9f), 1.3f);
            String chiffres = pd.length > 1 ? pd[1] : pd[0];
            boolean clign = !minimal() && (now / 500) % 2 == 0;  // les chiffres clignotent en rouge
            vhs(g, f, chiffres, hx + 1, hy + 15, Style.alpha(0xFF000000, 0.7f), 4.2f);
            // Large digits at 4.2 with a 1 px shadow; outside minimal mode they alternate red
            // every 500 ms.
            vhs(g, f, chiffres, hx, hy + 14, clign ? ROUGE_VIF : JAUNE_PALE, 4.2f);
        }
        var info = texteBloc("info");
        if (info != null && !info.texte().isEmpty()) {
            var lignes = Police.couper(f, info.texte(), grilleW - 16);
            // The info lines are stacked upward so the last one ends at the bottom bound hb.
            int iy = hb - lignes.size() * 10 - 2;
            for (var l : lignes) {
                g.fill(x, iy - 2, x + f.width(l) + 12, iy + 9, Style.alpha(0xFF0B0904, 0.7f));
                g.text(f, l, x + 6, iy, TEXTE, false);
                iy += 11;
            }
        }
    }

    /** LISTE : tableau leger, en-tete en VHS. */
    private int liste(GuiGraphicsExtractor g, Font f, ProtocoleEcrans.Bloc bloc,
                      int x, int y, int w, long now) {
        if (!bloc.titre().isEmpty()) {
            titreH(g, f, bloc.titre(), x, y, 1.5f, JAUNE_PALE, entree(now, 40), now, 0.3f);
            y += 22;
        }
        // colonnes : la premiere large, les autres alignees a droite sous leur
        // en-tete pour que chiffre et etiquette se lisent ensemble
        var entetes = bloc.entetes();
        // Column count is the larger of the header count and the longest row, so unheaded cells
        // still get a column.
        int nCols = Math.max(entetes.size(),
                bloc.lignes().stream().mapToInt(l -> l.cellules().size()).max().orElse(0));
        int[] colX = new int[Math.max(1, nCols)];
        // The first column takes everything when alone, 60% with two columns, 42% with more; the
        // rest share equal widths and colX holds each right edge. Example: w 200 and 3 columns
        // give col0 79, colW 54, and right edges at x+139 and x+193.
        int col0 = nCols <= 1 ? w - 12 : Math.round((w - 12) * (nCols == 2 ? 0.60f : 0.42f));
        int colW = nCols > 1 ? (w - 12 - col0) / (nCols - 1) : 0;
        for (int i = 1; i < nCols; i++) colX[i] = x + 6 + col0 + colW * i;
        if (!entetes.isEmpty()) {
            for (int i = 0; i < entetes.size(); i++) {
                String et = entetes.get(i).toUpperCase(Locale.ROOT);
                if (i == 0) vhs(g, f, et, x + 8, y, ATTENUE, 1f);
                else vhs(g, f, et, colX[i] - largeurVhs(f, et), y, ATTENUE, 1f);
            }
            // Headers add an 11 px line and a yellow rule above the first row.
            y += 11;
            g.fill(x, y - 2, x + w, y - 1, Style.alpha(JAUNE, 0.35f));
        }
        for (int i = 0; i < bloc.lignes().size(); i++) {
            var l = bloc.lignes().get(i);
            float ent = entree(now, 120 + i * 90L);
            if (ent <= 0f) continue;
            boolean accent = l.style() == 1;    // ligne mise en avant
            // Rows are 20 px apart, with a 17 px fill so a 3 px gap remains.
            int h = 20;
            g.fill(x, y, x + w, y + h - 3, Style.alpha(accent ? Style.assombrir(JAUNE, 0.12f) : 0xFF100D07, (accent ? 0.9f : 0.72f) * ent));
            if (accent) cadre(g, x - 1, y - 1, w + 2, h - 1, Style.alpha(NEON, 0.7f * ent));
            int tc = accent ? NOIR : TEXTE;
            for (int c = 0; c < l.cellules().size(); c++) {
                String cell = l.cellules().get(c);
                int cc = tc;
                // etats des joueurs en couleur, sauf sur la ligne mise en avant
                String mc = cell.toUpperCase(Locale.ROOT);
                // Player state words are coloured by exact or prefix match on the upper-cased
                // cell.
                if (!accent && (mc.equals("PR\u00caT") || mc.equals("READY") || mc.startsWith("DEBOUT"))) cc = VERT_NEON;
                if (!accent && (mc.startsWith("\u00C0 TERRE") || mc.startsWith("PERDU") || mc.startsWith("DOWN"))) cc = ROUGE_VIF;
                if (c == 0) {
                    // premiere colonne : zone large, texte un peu plus grand
                    Police.texte(g, f, Police.ajuster(f, cell, col0 - 8), x + 8, y + 4.5f,
                            Style.alpha(cc, ent), 1.05f, false, false);
                } else {
                    // chiffres et etiquettes alignes a droite sous leurs en-tetes
                    float ww = largeurTexte(f, cell) * 1f;
                    texteSimple(g, f, cell, colX[c] - ww, y + 5, Style.alpha(cc, ent), 1f);
                }
            }
            y += h;
        }
        // Returns the y below the last drawn row.
        return y;
    }

    private static String format(int valeur, String texteBarre) {
        if ("temps".equals(texteBarre)) {
            // "temps" values are seconds shown as m:ss, for example 125 gives "2:05".
            return String.format(Locale.ROOT, "%d:%02d", valeur / 60, valeur % 60);
        }
        // Otherwise the bar text is a unit suffix, and an empty or null one gives the bare number.
        return texteBarre == null || texteBarre.isEmpty() ? String.valueOf(valeur) : valeur + " " + texteBarre;
    }

    /**
     * Bilan : stats avec un max = compteurs qui montent jusqu'a leur valeur ;
     * autres stats = bandes avec vignette, pastille, titre et valeur en rouge.
     */
    private void bilan(GuiGraphicsExtractor g, Font f, ProtocoleEcrans.Bloc bloc,
                       ProtocoleEcrans.Bloc classement, int x, int y, int w, long now) {
        // classement a droite s'il est fourni
        int gridW = classement == null ? w : Math.round(w * 0.50f);
        int yTop = y;
        var all = bloc.cartes();
        List<ProtocoleEcrans.Carte> jauges = new ArrayList<>();
        List<ProtocoleEcrans.Carte> totaux = new ArrayList<>();
        // Cards with a positive max become counters (at most four shown); the others become
        // highlight bands.
        for (var c : all) (c.max() > 0 ? jauges : totaux).add(c);
        int gap = 7;
        if (!jauges.isEmpty()) {
            int n = Math.min(4, jauges.size());
            int cw = (gridW - gap * (n - 1)) / n;
            int ch = 50;
            for (int i = 0; i < jauges.size() && i < 4; i++) {
                var stat = jauges.get(i);
                int cx = x + i * (cw + gap);
                float ent = entree(now, 120 + i * 110L);
                if (ent <= 0f) continue;
                panneau(g, cx, y, cw, ch, ent);
                // compteur anime, decale d'une colonne a l'autre
                long debut = contenuDepuis + 300 + i * 160L;
                float p = doux((now - debut) / 1100f);
                String txt = format(Math.round(stat.valeur() * p), stat.texteBarre());
                // Counter text scale is capped at 3.2 and fitted to the column width minus 14 px.
                float fh = Math.min(3.2f, (cw - 14f) / Math.max(1f, largeurVhs(f, txt)));
                vhs(g, f, txt, cx + 9, y + 5, Style.alpha(0xFF000000, 0.7f * ent), fh);
                vhs(g, f, txt, cx + 8, y + 4, Style.alpha(p >= 1 ? JAUNE_PALE : JAUNE, ent), fh);
                vhs(g, f, stat.titre().toUpperCase(Locale.ROOT), cx + 8, y + ch - 13, Style.alpha(ATTENUE, ent), 1f);
                // A neon flash fades over the 220 ms after a counter reaches its value.
                if (p >= 1f && now - debut - 1100 < 220) g.fill(cx, y, cx + cw, y + ch, Style.alpha(NEON, 0.18f * (1 - (now - debut - 1100) / 220f)));
            }
            y += ch + 10;
        }
        // moments forts en bandes, tant qu'il reste de la place
        int hb = vh - 44;
        for (int i = 0; i < totaux.size(); i++) {
            var t = totaux.get(i);
            int h2 = 50;
            // Bands stop at the first one that would cross hb; a band whose entrance has not
            // started yet does not advance y.
            if (y + h2 > hb) break;
            float ent = entree(now, 600 + i * 150L);
            if (ent <= 0f) continue;
            panneau(g, x, y, gridW, h2, ent);
            // vignette 16:9 si la stat a une image, sinon icone
            boolean aImg = t.icone().startsWith("img:");
            int decal = x + 10;
            if (aImg) {
                // Thumbnail is 16:9 at the band height minus 8, for example 42 px high gives 75 px
                // wide.
                int vw2 = Math.round((h2 - 8) * 16f / 9f);
                image(g, t.icone().substring(4), x + 4, y + 4, vw2, h2 - 8, 0f, 0f);
                grain(g, x + 4, y + 4, vw2, h2 - 8, 0.12f * ent, now);
                decal = x + 12 + vw2;
            } else if (!t.icone().isEmpty()) {
                icone(g, f, t.icone(), x + 20, y + h2 / 2f, 18, Style.alpha(ROUGE_VIF, ent));
                decal = x + 36;
            }
            // pastille REC au-dessus du titre
            String rec = t.pastille().isEmpty() ? "MOMENT FORT" : t.pastille().toUpperCase(Locale.ROOT);
            boolean clign = (now / 500) % 2 == 0 || minimal();
            int pw = largeurVhs(f, rec) + 16;
            g.fill(decal, y + 5, decal + pw, y + 16, Style.alpha(0xFF6E1A14, ent));
            if (clign) Dessin.disque(g, decal + 6, y + 10.5f, 2.2f, Style.alpha(ROUGE_VIF, ent), facteur);
            vhs(g, f, rec, decal + 11, y + 6.5f, Style.alpha(TEXTE, ent), 1f);
            // valeur a droite, en grand, avec ombre
            String val = t.texteBarre();
            float fh = 3f;
            float largVal = val.isEmpty() ? 0 : largeurVhs(f, val) * fh;
            // Title scale fits the space between the thumbnail or icon and the value, which is
            // drawn at scale 3.
            float fh1 = Math.min(1.45f, (gridW - (decal - x) - largVal - 22) / Math.max(1f, largeurTitre(f, t.titre(), 1f)));
            titreH(g, f, t.titre(), decal, y + 21, fh1, JAUNE_PALE, ent, now, 0.3f);
            if (!t.sousTitre().isEmpty()) {
                texteSimple(g, f, Police.ajuster(f, t.sousTitre(), Math.round(gridW - (decal - x) - largVal - 18)),
                        decal + 1, y + h2 - 11, Style.alpha(ATTENUE, ent), 0.9f);
            }
            if (!val.isEmpty()) {
                // Value centred vertically, taking glyph height as 8 px times the scale.
                float fy = y + (h2 - 8f * fh) / 2f;
                vhs(g, f, val, x + gridW - largVal - 8, fy + 1, Style.alpha(0xFF000000, 0.7f * ent), fh);
                vhs(g, f, val, x + gridW - largVal - 9, fy, Style.alpha(ROUGE_VIF, ent), fh);
            }
            y += h2 + gap;
        }
        if (classement != null) {
            liste(g, f, classement, x + gridW + 18, yTop, w - gridW - 18, now);
        }
    }

    // --- pages feuilletables ---

    private int page(ProtocoleEcrans.Bloc bloc) {
        // Clamps the stored index into [0, n−1] and defaults to the first page. With no pages it
        // returns 0.
        int n = bloc.pages().size();
        return n == 0 ? 0 : Math.max(0, Math.min(n - 1, pagesVues.getOrDefault(bloc.id(), 0)));
    }

    private void tournerPage(ProtocoleEcrans.Bloc bloc, int sens) {
        // The new page is clamped, so turning past either end is a no-op with no sound or cut.
        // Empty lists also resolve to 0 = 0 and return.
        int n = bloc.pages().size(), p = Math.max(0, Math.min(n - 1, page(bloc) + sens));
        if (p == page(bloc)) return;
        pagesVues.put(bloc.id(), p);
        // la coupure VHS sert de transition entre les pages
        coupure = System.currentTimeMillis() - COUPURE_MS / 2;
        contenuDepuis = System.currentTimeMillis();
        if (minecraft != null) AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
    }

    private void pages(GuiGraphicsExtractor g, Font f, ProtocoleEcrans.Bloc bloc,
                       int x, int y, int w, long now) {
        int n = bloc.pages().size();
        if (n == 0) return;
        int idx = page(bloc);
        var pg = bloc.pages().get(idx);
        // Ids starting with "carnet" get the paper rendering; others get a panel.
        boolean carnet = bloc.id().startsWith("carnet");    // rendu papier
        int cw = Math.min(w - 80, carnet ? 430 : 560), cx = x + (w - cw) / 2;
        int ch = vh - 50 - y;
        float ent = entree(now, 60);
        // A notebook page with no rules is drawn as a dark, unlined "missing page".
        boolean vide = carnet && pg.regles().isEmpty();
        if (!carnet) {
            panneau(g, cx, y, cw, ch, ent);
            g.fill(cx, y, cx + 3, y + ch, Style.alpha(JAUNE, ent));
            titreH(g, f, pg.titre(), cx + 16, y + 10, 1.9f, JAUNE_PALE, ent, now, 0.3f);

            // regles : icone ou touche encadree, puis texte
            int ry = y + 40;
            for (var r : pg.regles()) {
                // Rules that would start within 16 px of the panel bottom are dropped.
                if (ry > y + ch - 16) break;
                int rx = cx + 16;
                if (!r.icone().isEmpty()) {
                    g.fill(cx + 14, ry - 3, cx + 38, ry + 15, Style.alpha(PANNEAU2, ent));
                    cadre(g, cx + 14, ry - 3, 24, 18, Style.alpha(JAUNE, 0.3f * ent));
                    if (r.icone().startsWith("key:")) {
                        // nom de la touche reellement assignee, en VHS
                        String lib = Style.nomTouche(r.icone().substring(4));
                        float h2 = Math.min(1f, 20f / Math.max(1, largeurVhs(f, lib)));
                        vhs(g, f, lib, cx + 26 - (largeurVhs(f, lib) * h2) / 2f, ry + 2,
                                Style.alpha(TEXTE, ent), h2);
                    } else {
                        icone(g, f, r.icone(), cx + 26, ry + 6, 13, Style.alpha(JAUNE_PALE, ent));
                    }
                    rx = cx + 46;
                }
                var lignes = Police.couper(f, r.texte(), Math.round((cx + cw - 16 - rx) / 1.08f));
                for (var l : lignes) {
                    g.pose().pushMatrix();
                    g.pose().translate(rx, ry + 1);
                    g.pose().scale(1.08f);
                    g.text(f, l, 0, 0, Style.alpha(TEXTE, ent), false);
                    g.pose().popMatrix();
                    ry += 11;
                }
                // Each rule takes at least 20 px plus 3; a one-line rule advances 11 + 9 + 3 = 23.
                ry += Math.max(0, 20 - lignes.size() * 11) + 3;
            }
        } else {
            // carnet : feuille legerement penchee, bords dechires, lignes et marge
            g.pose().pushMatrix();
            g.pose().translate(cx + cw / 2f, y + ch / 2f);
            // The sheet tilts 0.018 rad, alternating direction with page parity; the translations
            // around mul rotate it about its centre.
            float biais = (idx % 2 == 0 ? -1f : 1f) * 0.018f;
            g.pose().mul(new Matrix3x2f(
                    (float) Math.cos(biais), (float) Math.sin(biais),
                    (float) -Math.sin(biais), (float) Math.cos(biais), 0, 0));
            g.pose().translate(-(cx + cw / 2f), -(y + ch / 2f));
            g.fill(cx + 4, y + 5, cx + cw + 4, y + ch + 5, Style.alpha(0xFF000000, 0.5f * ent));
            int pap = vide ? 0xFF1B1810 : PAPIER;   // page vide : feuille sombre
            g.fill(cx, y, cx + cw, y + ch, Style.alpha(pap, ent));
            // Ragged edges in 6 px columns up to 4 px tall. They come from bruit per column and
            // page index, so they stay put across frames.
            for (int i = cx; i < cx + cw; i += 6) {     // bords mal coupes
                int p1 = Math.round(bruit(i, 5 + idx) * 4), p2 = Math.round(bruit(i, 9 + idx) * 4);
                g.fill(i, y - p1, i + 6, y, Style.alpha(pap, ent));
                g.fill(i, y + ch, i + 6, y + ch + p2, Style.alpha(pap, ent));
            }
            if (!vide) {
                for (int ly = y + 34; ly < y + ch - 6; ly += 12) g.fill(cx + 10, ly, cx + cw - 10, ly + 1, Style.alpha(0xFF9FB2C8, 0.35f * ent));
                g.fill(cx + 26, y, cx + 27, y + ch, Style.alpha(0xFFC87070, 0.4f * ent)); // marge
                // trace de tasse en bas a droite
                Dessin.anneau(g, cx + cw - 52, y + ch - 44, 17f, 1.6f, Style.alpha(0xFF8A7A4A, 0.22f * ent), facteur);
            }

            int col = vide ? ATTENUE : ENCRE;
            Police.texte(g, f, pg.titre(), cx + 34, y + 12, Style.alpha(col, ent), 1.5f, false, false);
            int ry = y + 36;
            if (vide) {
                titreHCentre(g, f, "Page manquante", cx + cw / 2f, y + ch / 2f - 14, 2f,
                        ATTENUE, ent, now, 0.4f);
            } else for (var r : pg.regles()) {
                var lignes = Police.couper(f, r.texte(), Math.round((cw - 50) / 1.08f));
                for (var l : lignes) {
                    // Lines that would fall within 14 px of the bottom are not drawn.
                    if (ry > y + ch - 14) break;
                    g.pose().pushMatrix();
                    g.pose().translate(cx + 34, ry);
                    g.pose().scale(1.08f);
                    g.text(f, l, 0, 0, Style.alpha(col, ent), false);
                    g.pose().popMatrix();
                    ry += 12;
                }
                ry += 4;
            }
            g.pose().popMatrix();
        }

        // fleches laterales, grisees aux bouts ; cliquables, en plus de la molette
        if (n > 1) {
            int ay = y + ch / 2;
            for (int sens = -1; sens <= 1; sens += 2) {
                int pas = sens;
                // An arrow at either end is greyed, gets no zone and cannot hover.
                boolean ok = sens < 0 ? idx > 0 : idx < n - 1;
                int bx = sens < 0 ? cx - 34 : cx + cw + 10;
                int tw = 24, th = 40;
                String id = "page:" + sens;
                if (ok) zone(bx, ay - th / 2, tw, th, id, () -> tournerPage(bloc, pas));
                float anim = anim(id, ok && survol(bx, ay - th / 2, tw, th, id));
                int col = Style.alpha(ok ? Style.melange(JAUNE, NEON, anim) : 0xFF3A3424, ok ? 1f : 0.6f);
                float fx = bx + tw / 2f + sens * anim * 2;
                Dessin.poly(g, new float[]{fx - sens * 5, fx + sens * 5, fx - sens * 5},
                        new float[]{ay - 9, ay, ay + 9}, col, facteur);
            }
            String compteur = (idx + 1) + " / " + n;
            // Counter sits under the page, shown 1-based.
            vhs(g, f, compteur, cx + cw / 2f - largeurVhs(f, compteur) * 0.6f, y + ch + 6, JAUNE, 1.2f);
        }
    }

    // --- confirmation : le texte seul dans un cadre ---

    private void confirmation(GuiGraphicsExtractor g, Font f, int x, int y, int w, long now) {
        // Shows only the first genre-4 block; without one, the area stays empty.
        var t = bloc(ProtocoleEcrans.B_TEXTE, -1);
        if (t == null) return;
        int bw = Math.min(w, 420), bx = x + 2;
        // Text wrapped for scale 1.15 in a box of at most 420 px; the height grows 13 px per line
        // plus 22.
        var lignes = Police.couper(f, t.texte(), Math.round((bw - 24) / 1.15f));
        int bh = lignes.size() * 13 + 22;
        float ent = entree(now, 80);
        panneau(g, bx, y, bw, bh, ent);
        g.fill(bx, y, bx + 3, y + bh, Style.alpha(ROUGE, ent));
        int ly = y + 12;
        for (var l : lignes) {
            g.pose().pushMatrix();
            g.pose().translate(bx + 14, ly);
            g.pose().scale(1.15f);
            g.text(f, l, 0, 0, Style.alpha(TEXTE, ent), false);
            g.pose().popMatrix();
            ly += 13;
        }
    }

    // --- composants transverses ---

    private void retour(GuiGraphicsExtractor g, Font f, long now) {
        var retour = boutonRetour();
        if (retour == null) return;
        String id = "bouton:" + retour.id();
        int bx = 12, by = 9, bh = 15;
        // Width is arrow space plus label, the key chip from touche (VHS text width + 8) and
        // padding.
        int bw = 20 + largeurTexte(f, retour.libelle()) + 8 + largeurVhs(f, "ÉCHAP") + 14;
        float anim = anim(id, survol(bx, by, bw, bh, id));
        g.fill(bx, by, bx + bw, by + bh, Style.alpha(Style.melange(PANNEAU, PANNEAU2, anim), 0.85f));
        cadre(g, bx, by, bw, bh, Style.alpha(JAUNE, 0.25f + 0.5f * anim));
        Dessin.poly(g, new float[]{bx + 8 - anim * 1.5f, bx + 13 - anim * 1.5f, bx + 13 - anim * 1.5f},
                new float[]{by + bh / 2f, by + 3.5f, by + bh - 3.5f}, TEXTE, facteur);
        texteSimple(g, f, retour.libelle(), bx + 19, by + 4, TEXTE, 1f);
        int graduation = bx + 19 + largeurTexte(f, retour.libelle()) + 8;
        touche(g, f, "ÉCHAP", graduation, by + 2);
        // The back button's zone is the only one added as non-focusable, so arrows skip it; Escape
        // closes the screen instead.
        zones.add(new Zone(bx, by, bw, bh, id, false, () -> clic(retour.id(), "")));  // hors navigation clavier
    }

    /** Touche clavier : fond opaque, bordure 1px, libelle en VHS. */
    private int touche(GuiGraphicsExtractor g, Font f, String libelle, int x, int y) {
        // Returns the chip width so callers can lay text out after it.
        int w = largeurVhs(f, libelle) + 8, h = 11;
        g.fill(x, y, x + w, y + h, 0xC0201B10);
        cadre(g, x, y, w, h, Style.alpha(JAUNE_PALE, 0.55f));
        vhs(g, f, libelle, x + 4, y + 1.5f, TEXTE, 1f);
        return w;
    }

    /** Panneau profil, en haut a droite : titre, pastille, sous-titre, jauge en segments. */
    private void profil(GuiGraphicsExtractor g, Font f, long now) {
        // Shows the first card of the first genre-6 block; a missing or empty block draws nothing.
        var p = bloc(ProtocoleEcrans.B_PROFIL, -1);
        if (p == null || p.cartes().isEmpty()) return;
        var c = p.cartes().get(0);
        float ent = entree(now, 40);
        // At least 160 px wide, widening for the subtitle at scale 1.05.
        int pw = Math.max(160, Math.round(largeurVhs(f, c.sousTitre()) * 1.05f) + 22), ph = 40;
        int px = vw - 12 - pw, py = 10;
        panneau(g, px, py, pw, ph, ent);
        g.fill(px + pw - 3, py, px + pw, py + ph, Style.alpha(JAUNE, ent));
        float h1 = Math.min(1.45f, (pw - 70f) / Math.max(1f, largeurTitre(f, c.titre(), 1f)));
        titreH(g, f, c.titre(), px + 9, py + 5, h1, JAUNE_PALE, ent, now, 0.2f);
        if (!c.pastille().isEmpty()) {
            int pwb = largeurVhs(f, c.pastille()) + 10;
            g.fill(px + pw - pwb - 9, py + 6, px + pw - 9, py + 17, Style.alpha(JAUNE, ent));
            vhs(g, f, c.pastille(), px + pw - pwb - 4, py + 7.5f, Style.alpha(NOIR, ent), 1f);
        }
        vhs(g, f, c.sousTitre(), px + 9, py + 22, Style.alpha(ATTENUE, ent), 1.05f);
        // jauge en segments (12 au plus)
        int segs = Math.max(0, Math.min(12, c.max()));
        if (segs > 0) {
            int segW = (pw - 18 - (segs - 1) * 3) / segs, sy = py + ph - 6;
            for (int i = 0; i < segs; i++) {
                int sx = px + 9 + i * (segW + 3);
                boolean plein = i < c.valeur();
                float vacille = plein ? flanche(now, 100 + i * 17) : 1f;
                g.fill(sx, sy, sx + segW, sy + 2, Style.alpha(plein ? NEON : SOMBRE, (plein ? 0.95f * vacille : 0.9f) * ent));
                if (plein) g.fill(sx - 1, sy - 1, sx + segW + 1, sy + 3, Style.alpha(NEON, 0.15f * vacille * ent));
            }
        }
    }

    /** Rangee de pied : sortie a gauche, aides clavier, horloge, boutons d'action a droite. */
    private void pied(GuiGraphicsExtractor g, Font f, long now) {
        List<ProtocoleEcrans.Bouton> droite = new ArrayList<>();
        ProtocoleEcrans.Bouton sortie = null;
        var retour = boutonRetour();
        for (var b : menu.boutons()) {
            // The back button is excluded by identity; style 3 becomes the exit on the left, with
            // the last one winning if there are several.
            if (b == retour) continue;
            if (b.style() == ProtocoleEcrans.S_HUB) sortie = b;
            else droite.add(b);
        }
        int y = vh - 30;
        int gx = 14;
        if (sortie != null) {     // bouton de sortie (style 3) : renvoie au hub
            var b1 = sortie;
            String id = "bouton:" + b1.id();
            int bw = largeurTexte(f, b1.libelle()) + 28, bh = 16, by = y + 5;
            // The click is sent first, then the screen closes through fermerSansPrevenir and
            // control goes to the hub.
            zone(gx, by, bw, bh, id, () -> {
                clic(b1.id(), "");
                fermerSansPrevenir();
                Hub.versHub(minecraft);
            });
            float anim = anim(id, survol(gx, by, bw, bh, id));
            g.fill(gx, by, gx + bw, by + bh, Style.alpha(Style.melange(PANNEAU, PANNEAU2, anim), 0.85f));
            cadre(g, gx, by, bw, bh, Style.alpha(JAUNE, 0.25f + 0.5f * anim));
            icone(g, f, "sollevia:porte", gx + 10, by + bh / 2f, 10f, TEXTE);
            texteSimple(g, f, b1.libelle(), gx + 19, by + 4, TEXTE, 1f);
            gx += bw + 12;
        }
        // aides clavier : Entree pour choisir, Echap pour fermer
        boolean fr = francais();
        int ty = y + 7;
        int ax = gx + touche(g, f, fr ? "ENTR\u00c9E" : "ENTER", gx, ty) + 4;
        String choisir = fr ? "Choisir" : "Select";
        texteSimple(g, f, choisir, ax, ty + 2, Style.alpha(TEXTE, 0.75f), 1f);
        int ex = ax + largeurTexte(f, choisir) + 12;
        int fx = ex + touche(g, f, fr ? "\u00c9CHAP" : "ESC", ex, ty) + 4;
        texteSimple(g, f, retour != null ? retour.libelle() : fr ? "Fermer" : "Close", fx, ty + 2,
                Style.alpha(TEXTE, 0.75f), 1f);
        // horloge depuis l'ouverture, a droite du pied ; rouge en replay
        long s = (now - ouvert) / 1000;
        String hms = (replay() ? "\u25C0\u25C0 REPLAY  " : "\u25B6 LECTURE  ")
                + String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        vhs(g, f, hms, vw - 12 - largeurVhs(f, hms) * 0.9f, vh - 10,
                Style.alpha(replay() ? ROUGE_VIF : TEXTE, 0.55f), 0.9f);
        // boutons d'action alignes a droite, dans l'ordre du menu
        int droitePos = vw - 14;
        // Laid out right to left from the screen edge, so the buttons keep their menu order
        // reading left to right.
        for (int i = droite.size() - 1; i >= 0; i--) {
            var b = droite.get(i);
            boolean primaire = b.style() == ProtocoleEcrans.S_PRIMAIRE;
            boolean danger = b.style() == ProtocoleEcrans.S_DANGER;
            // primaire et danger : pleins, libelle en titre
            float tcv = primaire || danger ? 1.5f : 0f;
            int h = primaire || danger ? 22 : 18;
            int bw = 30 + (primaire || danger ? Math.round(largeurTitre(f, b.libelle(), tcv)) : largeurTexte(f, b.libelle()));
            droitePos -= bw;
            // Taller buttons are raised by their extra height so all bottoms line up.
            int by = y - (h - 18) - 4;
            String id = "bouton:" + b.id();
            zone(droitePos, by, bw, h, id, () -> clic(b.id(), ""));
            float anim = anim(id, survol(droitePos, by, bw, h, id));
            float neon = allumage(id, now);
            float app = appui(b.id());
            int ay = Math.round(app * 2);   // enfoncement du bouton au clic
            // ombre dure portee
            g.fill(droitePos + 3, by + 4, droitePos + bw + 3, by + h + 4, Style.alpha(0xFF000000, 0.5f));
            if (primaire) {
                g.fill(droitePos, by + ay, droitePos + bw, by + h + ay, Style.eclaircir(JAUNE, 0.12f * anim));
                // liseré sombre en bas
                g.fill(droitePos, by + h - 2 + ay, droitePos + bw, by + h + ay, Style.assombrir(JAUNE, 0.4f));
                titreH(g, f, b.libelle(), droitePos + 15, by + ay + (h - 11.5f * tcv) / 2f + 1,
                        tcv, NOIR, 1f, now, 0f);
            } else if (danger) {
                g.fill(droitePos, by + ay, droitePos + bw, by + h + ay, Style.eclaircir(ROUGE, 0.12f * anim));
                titreH(g, f, b.libelle(), droitePos + 15, by + ay + (h - 11.5f * tcv) / 2f + 1,
                        tcv, TEXTE, 1f, now, 0f);
            } else {
                g.fill(droitePos, by + ay, droitePos + bw, by + h + ay, Style.alpha(Style.melange(PANNEAU, PANNEAU2, anim), 0.9f));
                cadre(g, droitePos, by + ay, bw, h, Style.alpha(JAUNE, 0.3f + 0.5f * anim));
                texteSimple(g, f, b.libelle(), droitePos + 15, by + ay + 5, TEXTE, 1f);
            }
            neon(g, droitePos, by + ay, bw, h, anim * neon, primaire ? JAUNE_PALE : danger ? ROUGE_VIF : NEON);
            if (focusSur(id)) cadre(g, droitePos - 4, by + ay - 4, bw + 8, h + 8, Style.alpha(NEON, 0.8f));
            droitePos -= 9;
        }
    }

    /**
     * Rectangle in virtual coordinates with its action. focusable false keeps it out of keyboard
     * navigation, and dedans uses half-open bounds so adjacent zones never both match.
     */
    private record Zone(int x, int y, int w, int h, String id, boolean focusable, Runnable action) {
        boolean dedans(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }
}
