/*
 * Client side of the "sollevia:vfx" channel. It registers the payload type in both directions and
 * decodes each incoming packet with ProtocoleVfx. Each message goes to recevoir() on the client
 * thread, which dispatches by message type to effects, world layers, scene, camera, human layer
 * and sounds. A handshake runs over two static flags. annonce makes the Bonjour go out at most
 * once per connection, either on join or when the server later declares the channel.
 * serveurCompatible and the effects' ondeParServeur flag become true only when an Accueil arrives.
 * Join and disconnect both clear these flags, so each connection starts unconfirmed.
 */
package fun.sollevia.frappemod.reseau;

import fun.sollevia.frappemod.EssaiAuto;
import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.Sons;
import fun.sollevia.frappemod.effets.FrappeVisuelle;
import fun.sollevia.frappemod.effets.VagueModele;
import fun.sollevia.frappemod.humain.Humain;
import fun.sollevia.frappemod.modele.Modeles;
import fun.sollevia.frappemod.monde.Decals;
import fun.sollevia.frappemod.monde.Lumieres;
import fun.sollevia.frappemod.scene.Cine;
import fun.sollevia.frappemod.scene.NiveauRendu;
import fun.sollevia.frappemod.scene.Reglages;
import fun.sollevia.frappemod.scene.Scene;
import fun.sollevia.frappemod.scene.Vue;
import fun.sollevia.vfx.ProtocoleVfx;

import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Le canal réseau côté client : le mod reçoit les ordres VFX du serveur et les
 * transmet aux effets, au monde, à la scène et à la caméra.
 *
 * <p>Découverte du serveur par le canal lui-même : le mod annonce sa version
 * ({@link ProtocoleVfx.Bonjour}) ; le serveur n'est vu compatible qu'après
 * avoir répondu ({@link ProtocoleVfx.Accueil}).
 */
public final class Canal {

    private Canal() {}

    /** Serveur vu compatible : il a répondu au {@link ProtocoleVfx.Bonjour}. */
    public static boolean serveurCompatible() {
        // Stays false until recevoir() handles an Accueil, and is reset on join and on disconnect.
        return serveurCompatible;
    }

    /** Enregistre le canal, son récepteur et les écouteurs de connexion côté client. */
    public static void installer() {
        // The same type and codec are registered for both directions, because the client receives
        // orders and also sends its Bonjour and other messages through envoyer().
        PayloadTypeRegistry.clientboundPlay().register(VfxPayload.TYPE, VfxPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(VfxPayload.TYPE, VfxPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(VfxPayload.TYPE, (payload, ctx) -> {
            // An unreadable packet gives an empty result, which becomes null here. The instanceof
            // test below rejects it, along with any object that is not a Message.
            Object message = ProtocoleVfx.lire(payload.donnees()).orElse(null);
            if (!(message instanceof ProtocoleVfx.Message m)) return; // illisible : ignoré
            // Les envois arrivent sur le réseau : exécution sur le thread client.
            ctx.client().execute(() -> recevoir(m));
        });
        // Annonce à l'arrivée dans le monde si le canal existe déjà ;
        // sinon à la découverte du canal (voir plus bas).
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The flags are cleared before annoncer(), otherwise its once-per-connection guard
            // would block the new Bonjour.
            annonce = false;
            serveurCompatible = false;
            // Le serveur redevient compatible seulement quand il répond par un Accueil.
            FrappeModClient.effets().ondeParServeur = false;
            // If the channel cannot send yet, annoncer() returns without setting annonce, and the
            // REGISTER listener below gets another try.
            annoncer();
        });
        // Découverte différée du canal : dès que le serveur déclare le canal VFX,
        // le mod s'annonce.
        ServerboundPlayChannelEvents.REGISTER.register((handler, sender, client, canaux) -> {
            // Reacts only when the declared channels include this payload's id. The announce runs
            // on the client thread, and if join already sent it, annonce keeps it from going out
            // twice.
            if (canaux.stream().anyMatch(c -> c.equals(VfxPayload.TYPE.id())))
                client.execute(Canal::annoncer);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            annonce = false;
            serveurCompatible = false;
        });
    }

