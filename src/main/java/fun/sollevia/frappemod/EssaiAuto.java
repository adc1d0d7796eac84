/*
 * Runs an automatic test harness that reads a system property, counts client ticks in `t` and
 * stops the game once it has logged a report. In the strike modes, `depart` marks the strike.
 * `tick` takes screenshots at fixed ages after it and detects the end of the effects. Meanwhile
 * `image`, `tempsProcesseur` and `tempsCarte` sort frame times and CPU and GPU costs into lists by
 * phase. In the moteur modes, `effetRecu` and `filtreRecu` open numbered scenes, `tickMoteur`
 * closes and logs them, and horreur also rotates scenes every 100 ticks and runs the A/B pass. All
 * state is static and shared between the per-frame callbacks and the per-tick method.
 */
package fun.sollevia.frappemod;

import fun.sollevia.frappemod.modele.Modeles;
import fun.sollevia.frappemod.monde.Decals;
import fun.sollevia.frappemod.monde.Lumieres;
import fun.sollevia.frappemod.rendu.Rendu;
import fun.sollevia.vfx.ProtocoleVfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Harnais d'essai piloté par la propriété {@code -Dfrappe_orbitale.essai=...}.
 *
 * <p>Modes : {@code auto} lance {@code Demo.lancer} ; {@code tsunami} lance
 * {@code Demo.tsunami} ; {@code serveur} attend la frappe du plugin. Ces trois
 * modes prennent des captures à âges fixes, mesurent les temps d'image avant,
 * pendant et après la frappe, puis consignent le bilan et ferment le jeu.
 * {@code moteur} ouvre une scène par effet ou filtre reçu et la mesure jusqu'au
 * calme ; {@code horreur} consigne une scène toutes les 5 s et gère la mesure
 * A/B.
 *
 * <p>Sans propriété, le module ne fait rien.
 */
public final class EssaiAuto {

    /**
     * Holds only static members, so no instance is ever made.
     */
    private EssaiAuto() {

    }

    /** Le mode d'essai, lu de la propriété {@code frappe_orbitale.essai}. */
    static final String MODE = System.getProperty("frappe_orbitale.essai", "");

    /** Vrai pour tout mode d'essai reconnu. */
    public static final boolean ACTIF = MODE.equals("auto")
            || MODE.equals("serveur") || MODE.equals("tsunami")
            || MODE.equals("moteur") || MODE.equals("horreur");

    /** Mode horreur : une scène consignée toutes les 5 s et la mesure A/B. */
    static final boolean HORREUR = MODE.equals("horreur");

    /** Moteur ou horreur : mesures par scène au lieu de la frappe. */
    static final boolean MOTEUR = MODE.equals("moteur") || MODE.equals("horreur");

    /** Avec {@code frappe_orbitale.essai.reste=1}, le jeu n'est pas fermé à la
     *   fin de l'essai. */
    private static final boolean RESTE = "1".equals(System.getProperty("frappe_orbitale.essai.reste"));

    /** Tics depuis l'entrée dans le monde. */
    private static int t = -1;

    /** À quel tic la frappe a été déclenchée (Integer.MIN_VALUE = pas encore). */
    private static int depart = Integer.MIN_VALUE;

    /** Âges (t - depart) auxquels une capture d'écran est prise. */
    private static final int[] CAPTURES = {25, 48, 52, 60, 65, 68, 69, 72,
            78, 86, 95, 98, 103, 110, 120, 170};

    /** Nombre d'appels de chaque accroche. */
    private static final Map<String, Integer> compteurs = new TreeMap<>();

    /** Temps d'image par tranche : avant la frappe, pendant (rayon à onde),
     *   après (fumée, cratère). */
    private static final List<Double> avant = new ArrayList<>();

    /**
     * Frame intervals while a wave is alive, or at ages 66 to 120 after the strike.
     */
    private static final List<Double> pendant = new ArrayList<>();

    /**
     * Frame intervals after age 120, only while no strike or wave is alive and before the end has
     * been recorded.
     */
    private static final List<Double> apres = new ArrayList<>();

    /** Coût du mod côté processeur, en ms. */
    private static final List<Double> processeur = new ArrayList<>();

    /** Temps GPU de la carte, en ms, par couche. */
    private static final List<Double> carteMonde = new ArrayList<>();

