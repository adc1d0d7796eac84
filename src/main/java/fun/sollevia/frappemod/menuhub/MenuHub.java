/*
 * Client-side wiring for the hub menu: installer registers the single text payload in both
 * directions, the menu key, connection hooks, a per-tick handler, HUD and world drawing hooks, and
 * then loads the two local settings. Incoming payload text is queued to recevoir on the client.
 * recevoir splits it at the first ';' into a type and a body, then routes it to D, Gps, the shop
 * panel or the on-screen announcement queue. Outgoing requests go through envoyer, which sends
 * only while the server has the channel open. The static state (serveur, D, annonces) is reset on
 * every join and disconnect, and tick and enregistrer rely on touche and fichier, which installer
 * sets.
 */
package fun.sollevia.frappemod.menuhub;

import fun.sollevia.frappemod.hub.Hub;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Menu du hub Sollevia, cote client : reseau, touche, annonces et reglages locaux.
 */
public final class MenuHub {

    /**
     * Shared logger under the name sollevia_menu; the messages of this class are prefixed with
     * [sollevia-menu].
     */
    public static final Logger LOG = LoggerFactory.getLogger("sollevia_menu");

    /** Version du protocole annoncee au serveur dans {@code bonjour}. */
    static final int VERSION = 2;

    /**
     * Mode essai : le menu s'ouvre aussi hors du hub.
     *
     * <p>On l'active par la propriete systeme <code>-Dsollevia.menu.essai=1</code>.
     */
    static final boolean ESSAI = "1".equals(System.getProperty("sollevia.menu.essai"));

    /**
     * Menu key, registered by installer; it is null until then, which is why nomToucheMenu has a
     * fallback label.
     */
    static KeyMapping touche;
    /**
     * Shared Donnees instance, filled by the lire* calls in recevoir and emptied by vider on each
     * join and disconnect.
     */
    static final Donnees D = new Donnees();

    /** Vrai une fois que le serveur a envoye {@code menu} dans ce monde. */
    static volatile boolean serveur;

    /**
     * Annonces a l'ecran, du plus vieux au plus recent.
     *
     * <p>Des messages recus de suite s'empilent et defilent au lieu de se marcher dessus. Bornee a
     * trois.
     */
    static final Deque<String[]> annonces = new ArrayDeque<>();
    /**
     * Time in milliseconds when the head of annonces started its four seconds; reset by every
     * annoncer call and whenever annonce drops the head.
     */
    static long annonceDepuis;

    /** Reglage local, garde dans sollevia_menu.properties. */
    static boolean repere = true;

    /** Reglage local, garde dans sollevia_menu.properties. */
    static boolean guideSol = true;
    /**
     * Config file path, set only by charger; enregistrer writes to it, so it depends on installer
     * having run.
     */
    private static Path fichier;
    private static boolean presente;
    /**
     * Created lazily by categorie, so the key and any other caller share one registered category.
     */
    private static KeyMapping.Category categorie;

    private MenuHub() {}

