/*
 * Draws the mirror panel, which lists the cosmetic worn in each body place, lets the avatar be
 * spun or zoomed with the mouse, and places labelled pills around the rendered player. Each place
 * row or pill opens a Choix sub-page, which sends wear, remove or edition commands to the server
 * and shows a pending mark until the shared MenuHub.D data reflects the change. Rotation and zoom
 * go through the static VueMenu.angle and VueMenu.distance, so the auto-spin flag and the drag
 * handlers share state across panels.
 */
package fun.sollevia.frappemod.menuhub;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

/** Le miroir : places portées, rotation de l'avatar et sous-pages de choix. */
final class PanneauMiroir extends Panneau {

    /**
     * Display order of the places, used both for the panel rows and for the pills; each value
     * indexes ICONES, CONNUS and the per-family anchor table, whose slot 0 is never used.
     */
    static final int[] FAMILLES = {1, 2, 5, 3, 4, 6};
    static final String[] ICONES = {"", "tete", "dos", "aura", "pas", "compagnon", "turbo"};
    static final String[] CONNUS = {"", "diademe", "voilure", "maree", "constellation", "lumen", "prisme"};
    /**
     * One colour per edition index 0 to 7, drawn as the discs of the edition grid.
     */
    static final int[] EDITIONS = {-871525, -6366992, -890054, -11549286,
            -9801512, -11958, -12964779, -3830542};

    /** Rotation automatique de l'avatar. */
    static boolean auto = false;

    /**
     * Dragging turns the avatar by 1.1 per unit of horizontal motion (dx 10 gives angle minus 11)
     * and stops the auto-spin, so manual control wins.
     */
    static final EcranMenu.Glisse ROTATION = (ex, ey, dx, dy) -> {
        VueMenu.angle -= dx * 1.1f;
        auto = false;
    };
    /**
     * Zoom is clamped to 1.5–4.8: from 3.3, delta 1 gives 3.0, while delta -10 would give 6.3 and
     * is held at 4.8.
     */
    static final Consumer<Float> ZOOM = delta -> VueMenu.distance = Math.max(1.5f,
            Math.min(4.8f, VueMenu.distance - delta * 0.3f));

    PanneauMiroir() {
        super("miroir");
        // The cosmetics request goes out only when a server is known, as each panel is built.
        if (MenuHub.serveur) MenuHub.envoyer("cosm");
    }

    @Override float largeur(EcranMenu e) { return 250; }
    @Override boolean aGauche() { return true; }

    @Override
    String note(EcranMenu e) {
        // The header note shows how many places are worn, or nothing when none are.
        int n = MenuHub.D.portes.size();
        return n == 0 ? null : Theme.tr("miroir.portes", n);
    }

    @Override
    void tick(EcranMenu e) {
        if (auto) VueMenu.angle += 1.4f;
    }

    /** Le nom affiché d'un objet : sa traduction si elle existe, sinon son identifiant. */
    static String nomObjet(String id) {
        // Null or empty ids show the "nothing" label; an id without a translation is shown raw.
        if (id == null || id.isEmpty()) return Theme.tr("miroir.rien");
        return Theme.existe("cosm." + id) ? Theme.tr("cosm." + id) : id;
    }

    @Override
    float corps(EcranMenu e, GuiGraphicsExtractor g, float x, float y, float w, float a) {
        float y0 = y;
        if (!VueMenu.miroirPossible()) {
            return e.texteLibre(g, x, y, w, Theme.tr("miroir.scene"), Theme.OR, 0.7f, a) + 4;
        }
        y += e.texteLibre(g, x, y, w, Theme.tr("miroir.intro"), Theme.ATTENUE, 0.64f, a) + 6;

        Donnees D = MenuHub.D;
        for (int fam : FAMILLES) {
            Donnees.Porte porte = D.portes.get(fam);
            // With nothing worn, the value is the "nothing" label if the player owns items of that
            // family, otherwise a bare dot.
            boolean possede = !D.objetsDe(fam).isEmpty();
            String valeur = porte == null
                    ? (possede ? Theme.tr("miroir.rien") : "·")
                    : nomObjet(porte.id());
            // The anchor is taken before y advances, so the sub-page opens level with this row.
            float ancre = y + 9;
            y += e.ligne(g, x, y, w, ICONES[fam], Theme.tr("place." + fam), valeur,
                    porte == null ? Theme.DISCRET : Theme.CYAN, a, () -> ouvrirEnfant(e, new Choix(fam), ancre));
        }

        // Tourner / centrer.
        y += 6;
        float cw = (w - 6) / 2f;
        e.bouton(g, x, y, cw, "tourner", Theme.tr(auto ? "miroir.arreter" : "miroir.tourner"),
                auto ? 0 : 1, a, () -> auto = !auto);
        e.bouton(g, x + cw + 6, y, cw, "centrer", Theme.tr("miroir.face"), 1, a, () -> {
            VueMenu.angle = 0;
            VueMenu.distance = 3.3f;
            auto = false;
        });
        y += 22;
        if (!MenuHub.serveur) {
            y += e.texteLibre(g, x, y, w, Theme.tr("miroir.sansServeur"), Theme.OR, 0.62f, a) + 4;
        } else if (D.objets.isEmpty()) {
            y += e.texteLibre(g, x, y, w, Theme.tr("miroir.aucun"), Theme.ATTENUE, 0.62f, a) + 4;
        }
        // Returns the height used, which callers add to their own cursor.
        return y - y0;
    }

