/*
 * Draws the friends panel of the menu hub as three views: the friend list, received and sent
 * requests, and adding nearby players. It reads everything from the shared MenuHub.D store and
 * sends text commands such as "amis;ajouter;<name>" through MenuHub.envoyer. The store is
 * refreshed by requesting "amis" on construction and then periodically from tick. Clicking a
 * friend row opens an Actions child panel keyed by UUID, which looks the friend up again each
 * frame. Every drawing method returns the height it used, so callers stack blocks by adding that
 * to y.
 */
package fun.sollevia.frappemod.menuhub;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Player;

/** Amis : liste (clic = sous-menu), demandes reçues/envoyées, et ajout depuis les joueurs à
 *  proximité. */
final class PanneauAmis extends Panneau {

    /**
     * Holds one of the three view keys; the segment click handler sets it from the vues array and
     * closes any open child panel.
     */
    private String vue = "liste"; // liste | demandes | ajouter
    private int t;
    /**
     * Starts at 0, so currentTimeMillis minus it is far above 1500 and the send button starts in
     * its normal state.
     */
    private long envoyeDepuis; // dernier envoi de demande

    /**
     * Requests the list at once; if cached data already holds received requests, the panel opens
     * on that view instead of the list.
     */
    PanneauAmis() {
        super("amis");
        MenuHub.envoyer("amis");
        if (!MenuHub.D.recues.isEmpty()) vue = "demandes";
    }

    @Override float largeur(EcranMenu m) { return 380; }

    @Override
    String note(EcranMenu m) {
        // Counts online friends for the header note, for example 2 online out of 5 friends.
        int en = 0;
        for (Donnees.Ami a : MenuHub.D.amis) if (a.enLigne()) en++;
        return Theme.tr("amis.enLigne", en, MenuHub.D.amis.size());
    }

    @Override
    void tick(EcranMenu m) {
        // Redemande la liste toutes les 60 ticks.
        if (++t % 60 == 0) MenuHub.envoyer("amis");
    }

    /** Envoie la demande d'amitié pour le pseudo saisi dans le champ. */
    void envoyerAjout(EcranMenu m) {
        String nom = m.champ.getValue().trim();
        // Names shorter than 3 characters after trimming are dropped silently, and the field keeps
        // its text.
        if (nom.length() < 3) return;
        MenuHub.envoyer("amis;ajouter;" + nom);
        m.champ.setValue("");
        // Recording the send time makes ajouter show "…" on the button for the next 1.5 s.
        envoyeDepuis = System.currentTimeMillis();
        MenuHub.bip(m.mc(), 1.5F);
    }

    /** Texte décrivant où se trouve l'ami selon son état. */
    static String lieu(Donnees.Ami a) {
        // "ici" gives the here text, plus " · place" when a place is known; "ailleurs" gives the
        // place alone, or a fallback when it is empty; any other state counts as offline.
        return switch (a.etat()) {
            case "ici" -> a.lieu().isEmpty() ? Theme.tr("amis.ici") : Theme.tr("amis.ici") + " · " + a.lieu();
            case "ailleurs" -> a.lieu().isEmpty() ? Theme.tr("amis.ailleurs") : a.lieu();
            default -> Theme.tr("amis.hors");
        };
    }

    static int couleur(Donnees.Ami a) {
        // ici is tested before enLigne, so a friend who is here gets the first colour even though
        // they are also online.
        return a.ici() ? Theme.CYAN : a.enLigne() ? Theme.OR : Theme.DISCRET;
    }

