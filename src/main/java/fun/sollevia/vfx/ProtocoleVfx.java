/*
 * Encodes and decodes the messages of the "sollevia:vfx" channel as compact big-endian byte arrays.
 * Every message starts with the VERSION byte and a one-byte type code, followed by the record's
 * fields in a fixed order and width. ecrire writes a Message into bytes and lire turns bytes back
 * into one. Both sides share the texte helpers for length-prefixed strings. Each record's field
 * order, widths and unsigned masks must match exactly between the writer and reader cases, since
 * nothing else on the wire marks where a field starts.
 */
package fun.sollevia.vfx;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Holds only constants, the message records and static codec methods; the private constructor
 * below keeps it from being instantiated.
 */
public final class ProtocoleVfx {
    public static final String CANAL = "sollevia:vfx";
    /**
     * ecrire writes this as byte 0 of every message, but lire compares against the literal 1
     * rather than this field, so changing the version means changing both places.
     */
    public static final byte VERSION = 1;

    /**
     * Message type codes, written as the second byte and switched on by lire; each must stay
     * unique among the type codes or lire would decode one record's bytes as another.
     */
    public static final byte BONJOUR = 1;
    public static final byte QUALITE = 2;
    public static final byte ACCUEIL = 10;
    public static final byte CHARGE = 11;
    public static final byte CHARGE_FIN = 12;
    public static final byte FRAPPE = 20;
    public static final byte JALON = 21;
    public static final byte ONDE = 22;
    public static final byte NIVEAU = 30;
    public static final byte VAGUE = 40;
    public static final byte VAGUE_ETAT = 41;
    public static final byte EFFET = 50;
    public static final byte FILTRE = 51;
    public static final byte ARRET = 52;
    public static final byte SECOUSSE = 53;

    /**
     * These G_ values reuse numbers 1 to 6 that the type codes also use; they are a separate
     * numbering and are not read as type codes by lire.
     */
    public static final byte G_RAYON = 1;
    public static final byte G_VAGUE = 2;
    public static final byte G_BOULE_DE_FEU = 3;
    public static final byte G_EXPLOSION = 4;
    public static final byte G_FUMEE = 5;
    public static final byte G_BROUILLARD = 6;

    /**
     * The type codes continue here from 54 onward, after SECOUSSE at 53, and go up to CINE at 66.
     */
    public static final byte SON = 54;
    public static final byte LUMIERE = 55;
    public static final byte DECAL = 56;
    public static final byte MODELE = 57;
    public static final byte ANIM = 58;
    public static final byte CAMERA = 59;
    public static final byte PILOTE = 60;
    public static final byte BRAS = 61;
    public static final byte RENDU = 62;
    public static final byte CIEL = 63;

    public static final byte REFLETS = 64;
    public static final byte VUE = 65;
    public static final byte CINE = 66;
    /**
     * CINE_BOUCLE and CINE_TENIR are distinct bits, so both can be combined with | into
     * Cine.options, which is written as one byte.
     */
    public static final int CINE_BOUCLE = 1;
    public static final int CINE_TENIR = 2;
    /**
     * Caps the point count of a Cine: ecrire keeps only the first 24 points and lire rejects a
     * count above 24, which also keeps the largest Cine inside ecrire's 1024-byte buffer.
     */
    public static final int CINE_MAX = 24;
    public static final int V_RENDRE = 0;
    public static final int V_TROISIEME = 1;
    public static final int V_PREMIERE = 2;
    public static final int V_LIBRE = 3;