    public static void installer() {
        PayloadTypeRegistry.clientboundPlay().register(MenuPayload.TYPE, MenuPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MenuPayload.TYPE, MenuPayload.CODEC);
        // The handler only reads the text here and queues recevoir through m.execute, so all
        // parsing and state changes run on the client's executor.
        ClientPlayNetworking.registerGlobalReceiver(MenuPayload.TYPE, (pl, ctx) -> {
            var m = ctx.client();
            var s = pl.texte();

            m.execute(() -> recevoir(m, s));
        });

        // Registered before the tick hook is added, so touche is never null when tick runs.
        touche = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.minaxmenu.menu", 10, categorie()));

        charger();

        // State from the previous world is cleared before presenter runs; if the channel is not
        // open yet, presenter sends nothing and the REGISTER hook below covers it.
        ClientPlayConnectionEvents.JOIN.register((l, s, m) -> {
            // On oublie tout d'un monde a l'autre.
            serveur = false;
            D.vider();
            Gps.arreter(false);
            presenter();
        });

        // Le serveur ouvre le canal du menu : on se presente.
        ServerboundPlayChannelEvents.REGISTER.register((l, s, m, ids) -> {
            // Only a registration that includes sollevia:menu triggers presenter, so bonjour can go
            // out both on join and here, each time the channel is found open.
            if (ids.stream().anyMatch(i -> i.equals(MenuPayload.TYPE.id()))) m.execute(MenuHub::presenter);
        });

        // Disconnect clears the same state as join and also forgets CarteImage, Chemin and
        // Lumieres, all queued on the client executor.
        ClientPlayConnectionEvents.DISCONNECT.register((l, m) -> m.execute(() -> {
            serveur = false;

            D.vider();

            Gps.arreter(false);

            CarteImage.oublier();
            Chemin.oublier();
            Lumieres.oublier();
        }));

        ClientTickEvents.END_CLIENT_TICK.register(MenuHub::tick);

        // Le repere s'ajoute apres les sous-titres ; les elements vanilla ci-dessous sont masques
        // tant que le menu est ouvert.
        HudElementRegistry.attachElementAfter(VanillaHudElements.SUBTITLES,
                Identifier.fromNamespaceAndPath("minaxmenu", "repere"), Repere::dessiner);

        // Each listed vanilla HUD element is wrapped so that it draws only when the current screen
        // is not an EcranMenu.
        for (Identifier idElement : new Identifier[] {
                VanillaHudElements.CROSSHAIR, VanillaHudElements.HOTBAR,
                VanillaHudElements.ARMOR_BAR, VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR,
                VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH,
                VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL,
                VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.MOB_EFFECTS,
                VanillaHudElements.SCOREBOARD, VanillaHudElements.CHAT,
                VanillaHudElements.OVERLAY_MESSAGE, VanillaHudElements.BOSS_BAR
        }) {
            // A replacement that throws is logged and skipped, so one failing element does not
            // stop the others from being wrapped.
            try {
                HudElementRegistry.replaceElement(idElement, element -> (extractor, delta) -> {
                    if (Minecraft.getInstance().gui.screen() instanceof EcranMenu) return;
                    element.extractRenderState(extractor, delta);
                });
            } catch (RuntimeException e) {
                LOG.warn("[sollevia-menu] element d'interface {} non masque : {}",
                        idElement, e.toString());
            }
        }

        // Any Throwable from world drawing is passed to Gps.erreur instead of escaping the render
        // event.
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            try {
                Gps.dessinerMonde(context.submitNodeCollector(), context.poseStack(),
                        context.levelState().cameraRenderState);
            } catch (Throwable erreur) {
                Gps.erreur(erreur);
            }
        });

        Essai.installer();

        LOG.info("[sollevia-menu] menu du hub pret (touche {})",
                touche.getTranslatedKeyMessage().getString());
    }

    /** Ou le menu a du sens : dans la ville ou sur le hub, ou en mode essai. */
    static boolean ici(Minecraft m) {
        // The null checks come first, so callers such as ouvrir can use m.player after a true
        // result; ESSAI lets the menu work outside the hub.
        return m.player != null && m.level != null && (Hub.dansVille || Hub.surHub || ESSAI);
    }

    /** Envoie {@code bonjour} avec la version, si le canal est ouvert. */
    private static void presenter() {
        // With VERSION = 2 the text sent is bonjour;2.
        if (!ClientPlayNetworking.canSend(MenuPayload.TYPE)) return;
        envoyer("bonjour;" + VERSION);
        presente = true;
    }

    static void envoyer(String texte) {
        // When the channel is not open, the message is dropped without any error reaching the
        // caller.
        if (ClientPlayNetworking.canSend(MenuPayload.TYPE))
            ClientPlayNetworking.send(MenuPayload.de(texte));
    }

    /**
     * Libelle de la touche telle que le joueur l'a choisie dans les Controles, et pas la valeur
     * par defaut.
     */
    static String nomTouche() {
        return touche.getTranslatedKeyMessage().getString();
    }

    /** Touche du menu, meme avant que la touche soit enregistree. */
    public static String nomToucheMenu() {
        // Before installer registers the key, the label is the fixed string G instead of the
        // player's binding.
        return touche == null ? "G" : nomTouche();
    }

    /** La rubrique du menu dans Options > Controles, creee une seule fois. */
    public static synchronized KeyMapping.Category categorie() {
        // synchronized together with the null check makes Category.register run at most once, even
        // if callers race.
        if (categorie == null) {
            categorie = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minaxmenu", "hub"));
        }

        return categorie;
    }

    /**
     * Ouvre le menu, eventuellement sur un onglet. Un autre ecran deja ouvert n'est pas remplace.
     */
    static void ouvrir(Minecraft m, String panneau) {
        // ici guarantees that m.player is non-null before isDeadOrDying is called; a dead or dying
        // player never gets the menu.
        if (!ici(m) || m.player.isDeadOrDying()) return;

        // "jeux" ouvre le catalogue a la place du menu.
        if ("jeux".equals(panneau)) {
            // The menu is closed first, so the catalogue does not open on top of it.
            if (m.gui.screen() instanceof EcranMenu) m.gui.setScreen(null);
            Hub.ouvrirCatalogue(m);
            return;
        }

        // Demander l'aide ou le jeu, c'est demander l'accueil.
        if ("aide".equals(panneau) || "jeu".equals(panneau)) panneau = null;

        // Deja la : on saute directement sur l'onglet demande.
        if (m.gui.screen() instanceof EcranMenu ecran) {
            // With a null panel, a menu that is already open is left as it is.
            if (panneau != null) ecran.choisir(panneau);
            return;
        }

        // Un autre ecran est ouvert : on ne le ferme pas.
        if (m.gui.screen() != null) return;
        // Example: ouvrir(m, "amis") with no screen open creates EcranMenu("amis"); ouvrir(m,
        // "aide") creates EcranMenu(null).
        m.gui.setScreen(new EcranMenu(panneau));
    }

    private static void tick(Minecraft m) {
        // Drains every click queued since the last tick; several presses in one tick open the menu
        // at most once, because later ones find a screen already set.
        while (touche.consumeClick()) {
            if (ici(m) && m.gui.screen() == null) ouvrir(m, null);
        }

        // The per-tick helpers run only while both a player and a level exist.
        if (m.player != null && m.level != null) {
            Gps.tick(m);

            Essai.tick(m);

            Lumieres.tick(m);
        }
    }

    /** Le "clic" neutre des ecrans Minecraft, a la tonalite donnee. */
    static void bip(Minecraft m, float tonalite) {
        // forUI takes pitch and then volume, so tonalite is the pitch and the volume is fixed at
        // 0.35.
        m.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), tonalite, 0.35f));
    }

    /** Une annonce d'une ligne, avec sa teinte. Quelques secondes, puis la suivante. */
    static void annoncer(String ligne, int teinte) {
        // The tint is stored as a decimal string alongside the text, in a two-element array.
        annonces.addLast(new String[] { ligne, Integer.toString(teinte) });
        // Les plus vieilles tombent au-dela de trois.
        while (annonces.size() > 3) annonces.removeFirst();
        // Resetting the clock here also gives the current head a fresh four seconds. Example: with
        // four entries added quickly, the first is dropped, three remain, and the oldest remaining
        // one shows for four seconds after the last addition.
        annonceDepuis = System.currentTimeMillis();
    }

    /** Ligne affichee en ce moment, {@code null} quand la file est vide. Avance toute seule apres quatre secondes. */
    static String[] annonce() {
        if (annonces.isEmpty()) return null;
        // Only one entry is dropped per call, and the clock restarts at that read; a queue left
        // unread for twelve seconds still advances just one step, and each later entry gets its
        // own four seconds.
        if (System.currentTimeMillis() - annonceDepuis > 4000) {
            annonces.removeFirst();
            annonceDepuis = System.currentTimeMillis();
            if (annonces.isEmpty()) return null;
        }
        return annonces.peekFirst();
    }

    /**
     * Example: "gps;10;64;-3;Mairie" gives type gps and body 10;64;-3;Mairie; "menu" with no ';'
     * gives type menu and an empty body.
     */
    private static void recevoir(Minecraft m, String s) {
        // Borne dure contre les messages trop longs.
        if (s.length() > 32_000) return;

        int p = s.indexOf(';');
        String type = p < 0 ? s : s.substring(0, p);
        String corps = p < 0 ? "" : s.substring(p + 1);

        switch (type) {
            case "menu" -> {
                // serveur is set first; the five requests that follow ask the server for each data
                // section by name.
                serveur = true;

                envoyer("carte");
                envoyer("cosm");
                envoyer("regl");
                envoyer("amis");
                envoyer("boutique");
            }
            // CarteImage is forgotten only when lireCarte returns true.
            case "carte" -> { if (D.lireCarte(corps)) CarteImage.oublier(); }
            case "amis" -> {
                // avant lets an announcement fire only when lireAmis succeeds, the recues list
                // actually grew and the menu is not open; the name shown is the first entry of
                // recues. Gps.amisMisAJour runs in every case.
                int avant = D.recues.size();
                if (D.lireAmis(corps) && D.recues.size() > avant && !(m.gui.screen() instanceof EcranMenu))
                    annoncer(Theme.tr("info.demandeRecue", D.recues.getFirst().nom()), Theme.OR);
                Gps.amisMisAJour();
            }
            case "cosm" -> D.lireCosm(corps);
            case "boutique" -> {
                // 9 is the length of "resultat;", so the shop panel receives only the text after
                // it.
                if (corps.startsWith("resultat;")) PanneauBoutique.resultat(m, corps.substring(9));
                else if (corps.startsWith("code;")) {
                    // Example: "code;ab-12X;rest" gives cc[1] = "ab-12X", which is reduced to
                    // "12X"; a missing second part or one with no capital letters or digits leaves
                    // an empty code and no announcement.
                    String[] cc = corps.split(";", 3);
                    // On ne garde que les caracteres d'un code.
                    D.boutique.code = cc.length > 1 ? cc[1].replaceAll("[^A-Z0-9]", "") : "";
                    if (!D.boutique.code.isEmpty())
                        annoncer(Theme.tr("boutique.code", D.boutique.code), Theme.OR);
                } else {
                    // Pas de mise a jour tant que l'essai fige la boutique.
                    if (!Essai.boutiqueFigee) D.lireBoutique(corps);
                }
            }
            case "regl" -> D.lireRegl(corps);

            case "pos" -> Gps.position(corps);

            // Une annonce du serveur, par code connu du theme, avec un motif court.
            case "info" -> {
                // Only letters are kept from the code and the motif is cut to 40 characters; a
                // code the theme lacks as info.<code> is ignored. Codes starting with non or
                // erreur, or equal to introuvable or refusee, take the first tint. Example:
                // "info;arrive;Place" shows info.arrive with Place in the second tint and beeps at
                // pitch 1.6.
                String[] ligne = corps.split(";", 2);

                var code = ligne[0].replaceAll("[^a-zA-Z]", "");
                var motif = ligne.length > 1 ? ligne[1] : "";
                if (motif.length() > 40) motif = motif.substring(0, 40);

                if (Theme.existe("info." + code)) {
                    var echec = code.startsWith("non") || code.startsWith("erreur")
                            || code.equals("introuvable") || code.equals("refusee");
                    annoncer(Theme.tr("info." + code, motif),
                            echec ? Theme.MAGENTA : Theme.CYAN);
                    if (code.equals("arrive") || code.equals("demandeRecue")) bip(m, 1.6f);
                }
            }

            // An empty body opens the menu on its home tab.
            case "ouvrir" -> ouvrir(m, corps.isEmpty() ? null : corps);

            case "gps" -> {
                // split drops trailing empty strings, so a body without a label has fewer than
                // four parts and is ignored; a non-numeric coordinate throws and is ignored as
                // well.
                String[] c = corps.split(";");
                try {
                    // 4 elements : x;y;z;libelle.
                    if (c.length >= 4) Gps.suivre(c[3], Double.parseDouble(c[0]),
                            Double.parseDouble(c[1]), Double.parseDouble(c[2]), null);
                } catch (NumberFormatException ignore) { /* message deforme : on ne suit pas */ }
            }

            default -> { }
        }
    }

    /** Lit les reglages locaux dans sollevia_menu.properties. */
    private static void charger() {
        // The file lives in the Fabric config directory.
        fichier = FabricLoader.getInstance().getConfigDir().resolve("sollevia_menu.properties");

        Properties p = new Properties();

        // A missing or unreadable file leaves p empty, and both settings then fall back to
        // enabled.
        if (Files.exists(fichier)) {
            try (Reader r = Files.newBufferedReader(fichier)) {
                p.load(r);
            } catch (Exception e) {
                LOG.warn("[sollevia-menu] reglages illisibles, valeurs par defaut");
            }
        }

        // Defaut ACTIF, et seul le "0" explicite desactive.
        repere = !"0".equals(p.getProperty("repere"));

        // Example: guide_sol=no or a missing key keeps guideSol true; only guide_sol=0 turns it
        // off.
        guideSol = !"0".equals(p.getProperty("guide_sol"));
    }

    static void enregistrer() {
        Properties p = new Properties();
        // Booleans are written as 1 and 0, which charger reads back the same way.
        p.setProperty("repere", repere ? "1" : "0");
        p.setProperty("guide_sol", guideSol ? "1" : "0");
        // A write failure is only logged; the values in memory stay as they are.
        try (Writer w = Files.newBufferedWriter(fichier)) {
            p.store(w, "Menu du hub Sollevia");
        } catch (Exception e) {
            LOG.warn("[sollevia-menu] reglages non enregistres : {}", e.toString());
        }
    }
}