    @Override
    float corps(EcranMenu m, GuiGraphicsExtractor g, float x, float y0, float w, float op) {
        float y = y0;
        Donnees D = MenuHub.D;
        // Without a server, only a notice is drawn, and its height plus 4 is returned.
        if (!MenuHub.serveur) return m.texteLibre(g, x, y, w, Theme.tr("amis.sansServeur"), Theme.OR, 0.7F, op) + 4;

        String[] vues = {"liste", "demandes", "ajouter"};
        // The selected segment index comes from vue, so any value that is neither "demandes" nor
        // "ajouter" highlights the list.
        y += m.segments(g, x, y, w, new String[] {
            Theme.tr("amis.liste"),
            Theme.tr("amis.demandes") + (D.recues.isEmpty() ? "" : " (" + D.recues.size() + ")"),
            Theme.tr("amis.ajouter")
        }, vue.equals("demandes") ? 1 : vue.equals("ajouter") ? 2 : 0, op, i -> { vue = vues[i]; fermerEnfant(m); }) + 6;

        switch (vue) {
            case "demandes" -> y += demandes(m, g, x, y, w, op);
            case "ajouter" -> y += ajouter(m, g, x, y, w, op);
            default -> {
                // amisRecus = 0 tant qu'aucune réponse n'est passée : ce n'est PAS « pas d'amis ».
                if (D.amisRecus == 0) {
                    y += m.texteLibre(g, x, y, w, Theme.tr("amis.chargement"), Theme.ATTENUE, 0.66F, op) + 4;
                } else if (D.amis.isEmpty()) {
                    y += m.texteLibre(g, x, y, w, Theme.tr("amis.vide"), Theme.ATTENUE, 0.66F, op) + 6;
                    m.bouton(g, x, y, w, "ajouter", Theme.tr("amis.ajouter"), 0, op, () -> vue = "ajouter");
                    y += 20;
                }
                // Rows are drawn even while amisRecus is 0; with an empty list the loop does
                // nothing.
                for (Donnees.Ami a : D.amis) {
                    // Captured per row so the child panel opens aligned with the clicked row's
                    // centre.
                    float ligY = y + 9; // centre vertical de la ligne
                    // The hover box extends 4 px past the content on each side and is 19 px high,
                    // while rows advance by 21 px, leaving a 2 px gap.
                    if (m.survol(x - 4, y, w + 8, 19))
                        Theme.forme(g, "carre", Math.round(x - 4), Math.round(y), Math.round(w + 8), 19,
                                Theme.alpha(Theme.ENCRE3, op));
                    Theme.disque(g, x + 5, y + 9.5F, 3.4F, Theme.alpha(couleur(a), op));
                    // A ring around the status dot marks the friend that GPS is currently
                    // following.
                    if (Gps.suitAmi(a.uuid())) Theme.cercle(g, x + 5, y + 9.5F, 5.5F, Theme.alpha(Theme.CYAN, op), true);
                    Theme.texte(g, a.nom(), x + 15, y + 2.5F, Theme.alpha(a.enLigne() ? Theme.IVOIRE : Theme.ATTENUE, op), 0.82F);
                    Theme.texte(g, Theme.ajuster(lieu(a), w - 30, 0.6F), x + 15, y + 11.5F,
                            Theme.alpha(couleur(a), op), 0.6F);
                    Theme.icone(g, "avant", x + w - 9, y + 5, 9, Theme.alpha(Theme.ATTENUE, op));
                    m.nomZone = "ami:" + a.nom();
                    m.zone(x - 4, y, w + 8, 19,
                            () -> ouvrirEnfant(m, new Actions(a.uuid()), ligY), null, null);
                    y += 21;
                }
            }
        }
        return y - y0;
    }