    /**
     * Receives every layer name other than "monde" and "vague" that reaches the strike branch of
     * tempsCarte.
     */
    private static final List<Double> carteEcran = new ArrayList<>();

    /**
     * Receives the "vague" layer only.
     */
    private static final List<Double> carteVague = new ArrayList<>();

    /** Instant de la dernière image (System.nanoTime), 0 avant la première. */
    private static long derniereImage;

    /**
     * Becomes true the first time a strike or wave is seen alive after `depart`. Until then the
     * end of the strike cannot be recorded, so an empty world at launch does not count as
     * finished.
     */
    private static boolean frappeVue;

    /**
     * Tick at which no effect was left alive after one had been seen; stays -1 until then, and
     * once set it stops the `apres` collection.
     */
    private static int finFrappe = -1;

    /** Fenêtre après la fin de la frappe, en tics (8 s). */
    private static final int APRES_FIN = 5 * 32;

    /** Mode moteur : numéro de la scène, positif tant qu'elle est ouverte,
     *   négatif une fois close. */
    private static int scene;

    /**
     * Tick at which the current scene opened; capture ages and the 60 s limit are counted from it.
     */
    private static int sceneDebut;

    /**
     * Consecutive ticks without an active effect; any active tick resets it to 0.
     */
    private static int sceneCalme;

    /** Le coût processeur du mod pour une image. */
    public static void tempsProcesseur(long ns) {
        // In moteur and horreur modes the cost goes only to the open scene under the key
        // "processeur", never to the strike lists. The division turns ns into ms, so 2_500_000 ns
        // is stored as 2.5.
        if (MOTEUR) {
            if (scene > 0) {
                sceneMesures.computeIfAbsent("processeur",
                        nom -> new ArrayList<>()).add(ns / 1_000_000.0);
            }
            return;
        }
        // In the strike modes nothing is kept before `depart` is set.
        if (ACTIF && depart != Integer.MIN_VALUE) {
            processeur.add(ns / 1_000_000.0);
        }
    }

    /** Mode horreur : le coût d'une brique, rangé dans la scène ouverte. */
    public static void tempsBrique(String brique, long ns) {
        // Each brick name becomes its own key in the open scene's measures.
        if (HORREUR && scene > 0) {
            sceneMesures.computeIfAbsent(brique,
                    nom -> new ArrayList<>()).add(ns / 1_000_000.0);
        }
    }

    /** Le temps GPU d'une carte. */
    public static void tempsCarte(String couche, long ns) {
        // The whole-world layer feeds the A/B samples in every mode. Outside horreur it stops here
        // and never reaches the scene or strike lists. With abDebut 100, t 130 gives 30 and is
        // kept, while t 110 gives 10 and is skipped.
        if (couche.equals("monde-entier")) {
            // Les 15 premiers tics de chaque poste A/B ne comptent pas.
            if (abDebut >= 0 && (t - abDebut) % 80 > 15) {
                abMesures.add(ns / 1_000_000.0);
            }
            if (!HORREUR) {
                return;
            }
        }
        // Scene keys take the form "carte " plus the layer, e.g. "carte monde".
        if (MOTEUR) {
            if (scene > 0) {
                sceneMesures.computeIfAbsent("carte " + couche,
                        nom -> new ArrayList<>()).add(ns / 1_000_000.0);
            }
            return;
        }
        // Routes "monde" and "vague" to their own lists and any other layer to carteEcran.
        if (ACTIF && depart != Integer.MIN_VALUE) {
            (couche.equals("monde") ? carteMonde
                    : couche.equals("vague") ? carteVague : carteEcran)
                    .add(ns / 1_000_000.0);
        }
    }

    /** Le nom de la scène ouverte. */
    private static String sceneNom = "";

    /**
     * Measures of the open scene, keyed by name. The TreeMap makes the log list the keys
     * alphabetically. Cleared on each scene opening.
     */
    private static final Map<String, List<Double>> sceneMesures = new TreeMap<>();

    /**
     * Frame intervals recorded while a scene is open.
     */
    private static final List<Double> sceneImages = new ArrayList<>();