    void avatar(EcranMenu e, GuiGraphicsExtractor g, float depart) {
        Minecraft mc = e.mc();
        if (mc.player == null) return;

        // Rotation et zoom à la souris sur l'espace à droite du panneau.
        float depX = x + w + 8;
        // The drag and scroll zone covers the whole view right of the panel, so rotation works
        // outside the panel body.
        e.nomZone = "rotation";
        e.zone(Math.max(depX, e.colX + 0f + 10), 0, e.vw, e.vh, null, ROTATION, ZOOM);

        // The pills fade in: the ratio is 0 at 250 ms after the panel's start and reaches 1 at 550
        // ms, scaled by the opening progress.
        float full = Theme.borne((System.currentTimeMillis() - depuis - 250) / 300f) * depart;
        if (full <= 0.02f || !VueMenu.miroir()) return;
        LocalPlayer me = mc.player;

        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Position is interpolated between the previous and current tick by the partial tick, so
        // the anchors do not jitter between frames.
        double cx = me.xo + (me.getX() - me.xo) * pt;
        double cy = me.yo + (me.getY() - me.yo) * pt;
        double cz = me.zo + (me.getZ() - me.zo) * pt;
        double rad = Math.toRadians(me.yBodyRot);
        // f points along the body's facing and s to its side; with yaw 0, f is (0, 1) and s is
        // (-1, 0) in x and z.
        double fx = -Math.sin(rad), fz = Math.cos(rad), sx = -Math.cos(rad), sz = -Math.sin(rad);

        // Les fiches sont plantées au corps : chaque porte est projetée à SA position,
        // on ne déplace que l'étiquette. Le tableau est indexé par famille.
        double[][] ancres = new double[7][];
        ancres[1] = new double[] { cx, cy + 2.05, cz };                                            // tête
        ancres[2] = new double[] { cx - fx * 0.3, cy + 1.35, cz - fz * 0.3 };                      // dos
        ancres[5] = new double[] { cx - fx * 0.45 + sx * 0.55, cy + 1.95, cz - fz * 0.45 + sz * 0.55 }; // compagnon
        ancres[3] = new double[] { cx + sx * 0.45, cy + 0.95, cz + sz * 0.45 };                    // aura
        ancres[4] = new double[] { cx, cy + 0.06, cz };                                            // pas
        ancres[6] = new double[] { cx - fx * 0.25 - sx * 0.2, cy + 0.75, cz - fz * 0.25 - sz * 0.2 }; // turbo

        // Pilules : autour de l'avatar, pas dans le panneau.
        float[] ef = Gps.projeter(mc, cx, cy + 1.0, cz); // centre du corps
        // If the body centre is behind the camera, no pill is drawn at all.
        if (ef == null || ef[2] < 0) return;
        // Les pilules se placent dans une bande autour du corps.
        float ex = ef[0] / e.k;
        // The band runs from 128 left to 46 right of the projected body centre, kept off the panel
        // on the left and 104 from the screen edge on the right.
        float gl = Math.max(depX + 4, ex - 128), dr = Math.min(e.vw - 104, ex + 46);
        float nxL = 0, nxR = 0;
        int rang = 0;

        for (int fam : FAMILLES) {
            float[] p = Gps.projeter(mc, ancres[fam][0], ancres[fam][1], ancres[fam][2]);
            if (p == null || p[2] < 0) continue;   // l'ancre passe derrière la caméra
            float fx2 = p[0] / e.k, fy = p[1] / e.k;
            // rang counts only visible anchors, so the first visible pill goes left, the second
            // right, and so on.
            boolean droite = (rang++ % 2) == 1;
            Donnees.Porte porte = MenuHub.D.portes.get(fam);
            String nom = Theme.tr("place." + fam).toUpperCase(Locale.ROOT);
            String valeur = porte == null ? "+" : nomObjet(porte.id());
            float pw = Math.max(Theme.largeur(nom, 0.55f), Theme.largeur(valeur, 0.74f)) + 26;

            // X vient du côté, Y suit le repère sans que les pilules se chevauchent.
            // Alternance gauche/droite.
            float xPilule = droite ? dr : gl - pw + 70;
            // py follows the marker but is held between 28 and vh - 40; it is then pushed below
            // the previous pill on the same side, e.g. a right marker at fy 105 gives 95, but
            // after a right pill at 90 the floor is 115.
            float py = Math.max(28f, Math.min(e.vh - 40f, fy - 10));
            if (droite) {
                py = Math.max(py, nxR);
                nxR = py + 25;
            } else {
                py = Math.max(py, nxL);
                nxL = py + 25;
            }
            // La pilule reste à l'écart horizontal de son repère.
            if (!droite && xPilule + pw > fx2 - 12) xPilule = fx2 - 12 - pw;
            if (droite && xPilule < fx2 + 12) xPilule = fx2 + 12;
            // The final clamp keeps the pill between the panel edge and 4 px from the screen edge,
            // even if this undoes the gap.
            xPilule = Math.max(depX, Math.min(e.vw - pw - 4, xPilule));

            // Un fil relie le repère au bord le plus proche de la pilule.
            boolean possede = porte != null;
            int col = possede ? Theme.CYAN : Theme.ATTENUE;
            // The thread starts at the pill edge facing the marker: the left edge of a right pill,
            // the right edge of a left pill.
            float bx = droite ? xPilule : xPilule + pw;
            Theme.trait(g, bx, py + 10, fx2, fy, 0.7f, Theme.alpha(col, 0.75f * full));
            Theme.disque(g, fx2, fy, 2, Theme.alpha(col, full));
            Theme.cercle(g, fx2, fy, 3.6f, Theme.alpha(col, 0.6f * full), true);

            // La pilule elle-même.
            boolean s = e.survol(xPilule, py, pw, 20);
            Theme.formeF(g, "pilule", xPilule, py, pw, 20, Theme.alpha(s ? Theme.ENCRE3 : Theme.ARDOISE, 0.9f * full));
            Theme.formeF(g, "pilule_bord", xPilule, py, pw, 20,
                    Theme.alpha(possede ? Theme.CYAN : Theme.BORD, full));
            Theme.icone(g, ICONES[fam], xPilule + 6, py + 4.5f, 11, Theme.alpha(col, full));
            Theme.texte(g, nom, xPilule + 20, py + 3.2f, Theme.alpha(Theme.ATTENUE, full), 0.55f);
            Theme.texte(g, valeur, xPilule + 20, py + 10, Theme.alpha(Theme.IVOIRE, full), 0.74f);

            // Chaque pilule ouvre sa famille dans une sous-page, ancrée à sa hauteur.
            int f2 = fam;
            float ancre = py + 10;
            e.nomZone = "repere:" + f2;
            e.zone(xPilule, py, pw, 20, () ->
                    ouvrirEnfant(e, new Choix(f2), Math.max(y + 40, Math.min(y + h - 10, ancre))), null, null);
        }
    }

