/*
 * Client entry point that wires the mod into Fabric: it loads the settings, registers three key
 * mappings, installs the network, hub, screen and cosmetic subsystems, and subscribes to the
 * client tick, the three world-render phases and the /frappemod command tree. The shared state is
 * the static EFFETS instance. Its quality is always derived from Reglages.effectif() through
 * appliquerNiveau, so any change to the player's level choice, the server cap or the detected card
 * must be followed by that call. choisirNiveau is the single path used by the K key, the quality
 * and render subcommands and changerQualite: it stores the choice, resets hardware measurements,
 * re-derives EFFETS quality and tells a compatible server.
 */
package fun.sollevia.frappemod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.renderpearl.api.device.DeviceInfo;

import fun.sollevia.frappemod.cosmetiques.Cosmetiques;
import fun.sollevia.frappemod.ecrans.Ecrans;
import fun.sollevia.frappemod.effets.Effets;
import fun.sollevia.frappemod.effets.Qualite;
import fun.sollevia.frappemod.film.Tournage;
import fun.sollevia.frappemod.hub.Hub;
import fun.sollevia.frappemod.humain.CameraHumaine;
import fun.sollevia.frappemod.humain.Humain;
import fun.sollevia.frappemod.menuhub.MenuHub;
import fun.sollevia.frappemod.modele.Modeles;
import fun.sollevia.frappemod.monde.Decals;
import fun.sollevia.frappemod.monde.Lumieres;
import fun.sollevia.frappemod.rendu.Rendu;
import fun.sollevia.frappemod.reseau.Canal;
import fun.sollevia.frappemod.reseau.Remise;
import fun.sollevia.frappemod.scene.Cine;
import fun.sollevia.frappemod.scene.Compat;
import fun.sollevia.frappemod.scene.Essai08;
import fun.sollevia.frappemod.scene.Materiel;
import fun.sollevia.frappemod.scene.NiveauRendu;
import fun.sollevia.frappemod.scene.Reglages;
import fun.sollevia.frappemod.scene.Scene;
import fun.sollevia.frappemod.scene.ScenesDemo;
import fun.sollevia.frappemod.scene.Vue;
import fun.sollevia.frappemod.son.Acoustique;
import fun.sollevia.frappemod.son.Pas;
import fun.sollevia.vfx.ProtocoleVfx;

import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client Fabric du mod : réglages, touches, abonnements au tick et au dessin
 * du monde, et la commande /frappemod.
 */
public final class FrappeModClient implements ClientModInitializer {

    /**
     * Logger shared with the rest of the mod; every message here also carries the
     * "[frappe_orbitale]" prefix.
     */
    public static final Logger LOG = LoggerFactory.getLogger("frappe_orbitale");

    public static final int VERSION_PROTOCOLE_MOD = 8;

    /**
     * Single effects engine. It is advanced once per unpaused tick, read by the etat and qualite
     * subcommands, and its quality is rewritten by appliquerNiveau.
     */
    private static final Effets EFFETS = new Effets();
    /** Touche K : cycler le niveau de rendu Sollevia en direct. */
    private static KeyMapping toucheQualite;
    /** Touche d'ouverture du catalogue. */
    static KeyMapping toucheCatalogue;
    /** Fichier des réglages du client. */
    private static Path fichierReglages;
    /** Vrai après la première erreur de dessin, pour ne la journaliser qu'une fois. */
    private static boolean erreurDessin;

    /** Nom de la touche d'ouverture du catalogue, pour les messages du hub. */
    public static String nomToucheCatalogue() {
        // Before onInitializeClient registers the mapping the field is null, so hub messages fall
        // back to "M". Afterwards the translated name reflects any rebinding by the player.
        return toucheCatalogue == null ? "M" : toucheCatalogue.getTranslatedKeyMessage().getString();
    }

    /** Les effets spéciaux, accessibles à l'essai. */
    public static Effets effets() {
        // Returns the shared instance, not a copy, so callers see and change the same state that
        // the tick loop advances.
        return EFFETS;
    }