    /**
     * Bit values for options fields; every options field in this codec is written as a single
     * byte, so only the low 8 bits survive.
     */
    public static final int SON_ECHO = 1;
    public static final int SON_ECRAN = 2;
    public static final int L_FIXE = 0;
    public static final int L_NEON = 1;
    public static final int L_PANNE = 2;
    public static final int L_POULS = 3;
    public static final int L_FLAMME = 4;
    public static final int L_ETEINTE = 5;
    /**
     * Six face values from 0 to 5, written through Decal.face as one unsigned byte.
     */
    public static final int FACE_BAS = 0;
    public static final int FACE_HAUT = 1;
    public static final int FACE_NORD = 2;
    public static final int FACE_SUD = 3;
    public static final int FACE_OUEST = 4;
    public static final int FACE_EST = 5;
    public static final int D_EMISSIF = 1;
    public static final int D_SANS_LUMIERE = 2;
    public static final int P_STOP = 0;
    public static final int P_ALLER = 1;
    public static final int P_REGARDER = 2;
    public static final int P_SAUTER = 3;
    public static final int P_FRAPPER = 4;
    public static final int P_TIRER = 5;
    public static final int P_LIBRE = 6;
    public static final int P_TOURNER = 7;
    /**
     * This group and the one starting at B_RIEN share the values 0 to 3, so a value only has
     * meaning together with the field it was written to.
     */
    public static final int B_AUTO = 0;
    public static final int B_EPEE_DEUX_MAINS = 1;
    public static final int B_EPAULE = 2;
    public static final int B_EPEE_UNE_MAIN = 3;
    public static final int B_RIEN = 0;
    public static final int B_COUP = 1;
    public static final int B_TIR = 2;
    public static final int B_PRISE = 3;

    public static final byte F_AUCUN = 0;
    public static final byte F_HORREUR = 1;
    public static final byte F_CINEMA = 2;
    public static final byte F_NUIT = 3;
    public static final byte F_REVE = 4;
    public static final byte F_APOCALYPSE = 5;
    public static final byte F_NOIR = 6;
    public static final byte F_GLITCH = 7;
    public static final byte VAGUE_MARCHE = 1;
    public static final byte VAGUE_RETRAIT = 2;
    public static final byte VAGUE_APRES = 3;
    public static final byte VAGUE_FIN = 4;

    /**
     * Distinct powers of two, so any set of them combines with | into one int, and all four fit in
     * the low byte that Bonjour writes for capacites.
     */
    public static final int CAP_SHADERS = 1;
    public static final int CAP_SECOUSSE = 2;
    public static final int CAP_ARME = 4;
    public static final int CAP_SCENE = 8;

    public static final int OPT_SANS_ECRAN_SERVEUR = 1;
    public static final int C_SANS_INTERFACE = 1;
    public static final int C_PREMIERE_PERSONNE = 2;

    public static final byte JALON_PILOTE = 1;
    public static final byte JALON_IMPACT = 2;
    public static final byte JALON_FERMETURE = 3;
    public static final byte JALON_FIN = 4;

    public static final byte FIN_ANNULEE = 0;
    public static final byte FIN_TIR = 1;

    private ProtocoleVfx() {
    }

    /**
     * Sealed, so the switch in ecrire must cover every permitted record; adding a record here
     * without a matching ecrire case stops the code from compiling, while lire also needs its own
     * new case.
     */
    public sealed interface Message permits Bonjour, Qualite, Accueil, Charge, ChargeFin, Frappe, Jalon, Onde,
            Niveau, Vague, VagueEtat, Effet, Filtre, Arret, Secousse, Son, Lumiere, Decal, Modele, Anim,
            Camera, Pilote, Bras, Rendu, Ciel, Reflets, Vue, Cine {
    }

    /**
     * On the wire qualite and capacites each take one byte and versionMod takes two, all read back
     * unsigned, so 300 sent as qualite comes back as 44.
     */
    public record Bonjour(int qualite, int capacites, int versionMod) implements Message {
    }

    public record Qualite(int qualite) implements Message {
    }

    public record Accueil(int qualiteServeur, int options) implements Message {
    }

    /**
     * Body is 34 bytes: id 4, progression 4, three doubles 24, chargeTicks 2 as an unsigned short.
     */
    public record Charge(int id, float progression, double x, double y, double z, int chargeTicks)
            implements Message {
    }

    public record ChargeFin(int id, int raison) implements Message {
    }

    /**
     * Body is 59 bytes: id 4, position 24, six floats 24, tireur as one byte 1 or 0, then three
     * unsigned shorts for the tick fields.
     */
    public record Frappe(
            int id,
            double x,
            double y,
            double z,
            float rayon,
            float hauteur,
            float vitesseOnde,
            float rayonSouffle,
            float distanceBrise,
            float distanceFlash,
            boolean tireur,
            int tPilote,
            int tImpact,
            int dureeFumee
    ) implements Message {
    }

    /**
     * jalon travels as one unsigned byte and t as an unsigned short, so t is kept only in the
     * range 0 to 65535.
     */
    public record Jalon(int id, int jalon, int t) implements Message {
    }

    public record Onde(int id, float distance, boolean brise, float force) implements Message {
    }