    private float demandes(EcranMenu m, GuiGraphicsExtractor g, float x, float y0, float w, float op) {
        float y = y0;
        Donnees D = MenuHub.D;
        y += m.section(g, x, y, w, Theme.tr("amis.recues"), op);
        if (D.recues.isEmpty())
            y += m.texteLibre(g, x, y, w, Theme.tr("amis.aucuneRecue"), Theme.DISCRET, 0.64F, op) + 4;
        // Iterates a snapshot, so changes to D.recues while the panel draws do not disturb the
        // loop.
        for (Donnees.Ami a : List.copyOf(D.recues)) {
            Theme.texte(g, a.nom(), x, y + 5, Theme.alpha(Theme.IVOIRE, op), 0.82F);
            // Two 46 px buttons with a 4 px gap end exactly at x + w: bx = x + w - 96 and bx + 50
            // + 46 = x + w.
            float bx = x + w - 92 - 4;
            m.bouton(g, bx, y + 1, 46, "coche", Theme.tr("amis.accepter"), 0, op, () -> MenuHub.envoyer("amis;accepter;" + a.uuid()));
            m.bouton(g, bx + 50, y + 1, 46, "croix", Theme.tr("amis.refuser"), 1, op, () -> MenuHub.envoyer("amis;refuser;" + a.uuid()));
            y += 21;
        }
        y += 4;
        y += m.section(g, x, y, w, Theme.tr("amis.envoyees"), op);
        if (D.envoyees.isEmpty())
            y += m.texteLibre(g, x, y, w, Theme.tr("amis.aucuneEnvoyee"), Theme.DISCRET, 0.64F, op) + 4;
        for (Donnees.Ami a : List.copyOf(D.envoyees)) {
            Theme.icone(g, "envoye", x, y + 4, 9, Theme.alpha(Theme.ATTENUE, op));
            Theme.texte(g, a.nom(), x + 14, y + 5, Theme.alpha(Theme.ATTENUE, op), 0.82F);
            m.bouton(g, x + w - 60, y + 1, 60, null, Theme.tr("amis.annuler"), 1, op,
                    () -> MenuHub.envoyer("amis;annuler;" + a.uuid()));
            y += 21;
        }
        return y - y0;
    }

    private float ajouter(EcranMenu m, GuiGraphicsExtractor g, float x, float y0, float w, float op) {
        float y = y0;
        y += m.texteLibre(g, x, y, w, Theme.tr("amis.ajouterAide"), Theme.ATTENUE, 0.64F, op) + 5;
        m.champTexte(g, x, y, w - 70, Theme.tr("amis.pseudo"), op);
        // Affiche « … » pendant 1,5 s après un envoi.
        boolean envoyee = System.currentTimeMillis() - envoyeDepuis < 1500;
        // During the 1.5 s window the button shows "…" with no icon, but its click still calls
        // envoyerAjout.
        m.bouton(g, x + w - 64, y, 64, envoyee ? null : "envoye",
                envoyee ? "…" : Theme.tr("amis.envoyer"), 0, op, () -> envoyerAjout(m));
        y += 24;

        // Joueurs à moins de 32 blocs, hors spectateurs et amis, triés par distance.
        Minecraft mc = m.mc();
        List<Player> proches = new ArrayList<>();
        // Skips the local player, anyone beyond 32 blocks and spectators, and matches existing
        // friends by UUID string.
        for (var p : mc.level.players()) {
            if (p == mc.player || p.distanceTo(mc.player) > 32 || p.isSpectator()) continue;
            String id = p.getUUID().toString();
            if (MenuHub.D.ami(id) != null) continue;
            proches.add(p);
        }
        // Sorts by ascending distance, working the distance out again inside each comparison.
        proches.sort((p1, p2) -> Float.compare(p1.distanceTo(mc.player), p2.distanceTo(mc.player)));

        y += m.section(g, x, y, w, Theme.tr("amis.autour"), op);
        if (proches.isEmpty())
            y += m.texteLibre(g, x, y, w, Theme.tr("amis.personneAutour"), Theme.DISCRET, 0.64F, op) + 4;
        // Shows at most the 6 nearest players.
        for (var p : proches.subList(0, Math.min(6, proches.size()))) {
            String nom = p.getGameProfile().name();
            boolean dejaEnvoye = false;
            // Marks a player as already invited when their UUID matches any sent request.
            for (Donnees.Ami e : MenuHub.D.envoyees) if (e.uuid().equals(p.getUUID().toString())) dejaEnvoye = true;
            Theme.texte(g, nom, x, y + 5, Theme.alpha(Theme.IVOIRE, op), 0.82F);
            // The distance is rounded, so 12.6 becomes "13 m", and is placed right after the
            // name's measured width.
            Theme.texte(g, Math.round(p.distanceTo(mc.player)) + " m",
                    x + Theme.largeur(nom, 0.82F) + 6, y + 6, Theme.alpha(Theme.DISCRET, op), 0.6F);
            if (dejaEnvoye) {
                Theme.texteDroite(g, Theme.tr("amis.dejaEnvoyee"), x + w, y + 6, Theme.alpha(Theme.ATTENUE, op), 0.62F);
            } else {
                m.bouton(g, x + w - 60, y + 1, 60, "ajouter", Theme.tr("amis.inviter"), 0, op, () -> {
                    // Invites by name, like envoyerAjout, but does not set envoyeDepuis.
                    MenuHub.envoyer("amis;ajouter;" + nom);
                    MenuHub.bip(mc, 1.5F);
                });
            }
            y += 21;
        }
        return y - y0;
    }

