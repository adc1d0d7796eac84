/*
 * Turns the server's news text into Msg records and keeps the list the news tab reads. Reactions
 * and poll votes are sent through Hub.envoyer and applied locally at once. liste is never changed
 * in place, only replaced by a new unmodifiable list, and recue turns true after the first parse.
 * dernierVu is loaded from a config file when the class loads and holds the key of the newest
 * message seen; nonLus compares keys against it, and toutVu moves it forward and saves it.
 */
package fun.sollevia.frappemod.hub;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * L'onglet << Nouveautes >> : les messages recus du serveur, avec reactions
 * et sondages ; dernierVu retient le message le plus recent deja vu.
 */
final class Nouv {

    static final String[] REACTIONS = {"pouce", "bas", "coeur", "feu", "rire", "wow"};

    /**
     * Un message : titre, texte, reactions (reaction=nombre), sondage (choix/
     * votes) ; "miennes" : tes reactions, "monChoix" : -1 si tu n'as pas vote.
     */
    record Msg(String id, String type, String date, String titre, String texte,
               Map<String, Integer> reactions, List<String> miennes,
               List<String> choix, List<Integer> votes, int monChoix, boolean epingle) {
        int total() {
            int somme = 0;
            for (int vote : votes) somme += vote;
            return somme;
        }
    }

    /**
     * Every writer builds a fresh list and swaps this reference, so readers always get a whole
     * snapshot.
     */
    static volatile List<Msg> liste = List.of();
    static volatile boolean recue;
    /**
     * Stays null when nothing was saved, which makes every message count as unread.
     */
    static String dernierVu = lireVu();

    private Nouv() {
    }

    static void lire(String contenu) {
        List<Msg> messages = new ArrayList<>();
        String[] lignes = contenu.split("\n");
        // The loop starts at 1, so the first line is never read as a message, and it stops after
        // 20 messages.
        for (int i = 1; i < lignes.length && messages.size() < 20; i++) {
            String[] champs = lignes[i].split("\\|", -1);
            if (champs.length < 11) continue;
            Map<String, Integer> reactions = new LinkedHashMap<>();
            // Pairs come as name=count joined by commas. Counts below 0 become 0, and pairs that
            // do not split into two parts or are not numeric are dropped, so "feu=3,x,coeur=-2"
            // gives feu 3 and coeur 0.
            for (String paire : champs[5].split(",")) {
                String[] kv = paire.split("=");
                if (kv.length == 2) try {
                    reactions.put(kv[0], Math.max(0, Integer.parseInt(kv[1])));
                } catch (NumberFormatException ignore) {
                    // champ abime
                }
            }
            List<String> choix = new ArrayList<>();
            if (!champs[7].isEmpty()) for (String option : champs[7].split("~")) {
                if (choix.size() < 6) choix.add(court(option, 60));
            }
            List<Integer> votes = new ArrayList<>();
            // An empty field splits into one empty string that fails to parse, so the votes start
            // empty and the padding below adds one 0 per choice.
            for (String vote : champs[8].split("~")) try {
                votes.add(Math.max(0, Integer.parseInt(vote)));
            } catch (NumberFormatException ignore) {
                // champ abime
            }
            while (votes.size() < choix.size()) votes.add(0);
            int monChoix = -1;
            try {
                monChoix = Integer.parseInt(champs[9]);
            } catch (NumberFormatException ignore) {
                // champ abime
            }
            // Text is cut to 900 characters before U+2028 becomes a line break.
            messages.add(new Msg(court(champs[0], 40), champs[1], court(champs[2], 10),
                    court(champs[3], 90), court(champs[4], 900).replace('\u2028', '\n'),
                    reactions, champs[6].isEmpty() ? List.of() : List.of(champs[6].split(",")),
                    choix, votes, monChoix, champs[10].equals("1")));
        }
        // The list is replaced even when no line parsed, so an empty answer clears the tab.
        liste = List.copyOf(messages);
        recue = true;
    }

    static String court(String texte, int max) {
        return texte.length() > max ? texte.substring(0, max) : texte;
    }

    /** Identifiant comparable d'un message : date + "#" + id. */
    static String cle(Msg msg) {
        // Keys compare as plain strings: dates are compared character by character, and equal
        // dates fall back to the id.
        return msg.date() + "#" + msg.id();
    }

