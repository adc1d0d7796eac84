/*
 * Registers three connection listeners that all call toutRemettre(). toutRemettre() stops each VFX
 * subsystem in turn: effects and filters, lights, decals, models, cinematic, camera tracking,
 * scene, the human layer, screens and acoustics. It then stops client sounds, clears the HUD and
 * finally reapplies the player's own quality. The configuration-start and disconnect listeners go
 * through client.execute so the reset runs on the client thread, while the join listener calls it
 * directly.
 */
package fun.sollevia.frappemod.reseau;

import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.ecrans.Ecrans;
import fun.sollevia.frappemod.humain.Humain;
import fun.sollevia.frappemod.modele.Modeles;
import fun.sollevia.frappemod.monde.Decals;
import fun.sollevia.frappemod.monde.Lumieres;
import fun.sollevia.frappemod.scene.Cine;
import fun.sollevia.frappemod.scene.Scene;
import fun.sollevia.frappemod.scene.Vue;
import fun.sollevia.frappemod.son.Acoustique;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;

/**
 * La remise à zéro du moteur : à chaque début de configuration, arrivée dans le
 * monde et déconnexion, tout l'état VFX est coupé net pour qu'aucun effet d'une
 * session ne survive dans la suivante.
 */
public final class Remise {

    private Remise() {}

    /**
     * Enregistre les écouteurs de remise : configuration, arrivée dans le monde,
     * déconnexion. À appeler une seule fois à l'init.
     */
    public static void installer() {
        ClientConfigurationConnectionEvents.START.register((handler, client) -> client.execute(() -> toutRemettre(client, "configuration")));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> toutRemettre(client, "arrivee"));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> toutRemettre(client, "deconnexion")));
    }

    /**
     * Coupe net tout l'état VFX du moteur. {@code source} (configuration / arrivee /
     * deconnexion) sert juste au log. Une erreur en cours de route est journalisée.
     */
    public static void toutRemettre(Minecraft client, String source) {
        try {
            var effets = FrappeModClient.effets();
            effets.toutArreter();   // frappes, vagues, effets en cours
            effets.filtre.toutRetirer(); // filtres d'écran
            // Canal sets this flag back to true only when a new Accueil arrives.
            effets.ondeParServeur = false; // plus de serveur côté canal

            Lumieres.INSTANCE.toutRetirer();    // monde
            // Passes id 0, the same id that Canal treats as a global stop.
            Decals.INSTANCE.arret(0);
            // Modèles de la session précédente
            Modeles.INSTANCE.toutRetirer();
            Cine.raz();    // cinématique
            Vue.raz();       // suivi caméra
            Scene.INSTANCE.raz(); // ciel, réglages de rendu

            Humain.quitter(); // bras, caméra, pilote
            Ecrans.razPublique(client);
            Acoustique.remettre();

            // Sons client + état HUD.
            if (client.getSoundManager() != null) client.getSoundManager().stop();
            client.gui.hud.getBossOverlay().reset();           // barre de boss
            client.gui.hud.clearTitles();                      // titre/sous-titre

            // Re-applique la qualité choisie par le joueur : aucune qualité héritée
            // d'un serveur précédent.
            FrappeModClient.qualiteDuJoueur();
            FrappeModClient.LOG.info("[frappe_orbitale] moteur remis a zero ({})", source);
        } catch (RuntimeException e) {
            FrappeModClient.LOG.warn("[frappe_orbitale] remise a zero incomplete ({}) : {}", source, e.toString());
        }
    }
}