    // ══════════ la sous-page d'une place : ôter · portes · connu · éditions ══════════

    static final class Choix extends Panneau {
        /**
         * Family number 1 to 6, indexing ICONES and CONNUS.
         */
        final int famille;
        /**
         * Id of the item awaiting server confirmation; an empty string means a pending removal,
         * null means nothing pending.
         */
        private String attente;
        private long attenteDepuis;

        Choix(int famille) {
            super("choix" + famille);
            this.famille = famille;
        }

        @Override String titre() { return Theme.tr("place." + famille); }
        @Override String icone() { return ICONES[famille]; }
        @Override float largeur(EcranMenu e) { return 250; }

        @Override
        float corps(EcranMenu e, GuiGraphicsExtractor g, float x, float y, float w, float a) {
            float y0 = y;
            Donnees D = MenuHub.D;
            Donnees.Porte actuelle = D.portes.get(famille);
            // The pending mark clears after 5 seconds, once the worn item matches it, or once a
            // pending removal sees nothing worn.
            if (attente != null && (System.currentTimeMillis() - attenteDepuis > 5000
                    || actuelle != null && actuelle.id().equals(attente) || attente.isEmpty() && actuelle == null)) {
                attente = null;
            }
            boolean srv = MenuHub.serveur;

            // Tout retirer.
            y += e.ligne(g, x, y, w, "croix", Theme.tr("miroir.rien"),
                    actuelle == null ? "✔" : null, Theme.CYAN, srv ? a : a * 0.5f,
                    !srv ? null : () -> {
                        MenuHub.envoyer("cosm;retirer;" + famille);
                        attente = "";
                        attenteDepuis = System.currentTimeMillis();
                    });

            for (Donnees.Objet o : D.objetsDe(famille)) {
                boolean porte = actuelle != null && actuelle.id().equals(o.id());
                // Tier is shown as a Roman numeral clamped to I–IV: palier 0 or below shows I, 5
                // shows IV.
                String etat = "I II III IV".split(" ")[Math.max(0, Math.min(3, o.palier() - 1))];
                // A pending item shows an ellipsis instead of its tier.
                String cote = o.id().equals(attente) ? "…" : porte ? "✔ " + etat : etat;
                y += e.ligne(g, x, y, w, ICONES[famille], nomObjet(o.id()), cote,
                        porte ? Theme.CYAN : Theme.ATTENUE, a, () -> {
                            // Re-wearing the current item keeps its palette; any other item is
                            // sent with -1.
                            MenuHub.envoyer("cosm;porter;" + o.id() + ";"
                                    + (actuelle != null && actuelle.id().equals(o.id()) ? actuelle.palette() : -1));
                            attente = o.id();
                            attenteDepuis = System.currentTimeMillis();
                        });
            }

            // L'objet connu de la famille, montré verrouillé tant qu'il n'est pas obtenu.
            String connu = CONNUS[famille];
            // The known item of the family is listed locked only while D has no entry for it.
            boolean debloque = D.objet(connu) != null;
            if (!debloque) {
                y += e.ligne(g, x, y, w, "cadenas", nomObjet(connu),
                        Theme.tr("miroir.verrouille"), Theme.DISCRET, a * 0.6f, null);
            }

            // Grille d'éditions si une porte est mise en place.
            if (actuelle != null) {
                Donnees.Objet o = D.objet(actuelle.id());
                float t = 6;
                y += e.section(g, x, y + t, w, Theme.tr("miroir.edition"), a);
                y += 6;
                float cell = 24, gx = x + 6;
                // Eight cells 24 apart, centres at gx, gx + 24 … gx + 168, one per EDITIONS
                // colour.
                for (int i = 0; i < 8; i++) {
                    boolean o1 = o != null && contient(o.editions(), i);
                    boolean actif = actuelle.palette() == i;
                    float cx = gx + i * cell, cy = y + 9;
                    // Only unlocked editions react to hover and get a click zone.
                    boolean s = o1 && e.survol(cx - 8, cy - 8, 16, 16);
                    if (actif) Theme.cercle(g, cx, cy, 8.5f, Theme.alpha(Theme.IVOIRE, a), false);
                    Theme.disque(g, cx, cy, s ? 6.8f : 6f, Theme.alpha(EDITIONS[i], (o1 ? 1f : 0.25f) * a));
                    if (!o1) Theme.iconeCentre(g, "cadenas", cx, cy, 7, Theme.alpha(Theme.IVOIRE, 0.5f * a));
                    int i2 = i;
                    // Picking an edition sends the worn id with the edition index but sets no
                    // pending mark.
                    if (o1) e.zone(cx - 8, cy - 8, 16, 16, () -> MenuHub.envoyer("cosm;porter;" + actuelle.id() + ";" + i2), null, null);
                    if (s) Theme.texteCentre(g, Theme.tr("edition." + i), cx, cy + 10, Theme.alpha(Theme.IVOIRE, a), 0.6f);
                }
                y += 18 + 8;
            }

            if (!srv) y += e.texteLibre(g, x, y, w, Theme.tr("miroir.sansServeur"), Theme.OR, 0.6f, a) + 4;
            return y - y0;
        }

        /**
         * Linear search of the unlocked edition indices.
         */
        private static boolean contient(int[] t, int v) {
            for (int e : t) if (e == v) return true;
            return false;
        }
    }
}
