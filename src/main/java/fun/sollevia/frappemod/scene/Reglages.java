/*
 * Keeps client-side render settings in static fields and writes the player's part of them to a
 * properties file in the loader's config directory. charger must run first, because it sets the
 * file path and loads the level choice, the stored lowering and the shader priority; before that,
 * every setter changes memory only. carteConnue then derives the automatic level from the graphics
 * card. effectif combines the player's choice, the automatic level and a server ceiling that never
 * reaches the disk. Every setter except plafondDuServeur rewrites the whole file through ecrire.
 */
package fun.sollevia.frappemod.scene;

import fun.sollevia.frappemod.FrappeModClient;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Réglages de rendu locaux au client (fichier de config) :
 * <ul>
 *   <li>le <b>niveau</b> de rendu (automatique, ou choisi à la
 *       main : minimal / bas / moyen / haut) ;</li>
 *   <li>la <b>priorité face à un shader Iris</b> : {@code iris} (par défaut)
 *       ou {@code sollevia}.</li>
 * </ul>
 * L'estimation automatique dépend de la carte graphique (via {@link Materiel}).
 */
public final class Reglages {

    private Reglages() {
    }

    /**
     * Null until charger runs; ecrire uses that null to skip writing.
     */
    private static Path fichier;
    /** Niveau choisi par le joueur ; null = automatique (défaut). */
    private static NiveauRendu choix;
    /**
     * Automatic level until carteConnue replaces it with the card estimate or abaisser replaces it
     * directly.
     */
    private static NiveauRendu auto = NiveauRendu.BAS;
    /**
     * Stored lowering of the automatic level; carteConnue applies it as a ceiling to each new
     * estimate.
     */
    private static NiveauRendu abaisse;
    /** Plafond imposé par le serveur ; null = aucun. */
    private static NiveauRendu plafondServeur;
    /** true : priorité à Sollevia ; false : Iris prime pendant les shaders. */
    private static boolean prioriteSollevia;
    /**
     * Card name that resume shows in automatic mode; it stays "?" until a non-null name arrives.
     */
    private static String carte = "?";

    /**
     * Charge les réglages. Lit le nouveau fichier {@code sollevia_rendu.properties} ;
     * à défaut, migre en lecture l'ancien {@code frappe_orbitale.properties}
     * (qu'il ne supprime ni ne réécrit).
     */
    public static void charger() {
        fichier = FabricLoader.getInstance().getConfigDir().resolve("sollevia_rendu.properties");
        Properties props = new Properties();
        // When the new file exists, only its values are read and the old file is not opened.
        if (Files.exists(fichier)) {
            try (Reader r = Files.newBufferedReader(fichier)) {
                props.load(r);
            } catch (Exception e) {
                // After a read failure, props may hold nothing, so the lines below fall back to
                // the automatic level and Iris priority for every missing key.
                FrappeModClient.LOG.warn("[sollevia-rendu] reglages illisibles : {}", e.toString());
            }
            String brut = props.getProperty("niveau", "auto").trim();
            // "auto" in any letter case means no player choice; any other text goes to
            // NiveauRendu.lire.
            choix = brut.equalsIgnoreCase("auto") ? null : NiveauRendu.lire(brut);
            abaisse = NiveauRendu.lire(props.getProperty("abaisse"));
            // Only "sollevia", in any case and with spaces trimmed, gives Sollevia priority; a missing
            // key or any other value keeps Iris first.
            prioriteSollevia = "sollevia".equalsIgnoreCase(props.getProperty("priorite", "iris").trim());
        } else {
            // Migration : reprend le choix fait sous l'ancien nom (FrappeOrbitale).
            Path ancien = FabricLoader.getInstance().getConfigDir().resolve("frappe_orbitale.properties");
            Properties vieux = new Properties();
            // If the old file is missing, newBufferedReader throws, and the catch below handles
            // it.
            try (Reader r = Files.newBufferedReader(ancien)) {
                vieux.load(r);
                // Only the level is taken from the old file; the lowering and the priority keep
                // their current values, and nothing is written until a setter calls ecrire.
                choix = NiveauRendu.lire(vieux.getProperty("niveau"));
            } catch (Exception e) {
                choix = null; // pas d'ancien fichier : automatique
            }
        }
    }

