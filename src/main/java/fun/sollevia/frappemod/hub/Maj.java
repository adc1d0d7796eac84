/*
 * The update setting shown in the catalogue menu. maVersion reads the mod's version from the
 * Fabric loader, and Preuve sends it with the install proof. auto is loaded from
 * sollevia_maj.properties when the class loads, on by default, and basculer flips it and rewrites
 * that file. It has a file of its own because Packs rewrites sollevia-hub.properties with its
 * single key.
 */
package fun.sollevia.frappemod.hub;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Les mises a jour du mod : sa version, et le reglage « mise a jour automatique ».
 */
final class Maj {

    static final Path FICHIER = FabricLoader.getInstance().getConfigDir().resolve("sollevia_maj.properties");

    /** Only an explicit "false" in the file turns it off. */
    private static boolean auto = !"false".equals(lire().getProperty("auto"));

    private Maj() {
    }

    /** Version du mod installe, "0" si le chargeur ne la connait pas. */
    static String maVersion() {
        return FabricLoader.getInstance().getModContainer("frappe_orbitale")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("0");
    }

    static boolean auto() {
        return auto;
    }

    static void basculer() {
        auto = !auto;
        Properties props = new Properties();
        props.setProperty("auto", "" + auto);
        try (Writer ecrivain = Files.newBufferedWriter(FICHIER)) {
            props.store(ecrivain, "Sollevia : mises a jour automatiques du mod");
        } catch (Exception ignore) {
            // reglage perdu au prochain lancement, pas grave
        }
    }

    private static Properties lire() {
        Properties props = new Properties();
        try (Reader lecteur = Files.newBufferedReader(FICHIER)) {
            props.load(lecteur);
        } catch (Exception ignore) {
            // fichier absent ou illisible : valeur par defaut
        }
        return props;
    }
}