    /**
     * Maps the numeric effect kind to a scene name; an unknown kind such as 7 gives "effet7".
     */
    private static String nomGenre(int genre) {
        return switch (genre) {
            case ProtocoleVfx.G_RAYON -> "rayon";
            case ProtocoleVfx.G_VAGUE -> "vague";
            case ProtocoleVfx.G_BOULE_DE_FEU -> "boule";
            case ProtocoleVfx.G_EXPLOSION -> "explosion";
            default -> "effet" + genre;
        };
    }

    /** Un effet reçu : en mode moteur, ouvre une scène à son nom. */
    public static void effetRecu(ProtocoleVfx.Effet effet) {
        // Horreur scenes are opened by the 5 s clock in tickMoteur, not by effects.
        if (MOTEUR && !HORREUR) {
            ouvrirScene(nomGenre(effet.genre()));
        }
    }

    /** Tic de début de la mesure A/B (-1 = pas en cours). */
    private static int abDebut = -1;
    /**
     * Labels indexed by A/B slot: 0 keeps everything, 1 masks decals, 2 masks models, 3 turns off
     * coloured lights.
     */
    private static final String[] AB = {"tout", "sans decor pose",
            "sans monstre", "sans lumieres colorees"};
    /**
     * GPU whole-world times of the running slot, in ms.
     */
    private static final List<Double> abMesures = new ArrayList<>();
    /**
     * Frame intervals of the running slot, in ms.
     */
    private static final List<Double> abImages = new ArrayList<>();

    /** Un signal d'essai ; {@code essai/ab} démarre la mesure A/B. */
    public static void signal(String quoi) {
        // Restarts the A/B pass from the current tick, even if one is already running.
        if (ACTIF && quoi.equals("essai/ab")) {
            abDebut = t;
            abMesures.clear();
            abImages.clear();
            FrappeModClient.LOG.info("[frappe_orbitale] mesure A/B : debut");
        }
    }

    /** La mesure A/B : quatre postes de 4 s — tout, puis l'un des trois coûts
     *   retiré à la fois, par les bascules existantes. Chaque poste fini est
     *   consigné. */
    private static void tickAB() {
        // Nothing to do while no A/B pass is running.
        if (abDebut < 0) {
            return;
        }
        // Each slot lasts 80 ticks, so ecoule 165 falls in slot 2.
        int ecoule = t - abDebut;
        int poste = ecoule / 80;
        // On each 80-tick boundary the slot that just ended is logged and its lists emptied.
        // Ecoule 80 logs AB[0] ("tout"), and ecoule 320 logs AB[3].
        if (ecoule > 0 && ecoule % 80 == 0) {
            FrappeModClient.LOG.info(
                    "[frappe_orbitale] AB {} : carte monde entier {} ; {}",
                    AB[poste - 1], duree(abMesures), resume(abImages));
            abMesures.clear();
            abImages.clear();
        }
        // Only the toggle of the current slot is off, so each slot removes one cost at a time;
        // slot 0 turns all three back on.
        Decals.INSTANCE.masque = poste == 1;
        Modeles.INSTANCE.masque = poste == 2;
        Rendu.INSTANCE.sansLumieres = poste == 3;
        // After the fourth slot the pass stops and all three toggles are restored.
        if (poste >= AB.length) {
            abDebut = -1;
            Decals.INSTANCE.masque = false;
            Modeles.INSTANCE.masque = false;
            Rendu.INSTANCE.sansLumieres = false;
        }
    }

    public static void filtreRecu(ProtocoleVfx.Filtre filtre) {
        // A filter of kind 0 opens no scene.
        if (MOTEUR && !HORREUR && filtre.genre() != ProtocoleVfx.F_AUCUN) {
            ouvrirScene("filtre" + filtre.genre());
        }
    }

    private static void ouvrirScene(String nom) {
        // While a scene is open, a new effect or filter only extends its name, joined by "+". The
        // containment check is a substring test, so a name already present is not added twice.
        if (scene > 0) {
            if (!sceneNom.contains(nom)) {
                sceneNom += "+" + nom;
            }
            return;
        }
        // A closed scene keeps its number as a negative value, so -3 becomes 4; the initial 0
        // becomes 1.
        scene = -scene + 1;
        sceneNom = nom;
        sceneDebut = t;
        sceneCalme = 0;
        sceneMesures.clear();
        sceneImages.clear();
        FrappeModClient.LOG.info("[frappe_orbitale] scene {} ouverte : {}",
                scene, nom);
    }

