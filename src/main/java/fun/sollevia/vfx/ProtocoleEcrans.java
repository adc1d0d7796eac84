/*
 * Converts screen messages to and from a compact binary format: each packet is one version byte,
 * one type byte, then that message's fields in a fixed order. `ecrire` writes any `Message`
 * variant field by field, with helpers for nested blocks, texts and integer lists. `lire` reads
 * the same order back and returns an empty `Optional` for any packet it cannot decode. The writer
 * and reader share only the constants and the size limits, so both sides must keep the exact same
 * field order for every type.
 */
package fun.sollevia.vfx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Le protocole des écrans de Sollevia : les messages échangés sur le canal {@link #CANAL},
 * leur encodage en octets et leur relecture.
 */
public final class ProtocoleEcrans {

    public static final String CANAL = "sollevia:ecran";
    /** Écrit en tête de chaque paquet ; un paquet d'une version plus récente est ignoré. */
    public static final byte VERSION = 1;

    // === Les types de message ===
    /** Le menu complet : des onglets, des blocs, des boutons. */
    public static final byte MENU = 1;
    public static final byte FERMER = 2;
    public static final byte CADRE = 3;
    public static final byte RETIRER = 4;
    public static final byte MASQUER = 5;
    public static final byte TRACE = 6;
    public static final byte PASTILLES = 7;
    public static final byte ANNONCE = 8;
    public static final byte CAMERA = 9;

    /**
     * Type bytes are compared as unsigned values in `lire`, so every code here must stay within
     * 0..255 and be unique, or two messages would decode the same way.
     */
    public static final byte VITESSE = 10;
    public static final byte HUB = 11;
    public static final byte RAZ = 12;

    public static final byte BONJOUR = 20;
    public static final byte CLIC = 21;
    public static final byte FERME = 22;

    // === Les masques du HUD, en bits ===
    public static final int M_BARRE = 1 << 0;
    public static final int M_COEURS = 1 << 1;
    public static final int M_FAIM = 1 << 2;
    public static final int M_ARMURE = 1 << 3;
    public static final int M_XP = 1 << 4;
    public static final int M_BULLES = 1 << 5;
    public static final int M_VISEUR = 1 << 6;
    public static final int M_VEHICULE = 1 << 7;
    public static final int M_EFFETS = 1 << 8;
    /** Tous les masques ci-dessus. */
    public static final int M_TOUT = (1 << 9) - 1;

    /**
     * The nine values follow row * 3 + column on a three-by-three grid, for example BAS_DROITE = 2
     * * 3 + 2 = 8.
     */
    public static final int HAUT_GAUCHE = 0, HAUT_CENTRE = 1, HAUT_DROITE = 2,
            MILIEU_GAUCHE = 3, CENTRE = 4, MILIEU_DROITE = 5,
            BAS_GAUCHE = 6, BAS_CENTRE = 7, BAS_DROITE = 8;

    public static final int C_PLACE = 1;
    public static final int C_TEXTE = 2;
    public static final int C_CHRONO = 3;
    public static final int C_OBJET = 4;
    public static final int C_CARTE = 5;
    public static final int C_JAUGE = 6;
    public static final int C_DEPART = 7;

    public static final int B_CARTES = 1;
    public static final int B_LISTE = 2;
    public static final int B_REGLES = 3;
    public static final int B_TEXTE = 4;
    public static final int B_ETAPES = 5;
    public static final int B_PROFIL = 6;

    public static final int E_NORMAL = 0;
    public static final int E_CHOISIE = 1;
    public static final int E_VERROUILLEE = 2;
    public static final int E_GRISEE = 3;
    public static final int E_REUSSIE = 4;

    // === La taille des blocs ===
    public static final int T_PETITE = 0;
    public static final int T_MOYENNE = 1;
    public static final int T_GRANDE = 2;
    public static final int T_SCENE = 3;
    public static final int T_BADGES = 4;
    public static final int T_PORTRAITS = 5;
    public static final int T_ACCUEIL = 6;
    public static final int T_BILAN = 7;

    // === Les styles de bouton ===
    public static final int S_PRIMAIRE = 0;
    public static final int S_SECONDAIRE = 1;
    public static final int S_DANGER = 2;
    public static final int S_HUB = 3;

    // === Les options, en bits ===
    public static final int O_ECHAP = 1 << 0;
    public static final int O_FLOU = 1 << 1;
    public static final int O_PAUSE_JEU = 1 << 2;
    public static final int O_FOND_VIVANT = 1 << 3;
    public static final int O_TABLEAU = 1 << 4;
    public static final int O_CONSOLE = 1 << 5;
    public static final int O_HORREUR = 1 << 6;

    public static final int L_ANIMEE = 1;

    // === Les genres de caméra ===
    public static final int CAM_LIBRE = 0;
    public static final int CAM_DERRIERE = 1;
    public static final int CAM_POURSUITE = 2;
    public static final int CAM_PREMIERE = 3;
    public static final int CAM_DOUCE = 4;

    // === Les capacités annoncées dans Bonjour, en bits ===
    public static final int CAP_MENUS = 1 << 0;
    public static final int CAP_HUD = 1 << 1;
    public static final int CAP_CARTE = 1 << 2;
    public static final int CAP_CAMERA = 1 << 3;
    public static final int CAP_VITESSE = 1 << 4;
    public static final int CAP_CAM_DOUCE = 1 << 5;
    public static final int CAP_PARCOURS = 1 << 6;
    public static final int CAP_SCENE = 1 << 7;
    public static final int CAP_FOND_VIVANT = 1 << 8;
    public static final int CAP_CONSOLE = 1 << 9;
    public static final int CAP_HORREUR = 1 << 10;
    public static final int CAP_DEPART = 1 << 11;

    // === Les préfixes d'icône ===
    public static final String ICONE_OBJET = "item:";
    public static final String ICONE_TOUCHE = "key:";

    public static final String ICONE_SOLLEVIA = "sollevia:";

    public static final String ICONE_IMAGE = "img:";

    // === Les limites : textes tronqués, listes et tracés trop longs refusés à la lecture ===
    static final int MAX_TEXTE = 600;

    /**
     * `MAX_TEXTE` truncates strings on both sides, and `MAX_LISTE` makes `lire` reject a whole
     * packet if any counted list is longer. `MAX_POINTS` caps a trace when it is written and
     * rejects a longer one when it is read.
     */
    static final int MAX_LISTE = 96;
    static final int MAX_POINTS = 600;

    /**
     * The class has no instances; it holds only constants, records and static methods.
     */
    private ProtocoleEcrans() {}

    /**
     * Because the interface is sealed with exactly these fifteen records, the pattern switch in
     * `ecrire` is exhaustive without a default. Adding a record therefore also needs a type byte,
     * a case in `ecrire` and a case in `lire`.
     */
    public sealed interface Message
            permits Menu, Fermer, Cadre, Retirer, Masquer, Trace, Pastilles, Annonce, Camera,
                    Vitesse, Hub, Raz, Bonjour, Clic, Ferme {}

    public record Onglet(String id, String libelle) {}

    /**
     * `style` is written as a single byte and read back unsigned, so only 0..255 round-trip; 300,
     * for example, comes back as 44.
     */
    public record Bouton(String id, String libelle, int style, String icone) {}

    /**
     * `etat` is one byte on the wire and `couleurs` is a counted int list. The other ints and
     * strings are written whole, with strings cut to `MAX_TEXTE`.
     */
    public record Carte(String id, String icone, String titre, String sousTitre,
            String pastille, int couleurPastille, int etat,
            int valeur, int max, int couleurBarre, String texteBarre,
            List<Integer> couleurs, int couleurChoisie, String bouton) {}

    public record Ligne(int rang, List<String> cellules, int style, String icone) {}

    public record Regle(String icone, String texte) {}

    public record Page(String titre, List<Regle> regles) {}

    /**
     * `genre`, `colonnes` and `taille` each travel as one unsigned byte, so values outside 0..255
     * wrap. Every list must be non-null because the writer calls `size()` on it, and a null string
     * is written as an empty one.
     */
    public record Bloc(int genre, String id, String titre, int colonnes, int taille, int options,
            List<Carte> cartes,
            List<String> entetes, List<Ligne> lignes, List<Page> pages,
            String texte) {}

    /**
     * `ongletActif` is written right after the tab list and before the blocks, and every list is
     * limited to `MAX_LISTE` entries when read back.
     */
    public record Menu(String id, String titre, String sousTitre,
            int accent, int fond, int options,
            List<Onglet> onglets, String ongletActif,
            List<Bloc> blocs, List<Bouton> boutons) implements Message {}

    public record Fermer(String id) implements Message {}

    /**
     * `ms` is the only long in the protocol and takes 8 bytes. `genre` and `coin` are single
     * bytes, and the three trailing lists are counted lists of strings and ints.
     */
    public record Cadre(String id, int genre, int coin, int couleur,
            String texte, String sousTexte, String icone, int nombre,
            int valeur, int max, long ms, boolean enMarche,
            List<String> icones, List<Integer> paliers, List<Integer> couleurs) implements Message {}

    public record Retirer(String id) implements Message {}

    public record Masquer(int masques) implements Message {}

    /** Un tracé : `xz` alterne les coordonnées x et z de chaque point. */
    public record Trace(float[] xz, int couleur, int epaisseur) implements Message {}

    public record Pastille(float x, float z, int couleur, String lettre, boolean moi) {}

    public record Pastilles(List<Pastille> pastilles) implements Message {}

    public record Annonce(String texte, String sousTexte, int couleur, int dureeMs, int style)
            implements Message {}

    /**
     * `genre` is one unsigned byte, `entite` a 4-byte int and `retour` a 4-byte float.
     */
    public record Camera(int genre, int entite, float retour) implements Message {}

    public record Vitesse(float force, int dureeMs) implements Message {}

    /**
     * `Hub` and `Raz` carry no fields: the packet is only the version and type bytes, 2 bytes, the
     * smallest size `lire` accepts.
     */
    public record Hub() implements Message {}

    public record Raz() implements Message {}

    /**
     * The `version` int here is a payload field, separate from the `VERSION` byte that heads every
     * packet.
     */
    public record Bonjour(int version, int capacites) implements Message {}

    public record Clic(String ecran, String element, String valeur) implements Message {}

    public record Ferme(String ecran) implements Message {}

    // === Message → octets ===
    public static byte[] ecrire(Message m) {
        // Builds the packet in memory. A null message makes the pattern switch throw
        // `NullPointerException`, and an `IOException` comes back wrapped as
        // `IllegalStateException`.
        try {
            // 256 is only the starting capacity; the buffer grows as large menus are written.
            ByteArrayOutputStream tampon = new ByteArrayOutputStream(256);
            DataOutputStream out = new DataOutputStream(tampon);
            // The version byte always comes first, because `lire` checks it before reading
            // anything else.
            out.writeByte(VERSION);
            switch (m) {
                case Menu x -> {
                    out.writeByte(MENU);
                    ecrireTexte(out, x.id());
                    ecrireTexte(out, x.titre());
                    ecrireTexte(out, x.sousTitre());
                    out.writeInt(x.accent());
                    out.writeInt(x.fond());
                    out.writeInt(x.options());
                    // Counts go out as 2-byte shorts, but the reader refuses any count above
                    // `MAX_LISTE` (96). A menu with more tabs, blocks or buttons is written but
                    // cannot be read back.
                    out.writeShort(x.onglets().size());
                    for (Onglet o : x.onglets()) {
                        ecrireTexte(out, o.id());
                        ecrireTexte(out, o.libelle());
                    }
                    ecrireTexte(out, x.ongletActif());
                    out.writeShort(x.blocs().size());
                    for (Bloc b : x.blocs()) {
                        ecrireBloc(out, b);
                    }
                    out.writeShort(x.boutons().size());
                    for (Bouton b : x.boutons()) {
                        ecrireTexte(out, b.id());
                        ecrireTexte(out, b.libelle());
                        out.writeByte(b.style());
                        ecrireTexte(out, b.icone());
                    }
                }
                case Fermer x -> {
                    out.writeByte(FERMER);
                    ecrireTexte(out, x.id());
                }
                case Cadre x -> {
                    out.writeByte(CADRE);
                    ecrireTexte(out, x.id());
                    out.writeByte(x.genre());
                    out.writeByte(x.coin());
                    out.writeInt(x.couleur());
                    ecrireTexte(out, x.texte());
                    ecrireTexte(out, x.sousTexte());
                    ecrireTexte(out, x.icone());
                    out.writeInt(x.nombre());
                    out.writeInt(x.valeur());
                    out.writeInt(x.max());
                    out.writeLong(x.ms());
                    out.writeBoolean(x.enMarche());
                    textes(out, x.icones());
                    entiers(out, x.paliers());
                    entiers(out, x.couleurs());
                }
                case Retirer x -> {
                    out.writeByte(RETIRER);
                    ecrireTexte(out, x.id());
                }
                case Masquer x -> {
                    out.writeByte(MASQUER);
                    out.writeInt(x.masques());
                }
                case Trace x -> {
                    out.writeByte(TRACE);
                    // Keeps whole points only, capped at `MAX_POINTS`: 7 floats give n = 3 and 6
                    // floats written, and 1500 floats give n = 600.
                    int n = Math.min(x.xz().length / 2, MAX_POINTS);
                    out.writeShort(n);
                    for (int i = 0; i < n * 2; i++) {
                        out.writeFloat(x.xz()[i]);
                    }
                    out.writeInt(x.couleur());
                    out.writeByte(x.epaisseur());
                }
                case Pastilles x -> {
                    out.writeByte(PASTILLES);
                    out.writeShort(x.pastilles().size());
                    for (Pastille p : x.pastilles()) {
                        out.writeFloat(p.x());
                        out.writeFloat(p.z());
                        out.writeInt(p.couleur());
                        ecrireTexte(out, p.lettre());
                        out.writeBoolean(p.moi());
                    }
                }
                case Annonce x -> {
                    out.writeByte(ANNONCE);
                    ecrireTexte(out, x.texte());
                    ecrireTexte(out, x.sousTexte());
                    out.writeInt(x.couleur());
                    out.writeInt(x.dureeMs());
                    out.writeByte(x.style());
                }
                case Camera x -> {
                    out.writeByte(CAMERA);
                    out.writeByte(x.genre());
                    out.writeInt(x.entite());
                    out.writeFloat(x.retour());
                }
                case Vitesse x -> {
                    out.writeByte(VITESSE);
                    out.writeFloat(x.force());
                    out.writeInt(x.dureeMs());
                }
                // The header alone is enough, since the record has no fields.
                case Hub x -> out.writeByte(HUB);
                case Raz x -> out.writeByte(RAZ);
                case Bonjour x -> {
                    out.writeByte(BONJOUR);
                    out.writeInt(x.version());
                    out.writeInt(x.capacites());
                }
                case Clic x -> {
                    out.writeByte(CLIC);
                    ecrireTexte(out, x.ecran());
                    ecrireTexte(out, x.element());
                    ecrireTexte(out, x.valeur());
                }
                case Ferme x -> {
                    out.writeByte(FERME);
                    ecrireTexte(out, x.ecran());
                }
            }
            // Flushes the data stream so every byte has reached the buffer before it is copied.
            out.flush();
            return tampon.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a block in exactly the order `lireBloc` reads it: header, cards, column headings,
     * rows, pages, then the free text last. Moving any step here requires the same move in
     * `lireBloc`.
     */
    private static void ecrireBloc(DataOutputStream out, Bloc b) throws IOException {
        out.writeByte(b.genre());
        ecrireTexte(out, b.id());
        ecrireTexte(out, b.titre());
        out.writeByte(b.colonnes());
        out.writeByte(b.taille());
        out.writeInt(b.options());
        out.writeShort(b.cartes().size());
        for (Carte c : b.cartes()) {
            ecrireTexte(out, c.id());
            ecrireTexte(out, c.icone());
            ecrireTexte(out, c.titre());
            ecrireTexte(out, c.sousTitre());
            ecrireTexte(out, c.pastille());
            out.writeInt(c.couleurPastille());
            out.writeByte(c.etat());
            out.writeInt(c.valeur());
            out.writeInt(c.max());
            out.writeInt(c.couleurBarre());
            ecrireTexte(out, c.texteBarre());
            // Each card's colour list is a counted int list, so it must be non-null with non-null
            // elements.
            entiers(out, c.couleurs());
            out.writeInt(c.couleurChoisie());
            ecrireTexte(out, c.bouton());
        }
        textes(out, b.entetes());
        out.writeShort(b.lignes().size());
        for (Ligne l : b.lignes()) {
            out.writeInt(l.rang());
            // A row's cells go through `textes`, so each cell is subject to both the list limit
            // and the text limit.
            textes(out, l.cellules());
            out.writeByte(l.style());
            ecrireTexte(out, l.icone());
        }
        out.writeShort(b.pages().size());
        for (Page p : b.pages()) {
            ecrireTexte(out, p.titre());
            out.writeShort(p.regles().size());
            for (Regle r : p.regles()) {
                ecrireTexte(out, r.icone());
                ecrireTexte(out, r.texte());
            }
        }
        ecrireTexte(out, b.texte());
    }

    /**
     * Null becomes an empty string, so no string field ever needs a presence flag. Text is cut to
     * 600 chars; `writeUTF` then writes a 2-byte length and at most 3 bytes per char, 1800 bytes,
     * well under its 65535-byte limit.
     */
    private static void ecrireTexte(DataOutputStream out, String t) throws IOException {
        String sur = t == null ? "" : t;
        if (sur.length() > MAX_TEXTE) {
            sur = sur.substring(0, MAX_TEXTE);
        }
        out.writeUTF(sur);
    }

    /**
     * Writes a 2-byte count and then each string; the list must be non-null, but null elements are
     * written as empty strings.
     */
    private static void textes(DataOutputStream out, List<String> liste) throws IOException {
        out.writeShort(liste.size());
        for (String t : liste) {
            ecrireTexte(out, t);
        }
    }

    /**
     * Each element is unboxed by `writeInt`, so a null element throws `NullPointerException`,
     * which `ecrire` does not catch.
     */
    private static void entiers(DataOutputStream out, List<Integer> liste) throws IOException {
        out.writeShort(liste.size());
        for (Integer i : liste) {
            out.writeInt(i);
        }
    }

    // === Octets → message ===
    public static Optional<Message> lire(byte[] octets) {
        // Paquets absents, trop courts ou trop gros : rejetés
        if (octets == null || octets.length < 2 || octets.length > 65536) {
            // The smallest valid packet is version plus type (2 bytes), as for `Hub` or `Raz`.
            return Optional.empty();
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(octets));
            // Versions up to `VERSION`, including 0, are accepted; only a newer sender is ignored.
            if (in.readUnsignedByte() > VERSION) {
                return Optional.empty();
            }
            // The type byte is read unsigned and matched against the constants; an unknown code
            // falls to `default`.
            Message m = switch (in.readUnsignedByte()) {
                case MENU -> {
                    String id = lireTexte(in);
                    String titre = lireTexte(in);
                    String sousTitre = lireTexte(in);
                    int accent = in.readInt();
                    int fond = in.readInt();
                    int options = in.readInt();
                    int no = lireNombre(in);
                    List<Onglet> onglets = new ArrayList<>();
                    for (int i = 0; i < no; i++) {
                        // Java evaluates constructor arguments left to right, so the two
                        // `lireTexte` calls read the id before the label, matching the write
                        // order. The same rule keeps every inline read below in wire order.
                        onglets.add(new Onglet(lireTexte(in), lireTexte(in)));
                    }
                    String actif = lireTexte(in);
                    int nb = lireNombre(in);
                    List<Bloc> blocs = new ArrayList<>();
                    for (int i = 0; i < nb; i++) {
                        blocs.add(lireBloc(in));
                    }
                    int nbb = lireNombre(in);
                    List<Bouton> boutons = new ArrayList<>();
                    for (int i = 0; i < nbb; i++) {
                        // The style byte sits between the label and the icon, as in `ecrire`.
                        boutons.add(new Bouton(lireTexte(in), lireTexte(in),
                                in.readUnsignedByte(), lireTexte(in)));
                    }
                    yield new Menu(id, titre, sousTitre, accent, fond, options, onglets, actif, blocs, boutons);
                }
                case FERMER -> new Fermer(lireTexte(in));
                // Fifteen reads in argument order mirror the `Cadre` case of `ecrire` field for
                // field, ending with the icon list and the two int lists.
                case CADRE ->
                    new Cadre(lireTexte(in), in.readUnsignedByte(),
                            in.readUnsignedByte(), in.readInt(),
                            lireTexte(in), lireTexte(in), lireTexte(in),
                            in.readInt(), in.readInt(), in.readInt(),
                            in.readLong(), in.readBoolean(),
                            textes(in), entiers(in), entiers(in));
                case RETIRER -> new Retirer(lireTexte(in));
                case MASQUER -> new Masquer(in.readInt());
                case TRACE -> {
                    // Read with the `MAX_POINTS` limit (600) instead of `lireNombre`, whose limit
                    // of 96 would refuse ordinary traces.
                    int n = in.readUnsignedShort();
                    if (n > MAX_POINTS) {
                        throw new IOException("trop de points");
                    }
                    // n is at most 600 here, so the array holds at most 1200 floats.
                    float[] xz = new float[n * 2];
                    for (int i = 0; i < n * 2; i++) {
                        xz[i] = in.readFloat();
                    }
                    // Colour and thickness follow the points, read after the loop so they come in
                    // wire order.
                    yield new Trace(xz, in.readInt(), in.readUnsignedByte());
                }
                case PASTILLES -> {
                    int n = lireNombre(in);
                    List<Pastille> pastilles = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        // Reads x, z, colour, letter and the `moi` flag in wire order, 13 bytes
                        // plus the letter's text per entry.
                        pastilles.add(new Pastille(in.readFloat(), in.readFloat(),
                                in.readInt(), lireTexte(in), in.readBoolean()));
                    }
                    yield new Pastilles(pastilles);
                }
                case ANNONCE ->
                    new Annonce(lireTexte(in), lireTexte(in), in.readInt(),
                            in.readInt(), in.readUnsignedByte());
                case CAMERA -> new Camera(in.readUnsignedByte(), in.readInt(), in.readFloat());
                case VITESSE -> new Vitesse(in.readFloat(), in.readInt());
                case HUB -> new Hub();
                case RAZ -> new Raz();
                case BONJOUR -> new Bonjour(in.readInt(), in.readInt());
                case CLIC -> new Clic(lireTexte(in), lireTexte(in), lireTexte(in));
                case FERME -> new Ferme(lireTexte(in));
                // An unknown type yields null, which `Optional.ofNullable` below turns into an
                // empty result.
                default -> null;
            };
            return Optional.ofNullable(m);
        } catch (IOException | RuntimeException e) {
            // Truncated input (`EOFException`), a list or trace over its limit, and malformed
            // modified UTF-8 all end here as an empty result instead of an exception for the
            // caller.
            return Optional.empty();
        }
    }

    /**
     * Mirrors `ecrireBloc` step by step; any count above its limit throws, and that makes the
     * whole `lire` call return empty.
     */
    private static Bloc lireBloc(DataInputStream in) throws IOException {
        int genre = in.readUnsignedByte();
        String id = lireTexte(in);
        String titre = lireTexte(in);
        int colonnes = in.readUnsignedByte();
        int taille = in.readUnsignedByte();
        int bloqueOptions = in.readInt();
        int nc = lireNombre(in);
        List<Carte> cartes = new ArrayList<>();
        for (int i = 0; i < nc; i++) {
            // Fourteen arguments are read in the order `ecrireBloc` writes a card, with the colour
            // list read between the bar text and the chosen colour.
            cartes.add(new Carte(lireTexte(in), lireTexte(in), lireTexte(in), lireTexte(in),
                    lireTexte(in), in.readInt(), in.readUnsignedByte(),
                    in.readInt(), in.readInt(), in.readInt(), lireTexte(in),
                    entiers(in), in.readInt(), lireTexte(in)));
        }
        List<String> entetes = textes(in);
        int nl = lireNombre(in);
        List<Ligne> lignes = new ArrayList<>();
        for (int i = 0; i < nl; i++) {
            // Rank, cells, style byte and icon, in wire order.
            lignes.add(new Ligne(in.readInt(), textes(in), in.readUnsignedByte(), lireTexte(in)));
        }
        int np = lireNombre(in);
        List<Page> pages = new ArrayList<>();
        for (int i = 0; i < np; i++) {
            String titrePage = lireTexte(in);
            int nr = lireNombre(in);
            List<Regle> regles = new ArrayList<>();
            for (int j = 0; j < nr; j++) {
                regles.add(new Regle(lireTexte(in), lireTexte(in)));
            }
            pages.add(new Page(titrePage, regles));
        }
        // The block's free text is read last, as the final constructor argument, after all pages.
        return new Bloc(genre, id, titre, colonnes, taille, bloqueOptions, cartes, entetes, lignes, pages, lireTexte(in));
    }

    /**
     * Reads a 2-byte unsigned count (0..65535) and refuses anything above 96. This bounds the
     * lists a packet can make, together with the 65536-byte packet cap.
     */
    private static int lireNombre(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        if (n > MAX_LISTE) {
            throw new IOException("liste trop longue");
        }
        return n;
    }

    /**
     * The text is cut again when read, because a sender may not cut it on its side.
     */
    private static String lireTexte(DataInputStream in) throws IOException {
        String s = in.readUTF();
        return s.length() > MAX_TEXTE ? s.substring(0, MAX_TEXTE) : s;
    }

    /**
     * The list is sized to its count up front; the count is at most 96 after `lireNombre`.
     */
    private static List<String> textes(DataInputStream in) throws IOException {
        int n = lireNombre(in);
        List<String> liste = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            liste.add(lireTexte(in));
        }
        return liste;
    }

    /**
     * Reads a bounded count and then that many 4-byte ints, so a list of n entries takes 2 + 4n
     * bytes.
     */
    private static List<Integer> entiers(DataInputStream in) throws IOException {
        int n = lireNombre(in);
        List<Integer> liste = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            liste.add(in.readInt());
        }
        return liste;
    }
}
