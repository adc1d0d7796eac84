/*
 * Client side of the hub. installer registers a text payload on the "sollevia:hub" channel in both
 * directions, with the same wire format as MenuPayload (raw UTF-8, at most 32 KB), and hooks the
 * connection events, the client tick and the test benches. Every message is one text whose first
 * line starts with its type, as in "compte;lie;Alice;120;0;0;Solo;3" or "catalogue" followed by
 * one mode per line. recevoir runs on the client thread, parses the message into the static fields
 * below, which the hub screens read directly, and rebuilds an open catalogue. The screens' requests
 * go out through envoyer, which sends only while the server has the channel open. Going back to
 * the hub is the /hub command, since a game server does not have to speak this channel.
 *
 * Received: compte;etat;nom;credits;illimite;admin;offre;creations  code;CODE;secondes
 * catalogue\n(modes, see Modes.lireServeur)  nouv\n(news, see Nouv.lire)  defi;... (Preuve)
 * lieu;hub|ville|jeu;nom  jeu;etat  attente;id;texte  notif;titre;texte
 * Sent: bonjour;version, then what the screens ask (compte, lier, catalogue, jouer;id;seul|salon,
 * nouv;..., clic;..., preuve;...).
 */
package fun.sollevia.frappemod.hub;

import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.menuhub.MenuPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Le hub Sollevia, cote client : ce que le serveur du hub envoie (compte, modes, nouveautes,
 * lieu, partie), ce que les ecrans lui demandent, et les allers-retours entre hub et parties.
 */
public final class Hub {

    /** Mode essai : captures de l'ecran de chargement ({@code -Dsollevia.hub.essai=1}). */
    static final boolean ESSAI = "1".equals(System.getProperty("sollevia.hub.essai"));

    /**
     * Etat du compte du site : null tant que rien n'est recu, "lie" quand le compte est lie,
     * "indispo" quand la liaison n'est pas ouverte ; toute autre valeur vaut « non lie ».
     */
    static String compteEtat;
    static String compteNom = "", compteOffre = "";
    static int compteCredits, compteCreations;
    static boolean compteIllimite, compteAdmin;

    /** Code de liaison en cours et son heure de fin (ms) ; null quand il n'y en a pas. */
    static String code;
    static long codeJusque;

    /** Notifications de la cloche, {titre, texte}, de la plus recente a la plus ancienne. */
    static final List<String[]> notifications = new ArrayList<>();
    /** Vrai une fois la cloche ouverte depuis la derniere notification. */
    static boolean notifsLues = true;

    /** Ou se trouve le joueur, d'apres le serveur : sur le hub, dans la ville, ou en partie. */
    public static boolean surHub, dansVille;
    /** Nom de la partie en cours (titre de l'ecran Quitter), null hors partie. */
    static String partieNom;
    /** Etat de jeu annonce par le serveur (file, partie en cours…) : bloque le bouton Jouer. */
    static String etatJeu;
    /** Un mode qui redemarre pour nous : son texte et son id, null sinon. */
    static String attente, attenteId;
    /** Vrai entre un retour au hub et l'ouverture du catalogue qui l'accueille. */
    static boolean attendCatalogue;

    /** Bandeau du catalogue : texte et heure de fin (ms). */
    private static String bandeauTexte;
    private static long bandeauJusque;
    /** Bonjour deja envoye sur cette connexion. */
    private static boolean presente;

    private Hub() {}

    /** Le message du hub, dans les deux sens : un texte, au format de {@link MenuPayload}. */
    record Paquet(MenuPayload contenu) implements CustomPacketPayload {
        static final Type<Paquet> TYPE = new Type<>(Identifier.parse("sollevia:hub"));
        static final StreamCodec<RegistryFriendlyByteBuf, Paquet> CODEC = StreamCodec.of(
                (buf, p) -> MenuPayload.CODEC.encode(buf, p.contenu()),
                buf -> new Paquet(MenuPayload.CODEC.decode(buf)));

        @Override
        public Type<Paquet> type() {
            return TYPE;
        }
    }