    public record Niveau(int qualite) implements Message {
    }

    /**
     * Only x and z travel as doubles; the height is the float ySea, and all other fields are
     * floats.
     */
    public record Vague(
            int id,
            double x,
            double z,
            float ySea,
            float dirX,
            float dirZ,
            float largeur,
            float hauteur,
            float vitesse,
            float approche,
            float portee
    ) implements Message {
    }

    public record VagueEtat(int id, float front, int phase, int t) implements Message {
    }

    /**
     * genre is a single byte and couleur a full int; duree and age are unsigned shorts, so values
     * above 65535 wrap.
     */
    public record Effet(
            int id,
            int genre,
            double x,
            double y,
            double z,
            float dirX,
            float dirY,
            float dirZ,
            float taille,
            float hauteur,
            int couleur,
            int duree,
            float intensite,
            int age
    ) implements Message {
    }

    public record Filtre(int genre, float force, int duree, int fondu) implements Message {
    }

    public record Arret(int id) implements Message {
    }

    public record Secousse(float force, int duree) implements Message {
    }

    /**
     * nom is written first with texte, so it must only use the characters lire accepts or the
     * whole message decodes as empty.
     */
    public record Son(String nom, double x, double y, double z, float volume, float hauteur, int options)
            implements Message {
    }

    public record Lumiere(
            int id,
            double x,
            double y,
            double z,
            int couleur,
            float rayon,
            float intensite,
            int mode,
            float tubeLong,
            float tubeLarg,
            int duree,
            int age
    ) implements Message {
    }

    /**
     * texture follows id and passes through the same texte length and character rules; face and
     * options are one byte each.
     */
    public record Decal(
            int id,
            String texture,
            double x,
            double y,
            double z,
            int face,
            float largeur,
            float hauteur,
            float rotation,
            float opacite,
            float tuile,
            int couleur,
            int options
    ) implements Message {
    }

    public record Modele(int entite, String modele, float echelle, int options) implements Message {
    }

    public record Anim(int entite, String anim, float vitesse, int options) implements Message {
    }

    public record Camera(int niveau, int bras, int options) implements Message {
    }

    public record Pilote(
            int genre,
            double x,
            double y,
            double z,
            float vitesse,
            int duree
    ) implements Message {
    }

    public record Bras(int pose, int geste) implements Message {
    }

    /**
     * lut is a length-prefixed string placed after seuil; every other field is a float except
     * fondu, an unsigned short, and brouillardCouleur, an int.
     */
    public record Rendu(
            int fondu,
            float lueur,
            float seuil,
            String lut,
            float forceLut,
            float exposition,
            float contraste,
            float saturation,
            float vignette,
            float aberration,
            float grain,
            float flouMouvement,
            float flouVitesse,
            float profondeur,
            float miseAuPoint,
            int brouillardCouleur,
            float brouillardDensite,
            float brouillardBase,
            float brouillardEpaisseur,
            float brouillardSoleil,
            float flouEcran
    ) implements Message {

        /**
         * Builds a preset with the given fade and fixed values for every other field; its empty
         * lut passes the character check in texte, so it round-trips through lire.
         */
        public static Rendu neutre(int fondu) {
            return new Rendu(fondu, 0F, 0.8F, "", 0F, 1F, 1F, 1F, 0F, 0F, 0F, 0F, 0F,
                    0F, 0F, 0, 0F, 64F, 16F, 0F, 0F);
        }
    }

    /**
     * Eight colour fields are full ints and fondu an unsigned short; all remaining fields are
     * floats.
     */
    public record Ciel(
            int fondu,
            float force,
            int zenith,
            int horizon,
            int sol,
            float soleilAzimut,
            float soleilHauteur,
            int soleilCouleur,
            float soleilTaille,
            int luneCouleur,
            float luneTaille,
            float etoiles,
            float aurore,
            int auroreCouleur1,
            int auroreCouleur2,
            float nuages,
            float nuagesHauteur,
            int nuagesCouleur,
            float nuagesVitesse
    ) implements Message {

        /**
         * Preset with the given fade and fixed values; soleilHauteur is Float.NaN, which like any
         * float travels as four bytes.
         */
        public static Ciel aucun(int fondu) {
            return new Ciel(fondu, 0F, 0x3A6FD8, 0xA9C8F0, 0x5A6A80, 0F, Float.NaN, 0xFFF2D8,
                    2F, 0xDDE4F0, 2F, 0F, 0F, 0x40FFA0, 0x8040FF, 0F, 192F, 0xFFFFFF, 2F);
        }
    }

