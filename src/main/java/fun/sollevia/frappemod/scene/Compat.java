/*
 * Decides whether the Sollevia image passes may run alongside Iris shaders, which are probed by
 * reflection. shadersIris caches the Iris state for 500 ms. passesPermises and rendreIris only
 * record a request in bascule, and tick applies it later by switching the shaders off or back on
 * through the Iris config. coupeParSollevia records that Sollevia made the cut, so only such a cut is
 * undone. verifierConflits logs the rendering mods it finds and warns the player once.
 */
package fun.sollevia.frappemod.scene;

import fun.sollevia.frappemod.FrappeModClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Cohabitation avec les autres mods de rendu. Les effets d'image Sollevia (ciel, lueur, reflets) sont
 * mis en pause quand des shaders Iris sont actifs, sauf si le joueur donne la priorité à Sollevia :
 * les shaders Iris sont alors coupés pendant le jeu puis remis. Iris est détecté par réflexion
 * (IrisApi), sans dépendance de compilation.
 */
public final class Compat {
  private Compat() {}

  /**
   * Set on the first check, so the reflective lookup runs once whether or not Iris was found.
   */
  private static boolean irisVerifie;
  // Accès Iris par réflexion
  private static boolean irisPresent;
  private static Object irisApi;
  /** IrisApi.getConfig() quand il est disponible, pour couper et remettre les shaders Iris. */
  private static Object irisConfig;

  /**
   * Guards the one-time warning from passesPermises; raz clears it.
   */
  private static boolean dit;
  /**
   * Never cleared, so the conflict warnings appear once per run.
   */
  private static boolean ditConflits;
  /**
   * True only after tick has switched the Iris shaders off; only then can a restore request act.
   */
  private static boolean coupeParSollevia;
  private static long derniereVerif;
  private static boolean shadersIris;

  /** Vrai quand des shaders Iris sont actifs dans le monde. Relu au plus souvent toutes les 500 ms. */
  public static boolean shadersIris() {
    long maintenant = System.currentTimeMillis();
    // Calls within 500 ms return the cached value without any reflection.
    if (maintenant - derniereVerif < 500) return shadersIris;
    derniereVerif = maintenant;
    if (!irisVerifie) {
      irisVerifie = true;
      try {
        Class<?> classeApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
        irisApi = classeApi.getMethod("getInstance").invoke(null);
        irisPresent = true;
        // A failed getConfig leaves irisConfig null, which keeps detection working but makes every
        // cut and restore request do nothing.
        try {
          irisConfig = classeApi.getMethod("getConfig").invoke(irisApi);
        } catch (Throwable ignore) {
          irisConfig = null;
        }
      } catch (Throwable absent) {
        irisPresent = false;
      }
    }
    if (!irisPresent) {
      shadersIris = false;
      return false;
    }
    try {
      // Any reflection failure counts as no shaders in use, so the passes stay allowed.
      shadersIris = (boolean) irisApi.getClass().getMethod("isShaderPackInUse").invoke(irisApi);
    } catch (Throwable ignore) {
      shadersIris = false;
    }
    return shadersIris;
  }

  /**
   * Dit si les passes d'image Sollevia peuvent tourner. Sans shaders Iris, toujours. Avec shaders Iris
   * actifs, jamais : si le joueur a donné la priorité à Sollevia, la coupure des shaders Iris est
   * demandée pour le tick suivant ; sinon le joueur est prévenu une fois.
   */
  public static boolean passesPermises(boolean demandeKernel) {
    if (!shadersIris()) return true;
    // Without a kernel request the passes are refused silently, with no toggle and no message.
    if (!demandeKernel) return false;

    // Without a config handle the priority setting cannot act, so the player gets the warning
    // instead.
    if (Reglages.prioriteSollevia() && irisConfig != null) {
      bascule = 1; // demander la pause au tick suivant (hors de la boucle de rendu)
      return false;
    }
    if (!dit) {
      dit = true;
      dire(
          "Sollevia : tes shaders Iris sont actifs. Pour ne pas doubler les effets, ceux de Sollevia (ciel, lueur,"
              + " reflets) sont en pause. Pour laisser la priorité à Sollevia pendant ses jeux :"
              + " /frappemod priorite sollevia");
      FrappeModClient.LOG.info("[sollevia-rendu] shaders Iris actifs : passes d'image Sollevia en pause (priorite Iris)");
    }
    return false;
  }

  /** Si Sollevia a mis les shaders Iris en pause, demande de les remettre au tick suivant. */
  public static void rendreIris() {
    if (!coupeParSollevia || irisConfig == null) return;
    bascule = 2;
  }

  /**
   * Volatile, so a request set by passesPermises or rendreIris is seen by tick. A later request
   * overwrites an earlier one that has not been applied yet.
   */
  private static volatile int bascule; // 0 rien / 1 couper / 2 remettre — appliqué hors boucle de rendu