    /** Nombre de messages plus recents que le dernier vu. */
    static int nonLus() {
        int nouveaux = 0;
        for (Msg msg : liste) {
            if (dernierVu == null || cle(msg).compareTo(dernierVu) > 0) nouveaux++;
        }
        return nouveaux;
    }

    /** Marque tout comme lu (memorise le plus recent). */
    static void toutVu() {
        String plusRecent = dernierVu;
        for (Msg msg : liste) {
            // Starts from the stored key, so the mark never moves backwards when only older
            // messages are listed.
            if (plusRecent == null || cle(msg).compareTo(plusRecent) > 0) plusRecent = cle(msg);
        }
        // Nothing is saved when the list is empty and nothing was stored, or when the newest key
        // is already stored.
        if (plusRecent == null || plusRecent.equals(dernierVu)) return;
        dernierVu = plusRecent;
        Properties memo = new Properties();
        memo.setProperty("dernier_vu", plusRecent);
        // If writing fails, the new mark still holds in memory for this session.
        try (Writer ecrivain = Files.newBufferedWriter(fichier(), StandardCharsets.UTF_8)) {
            memo.store(ecrivain, "Sollevia : dernier message de l'onglet Nouveautes deja vu");
        } catch (Exception ignore) {
            // non enregistre : oublie au prochain lancement
        }
    }

    static Path fichier() {
        return FabricLoader.getInstance().getConfigDir().resolve("sollevia_nouveautes.properties");
    }

    static String lireVu() {
        Properties memo = new Properties();
        try (Reader lecteur = Files.newBufferedReader(fichier(), StandardCharsets.UTF_8)) {
            memo.load(lecteur);
            return memo.getProperty("dernier_vu");
        } catch (Exception oublie) {
            return null;
        }
    }

    /** Ajoute ou retire ta reaction sur un message (serveur + liste locale). */
    static void reagir(String id, String emoji) {
        // The request is sent before any local change. The toggle below then applies to every
        // message with this id.
        Hub.envoyer("nouv;reagir;" + id + ";" + emoji);
        List<Msg> copie = new ArrayList<>(liste);
        for (int i = 0; i < copie.size(); i++) {
            Msg msg = copie.get(i);
            if (!msg.id().equals(id)) continue;
            Map<String, Integer> reactions = new LinkedHashMap<>(msg.reactions());
            List<String> miennes = new ArrayList<>(msg.miennes());
            // Removing an existing reaction lowers its count, never below 0; otherwise the
            // reaction is added, and coeur at 3 becomes 4.
            if (miennes.remove(emoji)) {
                reactions.put(emoji, Math.max(0, reactions.getOrDefault(emoji, 1) - 1));
            } else {
                miennes.add(emoji);
                reactions.put(emoji, reactions.getOrDefault(emoji, 0) + 1);
            }
            copie.set(i, new Msg(msg.id(), msg.type(), msg.date(), msg.titre(), msg.texte(),
                    reactions, miennes, msg.choix(), msg.votes(), msg.monChoix(), msg.epingle()));
        }
        liste = List.copyOf(copie);
    }

    /** Vote (ou retire ton vote s'il est deja sur cette option). */
    static void voter(String id, int indice) {
        Hub.envoyer("nouv;voter;" + id + ";" + indice);
        List<Msg> copie = new ArrayList<>(liste);
        for (int i = 0; i < copie.size(); i++) {
            Msg msg = copie.get(i);
            // An index outside the vote list leaves the message unchanged, although the request
            // was already sent.
            if (!msg.id().equals(id) || indice < 0 || indice >= msg.votes().size()) continue;
            List<Integer> votes = new ArrayList<>(msg.votes());
            int monChoix = msg.monChoix();
            // The previous vote is taken back first. With votes [2, 5] and monChoix 0, voting 1
            // gives [1, 6] and monChoix 1; voting 1 again gives [1, 5] and -1.
            if (monChoix >= 0 && monChoix < votes.size()) {
                votes.set(monChoix, Math.max(0, votes.get(monChoix) - 1));
            }
            if (monChoix == indice) {
                monChoix = -1;
            } else {
                votes.set(indice, votes.get(indice) + 1);
                monChoix = indice;
            }
            copie.set(i, new Msg(msg.id(), msg.type(), msg.date(), msg.titre(), msg.texte(),
                    msg.reactions(), msg.miennes(), msg.choix(), votes, monChoix, msg.epingle()));
        }
        liste = List.copyOf(copie);
    }
}
