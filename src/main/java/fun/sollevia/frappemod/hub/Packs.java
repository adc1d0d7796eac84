/*
 * Decides whether resource packs from Sollevia servers are accepted without asking. charger reads the
 * auto setting from sollevia-hub.properties and basculer saves it there. On joining a Sollevia server,
 * arrivee turns a pending prompt into acceptance, and it shows a toast and a hub notice when packs
 * are disabled for that server. reactiver re-enables packs on the current server and in the saved
 * server list, then recharger asks the server to send the pack again.
 */
package fun.sollevia.frappemod.hub;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

/**
 * Les packs de ressources des serveurs Sollevia : acceptes automatiquement si le
 * reglage "packsAuto" est actif, avec un avertissement quand ils sont refuses.
 */
public final class Packs {

    static final Path FICHIER = FabricLoader.getInstance().getConfigDir().resolve("sollevia-hub.properties");

    /**
     * On by default. charger turns it off only when the file holds exactly "false"; a missing key
     * reads as true.
     */
    static boolean auto = true;
    static boolean desactiveSurCeServeur;

    private Packs() {
    }

    static void charger() {
        try (Reader lecteur = Files.newBufferedReader(FICHIER)) {
            Properties props = new Properties();
            props.load(lecteur);
            auto = !"false".equals(props.getProperty("packsAuto", "true"));
        } catch (Exception ignore) {
            // reglage absent ou illisible : valeur actuelle conservee
        }
    }

    static void basculer() {
        auto = !auto;
        // The file is rewritten holding only packsAuto. If writing fails, the new value still
        // applies for this session.
        try (Writer ecrivain = Files.newBufferedWriter(FICHIER)) {
            Properties props = new Properties();
            props.setProperty("packsAuto", "" + auto);
            props.store(ecrivain, "Sollevia : packs des serveurs Sollevia acceptes automatiquement");
        } catch (Exception ignore) {
            // reglage perdu au prochain lancement, pas grave
        }
    }

    /** A l'arrivee sur un serveur Sollevia : accepte le pack, et previent s'il est refuse. */
    static void arrivee(Minecraft minecraft) {
        ServerData serveur = minecraft.getCurrentServer();
        if (serveur == null || !EntreeServeur.estSollevia(serveur)) {
            return;
        }
        // Only DISABLED sets the flag. A PROMPT status becomes ENABLED when auto is on, on this
        // in-memory entry.
        desactiveSurCeServeur = serveur.getResourcePackStatus() == ServerData.ServerPackStatus.DISABLED;
        if (auto && serveur.getResourcePackStatus() == ServerData.ServerPackStatus.PROMPT) {
            serveur.setResourcePackStatus(ServerData.ServerPackStatus.ENABLED);
        }
        if (desactiveSurCeServeur) {
            SystemToast.add(minecraft.gui.toastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.translatable("sollevia.pack.desactiveTitre"),
                    Component.translatable("sollevia.pack.desactiveTexte"));
            Hub.notifier(EcranCatalogue.tr("sollevia.pack.desactiveTitre"),
                    EcranCatalogue.tr("sollevia.pack.desactiveTexte"));
        }
    }

    /** Reactive les packs du serveur courant (aussi dans la liste des serveurs), puis redemande le pack. */
    static void reactiver(Minecraft minecraft) {
        ServerData serveur = minecraft.getCurrentServer();
        if (serveur != null) {
            serveur.setResourcePackStatus(ServerData.ServerPackStatus.ENABLED);
            try { // la liste enregistree, sinon le refus revient au prochain lancement
                ServerList liste = new ServerList(minecraft);
                liste.load();
                for (int i = 0; i < liste.size(); i++) {
                    ServerData entree = liste.get(i);
                    // Saved entries match the current server by address, ignoring case, and saving
                    // the list keeps the choice after a restart.
                    if (entree.ip != null && entree.ip.equalsIgnoreCase(serveur.ip)) {
                        entree.setResourcePackStatus(ServerData.ServerPackStatus.ENABLED);
                        liste.replace(i, entree);
                    }
                }
                liste.save();
            } catch (Exception ignore) {
                // le reglage part au prochain lancement, tant pis
            }
        }
        // Runs even without a current server, so the flag clears and the pack request is still
        // made.
        desactiveSurCeServeur = false;
        recharger(minecraft);
    }

    /** Demande au serveur de renvoyer son pack (commande /pack). */
    static void recharger(Minecraft minecraft) {
        // /pack needs a player connection, but the notice below is shown either way.
        if (minecraft.player != null) {
            minecraft.player.connection.sendCommand("pack");
        }
        Hub.dire(EcranCatalogue.tr("sollevia.pack.demande"), 4000L);
    }
}