    public record Reflets(
            int id,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            float force,
            float flaques,
            float rugosite,
            int teinte
    ) implements Message {
    }

    public record Vue(
            int genre,
            float distance,
            float hauteur,
            float decalage,
            float inclinaison,
            float ressort,
            float champ,
            float roulis,
            int fondu
    ) implements Message {
    }

    /**
     * Not a Message on its own; it only exists inside Cine, where each point takes 42 bytes: three
     * doubles, four floats and an unsigned short t.
     */
    public record PointCine(double x, double y, double z, float lacet, float tangage, float roulis,
                            float champ, int t) {
    }

    /**
     * Points are written after a one-byte count; lire rebuilds them in a new ArrayList in the same
     * order.
     */
    public record Cine(int id, int options, List<PointCine> points) implements Message {
    }

    /**
     * Encodes a message as VERSION, type code and fields, returning an array exactly as long as
     * the bytes written.
     */
    public static byte[] ecrire(Message message) {
        // 1024 bytes hold every message: the largest, a Cine with 24 points, needs 8 header bytes
        // plus 24 × 42 = 1008, so 1016.
        ByteBuffer b = ByteBuffer.allocate(1024);
        b.put(VERSION);
        // Pattern switch over the sealed interface; each case writes the type code first, then the
        // fields in the order lire reads them.
        switch (message) {
            case Bonjour m -> b.put(BONJOUR).put((byte) m.qualite()).put((byte) m.capacites())
                    .putShort((short) m.versionMod());
            case Qualite m -> b.put(QUALITE).put((byte) m.qualite());
            case Accueil m -> b.put(ACCUEIL).put((byte) m.qualiteServeur()).put((byte) m.options());
            case Charge m -> b.put(CHARGE).putInt(m.id()).putFloat(m.progression())
                    .putDouble(m.x()).putDouble(m.y()).putDouble(m.z()).putShort((short) m.chargeTicks());
            case ChargeFin m -> b.put(CHARGE_FIN).putInt(m.id()).put((byte) m.raison());
            case Frappe m -> b.put(FRAPPE).putInt(m.id())
                    .putDouble(m.x()).putDouble(m.y()).putDouble(m.z())
                    .putFloat(m.rayon()).putFloat(m.hauteur()).putFloat(m.vitesseOnde())
                    .putFloat(m.rayonSouffle()).putFloat(m.distanceBrise()).putFloat(m.distanceFlash())
                    .put((byte) (m.tireur() ? 1 : 0))
                    .putShort((short) m.tPilote()).putShort((short) m.tImpact()).putShort((short) m.dureeFumee());
            case Jalon m -> b.put(JALON).putInt(m.id()).put((byte) m.jalon()).putShort((short) m.t());
            case Onde m -> b.put(ONDE).putInt(m.id()).putFloat(m.distance())
                    .put((byte) (m.brise() ? 1 : 0)).putFloat(m.force());
            case Niveau m -> b.put(NIVEAU).put((byte) m.qualite());
            case Vague m -> b.put(VAGUE).putInt(m.id()).putDouble(m.x()).putDouble(m.z())
                    .putFloat(m.ySea()).putFloat(m.dirX()).putFloat(m.dirZ())
                    .putFloat(m.largeur()).putFloat(m.hauteur()).putFloat(m.vitesse())
                    .putFloat(m.approche()).putFloat(m.portee());
            case VagueEtat m -> b.put(VAGUE_ETAT).putInt(m.id()).putFloat(m.front())
                    .put((byte) m.phase()).putShort((short) m.t());
            case Effet m -> b.put(EFFET).putInt(m.id()).put((byte) m.genre())
                    .putDouble(m.x()).putDouble(m.y()).putDouble(m.z())
                    .putFloat(m.dirX()).putFloat(m.dirY()).putFloat(m.dirZ())
                    .putFloat(m.taille()).putFloat(m.hauteur())
                    .putInt(m.couleur()).putShort((short) m.duree()).putFloat(m.intensite())
                    .putShort((short) m.age());
            case Filtre m -> b.put(FILTRE).put((byte) m.genre()).putFloat(m.force())
                    .putShort((short) m.duree()).putShort((short) m.fondu());
            case Arret m -> b.put(ARRET).putInt(m.id());
            case Secousse m -> b.put(SECOUSSE).putFloat(m.force()).putShort((short) m.duree());
            // texte returns the same buffer, so the chain continues with the fields after the
            // string.
            case Son m -> texte(b.put(SON), m.nom()).putDouble(m.x()).putDouble(m.y()).putDouble(m.z())
                    .putFloat(m.volume()).putFloat(m.hauteur()).put((byte) m.options());
            case Lumiere m -> b.put(LUMIERE).putInt(m.id()).putDouble(m.x()).putDouble(m.y()).putDouble(m.z())
                    .putInt(m.couleur()).putFloat(m.rayon()).putFloat(m.intensite()).put((byte) m.mode())
                    .putFloat(m.tubeLong()).putFloat(m.tubeLarg())
                    .putShort((short) m.duree()).putShort((short) m.age());
            case Decal m -> texte(b.put(DECAL).putInt(m.id()), m.texture()).putDouble(m.x()).putDouble(m.y())
                    .putDouble(m.z()).put((byte) m.face()).putFloat(m.largeur()).putFloat(m.hauteur())
                    .putFloat(m.rotation()).putFloat(m.opacite()).putFloat(m.tuile())
                    .putInt(m.couleur()).put((byte) m.options());
            case Modele m -> texte(b.put(MODELE).putInt(m.entite()), m.modele())
                    .putFloat(m.echelle()).put((byte) m.options());
            case Anim m -> texte(b.put(ANIM).putInt(m.entite()), m.anim()).putFloat(m.vitesse())
                    .put((byte) m.options());
            case Camera m -> b.put(CAMERA).put((byte) m.niveau()).put((byte) m.bras()).put((byte) m.options());
            case Pilote m -> b.put(PILOTE).put((byte) m.genre()).putDouble(m.x()).putDouble(m.y())
                    .putDouble(m.z()).putFloat(m.vitesse()).putShort((short) m.duree());
            case Bras m -> b.put(BRAS).put((byte) m.pose()).put((byte) m.geste());
            case Rendu m -> texte(b.put(RENDU).putShort((short) m.fondu()).putFloat(m.lueur())
                    .putFloat(m.seuil()), m.lut()).putFloat(m.forceLut()).putFloat(m.exposition())
                    .putFloat(m.contraste()).putFloat(m.saturation()).putFloat(m.vignette())
                    .putFloat(m.aberration()).putFloat(m.grain()).putFloat(m.flouMouvement())
                    .putFloat(m.flouVitesse()).putFloat(m.profondeur()).putFloat(m.miseAuPoint())
                    .putInt(m.brouillardCouleur()).putFloat(m.brouillardDensite())
                    .putFloat(m.brouillardBase()).putFloat(m.brouillardEpaisseur())
                    .putFloat(m.brouillardSoleil()).putFloat(m.flouEcran());
            case Ciel m -> b.put(CIEL).putShort((short) m.fondu()).putFloat(m.force())
                    .putInt(m.zenith()).putInt(m.horizon()).putInt(m.sol())
                    .putFloat(m.soleilAzimut()).putFloat(m.soleilHauteur()).putInt(m.soleilCouleur())
                    .putFloat(m.soleilTaille()).putInt(m.luneCouleur()).putFloat(m.luneTaille())
                    .putFloat(m.etoiles()).putFloat(m.aurore())
                    .putInt(m.auroreCouleur1()).putInt(m.auroreCouleur2()).putFloat(m.nuages())
                    .putFloat(m.nuagesHauteur()).putInt(m.nuagesCouleur()).putFloat(m.nuagesVitesse());
            case Reflets m -> b.put(REFLETS).putInt(m.id()).putDouble(m.x1()).putDouble(m.y1())
                    .putDouble(m.z1()).putDouble(m.x2()).putDouble(m.y2()).putDouble(m.z2())
                    .putFloat(m.force()).putFloat(m.flaques()).putFloat(m.rugosite())
                    .putInt(m.teinte());
            case Vue m -> b.put(VUE).put((byte) m.genre()).putFloat(m.distance())
                    .putFloat(m.hauteur()).putFloat(m.decalage()).putFloat(m.inclinaison())
                    .putFloat(m.ressort()).putFloat(m.champ()).putFloat(m.roulis())
                    .putShort((short) m.fondu());
            case Cine m -> {
                b.put(CINE).putInt(m.id()).put((byte) m.options());
                // Points past CINE_MAX are dropped: a list of 30 points sends only the first 24
                // and a count byte of 24.
                int n = Math.min(CINE_MAX, m.points().size());
                b.put((byte) n);
                for (int i = 0; i < n; i++) {
                    PointCine p = m.points().get(i);
                    b.putDouble(p.x()).putDouble(p.y()).putDouble(p.z())
                            .putFloat(p.lacet()).putFloat(p.tangage()).putFloat(p.roulis())
                            .putFloat(p.champ()).putShort((short) p.t());
                }
            }
        }
        // Copies only the bytes written so far: flip sets the limit to the current position and
        // rewinds to 0 before get.
        byte[] resultat = new byte[b.position()];
        b.flip().get(resultat);
        return resultat;
    }