    private static void tickMoteur(Minecraft mc) {
        // Horreur drives itself by time and runs the A/B pass on the same tick count.
        if (HORREUR) {
            // Toutes les 5 s : consigner la scène écoulée et en ouvrir une
            //   nouvelle, nommée d'après l'état du monde.
            tickAB();
            // One rotation every 100 ticks (5 s at 20 ticks per second).
            if (t % 100 != 0) {
                return;
            }
            // The first rotation finds scene 0 and has nothing to log.
            if (scene > 0) {
                StringBuilder postes = new StringBuilder();
                for (Map.Entry<String, List<Double>> e : sceneMesures.entrySet()) {
                    postes.append(" ; ").append(e.getKey()).append(" ")
                            .append(duree(e.getValue()));
                }
                FrappeModClient.LOG.info(
                        "[frappe_orbitale] scene {} ({}) niveau {} : {}{}",
                        scene, sceneNom, FrappeModClient.effets().qualite.nom,
                        resume(sceneImages), postes);
            }
            // Math.abs also covers a scene left at 0 or negative, which gives the next positive
            // number.
            scene = Math.abs(scene) + 1;
            // The name starts with the elapsed seconds, so t 300 gives "t15s", followed by counts
            // describing the world.
            sceneNom = "t" + t / 20 + "s"
                    + " decals=" + Decals.INSTANCE.nombre()
                    + " modeles=" + Modeles.INSTANCE.nombre()
                    + " lumieres=" + (Lumieres.INSTANCE.actif() ? 1 : 0)
                    + " volumes=" + FrappeModClient.effets().feux().size()
                    + " espace=" + Sons.espace();
            sceneDebut = t;
            sceneMesures.clear();
            sceneImages.clear();
            return;
        }
        // Idle until an effect or filter opens a scene.
        if (scene <= 0) {
            return;
        }
        int age = t - sceneDebut;
        // Une capture par seconde pendant les 30 premières secondes.
        if (age % 20 == 0 && age <= 600) {
            String photo = String.format("moteur-%s-s%02d-%s-t%02d.png",
                    FrappeModClient.effets().qualite.name().toLowerCase(Locale.ROOT),
                    scene, sceneNom.replace('+', '_'), age / 20);
            Screenshot.grab(mc.gameDirectory, photo, mc.gameRenderer.mainRenderTarget(),
                    1, m -> {});
        }
        if (FrappeModClient.effets().actif()) {
            sceneCalme = 0;
        } else {
            sceneCalme++;
        }
        // A scene closes after 20 calm ticks (1 s) or at 1200 ticks (60 s), whichever comes first.
        if (sceneCalme >= 20 || age >= 60 * 20) {
            StringBuilder postes = new StringBuilder();
            for (Map.Entry<String, List<Double>> e : sceneMesures.entrySet()) {
                postes.append(" ; ").append(e.getKey()).append(" ")
                        .append(duree(e.getValue()));
            }
            FrappeModClient.LOG.info(
                    "[frappe_orbitale] scene {} ({}) niveau {} : {}{}",
                    scene, sceneNom, FrappeModClient.effets().qualite.nom,
                    resume(sceneImages), postes);
            // The negation marks the scene closed while keeping its number for the next opening.
            scene = -scene;
        }
    }

    /** Appelée à chaque image : relève le temps mural depuis l'image
     *   précédente et le range dans la tranche en cours. */
    public static void image() {
        if (!ACTIF) {
            return;
        }
        // Intervals are wall-clock time between successive calls; the first call only records the
        // start instant.
        long maintenant = System.nanoTime();
        if (MOTEUR) {
            // In the moteur modes a single interval can go both to the open scene and to the A/B
            // pass.
            if (derniereImage != 0 && scene > 0) {
                sceneImages.add((maintenant - derniereImage) / 1_000_000.0);
            }
            if (derniereImage != 0 && abDebut >= 0) {
                abImages.add((maintenant - derniereImage) / 1_000_000.0);
            }
            derniereImage = maintenant;
            return;
        }
        if (derniereImage != 0) {
            double ms = (maintenant - derniereImage) / 1_000_000.0;
            // The age is -1 before the strike, so the age-based branches cannot match then.
            int age = depart != Integer.MIN_VALUE ? t - depart : -1;
            // True while a strike or a wave is still alive.
            boolean enVie = FrappeModClient.effets().nombreFrappes() > 0
                    || FrappeModClient.effets().vague() != null;
            // The first matching branch wins. Frames from the first 40 ticks are never kept as
            // `avant`, and a live wave counts as `pendant` at any age once `depart` is set.
            if (depart == Integer.MIN_VALUE && t > 40) {
                avant.add(ms);
            } else if (FrappeModClient.effets().vague() != null) {
                pendant.add(ms);
            } else if (age >= 66 && age <= 120) {
                pendant.add(ms);
            } else if (age > 120 && finFrappe < 0 && !enVie) {
                apres.add(ms);
            }
        }
        derniereImage = maintenant;
    }

