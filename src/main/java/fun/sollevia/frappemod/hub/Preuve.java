package fun.sollevia.frappemod.hub;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.client.Minecraft;

/**
 * Preuve d'installation : répond au défi du hub par une signature HMAC
 * du défi et de la version du mod.
 *
 * Le secret de preuve est restitué depuis deux fragments (A xor M) pour ne
 * jamais figurer en clair sous forme de chaîne dans l'octet-code.
 */
final class Preuve {

    private static final byte[] PARTIE_A = {};
    private static final byte[] PARTIE_M = {};

    private Preuve() {}

    /** Hub : défi reçu -> renvoyer la signature au serveur. */
    static void repondre(Minecraft client, String ligne) {
        String[] p = ligne.split(";");
        if (p.length < 2 || !p[1].matches("")) return;
        String version = Maj.maVersion();
        Hub.envoyer("preuve;" + version + ";" + calculer(p[1], version));
    }

    /** Signature HMAC-SHA256 tronquée à 32 caractères hexadécimaux, "0" en cas d'erreur. */
    static String calculer(String defi, String version) {
        try {
            byte[] cle = new byte[PARTIE_A.length];
            for (int i = 0; i < cle.length; i++) {
                cle[i] = (byte) (PARTIE_A[i] ^ PARTIE_M[i]);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(cle, "HmacSHA256"));
            byte[] sig = mac.doFinal(("sollevia-preuve|" + defi + "|" + version)
                    .getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sig).substring(0, 32);
        } catch (Exception e) {
            return "0";
        }
    }
}