    /**
     * Returns empty for null, too-short, wrong-version, unknown-type, truncated or rejected-text
     * input instead of throwing; bytes after the last field are left unread.
     */
    public static Optional<Message> lire(byte[] donnees) {
        // Needs at least the version and type bytes; a two-byte input with a known type can still
        // fail later on underflow.
        if (donnees == null || donnees.length < 2) {
            return Optional.empty();
        }
        ByteBuffer b = ByteBuffer.wrap(donnees);
        byte version = b.get();
        // Only version 1 is accepted; any other first byte returns empty before the type is looked
        // at.
        if (version < 1 || version > 1) {
            return Optional.empty();
        }
        byte type = b.get();
        try {
            // Unknown type codes hit default and yield null, which ofNullable turns into an empty
            // result.
            return Optional.ofNullable(switch (type) {
                // Masks turn signed reads back into the unsigned values ecrire truncated, e.g.
                // versionMod 40000 is written as short −25536 and read back as 40000.
                case BONJOUR -> new Bonjour(b.get() & 255, b.get() & 255, b.getShort() & 65535);
                case QUALITE -> new Qualite(b.get() & 255);
                case ACCUEIL -> new Accueil(b.get() & 255, b.get() & 255);
                case CHARGE -> new Charge(b.getInt(), b.getFloat(), b.getDouble(), b.getDouble(), b.getDouble(),
                        b.getShort() & 65535);
                case CHARGE_FIN -> new ChargeFin(b.getInt(), b.get() & 255);
                // Java evaluates constructor arguments left to right, so the reads consume the
                // buffer in record component order; this order must mirror the writer case
                // exactly.
                case FRAPPE -> new Frappe(b.getInt(), b.getDouble(), b.getDouble(), b.getDouble(),
                        b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(),
                        b.getFloat(), b.getFloat(),
                        b.get() != 0, b.getShort() & 65535, b.getShort() & 65535, b.getShort() & 65535);
                case JALON -> new Jalon(b.getInt(), b.get() & 255, b.getShort() & 65535);
                case ONDE -> new Onde(b.getInt(), b.getFloat(), b.get() != 0, b.getFloat());
                case NIVEAU -> new Niveau(b.get() & 255);
                case VAGUE -> new Vague(b.getInt(), b.getDouble(), b.getDouble(), b.getFloat(), b.getFloat(),
                        b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat());
                case VAGUE_ETAT -> new VagueEtat(b.getInt(), b.getFloat(), b.get() & 255, b.getShort() & 65535);
                case EFFET -> new Effet(b.getInt(), b.get() & 255, b.getDouble(), b.getDouble(), b.getDouble(),
                        b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(),
                        b.getInt(), b.getShort() & 65535, b.getFloat(), b.getShort() & 65535);
                case FILTRE -> new Filtre(b.get() & 255, b.getFloat(), b.getShort() & 65535, b.getShort() & 65535);
                case ARRET -> new Arret(b.getInt());
                case SECOUSSE -> new Secousse(b.getFloat(), b.getShort() & 65535);
                case SON -> new Son(texte(b), b.getDouble(), b.getDouble(), b.getDouble(),
                        b.getFloat(), b.getFloat(), b.get() & 255);
                case LUMIERE -> new Lumiere(b.getInt(), b.getDouble(), b.getDouble(), b.getDouble(),
                        b.getInt(), b.getFloat(), b.getFloat(), b.get() & 255,
                        b.getFloat(), b.getFloat(), b.getShort() & 65535, b.getShort() & 65535);
                case DECAL -> new Decal(b.getInt(), texte(b), b.getDouble(), b.getDouble(), b.getDouble(),
                        b.get() & 255, b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(),
                        b.getFloat(), b.getInt(), b.get() & 255);
                case MODELE -> new Modele(b.getInt(), texte(b), b.getFloat(), b.get() & 255);
                case ANIM -> new Anim(b.getInt(), texte(b), b.getFloat(), b.get() & 255);
                case CAMERA -> new Camera(b.get() & 255, b.get() & 255, b.get() & 255);
                case PILOTE -> new Pilote(b.get() & 255, b.getDouble(), b.getDouble(), b.getDouble(),
                        b.getFloat(), b.getShort() & 65535);
                case BRAS -> new Bras(b.get() & 255, b.get() & 255);
                case RENDU -> new Rendu(b.getShort() & 65535, b.getFloat(), b.getFloat(), texte(b),
                        b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(),
                        b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(),
                        b.getInt(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat());
                case CIEL -> new Ciel(b.getShort() & 65535, b.getFloat(), b.getInt(), b.getInt(), b.getInt(),
                        b.getFloat(), b.getFloat(), b.getInt(), b.getFloat(), b.getInt(), b.getFloat(),
                        b.getFloat(), b.getFloat(), b.getInt(), b.getInt(), b.getFloat(), b.getFloat(),
                        b.getInt(), b.getFloat());
                case REFLETS -> new Reflets(b.getInt(), b.getDouble(), b.getDouble(), b.getDouble(),
                        b.getDouble(), b.getDouble(), b.getDouble(), b.getFloat(), b.getFloat(), b.getFloat(),
                        b.getInt());
                case VUE -> new Vue(b.get() & 255, b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(),
                        b.getFloat(), b.getFloat(), b.getFloat(), b.getShort() & 65535);
                // Reads the header, then validates the count before allocating or reading any
                // points.
                case CINE -> {
                    int id = b.getInt();
                    int options = b.get() & 255;
                    int n = b.get() & 255;
                    // A count above 24 cannot come from ecrire; the exception is caught below and
                    // yields empty.
                    if (n > CINE_MAX) {
                        throw new IllegalArgumentException("trop de points");
                    }
                    List<PointCine> points = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        points.add(new PointCine(b.getDouble(), b.getDouble(), b.getDouble(),
                                b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(),
                                b.getShort() & 65535));
                    }
                    yield new Cine(id, options, points);
                }
                // Returning null here rather than throwing lets unknown types share the empty path
                // with truncated input.
                default -> null;
            });
        } catch (BufferUnderflowException | IllegalArgumentException ignored) {
            // Underflow means the message was shorter than its type needs;
            // IllegalArgumentException comes from the text and point-count checks.
            return Optional.empty();
        }
    }