    /**
     * Works on a sorted copy, so the caller's list keeps its order. The 95th percentile index is
     * floor(n × 0.95), capped at n − 1: with 20 samples it is index 19 (the worst), with 100 it is
     * index 95.
     */
    private static String duree(List<Double> mesures) {
        if (mesures.isEmpty()) {
            return "aucune mesure";
        }
        List<Double> trie = new ArrayList<>(mesures);
        Collections.sort(trie);
        double moyenne = trie.stream().mapToDouble(Double::doubleValue)
                .average().orElse(0);
        return String.format(Locale.ROOT,
                "%d mesures, moyenne %.2f ms, 95e centile %.2f ms, pire %.2f ms",
                trie.size(), moyenne, trie.get(Math.min(trie.size() - 1,
                        (int) (trie.size() * 0.95))), trie.get(trie.size() - 1));
    }

    /** Résumé des temps d'image en images par seconde, pire image et 95e
     *   centile. */
    private static String resume(List<Double> trames) {
        // The frame rate is 1000 divided by the mean interval, so a mean of 16.0 ms reads as 62.5
        // images/s.
        if (trames.isEmpty()) {
            return "aucune mesure";
        }
        List<Double> trie = new ArrayList<>(trames);
        Collections.sort(trie);
        double ms = trie.stream().mapToDouble(Double::doubleValue)
                .average().orElse(0);
        return String.format(Locale.ROOT,
                "%d images, %.1f images/s en moyenne, pire image %.1f ms, 95e centile %.1f ms",
                trie.size(), 1000 / ms, trie.get(trie.size() - 1),
                trie.get(Math.min(trie.size() - 1, (int) (trie.size() * 0.95))));
    }

    /** Appelé par le réseau quand le plugin annonce une frappe. */
    public static void frappeRecue() {
        // Only the first announcement counts, and only after at least one tick in the world.
        // Starting the age at 50 makes the announcement the zero point of the capture names, which
        // are written as age − 50.
        if (ACTIF && MODE.equals("serveur") && depart == Integer.MIN_VALUE && t >= 0) {
            // Le départ est reculé de 50 tics (2,5 s).
            depart = t - 50;
            FrappeModClient.LOG.info("[frappe_orbitale] essai serveur : frappe recue du plugin");
        }
    }

    /** Compte un appel de l'accroche nommée. */
    public static void compter(String nom) {
        if (ACTIF) {
            // Adds one to the hook's count, starting it at 1 on its first call.
            compteurs.merge(nom, 1, Integer::sum);
        }
    }

