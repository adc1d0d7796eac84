/*
 * Holds the menu's panels for settings, games, help, and resume/quit, each a Panneau subclass with
 * a fixed width from largeur. Each body is drawn by corps, which advances a running y from the
 * given origin and returns y minus that origin as the height used. Widgets on EcranMenu are drawn
 * and given click callbacks in the same pass. Those callbacks write directly into MenuHub state,
 * Humain's camera level, or the Minecraft options. Rows read MenuHub.D and MenuHub.serveur on each
 * call, so what is shown follows the current hub data. Game option changes are only flagged while
 * drawing and are written to disk once, in Reglages.quitter.
 */
package fun.sollevia.frappemod.menuhub;

import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.hub.Hub;
import fun.sollevia.frappemod.humain.Humain;
import fun.sollevia.frappemod.scene.Compat;
import fun.sollevia.frappemod.scene.NiveauRendu;

import java.net.URI;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/**
 * Les panneaux du menu. Chacun dessine son corps ({@link Panneau#corps}) et renvoie la
 * hauteur qu'il occupe.
 */
final class Panneaux {

    /**
     * Only a holder for the nested panel classes, so it is never instantiated.
     */
    private Panneaux() {
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Réglages — image, jeu, Hub
    // ═══════════════════════════════════════════════════════════════════════

    static final class Reglages extends Panneau {

        /**
         * Set by the distance, FOV and volume slider callbacks and read by quitter, so mc.options
         * is saved only when one of them actually moved.
         */
        private boolean optionsChangees;

        Reglages() {
            super("reglages");
        }

        @Override
        float largeur(EcranMenu m) {
            return 500;
        }

        @Override
        String note(EcranMenu m) {
            // Shows the label of the effective quality level, with the automatic suffix appended
            // only when automatic mode is on.
            return Theme.tr("niveau." + fun.sollevia.frappemod.scene.Reglages.effectif().cle)
                    + (fun.sollevia.frappemod.scene.Reglages.automatique()
                    ? " · " + Theme.tr("reglages.auto") : "");
        }

        @Override
        float corps(EcranMenu m, GuiGraphicsExtractor g, float x, float y, float w, float al) {
            // Above 380 px the two columns sit side by side with a 24 px gutter, for example w =
            // 476 gives two columns of 226.
            boolean deux = w > 380;
            float cw = deux ? (w - 24) / 2 : w;
            // Deux colonnes côte à côte si la largeur le permet, sinon l'une sous l'autre.
            float hA = colonneA(m, g, x, y, cw, al);
            // Column B starts beside A in two-column mode, otherwise 4 px below A, which is why
            // the single-column height is hA + 4 + hB.
            float hB = colonneB(m, g, deux ? x + cw + 24 : x, deux ? y : y + hA + 4, cw, al);
            if (deux) {
                // The divider sits near the middle of the gutter, inset 4 px at top and bottom,
                // and spans the taller column.
                Formes.plein(g, x + cw + 11.6f, y + 4, 0.75f, Math.max(hA, hB) - 8,
                        Theme.alpha(0x14FFFFFF, al));
                return Math.max(hA, hB);
            }
            return hA + 4 + hB;
        }

        /**
         * Draws image quality, camera level, the optional shader priority switch and the inline
         * game options, and returns the height consumed from y.
         */
        private float colonneA(EcranMenu m, GuiGraphicsExtractor g, float x, float y, float w,
                float al) {
            Minecraft mc = m.mc();
            float y0 = y;
            y += m.section(g, x, y, w, Theme.tr("reglages.image"), al);
            // Segment 0 means automatic and each level sits at its ordinal plus one, so the
            // callback subtracts one and passes null for automatic; clicking segment 2 chooses
            // NiveauRendu.values()[1].
            y += m.segments(g, x, y, w, new String[]{
                    Theme.tr("reglages.auto"), Theme.tr("niveau.minimal"), Theme.tr("niveau.bas"),
                    Theme.tr("niveau.moyen"), Theme.tr("niveau.haut")},
                    fun.sollevia.frappemod.scene.Reglages.automatique()
                            ? 0 : fun.sollevia.frappemod.scene.Reglages.choix().ordinal() + 1,
                    al, i -> FrappeModClient.choisirNiveau(i == 0 ? null : NiveauRendu.values()[i - 1])) + 4;
            // The help key follows the effective level, so in automatic mode it describes the
            // level that was actually picked.
            y += m.texteLibre(g, x, y, w, Theme.tr("reglages.niveauAide."
                    + fun.sollevia.frappemod.scene.Reglages.effectif().cle),
                    Theme.ATTENUE, 0.62f, al) + 6;

            Theme.texte(g, Theme.tr("reglages.camera"), x, y + 1,
                    Theme.alpha(Theme.IVOIRE, al), 0.78f);
            y += 12;
            // The camera choice is written straight into Humain.CAMERA and persisted at once
            // through Humain.enregistrer, unlike the game options, which wait for quitter.
            y += m.segments(g, x, y, w, new String[]{
                    Theme.tr("camera.0"), Theme.tr("camera.1"), Theme.tr("camera.2"),
                    Theme.tr("camera.3")}, Humain.CAMERA.niveauJoueur, al, i -> {
                Humain.CAMERA.niveauJoueur = i;
                Humain.enregistrer();
            }) + 6;

            // The priority row exists only when Compat.shadersIris() reports shaders, so column
            // height varies by 22 px with it.
            if (Compat.shadersIris()) {
                m.ligne(g, x, y, w - 30, null, Theme.tr("reglages.priorite"), null, 0, al, null);
                boolean nous = fun.sollevia.frappemod.scene.Reglages.prioriteSollevia();
                // nous is captured at draw time; the callback flips priority and, only when
                // turning our priority off, calls Compat.rendreIris.
                m.interrupteur(g, x + w - 24, y + 4, nous, al, () -> {
                    fun.sollevia.frappemod.scene.Reglages.priorite(!nous);
                    if (nous) {
                        Compat.rendreIris();
                    }
                });
                y += 22;
            }
            y += 4;

            // Le jeu, inline : quelques curseurs, et tout le reste renvoyé à l'écran
            // Options.
            y += m.section(g, x, y, w, Theme.tr("reglages.jeu"), al);
            final var opts = mc.options;

            // Render distance 2 to 32 maps onto the slider as (chunks - 2) / 30 and back with
            // round(2 + v * 30); 12 chunks shows at 0.333, and v = 0.5 sets 17.
            int couches = opts.renderDistance().get();
            y += m.curseur(g, x, y, w, Theme.tr("reglages.distance"),
                    Theme.tr("reglages.tronçons", couches), (couches - 2) / 30f, al, v -> {
                opts.renderDistance().set(Math.round(2 + v * 30));
                optionsChangees = true;
            });
            // FOV 30 to 110 maps as (fov - 30) / 80; v = 0.5 sets 70 degrees.
            int fov = opts.fov().get();
            y += m.curseur(g, x, y, w, Theme.tr("reglages.fov"), fov + "°",
                    (fov - 30) / 80f, al, v -> {
                opts.fov().set(Math.round(30 + v * 80));
                optionsChangees = true;
            });
            // Master volume is already 0 to 1 and is used directly as the slider position; it is
            // set rounded to hundredths so the shown percent matches, for example 0.4567 becomes
            // 0.46.
            OptionInstance<Double> vol = opts.getSoundSourceOptionInstance(SoundSource.MASTER);
            double v = vol.get();
            y += m.curseur(g, x, y, w, Theme.tr("reglages.volume"), Math.round(v * 100) + " %",
                    (float) v, al, vv -> {
                        vol.set(Math.round(vv * 100) / 100.0);
                        optionsChangees = true;
                    });

            // Two buttons share the width with a 6 px gap; both open vanilla screens with this
            // menu as parent.
            float bw = (w - 6) / 2f;
            m.bouton(g, x, y + 2, bw, "options", Theme.tr("reglages.tout"), 1, al,
                    () -> mc.gui.setScreen(new OptionsScreen(m, mc.options)));
            m.bouton(g, x + bw + 6, y + 2, bw, "touches", Theme.tr("reglages.touches"), 1, al,
                    () -> mc.gui.setScreen(new KeyBindsScreen(m, mc.options)));
            // Fixed height for the button row, since bouton's height is not added to y.
            y += 26;
            return y - y0;
        }

        /**
         * Draws the hub-side settings, which are synced with the server, then the local marker and
         * ground-guide switches; returns the height consumed.
         */
        private float colonneB(EcranMenu m, GuiGraphicsExtractor g, float x, float y, float w,
                float al) {
            float y0 = y;
            y += m.section(g, x, y, w, Theme.tr("reglages.hub"), al);
            // Without a server, these rows are drawn at 45% opacity and each callback returns
            // early, so MenuHub.D stays unchanged and nothing is sent.
            boolean en = MenuHub.serveur;
            float ea = en ? al : al * 0.45f;
            var d = MenuHub.D;

            m.ligne(g, x, y, w - 30, "amis", Theme.tr("reglages.voir"), null, 0, ea, null);
            m.interrupteur(g, x + w - 24, y + 4, d.voirJoueurs, ea, () -> {
                if (!en) {
                    return;
                }
                d.voirJoueurs = !d.voirJoueurs;
                // The local flag is flipped before sending, so the switch updates immediately; the
                // message is "regl;voir;" followed by 1 or 0.
                MenuHub.envoyer("regl;voir;" + (d.voirJoueurs ? 1 : 0));
            });
            y += 22;

            m.ligne(g, x, y, w - 30, "cloche", Theme.tr("reglages.notif"), null, 0, ea, null);
            m.interrupteur(g, x + w - 24, y + 4, d.notifAmis, ea, () -> {
                if (!en) {
                    return;
                }
                d.notifAmis = !d.notifAmis;
                MenuHub.envoyer("regl;notif;" + (d.notifAmis ? 1 : 0));
            });
            y += 22;

            Theme.texte(g, Theme.tr("reglages.demandes"), x, y + 1,
                    Theme.alpha(Theme.IVOIRE, ea), 0.78f);
            y += 12;
            y += m.segments(g, x, y, w, new String[]{
                    Theme.tr("reglages.demandesTous"), Theme.tr("reglages.demandesPersonne")},
                    d.demandes.equals("personne") ? 1 : 0, ea, i -> {
                if (!en) {
                    return;
                }
                d.demandes = i == 1 ? "personne" : "tous";
                MenuHub.envoyer("regl;demandes;" + d.demandes);
            }) + 6;

            // The warning explaining the dimmed rows appears only while no server is reachable.
            if (!en) {
                y += m.texteLibre(g, x, y, w, Theme.tr("reglages.sansServeur"),
                        Theme.OR, 0.62f, al) + 4;
            }

            m.ligne(g, x, y, w - 30, "menu", Theme.tr("reglages.repere"), null, 0, al, null);
            // The marker and ground-guide switches are local preferences, toggled whether or not a
            // server is present and saved through MenuHub.enregistrer.
            m.interrupteur(g, x + w - 24, y + 4, MenuHub.repere, al, () -> {
                MenuHub.repere = !MenuHub.repere;
                MenuHub.enregistrer();
            });
            y += 22;

            m.ligne(g, x, y, w - 30, "chevron", Theme.tr("reglages.guideSol"), null, 0, al, null);
            m.interrupteur(g, x + w - 24, y + 4, MenuHub.guideSol, al, () -> {
                MenuHub.guideSol = !MenuHub.guideSol;
                MenuHub.enregistrer();
            });
            y += 22;
            return y - y0;
        }

        @Override
        void quitter(EcranMenu m) {
            super.quitter(m);
            if (optionsChangees) {
                m.mc().options.save();
            }
            optionsChangees = false;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Jeux — le catalogue, et les choses du monde
    // ═══════════════════════════════════════════════════════════════════════

    static final class Jeux extends Panneau {

        /**
         * Hover amount from 0 to 1, eased each frame toward its target with Theme.vers over m.dt;
         * it drives banner brightness, border colour, and icon and text offset.
         */
        private float survolJeux;

        Jeux() {
            super("jeux");
        }

        @Override
        float largeur(EcranMenu m) {
            return 400;
        }

        /** Ferme le menu et ouvre le catalogue du Hub. */
        static void catalogue(EcranMenu m) {
            Minecraft mc = m.mc();
            // The menu screen is closed first, so the catalogue opens with no menu behind it.
            mc.gui.setScreen(null);
            Hub.ouvrirCatalogue(mc);
        }

        @Override
        float corps(EcranMenu m, GuiGraphicsExtractor g, float x, float y, float w, float al) {
            float y0 = y;

            // La bannière du catalogue, en tête du panneau.
            y += m.texteLibre(g, x, y, w, Theme.tr("jeux.intro"), Theme.ATTENUE, 0.74f, al) + 8;
            // The banner height is 27.5% of the width, for example 103.4 px at w = 376.
            float h = w * 0.275f;
            boolean survol = m.survol(x, y, w, h);
            survolJeux = Theme.vers(survolJeux, survol ? 1 : 0, m.dt, 0.07f);
            // Brightness goes from 0.8 at rest to 0.92 fully hovered, so 204 to 235, packed as a
            // grey ARGB tint with alpha taken from al.
            int lum = Math.round(255 * (0.8f + survolJeux * 0.12f));
            // When the photo is not drawn, a flat rounded rectangle stands in, so the banner keeps
            // its size.
            if (!Formes.photo(g, "jeux_large", x, y, w, h,
                    Math.round(255 * al) << 24 | lum << 16 | lum << 8 | lum)) {
                Formes.rect(g, x, y, w, h, 10, Theme.alpha(Theme.ARDOISE, al));
            }
            // Below 0.02 hover the border stays its plain colour rather than blending toward pink.
            Formes.contour(g, x, y, w, h, 10, 0.75f,
                    Theme.alpha(survolJeux > 0.02f
                            ? Theme.melange(Theme.BORD, Theme.MAGENTA, survolJeux) : Theme.BORD, al));
            Theme.iconeDuo(g, "jeux", x + 12, y + 10 - survolJeux, 20, Theme.alpha(Theme.IVOIRE, al),
                    Theme.alpha(Theme.MAGENTA, al), (0.35f + survolJeux * 0.35f) * al);
            Theme.texte(g, Theme.tr("jeux.catalogue"),
                    x + 12 + 2 * survolJeux, y + h - 27,
                    Theme.alpha(Theme.IVOIRE, al), 1.15f);
            Theme.texte(g, Theme.tr("jeux.catalogueAide"),
                    x + 12 + 2 * survolJeux, y + h - 13,
                    Theme.alpha(Theme.ATTENUE, al), 0.64f);
            Theme.icone(g, "avant", x + w - 22, y + h - 22, 10,
                    Theme.alpha(survol ? Theme.IVOIRE : Theme.ATTENUE, al));
            // The zone's name is set just before the zone is registered, so it is attached to this
            // clickable area.
            m.nomZone = Theme.tr("jeux.catalogue");
            m.zone(x, y, w, h, () -> catalogue(m), null, null);
            y += h + 10;

            // Les raccourcis : nouveautés, portails de jeu et ville sur la carte.
            y += m.ligne(g, x, y, w, "nouveautes", Theme.tr("jeux.nouveautes"),
                    null, 0, al, () -> catalogue(m));
            // The portal count appears only once map data exists; before that the row shows no
            // value.
            y += m.ligne(g, x, y, w, "portail", Theme.tr("jeux.portails"),
                    MenuHub.D.carte == null ? null : "" + compter("jeu"), Theme.ATTENUE, al,
                    () -> {
                        m.choisir("carte");
                        // After switching to the map, the new panel is checked and, if it is a
                        // PanneauCarte, preset to the game filter.
                        if (m.panneau instanceof PanneauCarte pc) {
                            pc.filtre = "jeu";
                        }
                    });
            y += m.ligne(g, x, y, w, "maison", Theme.tr("jeux.ville"),
                    null, 0, al, () -> m.choisir("carte"));
            return y - y0;
        }

        /**
         * Counts map points of the given type, returning 0 when no map has arrived.
         */
        private static int compter(String type) {
            int n = 0;
            if (MenuHub.D.carte != null) {
                for (var p : MenuHub.D.carte.points) {
                    if (p.type().equals(type)) {
                        n++;
                    }
                }
            }
            return n;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Le reste
    // ═══════════════════════════════════════════════════════════════════════

    /** Les touches, les astuces et le lien vers le site. */
    static final class Aide extends Panneau {

        Aide() {
            super("aide");
        }

        @Override
        float largeur(EcranMenu m) {
            return 400;
        }

        /**
         * Finds a key mapping by its name and returns its current key label, or "?" when no
         * mapping has that name.
         */
        private static String touche(Minecraft mc, String id) {
            for (KeyMapping k : mc.options.keyMappings) {
                if (k.getName().equals(id)) {
                    return k.getTranslatedKeyMessage().getString();
                }
            }
            return "?";
        }

        @Override
        float corps(EcranMenu m, GuiGraphicsExtractor g, float x, float y, float w, float al) {
            Minecraft mc = m.mc();
            float y0 = y;
            // Les touches affichées sont lues dans les options actuelles.
            String[][] rang = {
                    {MenuHub.nomTouche(), Theme.tr("aide.menu")},
                    {touche(mc, "key.frappe_orbitale.catalogue"), Theme.tr("aide.catalogue")},
                    {touche(mc, "key.frappe_orbitale.qualite"), Theme.tr("aide.qualite")},
                    {touche(mc, "key.frappe_orbitale.camera"), Theme.tr("aide.camera")},
                    {mc.options.keyTogglePerspective.getTranslatedKeyMessage().getString(),
                            Theme.tr("aide.vue")},
                    {mc.options.keyToggleGui.getTranslatedKeyMessage().getString(),
                            Theme.tr("aide.cacher")},
                    {Theme.tr("aide.echapNom"), Theme.tr("aide.echap")},
            };
            // Each row draws a key cap, then places its text at least 40 px plus 10 to the right;
            // the row is at least 20 px high, or the text height plus 8.
            for (String[] k : rang) {
                float kw = Theme.touche(g, k[0], x, y + 2, 14, al);
                y += Math.max(20, m.texteLibre(g, x + Math.max(kw, 40) + 10, y + 5,
                                w - Math.max(kw, 40) - 10, k[1], Theme.IVOIRE, 0.80f, al) + 8);
            }

            y += 4;
            y += m.section(g, x, y, w, Theme.tr("aide.astuces"), al);
            // Three fixed tips, each preceded by a small dot aligned with the first text line.
            for (String cle : new String[]{"aide.astuce1", "aide.astuce2", "aide.astuce3"}) {
                Theme.disque(g, x + 2.5f, y + 4.2f, 1.6f, Theme.alpha(Theme.CYAN, al));
                y += m.texteLibre(g, x + 9, y + 1, w - 9, Theme.tr(cle),
                        Theme.ATTENUE, 0.74f, al) + 6;
            }

            y += 4;
            // The link goes through ConfirmLinkScreen, so the player must confirm before it opens,
            // with this menu as parent.
            m.bouton(g, x, y, w, "lien", Theme.tr("aide.site"), 1, al,
                    () -> ConfirmLinkScreen.confirmLinkNow(m,
                            URI.create("https://jeu.example/?utm_source=hub_menu&utm_medium=menu")));
            // Adds the 22 px of the button, which was drawn without advancing y.
            return y + 22 - y0;
        }
    }

    /**
     * Pause et quitter. Quitter demande un second clic dans les quatre secondes.
     */
    static final class Jeu extends Panneau {

        /**
         * Time in milliseconds of the first quit click; it starts at 0, so the button starts
         * unarmed.
         */
        private long confirmer;

        Jeu() {
            super("jeu");
        }

        @Override
        float largeur(EcranMenu m) {
            return 320;
        }

        @Override
        float corps(EcranMenu m, GuiGraphicsExtractor g, float x, float y, float w, float al) {
            Minecraft mc = m.mc();
            float y0 = y;
            y += m.ligne(g, x, y, w, "avant", Theme.tr("jeu.reprendre"), null, 0, al, m::fermer);
            y += m.ligne(g, x, y, w, "options", Theme.tr("reglages.tout"), null, 0, al,
                    () -> mc.gui.setScreen(new OptionsScreen(m, mc.options)));
            y += m.ligne(g, x, y, w, "touches", Theme.tr("reglages.touches"), null, 0, al,
                    () -> mc.gui.setScreen(new KeyBindsScreen(m, mc.options)));
            y += m.ligne(g, x, y, w, "jeu", Theme.tr("jeu.pause"), null, 0, al,
                    () -> mc.gui.setScreen(new PauseScreen(true)));

            y += 4;
            y += m.texteLibre(g, x, y, w, Theme.tr("jeu.quitterAide"),
                    Theme.ATTENUE, 0.62f, al) + 4;
            // Armed for 4000 ms after a first click, which changes the label and uses style 2; a
            // second click 3 s later disconnects, while one 5 s later only re-arms.
            boolean arme = System.currentTimeMillis() - confirmer < 4000;
            m.bouton(g, x, y, w, "quitter",
                    Theme.tr(arme ? "jeu.quitterConfirmer" : "jeu.quitter"),
                    arme ? 2 : 1, al, () -> {
                        // The time is checked again at click time, since the armed value drawn may
                        // be stale.
                        if (System.currentTimeMillis() - confirmer < 4000) {
                            // The screen is cleared before disconnecting from the world with the
                            // vanilla disconnect message.
                            mc.gui.setScreen(null);
                            mc.disconnectFromWorld(
                                    Component.translatable("menu.disconnect"));
                        } else {
                            confirmer = System.currentTimeMillis();
                        }
                    });
            return y + 22 - y0;
        }
    }
}