  /**
   * À appeler chaque tick depuis le tick client, hors de toute passe de rendu : applique la
   * bascule demandée via setShadersEnabledAndApply.
   */
  public static void tick() {
    int action = bascule;
    if (action == 0 || irisConfig == null) return;
    // Cleared before acting, so a failing switch is tried once per request and not on every tick.
    bascule = 0;
    // A cut is skipped when Sollevia has already cut, and a restore needs a prior cut, so duplicate
    // requests do nothing.
    if (action == 1 && !coupeParSollevia) {
      try {
        irisConfig
            .getClass()
            .getMethod("setShadersEnabledAndApply", boolean.class)
            .invoke(irisConfig, false);
        coupeParSollevia = true;
        // Updates the cache at once, so passesPermises allows the passes without waiting for the
        // next 500 ms check.
        shadersIris = false;
        dire(
            "Sollevia : tes shaders Iris sont en pause pendant ce jeu (priorité à Sollevia). Ils reviennent en"
                + " sortant. Pour laisser la priorité à Iris :"
                + " /frappemod priorite iris");
        FrappeModClient.LOG.info("[sollevia-rendu] shaders Iris coupes pour ce jeu (priorite Sollevia)");
      } catch (Throwable ex) {
        FrappeModClient.LOG.warn("[sollevia-rendu] impossible de couper les shaders Iris : {}", ex.toString());
      }
    } else if (action == 2 && coupeParSollevia) {
      // Cleared before the call, so a failed restore is not retried.
      coupeParSollevia = false;
      try {
        irisConfig
            .getClass()
            .getMethod("setShadersEnabledAndApply", boolean.class)
            .invoke(irisConfig, true);
        derniereVerif = 0; // relire l'état d'Iris tout de suite
        FrappeModClient.LOG.info("[sollevia-rendu] shaders Iris remis");
      } catch (Throwable ex) {
        FrappeModClient.LOG.warn("[sollevia-rendu] impossible de remettre les shaders Iris : {}", ex.toString());
      }
    }
  }

  /** Réarme le message et demande de remettre les shaders Iris s'ils ont été coupés par Sollevia. */
  public static void raz() {
    dit = false;
    rendreIris();
  }

  /** Détecte les mods connus qui changent le rendu profondeur/ciel et prévient le joueur, une fois. */
  public static void verifierConflits() {
    if (ditConflits) return;
    ditConflits = true;
    List<String> trouves = new ArrayList<>();
    FabricLoader fabric = FabricLoader.getInstance();
    // Pairs of Fabric mod id and display name; only the display name reaches the message.
    String[][] connus = {
      {"distanthorizons", "Distant Horizons"},
      {"voxy", "Voxy"},
      {"immersive_portals", "Immersive Portals"},
      {"nvidium", "Nvidium"},
      {"vulkanmod", "VulkanMod"},
    };
    for (String[] mod : connus) {
      if (fabric.isModLoaded(mod[0])) trouves.add(mod[1]);
    }
    // Lunar Client : détecté par sa propriété système ou la présence d'une de ses classes
    boolean lunar =
        System.getProperty("lunar.version") != null
            || classe("com.moonsworth.lunar.client.Lunar")
            || classe("com.moonsworth.lunar.genesis.Genesis");
    if (lunar) FrappeModClient.LOG.info("[sollevia-rendu] Lunar Client detecte (mods Fabric ajoutes a la main)");
    // The versions of these two mods are only logged, as null when the mod is absent.
    String versionSodium = fabric.getModContainer("sodium")
        .map(m -> m.getMetadata().getVersion().getFriendlyString())
        .orElse(null);
    String versionIris = fabric.getModContainer("iris")
        .map(m -> m.getMetadata().getVersion().getFriendlyString())
        .orElse(null);
    FrappeModClient.LOG.info(
        "[sollevia-rendu] compatibilite : sodium={} iris={} lunar={} autres={}",
        versionSodium,
        versionIris,
        lunar,
        trouves);
    if (!trouves.isEmpty()) {
      dire("Sollevia : " + String.join(", ", trouves)
          + " change la profondeur ou le ciel du jeu. Le ciel peint et les reflets de Sollevia peuvent être"
          + " faux avec ce mod. Si l'image est étrange : touche K jusqu'à « Minimal ».");
    }
    if (lunar) {
      dire("Sollevia : avec Lunar Client, coupe son « Motion Blur » et ses shaders dans ses réglages"
          + " pour ne pas doubler les effets de Sollevia.");
    }
  }

  private static boolean classe(String nom) {
    try {
      // initialize is false, so detection does not run the class's static initializers; any
      // failure means the class is absent.
      Class.forName(nom, false, Compat.class.getClassLoader());
      return true;
    } catch (Throwable absent) {
      return false;
    }
  }

  private static void dire(String message) {
    // A message sent with no player, for example before joining a world, is dropped.
    Minecraft client = Minecraft.getInstance();
    if (client.player != null) client.player.sendSystemMessage(Component.literal(message));
  }
}