    /** Sous-menu d'un ami. */
    static final class Actions extends Panneau {
        final String uuid;
        /**
         * Time of the first removal click; 0 means no confirmation is pending.
         */
        private long retirer;

        Actions(String uuid) { super("ami-" + uuid); this.uuid = uuid; }

        @Override String titre() {
            // Falls back to "?" once the UUID is no longer in the store.
            Donnees.Ami a = MenuHub.D.ami(uuid);
            return a == null ? "?" : a.nom();
        }
        @Override String icone() { return "amis"; }
        @Override float largeur(EcranMenu m) { return 250; }

        @Override
        float corps(EcranMenu m, GuiGraphicsExtractor g, float x, float y0, float w, float op) {
            float y = y0;
            Donnees.Ami a = MenuHub.D.ami(uuid);
            // A null lookup means the friend has been removed, so only a notice is shown.
            if (a == null)
                return m.texteLibre(g, x, y, w, Theme.tr("amis.plusAmi"), Theme.ATTENUE, 0.66F, op) + 4;

            Theme.disque(g, x + 4, y + 5, 3, Theme.alpha(PanneauAmis.couleur(a), op));
            Theme.texte(g, PanneauAmis.lieu(a), x + 12, y + 2, Theme.alpha(PanneauAmis.couleur(a), op), 0.7F);
            y += 14;

            // Following is offered only to friends who are here; it uses their coordinates at
            // click time and closes the menu once following starts.
            if (a.ici()) {
                boolean suit = Gps.suitAmi(uuid);
                y += m.ligne(g, x, y, w, suit ? "croix" : "suivre",
                        Theme.tr(suit ? "amis.arreterSuivre" : "amis.suivre"), null, 0, op, () -> {
                    // Checks the follow state again at click time rather than trusting the suit
                    // value from when the row was drawn.
                    if (Gps.suitAmi(uuid)) Gps.arreter(true);
                    else { Gps.suivre(a.nom(), a.x(), a.y(), a.z(), uuid); m.fermer(); }
                });
            } else if (a.enLigne()) {
                y += m.ligne(g, x, y, w, "rejoindre", Theme.tr("amis.rejoindre"), null, 0, op,
                        () -> MenuHub.envoyer("amis;rejoindre;" + uuid));
            } else {
                // Hors ligne : simple texte d'aide.
                y += m.texteLibre(g, x, y, w, Theme.tr("amis.horsAide"), Theme.DISCRET, 0.62F, op) + 4;
            }

            // Retrait en deux clics : le second doit suivre le premier de moins de 4 s.
            boolean suppr = System.currentTimeMillis() - retirer < 4000;
            y += m.ligne(g, x, y, w, "croix", Theme.tr(suppr ? "amis.retirerConfirmer" : "amis.retirer"),
                    null, 0, op, () -> {
                // The time is checked again at click: a first click at t arms removal, a click at
                // t + 3 s sends it and stops following this friend, and a click at t + 5 s only
                // arms it again.
                if (System.currentTimeMillis() - retirer < 4000) {
                    MenuHub.envoyer("amis;retirer;" + uuid);
                    if (Gps.suitAmi(uuid)) Gps.arreter(false);
                } else retirer = System.currentTimeMillis();
            });
            return y - y0;
        }
    }
}