    /**
     * Enregistre la carte graphique connue et (re)calcule le niveau automatique.
     * N'applique rien d'autre : le niveau utilisé / affiché tient compte du choix
     * joueur (voir {@link #effectif()}).
     */
    public static void carteConnue(String nomCarte, String materiel) {
        carte = nomCarte == null ? "?" : nomCarte;
        auto = Materiel.estimer(carte, materiel);
        // The lowering works as a ceiling: when its rang is below the estimate's, auto takes the
        // lowering; an estimate at or below it is kept as is.
        if (abaisse != null && abaisse.rang < auto.rang) {
            auto = abaisse; // un abaissement persisté sert de plafond
        }
        FrappeModClient.LOG.info("[sollevia-rendu] carte « {} » ({}) : niveau automatique {}, niveau choisi {}, niveau en jeu {}",
                carte, materiel, auto.nom, choix == null ? "auto" : choix.nom, effectif().nom);
    }

    /** Niveau effectivement utilisé : le choix (ou l'auto), bridé par le plafond serveur. */
    public static NiveauRendu effectif() {
        NiveauRendu base = choix != null ? choix : auto;
        // The server ceiling wins only when its rang is below the base's; a base already at or
        // under the ceiling, or a null ceiling, leaves the base unchanged.
        return plafondServeur != null && plafondServeur.rang < base.rang ? plafondServeur : base;
    }

    public static boolean automatique() {
        return choix == null;
    }

    public static NiveauRendu choix() {
        return choix;
    }

    public static NiveauRendu auto() {
        return auto;
    }

    public static String carte() {
        return carte;
    }

    public static NiveauRendu plafondServeur() {
        return plafondServeur;
    }

    /** Choix du joueur (null = automatique) ; persisté. */
    public static void choisir(NiveauRendu niveau) {
        choix = niveau;
        // A concrete choice leaves the stored lowering in place; it still caps auto, but effectif
        // ignores auto while a choice exists.
        if (niveau == null) {
            abaisse = null; // le retour en automatique efface aussi l'abaissement
        }
        ecrire();
    }

    /** Abaissement du niveau automatique, persisté ; s'applique s'il n'y a pas de choix joueur. */
    public static void abaisser(NiveauRendu niveau) {
        // auto is replaced directly here, without the rang comparison made in carteConnue, and
        // effectif uses it only while choix is null.
        auto = niveau;
        abaisse = niveau;
        ecrire();
    }

    /** Plafond transmis par le serveur (null = retiré) ; jamais persisté. */
    public static void plafondDuServeur(NiveauRendu plafond) {
        plafondServeur = plafond;
    }

    public static boolean prioriteSollevia() {
        return prioriteSollevia;
    }

    /** Fixe la priorité face aux shaders et la persiste. */
    public static void priorite(boolean onSollevia) {
        prioriteSollevia = onSollevia;
        ecrire();
    }

    private static void ecrire() {
        // Before charger the path is unknown, so the change stays in memory only.
        if (fichier == null) {
            return;
        }
        Properties props = new Properties();
        props.setProperty("niveau", choix == null ? "auto" : choix.cle);
        // The abaisse key is written only when a lowering exists, so clearing the lowering removes
        // the key from the rewritten file.
        if (abaisse != null) {
            props.setProperty("abaisse", abaisse.cle);
        }
        props.setProperty("priorite", prioriteSollevia ? "sollevia" : "iris");
        try {
            // Creates the config directory if needed, then replaces the file with the three
            // current settings.
            Files.createDirectories(fichier.getParent());
            try (Writer w = Files.newBufferedWriter(fichier)) {
                props.store(w, "Sollevia : niveau de rendu (auto, minimal, bas, moyen, haut ; touche K en jeu)"
                        + " et priorite face aux shaders Iris (iris ou sollevia)");
            }
        } catch (Exception e) {
            // A write failure is only logged; the settings in memory stay changed.
            FrappeModClient.LOG.warn("[sollevia-rendu] reglages non enregistres : {}", e.toString());
        }
    }

    /** Résumé lisible du niveau de rendu en jeu. */
    public static String resume() {
        NiveauRendu n = effectif();
        StringBuilder s = new StringBuilder("Rendu Sollevia : ").append(n.nom);
        if (choix == null) {
            s.append(" (automatique, ").append(carte).append(")");
        }
        // This is the same comparison as in effectif, so the note appears only when the ceiling
        // actually lowered the level in use.
        if (plafondServeur != null && plafondServeur.rang < (choix != null ? choix : auto).rang) {
            s.append(", limité par ce serveur");
        }
        return s.toString();
    }

    /** Minuscules indépendantes de la locale (null donne une chaîne vide). */
    static String bas(String s) {
        // Locale.ROOT keeps lower-casing the same whatever the user's locale is, for example under
        // the Turkish dotted and dotless i rules.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
