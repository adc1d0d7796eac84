/*
 * Encodes and decodes cosmetic-presence messages on the plugin channel as compact binary payloads.
 * Each payload starts with a version byte and a message-type byte, followed by that type's fields
 * as big-endian ints, single bytes and length-prefixed UTF-8 strings. ecrire and lire mirror each
 * other field by field, so any change to order or widths on one side must be made on the other.
 * lire never throws: unknown versions, unknown types and malformed payloads all become an empty
 * Optional.
 */
package fun.sollevia.vfx;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Protocole de présence cosmétique. Canal plugin {@value #CANAL}, binaire, version explicite.
 */
public final class ProtocoleCosmetiques {
    public static final String CANAL = "sollevia:cosm";
    public static final byte VERSION = 1;

    // Types de message
    public static final byte BONJOUR = 1;
    public static final byte PORTE = 10;
    public static final byte EVENEMENT = 11;
    public static final byte RAZ = 12;
    public static final byte CONTEXTE = 13;

    // Familles (rang de bit dans les masques de familles)
    public static final int F_TETE = 1, F_DOS = 2, F_AURA = 3, F_PAS = 4, F_COMPAGNON = 5, F_TURBO = 6;

    // EVENEMENT : nature
    public static final int E_VICTOIRE = 1;
    public static final int E_ARRIVEE = 2;
    public static final int E_EMOTE = 3;
    public static final int E_TURBO = 4;
    public static final int E_PALIER = 5;

    // Stratégie de diffusion (bits d'options de PORTE)
    public static final int O_VITRINE = 1;

    // Mode d'occultation
    public static final int C_LIBRE = 0, C_DISCRET = 1, C_KART = 2;
    /**
     * Sets bits 1 through 6, one per family rank F_TETE..F_TURBO, and leaves bit 0 clear.
     */
    public static final int TOUTES_FAMILLES = 0b1111110;
    public static final int MAX_OBJETS = 8;
    /** Émotes jouables. */
    public static final int EMOTE_SALUT = 1;
    public static final int EMOTE_DANSE = 2;

    /** Capacité : support cosmétique présent. */
    public static final int CAP_COSMETIQUES = 1;

    /** Palettes ; P_AUTO = choix automatique. */
    public static final int P_AUTO = -1, P_AUBE = 0, P_GLACIER = 1, P_BRAISE = 2, P_JADE = 3, P_NUIT = 4,
            P_SOLAIRE = 5, P_ECLIPSE = 6, P_PRISME = 7;

    public static final String[] PALETTES = {
            "aube", "glacier", "braise", "jade", "nuit", "solaire", "eclipse", "prisme"
    };

    private ProtocoleCosmetiques() {}

    /** Indice de la palette nommée (casse ignorée), ou -1 si inconnue. */
    public static int palette(String nom) {
        // A null name matches nothing and yields -1. Returned indices line up with the P_
        // constants, so "Jade" gives 3, which is P_JADE.
        for (int i = 0; i < PALETTES.length; i++) if (PALETTES[i].equalsIgnoreCase(nom)) return i;
        return -1;
    }

    public record Objet(int famille, String id, int niveau, int palette, int graine) {}

    public sealed interface Message permits Bonjour, Porte, Evenement, Raz, Contexte {}

    public record Bonjour(int version, int capacites) implements Message {}

    public record Porte(int entite, int options, java.util.List<Objet> objets) implements Message {}

    public record Evenement(int entite, int genre, int valeur) implements Message {}

    public record Raz() implements Message {}

    /** familles = masque de familles autorisées ; mode = C_LIBRE | C_DISCRET | C_KART. */
    public record Contexte(int familles, int mode) implements Message {}

    public static byte[] ecrire(Message message) {
        // The largest payload is a Porte with 8 objects that each carry a 64-byte id. It takes 11
        // + 8 × 72 = 587 bytes, so 1024 is enough.
        ByteBuffer b = ByteBuffer.allocate(1024);
        b.put(VERSION);
        switch (message) {
            case Bonjour(var version, var capacites) -> b.put(BONJOUR).putInt(version).putInt(capacites);
            case Porte p -> {
                b.put(PORTE).putInt(p.entite()).putInt(p.options());
                // Objects past the eighth are dropped, and the count byte matches what is actually
                // written.
                int n = Math.min(8, p.objets().size());
                b.put((byte) n);
                for (int i = 0; i < n; i++) {
                    Objet o = p.objets().get(i);
                    b.put((byte) o.famille());
                    texte(b, o.id());
                    b.put((byte) o.niveau()).put((byte) o.palette()).putInt(o.graine());
                }
            }
            case Evenement(var entite, var genre, var valeur) ->
                    b.put(EVENEMENT).putInt(entite).put((byte) genre).putInt(valeur);
            case Raz ignored -> b.put(RAZ);
            case Contexte(var familles, var mode) -> b.put(CONTEXTE).putInt(familles).put((byte) mode);
        }
        byte[] r = new byte[b.position()];
        b.flip();
        b.get(r);
        return r;
    }

    private static void texte(ByteBuffer b, String s) {
        // A null id is sent as an empty string. The UTF-8 bytes are cut to 64 so the length fits
        // the single prefix byte.
        byte[] t = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        int n = Math.min(t.length, 64);
        b.put((byte) n).put(t, 0, n);
    }

    private static String texte(ByteBuffer b) {
        // The prefix is read unsigned, so lengths 0 to 255 are accepted on input even though
        // ecrire writes at most 64.
        byte[] t = new byte[b.get() & 0xFF];
        b.get(t);
        return new String(t, StandardCharsets.UTF_8);
    }

    public static Optional<Message> lire(byte[] charge) {
        try {
            ByteBuffer b = ByteBuffer.wrap(charge);
            // The comparison is signed, so any version byte at or below VERSION, including
            // negative ones, is parsed with the current layout.
            if (b.get() > VERSION) return Optional.empty(); // version future inconnue : tolérer en muet
            Message m = switch (b.get()) {
                case BONJOUR -> new Bonjour(b.getInt(), b.getInt());
                case PORTE -> {
                    int entite = b.getInt();
                    int options = b.getInt();
                    // The count is read unsigned and then capped, so a count byte of 200 decodes
                    // only eight objects and leaves the remaining bytes unread.
                    int n = Math.min(8, b.get() & 0xFF);
                    java.util.List<Objet> objets = new java.util.ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        // Family, level and palette are read as signed bytes. This lets P_AUTO
                        // round-trip: -1 is written as 0xFF and read back as -1.
                        int famille = b.get();
                        String id = texte(b);
                        int niveau = b.get();
                        int palette = b.get();
                        int graine = b.getInt();
                        // Levels are clamped to 1..4, so 0 becomes 1 and 9 becomes 4.
                        objets.add(new Objet(famille, id, Math.max(1, Math.min(4, niveau)), palette, graine));
                    }
                    yield new Porte(entite, options, objets);
                }
                // The genre byte is signed on read, so a genre written as 200 comes back as -56.
                // Contexte's mode behaves the same way.
                case EVENEMENT -> new Evenement(b.getInt(), b.get(), b.getInt());
                case RAZ -> new Raz();
                case CONTEXTE -> new Contexte(b.getInt(), b.get());
                // An unknown type gives null, which ofNullable turns into an empty result.
                default -> null;
            };
            return Optional.ofNullable(m);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