    static void tick(Minecraft mc) {
        // The tick counter advances only while a player and a level exist.
        if (!ACTIF || mc.player == null || mc.level == null) {
            return;
        }
        t++;

        if (MOTEUR) {
            // Tick 80 is when the moteur modes report that they are ready.
            if (t == 80) {
                FrappeModClient.LOG.info(
                        "[frappe_orbitale] essai moteur : pret, rendu {}, niveau {}",
                        Rendu.INSTANCE.backend(),
                        FrappeModClient.effets().qualite.nom);
            }
            tickMoteur(mc);
            return;
        }

        if (t == 80) {
            // Masquer l'interface et fixer le regard avant la démonstration.
            if (MODE.equals("auto") || MODE.equals("tsunami")) {
                if (!mc.gui.hud.isHidden()) {
                    mc.gui.hud.toggle();
                }
                mc.player.setYRot(180.0f);
                mc.player.setXRot(14.0f);
            }
            FrappeModClient.LOG.info("[frappe_orbitale] essai auto : regard pose, rendu {}",
                    Rendu.INSTANCE.backend());
        }
        // Tsunami, like serveur, starts its age at 50, so its first capture age of 25 is already
        // past.
        if (t == 84 && MODE.equals("tsunami")) {
            FrappeModClient.LOG.info("[frappe_orbitale] essai tsunami : {}",
                    Demo.tsunami(mc));
            depart = t - 50;
        }
        // Auto sets `depart` to the launch tick, so ages 0 to 49 come before the locked moment and
        // capture 25 is named t-025.
        if (t == 84 && MODE.equals("auto")) {
            float tick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // The aimed block is read before the demo runs, within 160 blocks, and is only used in
            // the log line.
            HitResult vise = mc.player.pick(160, tick, false);
            String reponse = Demo.lancer(mc);
            depart = t;
            FrappeModClient.LOG.info("[frappe_orbitale] essai auto : demonstration lancee ({}) vers {}",
                    reponse, vise instanceof BlockHitResult h
                            ? h.getBlockPos().toShortString() : "rien");
        }

        if (depart != Integer.MIN_VALUE) {
            int age = t - depart;
            for (int capture : CAPTURES) {
                if (capture == age) {
                    // Files are named after the first word of the backend in lower case, plus the
                    // signed age relative to 50, so age 170 gives t+120.
                    String photo = String.format("frappe-%s-t%+04d.png",
                            Rendu.INSTANCE.backend().split(" ")[0].toLowerCase(Locale.ROOT),
                            age - 50);
                    Screenshot.grab(mc.gameDirectory, photo, mc.gameRenderer.mainRenderTarget(),
                            1, m -> {});
                }
            }
            // Counts live strikes plus one for a live wave.
            int vivants = FrappeModClient.effets().nombreFrappes()
                    + (FrappeModClient.effets().vague() != null ? 1 : 0);
            // Tant qu'une vague vit : une capture toutes les 2 s.
            if (FrappeModClient.effets().vague() != null && age >= 50
                    && (age - 50) % 40 == 0) {
                String photo = String.format("vague-%s-t%03d.png",
                        Rendu.INSTANCE.backend().split(" ")[0].toLowerCase(Locale.ROOT),
                        (age - 50) / 20);
                Screenshot.grab(mc.gameDirectory, photo, mc.gameRenderer.mainRenderTarget(),
                        1, m -> {});
            }
            // La fin n'est relevée qu'après qu'un effet a été vu vivant.
            if (vivants > 0) {
                frappeVue = true;
            }
            // The end is recorded once, on the first empty tick after an effect was seen.
            if (frappeVue && vivants == 0 && finFrappe < 0) {
                finFrappe = t;
                FrappeModClient.LOG.info(
                        "[frappe_orbitale] essai : frappe finie ({} ticks apres le verrou)",
                        age - 50);
            }
            // The report comes 160 ticks after the end, or at age 1200 if no end was recorded in
            // time.
            if ((finFrappe >= 0 && t == finFrappe + APRES_FIN)
                    || age == 1200) {
                FrappeModClient.LOG.info(
                        "[frappe_orbitale] images apres l'impact (fumee, cratere) : {}",
                        resume(apres));
                FrappeModClient.LOG.info(
                        "[frappe_orbitale] cout du mod pendant la frappe : processeur {} ; carte, couche monde {} ; carte, couche ecran {} ; carte, vague {} ; passes {}",
                        duree(processeur), duree(carteMonde),
                        duree(carteEcran), duree(carteVague),
                        Rendu.passesActives() ? "actives" : "COUPEES");
                FrappeModClient.LOG.info(
                        "[frappe_orbitale] essai auto termine : accroches {} ; coupe={} ; rendu {} ; niveau {}",
                        compteurs, Rendu.INSTANCE.desactive(),
                        Rendu.INSTANCE.backend(),
                        FrappeModClient.effets().qualite.nom);
                FrappeModClient.LOG.info("[frappe_orbitale] images avant la frappe : {}",
                        resume(avant));
                FrappeModClient.LOG.info(
                        "[frappe_orbitale] images pendant la frappe (rayon, onde, ecran brise) : {}",
                        resume(pendant));
                // With `reste` set, the game keeps running after the report.
                if (!RESTE) {
                    mc.stop();
                }
            }
        }
    }
}