    @Override
    public void onInitializeClient() {
        // The settings file sits in Fabric's config directory; only the path is resolved here,
        // before Reglages.charger runs.
        fichierReglages = FabricLoader.getInstance().getConfigDir().resolve("frappe_orbitale.properties");
        Reglages.charger();
        // The first quality is derived before the graphics card is known; the CLIENT_STARTED
        // callback derives it again once the card has been reported.
        EFFETS.qualite = Reglages.effectif().qualiteEffets();

        // Runs once the client has started, when the render device can be queried.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // La carte graphique est signalée aux réglages, puis le niveau
            // se recale.
            try {
                // Any failure while reading the device, including an Error, is caught so startup
                // continues; the card is then reported as "?" for both name and backend.
                DeviceInfo di = RenderSystem.getDevice().getDeviceInfo();
                Reglages.carteConnue(di.name(), di.backendName());
            } catch (Throwable t) {
                Reglages.carteConnue("?", "?");
            }
            // Re-derives EFFETS quality because carteConnue may change the effective level, for
            // example under automatic selection.
            appliquerNiveau();
        });
        // Les touches du jeu : la caméra humaine (quatre niveaux), et K pour
        // changer le niveau de rendu Sollevia en direct.
        KeyMapping.Category categorie = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("frappe_orbitale", "frappe"));
        // Mappings created with KeyMappingHelper are polled in the tick callback through
        // consumeClick; nothing else reads them here.
        toucheQualite = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.frappe_orbitale.qualite", 14, categorie));
        // The subsystem installers run in this order during initialisation. MenuHub.installer runs
        // before the catalogue mapping below asks MenuHub for its category.
        Remise.installer();
        Canal.installer();
        Hub.installer();
        Ecrans.installer();
        Cosmetiques.installer();
        MenuHub.installer();
        Humain.charger();
        KeyMapping toucheCamera = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.frappe_orbitale.camera", 13, categorie));
        // Unlike the other two mappings, the catalogue key is placed in the hub menu's category
        // rather than this mod's category.
        toucheCatalogue = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.frappe_orbitale.catalogue", 16, MenuHub.categorie()));
        // Runs at the end of every client tick. Key handling and Compat.tick come first so they
        // also work on menus, before the world checks below.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Compat.tick();
            // The loop drains every press queued since the last tick, so two quick presses step
            // the level twice. Each press cycles through choisirNiveau and shows the new name on
            // the action bar.
            while (toucheQualite.consumeClick()) {
                NiveauRendu suivant = Reglages.effectif().suivant();
                choisirNiveau(suivant);
                client.gui.hud.setOverlayMessage(
                        Component.literal("Rendu Sollevia : " + suivant.nom + "  (K pour changer, /frappemod rendu auto)"), false);
            }
            while (toucheCatalogue.consumeClick()) {
                Hub.ouvrirCatalogue(client);
            }
            // Each press steps the player's camera level through 0, 1, 2, 3 and back to 0 (for
            // example 3 becomes (3 + 1) % 4 = 0), saves it at once with Humain.enregistrer, then
            // shows the matching name from CameraHumaine.NOMS.
            while (toucheCamera.consumeClick()) {
                CameraHumaine humain = Humain.CAMERA;
                humain.niveauJoueur = (humain.niveauJoueur + 1) % 4;
                Humain.enregistrer();
                client.gui.hud.setOverlayMessage(
                        Component.literal("Caméra : " + CameraHumaine.NOMS[humain.niveauJoueur]), false);
            }
            // Without a player or a level, for example on the title screen, everything below is
            // skipped because it reads player coordinates or the world.
            if (client.player == null || client.level == null) {
                return;
            }
            // Vue and Cine still advance while paused; only the steps after the pause check
            // freeze.
            Vue.tick(client);
            Cine.tick(client);
            // En pause, le reste ne s'avance pas.
            if (client.isPaused()) {
                return;
            }
            Scene.INSTANCE.tick();
            Humain.tick(client);
            // Les sources lumineuses suivent le joueur.
            Lumieres.INSTANCE.tick(client.player.getX(), client.player.getEyeY(), client.player.getZ());
            Modeles.INSTANCE.tick(client);
            // Sounds receive the effects' tick counter as it stands before EFFETS.tick below
            // advances it this tick.
            Sons.tick(client, EFFETS.ticks());
            Acoustique.tick(client);
            Pas.tick(client);
            Tournage.tick(client);
            Demo.tick(client);
            EssaiAuto.tick(client);
            Essai08.tick(client);
            // Les embruns, puis les effets, qui savent si les éclairs sont
            // masqués ; les sons ponctuels des effets partent ensuite.
            Embruns.tick(client, EFFETS);
            // The player's accessibility option that hides lightning flashes is passed on each
            // tick, so toggling it takes effect on the next tick.
            EFFETS.tick(client.player.getX(), client.player.getEyeY(), client.player.getZ(),
                    client.options.hideLightningFlash().get());
            // Queued one-shot sounds are collected after EFFETS.tick so that sounds produced
            // during this tick play in the same tick.
            for (Effets.Son son : EFFETS.sonsAJouer()) {
                Sons.jouer(client, son);
            }
        });
        // START_MAIN calls debutMonde and END_MAIN hands the camera state to monde; the order of
        // these registrations does not change the order of the phases.
        LevelRenderEvents.END_MAIN.register(context ->
                Rendu.INSTANCE.monde(context.levelState().cameraRenderState));
        LevelRenderEvents.START_MAIN.register(context -> Rendu.INSTANCE.debutMonde());
        // Decals, lights and models are submitted during the collection phase, all relative to the
        // camera position.
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            try {
            // Le dessin du moteur ne doit jamais tuer la boucle de rendu :
            // l'erreur est journalisée une fois et le mod continue.
            CameraRenderState camera = context.levelState().cameraRenderState;
            // The partial-tick fraction lets lights and models interpolate between game ticks, so
            // moving things stay smooth at frame rates above the tick rate.
            float partielCollect = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            long t0 = System.nanoTime();
            Decals.INSTANCE.dessiner(context.submitNodeCollector(), context.poseStack(),
                    camera.pos.x, camera.pos.y, camera.pos.z);
            Lumieres.INSTANCE.dessiner(context.submitNodeCollector(), context.poseStack(),
                    camera.pos.x, camera.pos.y, camera.pos.z, partielCollect);
            // Le mesurage sépare la pose du décor du rendu des modèles.
            long t1 = System.nanoTime();
            Modeles.INSTANCE.dessiner(context.submitNodeCollector(), context.poseStack(),
                    camera.pos.x, camera.pos.y, camera.pos.z, partielCollect);
            long t2 = System.nanoTime();
            // Elapsed times are in nanoseconds: t1 - t0 covers decals and lights, t2 - t1 covers
            // models only.
            EssaiAuto.tempsBrique("processeur decor pose", t1 - t0);
            EssaiAuto.tempsBrique("processeur modeles (squelette et peau)", t2 - t1);
            } catch (Throwable erreur) {
                // The flag is set after every failure but the error is logged only on the first,
                // so a failure that repeats every frame does not flood the log; drawing is tried
                // again on later frames.
                if (!erreurDessin) {
                    LOG.error("[frappe_orbitale] dessin du decor Sollevia : ", erreur);
                }
                erreurDessin = true;
            }
        });
        // Every subcommand answers through sendFeedback and returns 1, which Brigadier treats as
        // success, even when the text reports an unknown option.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // /frappemod rendu [auto|minimal|bas|moyen|haut|etat|mesure] :
            // choisir le niveau de rendu Sollevia, ou le mesurer dans le
            // journal.
            dispatcher.register(ClientCommands.literal("frappemod")
                    .then(ClientCommands.literal("tsunami")
                            .executes(ctx -> {
                                ctx.getSource().sendFeedback(
                                        Component.literal(Demo.tsunami(ctx.getSource().getClient())));
                                return 1;
                            }))
                    .then(ClientCommands.literal("effet")
                            .then(ClientCommands.argument("genre", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        // These are completion hints only. StringArgumentType.word
                                        // accepts any single word, and that word goes to
                                        // Demo.effet unchanged.
                                        for (String genre : new String[]{"explosion", "boule", "rayon", "rayon-rouge", "vague", "vague-rouge", "tout"}) {
                                            builder.suggest(genre);
                                        }
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        ctx.getSource().sendFeedback(Component.literal(
                                                Demo.effet(ctx.getSource().getClient(),
                                                        StringArgumentType.getString(ctx, "genre"))));
                                        return 1;
                                    })))
                    .then(ClientCommands.literal("filtre")
                            .then(ClientCommands.argument("genre", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        // As with effects, any single word is accepted and the
                                        // filter name is passed to Demo.filtre as typed.
                                        for (String genre : new String[]{"horreur", "cinema", "nuit", "reve", "apocalypse", "aucun"}) {
                                            builder.suggest(genre);
                                        }
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        ctx.getSource().sendFeedback(Component.literal(
                                                Demo.filtre(StringArgumentType.getString(ctx, "genre"))));
                                        return 1;
                                    })))
                    .then(ClientCommands.literal("demo")
                            .executes(ctx -> {
                                ctx.getSource().sendFeedback(
                                        Component.literal(Demo.lancer(ctx.getSource().getClient())));
                                return 1;
                            }))
                    .then(ClientCommands.literal("qualite")
                            .then(ClientCommands.argument("niveau", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        for (Qualite q : Qualite.values()) {
                                            // Suggestions are the enum constant names lowercased
                                            // with Locale.ROOT, so the result does not depend on
                                            // the player's system language.
                                            builder.suggest(q.name().toLowerCase(java.util.Locale.ROOT));
                                        }
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        // The typed level and the current effects quality are both
                                        // passed to Qualite.lire. The result goes through
                                        // changerQualite, so the player's chosen render level
                                        // changes and the summary is shown.
                                        changerQualite(Qualite.lire(
                                                StringArgumentType.getString(ctx, "niveau"), EFFETS.qualite), true);
                                        ctx.getSource().sendFeedback(Component.literal(Reglages.resume()));
                                        return 1;
                                    })))
                    .then(ClientCommands.literal("rendu")
                            .then(ClientCommands.argument("niveau", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        for (String option : new String[]{"auto", "minimal", "bas", "moyen", "haut", "etat", "mesure"}) {
                                            builder.suggest(option);
                                        }
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        ctx.getSource().sendFeedback(Component.literal(
                                                commandeRendu(StringArgumentType.getString(ctx, "niveau"))));
                                        return 1;
                                    })))
                    .then(ClientCommands.literal("priorite")
                            .then(ClientCommands.argument("qui", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        builder.suggest("iris");
                                        builder.suggest("sollevia");
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        // Only "sollevia", in any case, gives Sollevia priority; "iris"
                                        // and any other word select Iris.
                                        boolean versSollevia = StringArgumentType.getString(ctx, "qui")
                                                .equalsIgnoreCase("sollevia");
                                        Reglages.priorite(versSollevia);
                                        if (!versSollevia) {
                                            // Compat.rendreIris runs only when switching to Iris
                                            // priority.
                                            Compat.rendreIris();
                                        }
                                        ctx.getSource().sendFeedback(Component.literal(versSollevia
                                                ? "Priorité à Sollevia : pendant ses jeux, tes shaders Iris sont mis en pause, puis remis en sortant."
                                                : "Priorité à Iris : avec des shaders actifs, les effets d'image de Sollevia restent en pause."));
                                        return 1;
                                    })))
                    // Rejoue une scène de démonstration par son nom.
                    .then(ClientCommands.literal("scene")
                            .then(ClientCommands.argument("nom", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        // Scene names come from ScenesDemo.NOMS, and the typed
                                        // name is handed to ScenesDemo.jouer as is.
                                        for (String nom : ScenesDemo.NOMS) {
                                            builder.suggest(nom);
                                        }
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        ctx.getSource().sendFeedback(Component.literal(
                                                ScenesDemo.jouer(StringArgumentType.getString(ctx, "nom"))));
                                        return 1;
                                    })))
                    .then(ClientCommands.literal("etat")
                            .executes(ctx -> {
                                // L'état d'un coup d'œil : effets, serveur
                                // compatible et rendu.
                                ctx.getSource().sendFeedback(Component.literal(
                                        "Effets : " + EFFETS.qualite.nom
                                        + (Rendu.INSTANCE.desactive() ? " (coupés)" : "")
                                        + " | serveur avec le canon orbital : "
                                        + (Canal.serveurCompatible() ? "oui" : "non")
                                        + " | rendu : " + Rendu.INSTANCE.backend()));
                                // The status line is built fresh from live state on every call and
                                // changes nothing.
                                return 1;
                            })));
        });
        // Logged at the end of initialisation, with the effective level as it stands before the
        // card is known.
        LOG.info("[frappe_orbitale] mod client pret (moteur 0.8, niveau {}, touche K, /frappemod rendu)",
                Reglages.effectif().nom);
    }

    /**
     * Traduit une qualité d'effets en niveau de rendu et le choisit
     * (persister n'est pas lu).
     */
    public static void changerQualite(Qualite q, boolean persister) {
        // The switch expression has no default, so the compiler requires a branch for every
        // Qualite constant; adding one without a branch here stops compilation. FAIBLE maps to
        // BAS, MOYENNE to MOYEN and EXTREME to HAUT.
        choisirNiveau(switch (q) {
            case FAIBLE -> NiveauRendu.BAS;
            case MOYENNE -> NiveauRendu.MOYEN;
            case EXTREME -> NiveauRendu.HAUT;
        });
    }

    /** Choisit un niveau de rendu (null = auto) et l'applique. */
    public static void choisirNiveau(NiveauRendu niveau) {
        // A null level means automatic selection, as the auto subcommand passes.
        Reglages.choisir(niveau);
        // Les mesures du matériel repartent de zéro sous le nouveau niveau.
        Materiel.raz();
        appliquerNiveau();
        // The new effective rank is sent only to a compatible server; elsewhere the change stays
        // local.
        if (Canal.serveurCompatible()) {
            Canal.envoyer(new ProtocoleVfx.Qualite(Reglages.effectif().rangProtocole()));
        }
    }

    /** Recale la qualité des effets sur le niveau effectif. */
    public static void appliquerNiveau() {
        // EFFETS.qualite is written only here and in onInitializeClient, so this is where every
        // level change reaches the effects engine.
        EFFETS.qualite = Reglages.effectif().qualiteEffets();
    }

    /** Le serveur au canon orbital fixe le plafond (null = levé). */
    public static void qualiteDuServeur(NiveauRendu niveau) {
        // A null cap lifts the restriction, as qualiteDuJoueur does; the effects quality is
        // re-derived at once.
        Reglages.plafondDuServeur(niveau);
        appliquerNiveau();
    }

    /** Lève le plafond du serveur. */
    public static void qualiteDuJoueur() {
        // Equivalent to qualiteDuServeur(null).
        Reglages.plafondDuServeur(null);
        appliquerNiveau();
    }

    /** Une option de la commande, pour le banc en jeu. */
    public static String essaiRendu(String option) {
        // Gives code outside this package, the in-game bench, access to the package-private
        // command handler.
        return commandeRendu(option);
    }

    /** La commande /frappemod rendu : réglage, état, et la mesure d'image. */
    static String commandeRendu(String option) {
        // Only the keyword comparison is lowercased, so "ETAT" or "Auto" match. The default branch
        // passes the option as typed to NiveauRendu.lire.
        switch (option.toLowerCase(java.util.Locale.ROOT)) {
            case "etat":
                return Reglages.resume() + " | carte : " + Reglages.carte()
                        + " | passes : " + Scene.INSTANCE.passesDeLImage()
                        + " | vue : " + Vue.resume()
                        + (Compat.shadersIris()
                                ? " | shaders Iris actifs (priorité " + (Reglages.prioriteSollevia() ? "Sollevia" : "Iris") + ")"
                                : "");
            case "mesure":
                // Each call flips image measurement, so a second "mesure" turns it off again.
                Scene.mesure = !Scene.mesure;
                return "Mesure des images au journal : " + (Scene.mesure ? "oui (toutes les 5 s)" : "non");
            case "auto":
                // Auto passes null through choisirNiveau, so hardware measurements are reset and a
                // compatible server is told the new rank, as for a fixed level.
                choisirNiveau(null);
                return Reglages.resume();
            default:
                NiveauRendu niveau = NiveauRendu.lire(option);
                // An option that neither matches a keyword nor parses as a level changes nothing
                // and returns the list of accepted levels.
                if (niveau == null) {
                    return "Niveaux : auto, minimal, bas, moyen, haut";
                }
                choisirNiveau(niveau);
                return Reglages.resume();
        }
    }

    /**
     * Package-level shortcut to the client singleton.
     */
    static Minecraft mc() {
        return Minecraft.getInstance();
    }
}