    private static boolean annonce;
    private static boolean serveurCompatible;

    /**
     * Envoie le {@link ProtocoleVfx.Bonjour} — une fois par connexion, et SEULEMENT
     * quand le canal peut être utilisé pour envoyer.
     */
    private static void annoncer() {
        // annonce is set only after canSend passes. A failed attempt therefore leaves the way open
        // for a later event to announce.
        if (annonce || !ClientPlayNetworking.canSend(VfxPayload.TYPE)) return;
        annonce = true;
        // The Bonjour carries the protocol rank of the current effective rendering level, followed
        // by two fixed values.
        envoyer(new ProtocoleVfx.Bonjour(Reglages.effectif().rangProtocole(), 15, 8));
        FrappeModClient.LOG.info("[frappe_orbitale] serveur compatible : le mod s'est annonce (canal {})",
                "sollevia:vfx");
    }

    /** Envoi d'un message client → serveur, si le canal le permet. */
    public static void envoyer(ProtocoleVfx.Message message) {
        // When the channel cannot send, the message is dropped without any error.
        if (ClientPlayNetworking.canSend(VfxPayload.TYPE)) {
            ClientPlayNetworking.send(new VfxPayload(ProtocoleVfx.ecrire(message)));
        }
    }

    /** Compteur de diagnostic : messages reçus par type, journalisés au plus une fois par seconde. */
    private static final Map<String, Integer> RECUS = new TreeMap<>();
    private static long dernierCompte;

    private static void compter(ProtocoleVfx.Message m) {
        // Counts accumulate and are never cleared. The TreeMap sorts them by class name, so the
        // log reads like "Charge=3 Frappe=1".
        RECUS.merge(m.getClass().getSimpleName(), 1, Integer::sum);
        long maintenant = System.currentTimeMillis();
        // dernierCompte starts at 0, so the first message logs at once. Messages arriving within
        // 1000 ms of the last log are only counted.
        if (maintenant - dernierCompte < 1000) return;
        dernierCompte = maintenant;
        var sb = new StringBuilder();
        // A space is added only before the second and later entries.
        RECUS.forEach((k, n) -> sb.append(sb.isEmpty() ? "" : " ").append(k).append('=').append(n));
        FrappeModClient.LOG.info("[frappe_orbitale] ordres recus : {}", sb);
    }