    /**
     * Writes a one-byte length and up to 120 UTF-8 bytes; null is sent as an empty string and
     * longer text is cut, so 200 bytes of text send only the first 120.
     */
    static ByteBuffer texte(ByteBuffer b, String valeur) {
        byte[] octets = (valeur == null ? "" : valeur).getBytes(StandardCharsets.UTF_8);
        int n = Math.min(120, octets.length);
        return b.put((byte) n).put(octets, 0, n);
    }

    /**
     * Reads the length byte, rejects more than 120, then decodes UTF-8 and checks the characters;
     * both failures throw IllegalArgumentException, which lire turns into an empty result.
     */
    static String texte(ByteBuffer b) {
        int n = b.get() & 255;
        if (n > 120) {
            throw new IllegalArgumentException("texte trop long");
        }
        byte[] octets = new byte[n];
        b.get(octets);
        String valeur = new String(octets, StandardCharsets.UTF_8);
        // Only lowercase letters, digits and _ / . : - are accepted; ecrire does not check this,
        // so an uppercase name is sent but fails to decode.
        if (!valeur.matches("[a-z0-9_/.:-]*")) {
            throw new IllegalArgumentException("texte refuse");
        }
        return valeur;
    }

    /**
     * Clamps a quality value to the range 0 to 2, e.g. 5 gives 2 and −3 gives 0.
     */
    public static int niveau(int qualite) {
        return Math.max(0, Math.min(2, qualite));
    }
}