    public static void installer() {
        PayloadTypeRegistry.clientboundPlay().register(Paquet.TYPE, Paquet.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Paquet.TYPE, Paquet.CODEC);
        // Only the text is taken on the network thread; parsing runs on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(Paquet.TYPE, (p, ctx) -> {
            String s = p.contenu().texte();
            ctx.client().execute(() -> recevoir(ctx.client(), s));
        });

        Packs.charger();
        // The server pushes its pack during configuration, so the prompt is settled there.
        ClientConfigurationConnectionEvents.START.register((handler, client) -> client.execute(() -> Packs.arrivee(client)));

        // Where the player stands is only known from the new server; the account stays.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            oublierLieu();
            presente = false;
            presenter();
        });
        ServerboundPlayChannelEvents.REGISTER.register((handler, sender, client, canaux) -> {
            if (canaux.stream().anyMatch(c -> c.equals(Paquet.TYPE.id()))) client.execute(Hub::presenter);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            oublierLieu();
            presente = false;
            attendCatalogue = false;
            compteEtat = null;
            code = null;
        }));

        ClientTickEvents.END_CLIENT_TICK.register(Essai8::tick);
        EssaiEcrans.installer();
        FrappeModClient.LOG.info("[frappe_orbitale] hub pret (canal {})", Paquet.TYPE.id());
    }

    /** Envoie {@code bonjour} avec la version du mod, une fois par connexion, si le canal est ouvert. */
    private static void presenter() {
        if (presente || !ClientPlayNetworking.canSend(Paquet.TYPE)) return;
        presente = true;
        envoyer("bonjour;" + Maj.maVersion());
    }

    static void envoyer(String texte) {
        // Dropped without error while the server has not opened the channel.
        if (ClientPlayNetworking.canSend(Paquet.TYPE)) ClientPlayNetworking.send(new Paquet(MenuPayload.de(texte)));
    }

    private static void oublierLieu() {
        surHub = dansVille = false;
        partieNom = etatJeu = attente = attenteId = null;
    }

    /**
     * Example: "compte;lie;Alice;120;0;1;Pro;3" gives type compte and fields from index 1; for
     * "catalogue\n…" and "nouv\n…" the whole text goes to the parser, which skips the first line.
     */
    private static void recevoir(Minecraft client, String s) {
        // Borne dure contre les messages trop longs.
        if (s.length() > 32_000) return;
        String tete = s.lines().findFirst().orElse("");
        String[] c = tete.split(";", -1);
        switch (c[0]) {
            case "compte" -> {
                if (c.length < 8) return;
                compteEtat = court(c[1], 16);
                compteNom = court(c[2], 32);
                compteCredits = entier(c[3]);
                compteIllimite = c[4].equals("1");
                compteAdmin = c[5].equals("1");
                compteOffre = court(c[6], 24);
                compteCreations = entier(c[7]);
            }
            case "code" -> {
                // Only a code of capitals and digits is kept, since it ends up in the link page URL.
                code = c.length > 2 && c[1].matches("[A-Z0-9]{6,12}") ? c[1] : null;
                codeJusque = code == null ? 0 : System.currentTimeMillis() + entier(c[2]) * 1000L;
            }
            case "catalogue" -> Modes.lireServeur(s);
            case "nouv" -> Nouv.lire(s);
            case "defi" -> Preuve.repondre(client, tete);
            case "lieu" -> {
                String ou = c.length > 1 ? c[1] : "";
                surHub = ou.equals("hub");
                dansVille = ou.equals("ville");
                partieNom = ou.equals("jeu") && c.length > 2 && !c[2].isEmpty() ? court(c[2], 40) : null;
                // De retour au hub : le catalogue l'accueille.
                if (surHub && attendCatalogue) { attendCatalogue = false; ouvrirCatalogue(client); }
            }
            case "jeu" -> etatJeu = c.length > 1 && !c[1].isEmpty() ? court(c[1], 40) : null;
            case "attente" -> {
                attenteId = c.length > 1 && !c[1].isEmpty() ? c[1] : null;
                attente = attenteId == null ? null : c.length > 2 ? court(c[2], 80) : "";
            }
            case "notif" -> { if (c.length > 2) notifier(court(c[1], 60), court(c[2], 120)); }
            default -> { return; }
        }
        if (client.gui.screen() instanceof EcranCatalogue cat) cat.rafraichir();
    }

    private static String court(String texte, int max) {
        return texte.length() > max ? texte.substring(0, max) : texte;
    }

    /** Nombre positif, 0 s'il est illisible. */
    private static int entier(String texte) {
        try {
            return Math.max(0, Integer.parseInt(texte.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Ouvre le catalogue (et redemande les modes), sauf s'il est deja ouvert. */
    public static void ouvrirCatalogue(Minecraft client) {
        if (client.player == null || client.gui.screen() instanceof EcranCatalogue) return;
        envoyer("catalogue");
        client.gui.setScreen(new EcranCatalogue(compteCredits));
    }

    /** Lance un mode, seul ou en salon ; {@code chargement} montre l'ecran de chargement. */
    static void jouer(Minecraft client, Modes.Mode mode, boolean seul, boolean chargement) {
        if (mode == null || mode.bientot()) return;
        envoyer("jouer;" + mode.id() + ";" + (seul ? "seul" : "salon"));
        attendCatalogue = false;
        if (chargement) client.gui.setScreen(new EcranChargement(mode.nom()));
    }

    /** Retour au hub : le catalogue s'ouvre a l'arrivee (ou tout de suite si on y est deja). */
    public static void versHub(Minecraft client) {
        if (client.player == null) return;
        if (surHub) { client.gui.setScreen(null); ouvrirCatalogue(client); return; }
        attendCatalogue = true;
        client.gui.setScreen(new EcranChargement());
        client.player.connection.sendCommand("hub");
    }

    /** Affiche un texte dans le bandeau du catalogue pendant {@code ms} millisecondes. */
    static void dire(String texte, long ms) {
        bandeauTexte = texte;
        bandeauJusque = System.currentTimeMillis() + ms;
    }

    /** Le texte du bandeau, null une fois son temps passe. */
    static String bandeau() {
        return System.currentTimeMillis() < bandeauJusque ? bandeauTexte : null;
    }

    /** Ajoute une notification en tete de la cloche (sans doublon, six au plus). */
    static void notifier(String titre, String texte) {
        notifications.removeIf(n -> n[0].equals(titre) && n[1].equals(texte));
        notifications.addFirst(new String[] { titre, texte });
        while (notifications.size() > 6) notifications.removeLast();
        notifsLues = false;
    }

    /** Capture l'ecran sous {@code nom} dans le dossier du jeu (bancs d'essai). */
    static void capture(Minecraft client, String nom) {
        Screenshot.grab(client.gameDirectory, nom, client.gameRenderer.mainRenderTarget(), 1, m -> {});
    }
}