    /** Fraction de tick courante, transmise aux ordres de scène et de vue. */
    private static float partiel() {
        // Read at dispatch time and passed to the Rendu, Ciel and Vue orders.
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** Dispatch d'un message décodé (thread client). */
    public static void recevoir(ProtocoleVfx.Message message) {
        compter(message);
        var effets = FrappeModClient.effets();
        switch (message) {
            // Le serveur a répondu au Bonjour : ses effets prennent la main.
            case ProtocoleVfx.Accueil a -> {
                serveurCompatible = true;
                effets.ondeParServeur = true;
                FrappeModClient.LOG.info("[frappe_orbitale] accueil du serveur (niveau {}, options {})",
                        a.qualiteServeur(), a.options());
            }
            // A NaN x marks a charge without a position, in which case the flag passed is false.
            case ProtocoleVfx.Charge c -> effets.charge(c.progression(), c.x(), c.y(), c.z(),
                    !Double.isNaN(c.x()), 12.0f);
            case ProtocoleVfx.ChargeFin f -> effets.finCharge();
            case ProtocoleVfx.Frappe f -> {
                EssaiAuto.frappeRecue(); // essais : le départ a été reçu
                effets.frappe(new FrappeVisuelle(f.id(), f.x(), f.y(), f.z(), f.rayon(), f.hauteur(),
                        f.vitesseOnde(), f.rayonSouffle(), f.distanceBrise(), f.distanceFlash(),
                        f.tireur(), f.tPilote(), f.tImpact(), f.dureeFumee(), true));
            }
            case ProtocoleVfx.Jalon j -> effets.jalon(j.id(), j.jalon(), j.t());
            case ProtocoleVfx.Vague v -> {
                EssaiAuto.frappeRecue();
                effets.vague(new VagueModele(v.id(), v.x(), v.z(), v.ySea(), v.dirX(), v.dirZ(),
                        v.largeur(), v.hauteur(), v.vitesse(), v.approche(), v.portee(), true));
            }
            case ProtocoleVfx.VagueEtat v -> effets.vagueEtat(v.id(), v.front(), v.phase());
            case ProtocoleVfx.Onde o -> effets.onde(o.brise(), o.force());
            case ProtocoleVfx.Effet e -> {
                EssaiAuto.effetRecu(e); // essais : le départ a été reçu
                effets.effet(e);
            }
            case ProtocoleVfx.Filtre f -> {
                EssaiAuto.filtreRecu(f); // essais : le filtre a été reçu
                effets.filtre.poser(f.genre(), f.force(), f.duree(), f.fondu());
            }
            // The instance id is stopped in the effects, lights, decals and scene state. Models
            // are cleared only when the id is 0, and then all of them are removed.
            case ProtocoleVfx.Arret a -> {
                // Effets de l'instance
                effets.arret(a.id());
                // Couche monde : lumières, décals et état de scène de l'instance.
                Lumieres.INSTANCE.arret(a.id());
                Decals.INSTANCE.arret(a.id());
                Scene.INSTANCE.etat.arret(a.id());
                // id 0 = arrêt global : les modèles aussi.
                if (a.id() == 0) Modeles.INSTANCE.toutRetirer();
            }
            case ProtocoleVfx.Secousse s -> effets.secousseServeur(s.force(), s.duree());
            // Sons en monde
            case ProtocoleVfx.Son s -> Sons.jouer(s.nom(), s.x(), s.y(), s.z(),
                    s.volume(), s.hauteur(), s.options());
            case ProtocoleVfx.Lumiere l -> Lumieres.INSTANCE.poser(l);
            case ProtocoleVfx.Decal d -> Decals.INSTANCE.poser(d);
            case ProtocoleVfx.Modele m -> Modeles.INSTANCE.attacher(m.entite(), m.modele(), m.echelle());
            case ProtocoleVfx.Anim a -> Modeles.INSTANCE.jouer(a.entite(), a.anim(), a.vitesse(), a.options());
            case ProtocoleVfx.Camera c -> Humain.camera(c.niveau(), c.bras(), c.options());
            case ProtocoleVfx.Pilote p -> Humain.PILOTE.ordre(p.genre(), p.x(), p.y(), p.z(),
                    p.vitesse(), p.duree());
            case ProtocoleVfx.Bras b -> Humain.bras(b.pose(), b.geste());
            case ProtocoleVfx.Niveau n -> {
                // Le serveur demande un niveau de rendu ; si l'effectif change, on l'affiche.
                NiveauRendu avant = Reglages.effectif();
                FrappeModClient.qualiteDuServeur(NiveauRendu.deProtocole(n.qualite()));
                NiveauRendu apres = Reglages.effectif();
                if (apres != avant) {
                    Minecraft.getInstance().gui.hud.setOverlayMessage(
                            Component.literal("Rendu Sollevia : " + apres.nom + " (demandé par ce serveur)"), false);
                }
            }
            // Rendu cinématique
            case ProtocoleVfx.Rendu r -> Scene.INSTANCE.etat.rendu(r, partiel());
            case ProtocoleVfx.Ciel c -> Scene.INSTANCE.etat.ciel(c, partiel());
            case ProtocoleVfx.Reflets r -> Scene.INSTANCE.etat.reflets(r);
            case ProtocoleVfx.Vue v -> Vue.ordre(v, partiel());
            case ProtocoleVfx.Cine c -> Cine.ordre(c);
            // Any other message type, such as a Bonjour, is ignored here, but it has already been
            // counted by compter().
            default -> {}
        }
    }
}
