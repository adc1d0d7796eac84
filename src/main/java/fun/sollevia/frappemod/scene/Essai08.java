/*
 * Test harness that, every tenth tick with a player present, rereads a command file named by a
 * system property. It runs only the lines added since the last pass and logs each line with its
 * result.
 */
package fun.sollevia.frappemod.scene;

import fun.sollevia.frappemod.FrappeModClient;
import fun.sollevia.frappemod.cosmetiques.Cosmetiques;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Harnais d'essai : commandes lues dans un fichier sur le disque, toutes les 10 ticks. Désactivé
 * quand la propriété sollevia.essai.fichier est absente au lancement. Chaque ligne est exécutée une
 * fois, le résultat est journalisé avec le préfixe reconnaissable.
 */
public final class Essai08 {
  private Essai08() {}

  /**
   * Read once at class load; an empty value disables tick entirely.
   */
  private static final String FICHIER = System.getProperty("sollevia.essai.fichier", "");
  /**
   * Count of lines already consumed, kept across passes; if the file shrinks, nothing runs until
   * it grows past this count.
   */
  private static int lues;
  private static int compteur;

  public static void tick(Minecraft client) {
    if (FICHIER.isEmpty() || client.player == null) return;
    if (++compteur % 10 != 0) return;
    try {
      Path fichier = Path.of(FICHIER);
      if (!Files.exists(fichier)) return;
      List<String> lignes = Files.readAllLines(fichier);
      while (lues < lignes.size()) {
        // lues moves forward before the command runs, so a line that throws is not retried. The
        // catch ends the pass, and the next pass resumes after that line.
        String ligne = lignes.get(lues++).trim();
        if (ligne.isEmpty()) continue;
        String resultat = executer(client, ligne);
        FrappeModClient.LOG.info("[sollevia-essai] " + ligne + " -> " + resultat);
      }
    } catch (Throwable ex) {
      FrappeModClient.LOG.warn("[sollevia-essai] " + ex);
    }
  }

  private static String executer(Minecraft client, String ligne) {
    String[] mots = ligne.split("\\s+");
    return switch (mots[0]) {
      case "hud" -> {
        // Only the word off hides the HUD; any other argument, or none, shows it, and toggle runs
        // only when the state differs.
        boolean alOff = mots.length > 1 && mots[1].equals("off");
        if (client.gui.hud.isHidden() != alOff) client.gui.hud.toggle();
        yield "hud " + (client.gui.hud.isHidden() ? "off" : "on");
      }
      case "priorite" -> {
        boolean sollevia = mots.length > 1 && mots[1].equals("sollevia");
        Reglages.priorite(sollevia);
        if (!sollevia) Compat.rendreIris();
        yield "priorite " + (sollevia ? "sollevia" : "iris");
      }
      case "regard" -> {
        // Yaw then pitch; a missing or non-numeric argument throws and is logged by tick.
        client.player.setYRot(Float.parseFloat(mots[1]));
        client.player.setXRot(Float.parseFloat(mots[2]));
        // The previous rotations are aligned so the frame does not interpolate from the old angle.
        client.player.yRotO = client.player.getYRot();
        client.player.xRotO = client.player.getXRot();
        yield "ok";
      }
      case "scene" -> ScenesDemo.jouer(mots.length > 1 ? mots[1] : "");
      case "rendu" -> FrappeModClient.essaiRendu(mots.length > 1 ? mots[1] : "etat");
      case "cosm" -> {
        if (mots.length > 1 && mots[1].equals("mesure")) {
          yield "[cosm-mesure] " + Cosmetiques.mesure();
        }
        if (mots.length > 2 && mots[1].equals("masque")) {
          Cosmetiques.masque = mots[2].equals("on");
          yield "masque " + Cosmetiques.masque;
        }
        yield Cosmetiques.etat();
      }
      default -> "inconnu";
    };
  }
}
