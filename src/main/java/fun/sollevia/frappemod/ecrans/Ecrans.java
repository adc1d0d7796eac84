/*
 * Drives server-controlled screens on the client: it receives EcranPayload messages and applies
 * each to shared static state read by other classes (HUD masks, frames, trace, badges,
 * announcement, speed effect, camera mode), and it opens, replaces or queues EcranJeu menus.
 * installer must run once to register the payload type, network and connection handlers, the tick
 * hook and the HUD wrappers. On join, and again when the server registers the channel, it sends a
 * Bonjour once per connection. raz clears all of this state on disconnect, on a Raz message or via
 * razPublique. The end-of-tick hook opens queued menus and steers the camera.
 */
package fun.sollevia.frappemod.ecrans;

import fun.sollevia.frappemod.hub.Hub;
import fun.sollevia.frappemod.scene.NiveauRendu;
import fun.sollevia.frappemod.scene.Reglages;
import fun.sollevia.vfx.ProtocoleEcrans;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class Ecrans {

    private Ecrans() {
    }

    public static final int VERSION = 1;
    static final int CAPACITES = 3711;

    /**
     * Bit set of hidden vanilla HUD parts, read by the wrappers installed in cacher during
     * rendering; each bit value matches the masque passed to cacher in installer.
     */
    static volatile int masques;
    /**
     * Live frames keyed by id in insertion order, which lets the oldest-added frame be evicted
     * first once there are more than 24.
     */
    static final Map<String, CadreVivant> cadres = new LinkedHashMap<>();
    static ProtocoleEcrans.Trace trace;
    static List<ProtocoleEcrans.Pastille> pastilles = List.of();
    static ProtocoleEcrans.Annonce annonce;
    static long annonceDepuis;
    static float vitesseForce;
    static long vitesseJusque;
    static long vitesseDepuis;

    /**
     * Camera mode from the last Camera message: 0 leaves the camera alone, 3 forces first person,
     * 2 also turns the player toward a target, and any other non-zero value forces third person
     * back.
     */
    static int camera = ProtocoleEcrans.CAM_LIBRE;
    static int cameraEntite;
    /**
     * Multiplier for the speed of the automatic turn in mode 2, kept within (0, 4].
     */
    static float cameraRetour = 1f;
    /**
     * Camera type the player had before this class changed it; libererCamera restores it, and it
     * is only recorded while null so repeated changes keep the first value.
     */
    private static CameraType vueAvant;
    /**
     * Player yaw at the end of the previous tick; NaN means no sample yet, so the first tick
     * counts as still.
     */
    private static float dernierCap = Float.NaN;
    /**
     * Number of consecutive ticks the player's yaw moved by at most 0.01 degrees.
     */
    private static int immobile;
    /**
     * Set once the Bonjour has been sent on the current connection, so presenter sends it at most
     * once until raz or a reconnect clears it.
     */
    private static boolean presente;

    public static void installer() {
        EchapJeu.installer();
        PayloadTypeRegistry.clientboundPlay().register(EcranPayload.TYPE, EcranPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EcranPayload.TYPE, EcranPayload.CODEC);

        // The bytes are taken from the payload on the network thread, then parsed and applied on
        // the client thread, so recevoir never runs concurrently with rendering or tick.
        ClientPlayNetworking.registerGlobalReceiver(EcranPayload.TYPE, (payload, ctx) -> {
            byte[] donnees = payload.donnees();
            ctx.client().execute(() ->
                    ProtocoleEcrans.lire(donnees).ifPresent(m -> recevoir(ctx.client(), m)));
        });

        // On join the channel may not be sendable yet; in that case presenter does nothing and the
        // REGISTER handler below retries once the server announces the channel.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            raz(client);
            presente = false;
            presenter();
        });
        ServerboundPlayChannelEvents.REGISTER.register((handler, sender, client, canaux) -> {
            if (canaux.stream().anyMatch(id -> id.equals(EcranPayload.TYPE.id()))) {
                client.execute(Ecrans::presenter);
            }
        });
        // Clears the flag first so that no Bonjour is sent until the next connection calls
        // presenter again.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            presente = false;
            raz(client);
        }));

        ClientTickEvents.END_CLIENT_TICK.register(Ecrans::tick);

        // Each bit hides its listed elements; for example a Masquer value of 3 hides the hotbar,
        // the held item tooltip and the health bar.
        cacher(VanillaHudElements.HOTBAR, ProtocoleEcrans.M_BARRE);
        cacher(VanillaHudElements.HELD_ITEM_TOOLTIP, ProtocoleEcrans.M_BARRE);
        cacher(VanillaHudElements.HEALTH_BAR, ProtocoleEcrans.M_COEURS);
        cacher(VanillaHudElements.FOOD_BAR, ProtocoleEcrans.M_FAIM);
        cacher(VanillaHudElements.ARMOR_BAR, ProtocoleEcrans.M_ARMURE);
        cacher(VanillaHudElements.EXPERIENCE_LEVEL, ProtocoleEcrans.M_XP);
        cacher(VanillaHudElements.INFO_BAR, ProtocoleEcrans.M_XP);
        cacher(VanillaHudElements.INFO_BAR_FOREGROUND, ProtocoleEcrans.M_XP);
        cacher(VanillaHudElements.AIR_BAR, ProtocoleEcrans.M_BULLES);
        cacher(VanillaHudElements.CROSSHAIR, ProtocoleEcrans.M_VISEUR);
        cacher(VanillaHudElements.MOUNT_HEALTH, ProtocoleEcrans.M_VEHICULE);
        cacher(VanillaHudElements.MOB_EFFECTS, ProtocoleEcrans.M_EFFETS);

        HudElementRegistry.attachElementAfter(VanillaHudElements.SUBTITLES,
                Identifier.parse("frappe_orbitale:ecrans_jeu"), HudJeu::dessiner);
    }

    private static void cacher(Identifier element, int masque) {
        // Wraps the existing renderer rather than removing it, so the element draws normally
        // whenever its bit is clear in masques.
        HudElementRegistry.replaceElement(element, ancien ->
                (gui, deltas) -> {
                    if ((masques & masque) == 0) ancien.extractRenderState(gui, deltas);
                });
    }

    private static void presenter() {
        // Gives up without setting presente when the channel cannot be sent yet, so a later call
        // can still succeed.
        if (presente || !ClientPlayNetworking.canSend(EcranPayload.TYPE)) return;
        presente = true;
        int acceptees = 0xeff;
        // Bit 256 is not in 0xeff, so it is added only when the effective render level is above
        // MINIMAL.
        if (Reglages.effectif() != NiveauRendu.MINIMAL) acceptees |= 256;
        envoyer(new ProtocoleEcrans.Bonjour(VERSION, acceptees));
    }

    /**
     * Drops the message silently when the server has not opened the channel.
     */
    public static void envoyer(ProtocoleEcrans.Message message) {
        if (ClientPlayNetworking.canSend(EcranPayload.TYPE)) {
            ClientPlayNetworking.send(new EcranPayload(ProtocoleEcrans.ecrire(message)));
        }
    }

    public static void razPublique(Minecraft client) {
        raz(client);
        presente = false;
        presenter();
    }

    /**
     * Also closes any open EcranJeu, and restores the camera type through libererCamera.
     */
    static void raz(Minecraft client) {
        EcranJeu.enAttente = null;
        EcranJeu.recouvert = null;
        masques = 0;
        cadres.clear();
        trace = null;
        pastilles = List.of();
        annonce = null;
        vitesseForce = 0f;
        libererCamera(client);
        if (client.gui.screen() instanceof EcranJeu df) df.fermerSansPrevenir();
    }

    static void recevoir(Minecraft client, ProtocoleEcrans.Message message) {
        switch (message) {
            case ProtocoleEcrans.Menu m -> {
                // A menu with the same id and the same kind (horror or not) as the open one
                // updates it in place, and a horror menu replaces any open horror screen whatever
                // its id. Any other open screen except chat makes the menu wait in enAttente until
                // tick finds no screen open. Otherwise a new screen is opened.
                if (client.gui.screen() instanceof EcranJeu df && df.menu.id().equals(m.id()) && memeGenre(df, m)) {
                    df.remplacer(m);
                } else if (client.gui.screen() instanceof EcranJeu df && memeGenre(df, m) && horreur(m)) {
                    df.remplacer(m);
                } else if (client.gui.screen() != null
                        && !(client.gui.screen() instanceof EcranJeu)
                        && !(client.gui.screen() instanceof ChatScreen)) {
                    EcranJeu.enAttente = m;
                } else {
                    client.gui.setScreen(ecran(m));
                }
            }
            case ProtocoleEcrans.Fermer f -> {
                // An empty id matches any menu, both for the queued one and for the open screen.
                if (EcranJeu.enAttente != null && (f.id().isEmpty() || EcranJeu.enAttente.id().equals(f.id()))) {
                    EcranJeu.enAttente = null;
                }
                if (client.gui.screen() instanceof EcranJeu df && (f.id().isEmpty() || df.menu.id().equals(f.id()))) {
                    df.fermerSansPrevenir();
                }
            }
            // A frame whose value or icon changed keeps the previous ones and the change time, so
            // it can be shown moving from the old state. Only recu is updated when nothing
            // changed. After each update the map is trimmed to 24 entries, removing the
            // earliest-inserted ids first.
            case ProtocoleEcrans.Cadre c -> {
                var vivant = cadres.get(c.id());
                if (vivant == null) {
                    cadres.put(c.id(), new CadreVivant(c));
                } else {
                    long now = System.currentTimeMillis();
                    if (vivant.c.valeur() != c.valeur() || !vivant.c.icone().equals(c.icone())) {
                        vivant.ancienneValeur = vivant.c.valeur();
                        vivant.ancienneIcone = vivant.c.icone();
                        vivant.change = now;
                    }
                    vivant.c = c;
                    vivant.recu = now;
                }
                while (cadres.size() > 24) cadres.remove(cadres.keySet().iterator().next());
            }
            // An empty id clears every frame.
            case ProtocoleEcrans.Retirer r -> {
                if (r.id().isEmpty()) cadres.clear();
                else cadres.remove(r.id());
            }
            // Keeps only the low nine bits, which cover the masks 1 to 256 used in installer.
            case ProtocoleEcrans.Masquer mq -> masques = mq.masques() & ProtocoleEcrans.M_TOUT;
            case ProtocoleEcrans.Trace tr -> trace = tr;
            // At most the first 16 badges are kept, as a view of the received list.
            case ProtocoleEcrans.Pastilles pg -> pastilles = pg.pastilles().size() > 16
                    ? pg.pastilles().subList(0, 16) : pg.pastilles();
            case ProtocoleEcrans.Annonce a -> { annonce = a; annonceDepuis = System.currentTimeMillis(); }
            case ProtocoleEcrans.Camera c -> {
                camera = c.genre();
                cameraEntite = c.entite();
                // A retour of 0 or less becomes 1, and values above 4 become 4.
                cameraRetour = c.retour() <= 0f ? 1f : Math.min(4f, c.retour());
                if (camera == ProtocoleEcrans.CAM_LIBRE) {
                    libererCamera(client);
                } else if (camera == ProtocoleEcrans.CAM_DOUCE) {
                    // Mode 4 switches once to third person back, then resets camera to 0 so tick
                    // does not hold it; vueAvant stays recorded until libererCamera restores it.
                    if (vueAvant == null && client.options != null) vueAvant = client.options.getCameraType();
                    if (client.options != null) client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    camera = ProtocoleEcrans.CAM_LIBRE;
                }
            }
            case ProtocoleEcrans.Vitesse v -> {
                // Force is clamped to [0, 1] and duration to [0, 20000] ms; for example force 1.5
                // with 30000 ms gives full force for 20 seconds from now.
                vitesseForce = Math.max(0f, Math.min(1f, v.force()));
                vitesseDepuis = System.currentTimeMillis();
                vitesseJusque = vitesseDepuis + Math.max(0, Math.min(20_000, v.dureeMs()));
            }
            case ProtocoleEcrans.Hub h -> Hub.versHub(client);
            case ProtocoleEcrans.Raz r -> raz(client);
            default -> {
            }
        }
    }

    static boolean horreur(ProtocoleEcrans.Menu menu) {
        return (menu.options() & ProtocoleEcrans.O_HORREUR) != 0;
    }

    private static boolean memeGenre(EcranJeu df, ProtocoleEcrans.Menu m) {
        return (df instanceof EcranHorreur) == horreur(m);
    }

    static EcranJeu ecran(ProtocoleEcrans.Menu menu) {
        return horreur(menu) ? new EcranHorreur(menu) : new EcranJeu(menu);
    }

    private static void libererCamera(Minecraft client) {
        if (vueAvant != null && client.options != null) {
            client.options.setCameraType(vueAvant);
        }
        vueAvant = null;
        camera = ProtocoleEcrans.CAM_LIBRE;
        dernierCap = Float.NaN;
    }

    private static void tick(Minecraft client) {
        // A covered menu is moved back to the queue only when no EcranJeu is showing, nothing is
        // already queued and a world is loaded; recouvert is cleared in every case.
        if (EcranJeu.recouvert != null) {
            if (!(client.gui.screen() instanceof EcranJeu) && EcranJeu.enAttente == null
                    && client.level != null) {
                EcranJeu.enAttente = EcranJeu.recouvert;
            }
            EcranJeu.recouvert = null;
        }
        // Queued menus open only once no screen at all is showing, which is when the blocking
        // screen has closed.
        if (EcranJeu.enAttente != null && client.gui.screen() == null && client.level != null) {
            var m = EcranJeu.enAttente;
            EcranJeu.enAttente = null;
            client.gui.setScreen(ecran(m));
        }

        LocalPlayer locale = client.player;
        if (locale == null || camera == ProtocoleEcrans.CAM_LIBRE) return;

        // Re-applied on every tick so a player changing the view is switched back, while vueAvant
        // keeps the first view seen.
        var voulue = camera == ProtocoleEcrans.CAM_PREMIERE
                ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK;
        if (client.options.getCameraType() != voulue) {
            if (vueAvant == null) vueAvant = client.options.getCameraType();
            client.options.setCameraType(voulue);
        }

        if (camera != ProtocoleEcrans.CAM_POURSUITE) {
            dernierCap = Float.NaN;
            return;
        }

        // A yaw change above 0.01 degrees resets the stillness counter, so the automatic turn only
        // starts after more than 16 still ticks.
        float cap = locale.getYRot();
        if (Float.isNaN(dernierCap)) immobile = 1;
        else if (Math.abs(cap - dernierCap) > 0.01f) immobile = 0;
        else immobile++;

        // The entity id from the Camera message is the target when it is non-zero; otherwise it is
        // the vehicle the player rides, if any.
        Entity cible = cameraEntite != 0 && client.level != null
                ? client.level.getEntity(cameraEntite) : locale.getVehicle();
        if (cible != null && immobile > 16) {
            // Example: target yaw 10 and player yaw 350 give ((-340 % 360) + 540) % 360 - 180 =
            // 20, so the turn goes 20 degrees the short way rather than -340.
            float cib = cible.getYRot();
            // écart d'angle ramené dans [-180, 180)
            float ecart = (((cib - cap) % 360f) + 540f) % 360f - 180f;
            // Each tick turns 12% of the gap, capped at 6 degrees, both scaled by cameraRetour;
            // with the gap of 20 and retour 1 this is a 2.4 degree step.
            float pas = Math.max(-6f * cameraRetour, Math.min(6f * cameraRetour, ecart * 0.12f * cameraRetour));
            locale.setYRot(cap + pas);
            locale.setYHeadRot(locale.getYRot());
        }
        dernierCap = locale.getYRot();
    }

    /**
     * Mutable holder for a frame: the latest Cadre, when it was last received, and when its value
     * or icon last changed along with the previous value and icon.
     */
    static final class CadreVivant {
        ProtocoleEcrans.Cadre c;
        long recu;
        long change;
        /**
         * Integer.MIN_VALUE and an empty icon mark that the frame has not changed since it was
         * created.
         */
        int ancienneValeur = Integer.MIN_VALUE;
        String ancienneIcone = "";

        CadreVivant(ProtocoleEcrans.Cadre c) {
            this.c = c;
            this.recu = this.change = System.currentTimeMillis();
        }
    }
}
