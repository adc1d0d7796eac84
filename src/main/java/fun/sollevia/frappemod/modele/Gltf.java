/*
 * Parses a binary glTF container into flat vertex arrays, a node hierarchy, one skin and keyframe
 * animations for skeletal rendering. lire splits the header, the JSON chunk and the optional
 * binary chunk, and the constructor then reads nodes, meshes, skin and animations, each decoding
 * its binary data through flottants. Optional extras metadata then replaces the defaults, and
 * hauteur is recomputed from the vertices. At runtime echantillonner fills per-node translation,
 * rotation and scale arrays for a given time, and globales composes them into world matrices using
 * the parent links set while reading nodes.
 */
package fun.sollevia.frappemod.modele;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Lecteur glTF (.glb) minimal et pur Java.
 *
 * <p>Ne lit que ce dont le rendu squelettique a besoin : la géométrie (POSITION,
 * NORMAL, TEXCOORD_0, JOINTS_0, WEIGHTS_0), la hiérarchie de nœuds, la peau
 * (joints + matrices inverses) et les canaux d'animation TRS. Les données des
 * accesseurs sont décodées depuis le buffer binaire selon leur type, leur offset
 * et leur stride.
 *
 * <p>Les données sont conservées telles quelles. Une matrice de nœud est
 * décomposée en translation/rotation/échelle, que les champs explicites
 * translation/rotation/scale remplacent s'ils sont présents.
 */
public final class Gltf {

    /** Décomposition TRS d'un nœud du squelette. */
    public static final class Noeud {
        /**
         * Falls back to "noeud" followed by the node's index when the JSON has no name.
         */
        public String nom;
        public final Vector3f t = new Vector3f();
        public final Quaternionf r = new Quaternionf();
        /**
         * Unit scale by default, so a node with neither matrix nor scale keeps its size.
         */
        public final Vector3f s = new Vector3f(1, 1, 1);
        /**
         * Indices into noeuds; parent stays -1 for roots and is filled only after every node has
         * been read.
         */
        public int[] enfants = new int[0];
        public int parent = -1;
    }

    /** Un canal d'animation : un nœud, un chemin (0=t,1=r,2=s) et ses échantillons. */
    public static final class Canal {
        public int noeud;
        public int chemin;
        /**
         * Key times in seconds from the sampler input; sampling assumes they are ascending.
         */
        public float[] temps;
        /**
         * Packed keyframe values, three floats per key for translation and scale, four for
         * rotation, one value per key even after cubic reduction.
         */
        public float[] valeurs;
        /**
         * True for STEP samplers: the key at or before the time is held with no blending.
         */
        public boolean palier;
    }

    public static final class Animation {
        public String nom;
        /**
         * Largest last key time among the channels; stays 0 when no channel is kept.
         */
        public float duree;
        public final List<Canal> canaux = new ArrayList<>();
        // Métadonnées via "extras" (optionnelles).
        public float[] pas = new float[0];   // instants (s) des pas
        public float vitesse;                // blocs/s à 1.0x, > 0 seulement si défini
    }

    // Géométrie aplatie toutes primitives confondues.
    public float[] positions;
    public float[] normales;
    public float[] uv;
    /** WEIGHTS_0, quatre poids par sommet. */
    public float[] poids;
    /** JOINTS_0, quatre indices de joint de la peau par sommet. */
    public int[] articulations;
    /**
     * Already offset so that they address the concatenated vertex arrays directly.
     */
    public int[] indices;
    public int nbSommets;

    public final List<Noeud> noeuds = new ArrayList<>();
    /** skin joints[i] = index de nœud ; inverses alignées par indice joint. */
    public int[] peau = new int[0];
    /**
     * Identity matrices when the skin has no inverseBindMatrices.
     */
    public Matrix4f[] inverses = new Matrix4f[0];

    /**
     * Keyed by name, so a later animation with the same name replaces the earlier one.
     */
    public final Map<String, Animation> animations = new HashMap<>();

    /** Hauteur = étendue des positions des sommets selon Y. */
    public float hauteur = 2f;

    // Métadonnées Sollevia lues depuis "extras" (valeurs par défaut si le glb n'en a pas).
    public float saccades = 0.25f;
    public float suivi = 1.0f;
    public String sonPas = "";
    public String sonSouffle = "";
    /**
     * Unlike saccades and suivi, this value is taken as read with no clamping.
     */
    public float volumePas = 1.2f;

    private final JsonObject json;
    /**
     * Null when the file has no binary chunk; any accessor with a nonzero count then fails the
     * bounds check in flottants.
     */
    private final ByteBuffer bin;

    public static Gltf lire(byte[] octets) {
        ByteBuffer buf = ByteBuffer.wrap(octets).order(ByteOrder.LITTLE_ENDIAN);
        // The header is five little-endian ints: magic, version, total length, JSON chunk length
        // and chunk type; a wrong magic value throws.
        if (buf.getInt() != 0x46546C67) throw new IllegalArgumentException("pas un fichier glb");
        buf.getInt(); // version
        buf.getInt(); // taille totale
        int jsonLen = buf.getInt();
        buf.getInt(); // type JSON
        // The JSON text starts at byte 20, after the 12-byte file header and the 8-byte chunk
        // header.
        String texte = new String(octets, 20, jsonLen, StandardCharsets.UTF_8);
        // Skips past the JSON text, for example to byte 120 when jsonLen is 100, where the binary
        // chunk header would start.
        buf.position(20 + jsonLen);
        ByteBuffer bin = null;
        // The binary chunk is read only if at least its 8-byte header remains.
        if (buf.remaining() >= 8) {
            int binLen = buf.getInt();
            buf.getInt(); // type BIN
            // A slice starts out big-endian, so the byte order is set again; its limit equals
            // binLen, which the accessor bounds check relies on.
            bin = buf.slice(buf.position(), binLen).order(ByteOrder.LITTLE_ENDIAN);
        }
        return new Gltf(JsonParser.parseString(texte).getAsJsonObject(), bin);
    }

    private Gltf(JsonObject j, ByteBuffer bin) {
        this.json = j;
        this.bin = bin;
        lireNoeuds();
        lireMaillage();
        lirePeau();
        lireAnimations();
        // Métadonnées Sollevia optionnelles (extras.sollevia)
        try {
            // Any wrong JSON type here throws; the catch keeps the defaults and any values already
            // assigned before the failure.
            if (j.has("extras") && j.getAsJsonObject("extras").has("sollevia")) {
                JsonObject mx = j.getAsJsonObject("extras").getAsJsonObject("sollevia");
                if (mx.has("vie")) {
                    JsonObject v = mx.getAsJsonObject("vie");
                    // Clamped to [0, 1], so 1.5 becomes 1 and -0.2 becomes 0.
                    if (v.has("saccades")) saccades = Math.max(0f, Math.min(1f, v.get("saccades").getAsFloat()));
                    if (v.has("suivi"))    suivi    = Math.max(0f, Math.min(1f, v.get("suivi").getAsFloat()));
                }
                if (mx.has("sons")) {
                    JsonObject sn = mx.getAsJsonObject("sons");
                    if (sn.has("pas"))        sonPas        = sn.get("pas").getAsString();
                    if (sn.has("souffle"))    sonSouffle    = sn.get("souffle").getAsString();
                    if (sn.has("volume_pas")) volumePas     = sn.get("volume_pas").getAsFloat();
                }
            }
        } catch (RuntimeException ignore) { /* extras malformés : valeurs par défaut conservées */ }

        // Visits only the Y coordinate of each vertex; for Y values -0.1 and 1.7 the height is
        // 1.8.
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 1; i < positions.length; i += 3) {
            minY = Math.min(minY, positions[i]);
            maxY = Math.max(maxY, positions[i]);
        }
        hauteur = maxY - minY;
    }

    // ---- accesseurs glTF ----

    private static int composantes(String type) {
        // Number of components per element, 16 for a matrix; any other type throws.
        return switch (type) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC3" -> 3;
            case "VEC4" -> 4;
            case "MAT4" -> 16;
            default -> throw new IllegalArgumentException("type " + type);
        };
    }

    /** Décode un accesseur en flottants, composante par composante, via la vue. */
    private float[] flottants(int accesseur) {
        // Returns count times dim floats, element by element, whatever the stored component type.
        JsonObject acc = json.getAsJsonArray("accessors").get(accesseur).getAsJsonObject();
        int count = acc.get("count").getAsInt();
        int dim = composantes(acc.get("type").getAsString());
        int comp = acc.get("componentType").getAsInt();
        boolean norm = acc.has("normalized") && acc.get("normalized").getAsBoolean();

        JsonObject vue = json.getAsJsonArray("bufferViews").get(acc.get("bufferView").getAsInt()).getAsJsonObject();
        // The first element starts at the view offset plus the accessor offset.
        int base = (vue.has("byteOffset") ? vue.get("byteOffset").getAsInt() : 0)
                + (acc.has("byteOffset") ? acc.get("byteOffset").getAsInt() : 0);
        // Byte width per component; an unknown code is treated as one byte and read by the
        // signed-byte branch below.
        int largeurComp = switch (comp) {
            case 5120, 5121 -> 1;
            case 5122, 5123 -> 2;
            case 5125, 5126 -> 4;
            default -> 1;
        };
        // Without byteStride the elements are tightly packed, for example 12 bytes for a float
        // VEC3.
        int stride = vue.has("byteStride") ? vue.get("byteStride").getAsInt() : largeurComp * dim;

        // L'accesseur doit tenir entièrement dans le buffer binaire.
        long taille = (long) largeurComp * dim;
        if (count < 0 || base < 0 || stride < taille)
            throw new IllegalArgumentException("accesseur " + accesseur);
        // End of the last element, in long arithmetic: with base 0, count 10, stride 12 and
        // 12-byte elements, fin is 9 * 12 + 12 = 120, which must not exceed the buffer limit.
        long fin = count == 0 ? 0 : base + (long) (count - 1) * stride + taille;
        if (fin > (bin == null ? 0 : bin.limit()))
            throw new IllegalArgumentException("accesseur " + accesseur + " hors du buffer");

        float[] sortie = new float[count * dim];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < dim; c++) {
                int p = base + i * stride + c * largeurComp;
                float v = switch (comp) {
                    case 5126 -> bin.getFloat(p);
                    case 5125 -> bin.getInt(p) & 0xFFFFFFFFL; // uint32 non signé
                    // Normalized unsigned values divide by their maximum, so 65535 maps to 1.0;
                    // the signed branches clamp at -1 so the most negative raw value maps exactly
                    // to -1.
                    case 5123 -> norm ? (bin.getShort(p) & 0xFFFF) / 65535f : (bin.getShort(p) & 0xFFFF);
                    case 5122 -> norm ? Math.max(bin.getShort(p) / 32767f, -1f) : bin.getShort(p);
                    case 5121 -> norm ? (bin.get(p) & 0xFF) / 255f : (bin.get(p) & 0xFF);
                    default -> norm ? Math.max(bin.get(p) / 127f, -1f) : bin.get(p);
                };
                sortie[i * dim + c] = v;
            }
        }
        return sortie;
    }

    // ---- squelette ----

    private void lireNoeuds() {
        JsonArray liste = json.getAsJsonArray("nodes");
        for (JsonElement e : liste) {
            JsonObject n = e.getAsJsonObject();
            Noeud node = new Noeud();
            node.nom = n.has("name") ? n.get("name").getAsString() : "noeud" + noeuds.size();
            if (n.has("matrix")) {
                // Décompose la matrice du nœud en T/R/S.
                float[] m = new float[16];
                JsonArray a = n.getAsJsonArray("matrix");
                for (int i = 0; i < 16; i++) m[i] = a.get(i).getAsFloat();
                // set(float[]) reads the 16 values column-major, the same layout as the JSON
                // array.
                Matrix4f mat = new Matrix4f().set(m);
                mat.getTranslation(node.t);
                // The unnormalized variant extracts the rotation even when the matrix also scales.
                mat.getUnnormalizedRotation(node.r);
                mat.getScale(node.s);
            }
            if (n.has("translation")) {
                JsonArray a = n.getAsJsonArray("translation");
                node.t.set(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
            }
            if (n.has("rotation")) {
                JsonArray a = n.getAsJsonArray("rotation");
                // Quaternion components are read in x, y, z, w order.
                node.r.set(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat());
            }
            if (n.has("scale")) {
                JsonArray a = n.getAsJsonArray("scale");
                node.s.set(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
            }
            if (n.has("children")) {
                JsonArray c = n.getAsJsonArray("children");
                node.enfants = new int[c.size()];
                for (int i = 0; i < c.size(); i++) node.enfants[i] = c.get(i).getAsInt();
            }
            noeuds.add(node);
        }
        // Done in a second pass because a child index may point to a node listed later; a node
        // named as child by several nodes keeps the last one.
        for (int i = 0; i < noeuds.size(); i++) {
            for (int e : noeuds.get(i).enfants) noeuds.get(e).parent = i;
        }
    }

    private void lireMaillage() {
        // Concaténation de toutes les primitives, indices décalés par sommet de base.
        List<float[]> ps = new ArrayList<>(), ns = new ArrayList<>(), uvs = new ArrayList<>();
        List<float[]> ws = new ArrayList<>(), js = new ArrayList<>();
        List<int[]> ids = new ArrayList<>();
        int decalage = 0;
        for (JsonElement me : json.getAsJsonArray("meshes")) {
            for (JsonElement pe : me.getAsJsonObject().getAsJsonArray("primitives")) {
                JsonObject prim = pe.getAsJsonObject();
                JsonObject attr = prim.getAsJsonObject("attributes");
                // POSITION is required; its vertex count nv sizes the zero-filled defaults below.
                float[] pos = flottants(attr.get("POSITION").getAsInt());
                int nv = pos.length / 3;
                ps.add(pos);
                // Missing normals or UVs become zero arrays so the copy loop can treat every
                // primitive alike.
                ns.add(attr.has("NORMAL") ? flottants(attr.get("NORMAL").getAsInt()) : new float[nv * 3]);
                uvs.add(attr.has("TEXCOORD_0") ? flottants(attr.get("TEXCOORD_0").getAsInt()) : new float[nv * 2]);
                // Null weights and joints mark an unskinned primitive for the copy loop.
                ws.add(attr.has("WEIGHTS_0") ? flottants(attr.get("WEIGHTS_0").getAsInt()) : null);
                js.add(attr.has("JOINTS_0") ? flottants(attr.get("JOINTS_0").getAsInt()) : null);
                int[] ix;
                if (prim.has("indices")) {
                    float[] brut = flottants(prim.get("indices").getAsInt());
                    ix = new int[brut.length];
                    // Indices are decoded as floats, then shifted by the vertices before this
                    // primitive: if the first primitive has 4 vertices, index 0 of the second
                    // becomes 4.
                    for (int i = 0; i < brut.length; i++) ix[i] = (int) brut[i] + decalage;
                } else {
                    // A primitive without indices uses its vertices in order.
                    ix = new int[nv];
                    for (int i = 0; i < nv; i++) ix[i] = i + decalage;
                }
                ids.add(ix);
                decalage += nv;
            }
        }
        nbSommets = decalage;
        positions = new float[nbSommets * 3];
        normales = new float[nbSommets * 3];
        uv = new float[nbSommets * 2];
        poids = new float[nbSommets * 4];
        articulations = new int[nbSommets * 4];
        int v = 0, dOut = 0;
        for (int k = 0; k < ps.size(); k++) {
            int nv = ps.get(k).length / 3;
            System.arraycopy(ps.get(k), 0, positions, v * 3, nv * 3);
            System.arraycopy(ns.get(k), 0, normales, v * 3, nv * 3);
            System.arraycopy(uvs.get(k), 0, uv, v * 2, nv * 2);
            for (int i = 0; i < nv; i++) {
                if (ws.get(k) != null) {
                    for (int c = 0; c < 4; c++) {
                        poids[(v + i) * 4 + c] = ws.get(k)[i * 4 + c];
                        // Joint indices come back as floats from flottants and are cast back to
                        // ints.
                        articulations[(v + i) * 4 + c] = (int) js.get(k)[i * 4 + c];
                    }
                } else {
                    // Its joint slot stays 0 from array initialisation, so the vertex follows the
                    // first skin joint fully.
                    poids[(v + i) * 4] = 1f; // pleinement attaché au joint 0
                }
            }
            v += nv;
            // Sums the index counts so indices can be sized before the final copy.
            dOut += ids.get(k).length;
        }
        indices = new int[dOut];
        int t = 0;
        for (int[] tri : ids) {
            System.arraycopy(tri, 0, indices, t, tri.length);
            t += tri.length;
        }
    }

    private void lirePeau() {
        if (!json.has("skins")) return;
        // Only the first skin is read.
        JsonObject skin = json.getAsJsonArray("skins").get(0).getAsJsonObject();
        JsonArray joints = skin.getAsJsonArray("joints");
        peau = new int[joints.size()];
        for (int i = 0; i < peau.length; i++) peau[i] = joints.get(i).getAsInt();
        inverses = new Matrix4f[peau.length];
        float[] ibm = skin.has("inverseBindMatrices")
                ? flottants(skin.get("inverseBindMatrices").getAsInt()) : null;
        for (int i = 0; i < peau.length; i++) {
            inverses[i] = new Matrix4f();
            // Takes 16 floats from offset i * 16, column-major, for joint i.
            if (ibm != null) inverses[i].set(ibm, i * 16);
        }
    }

    private void lireAnimations() {
        if (!json.has("animations")) return;
        for (JsonElement ae : json.getAsJsonArray("animations")) {
            JsonObject a = ae.getAsJsonObject();
            Animation anim = new Animation();
            anim.nom = a.has("name") ? a.get("name").getAsString() : "anim" + animations.size();
            JsonArray samplers = a.getAsJsonArray("samplers");
            for (JsonElement ce : a.getAsJsonArray("channels")) {
                JsonObject canal = ce.getAsJsonObject();
                JsonObject cible = canal.getAsJsonObject("target");
                // Channels without a target node are skipped, as are paths other than translation,
                // rotation and scale below.
                if (!cible.has("node")) continue; // ignore les canaux sans nœud cible
                int chemin = switch (cible.get("path").getAsString()) {
                    case "translation" -> 0;
                    case "rotation" -> 1;
                    case "scale" -> 2;
                    default -> -1;
                };
                if (chemin < 0) continue;
                JsonObject sampler = samplers.get(canal.get("sampler").getAsInt()).getAsJsonObject();
                Canal c = new Canal();
                c.noeud = cible.get("node").getAsInt();
                c.chemin = chemin;
                c.temps = flottants(sampler.get("input").getAsInt());
                c.valeurs = flottants(sampler.get("output").getAsInt());
                if (sampler.has("interpolation") && "CUBICSPLINE".equals(sampler.get("interpolation").getAsString())) {
                    // Spline cubique : garde la valeur centrale de chaque triplet (tangente entrée, valeur, tangente sortie).
                    int dim = chemin == 1 ? 4 : 3;
                    float[] v = new float[c.temps.length * dim];
                    // Each key stores in-tangent, value and out-tangent, so (i * 3 + 1) * dim
                    // picks the value: for rotation key 2 that is offset 28.
                    for (int i = 0; i < c.temps.length; i++) System.arraycopy(c.valeurs, (i * 3 + 1) * dim, v, i * dim, dim);
                    c.valeurs = v;
                }
                // Cubic channels end up non-STEP, so they are then blended linearly between the
                // kept values.
                c.palier = sampler.has("interpolation") && "STEP".equals(sampler.get("interpolation").getAsString());
                // Uses the channel's last key time, the largest when times ascend.
                anim.duree = Math.max(anim.duree, c.temps[c.temps.length - 1]);
                anim.canaux.add(c);
            }
            // Métadonnées glTF spécifiques à SOLLEVIA (optionnelles) :
            // extras.pas = [secondes,...] instants des pas,
            // extras.vitesse = blocs par seconde à la vitesse 1.0.
            if (a.has("extras")) {
                JsonObject extras = a.getAsJsonObject("extras");
                if (extras.has("pas")) {
                    JsonArray pa = extras.getAsJsonArray("pas");
                    anim.pas = new float[pa.size()];
                    // Step instants are kept as given, in seconds.
                    for (int i = 0; i < pa.size(); i++) anim.pas[i] = pa.get(i).getAsFloat();
                }
                if (extras.has("vitesse")) anim.vitesse = extras.get("vitesse").getAsFloat();
            }
            animations.put(anim.nom, anim);
        }
    }

    /**
     * Échantillonne une animation à l'instant {@code t} (secondes) dans les
     * tableaux de transformations par nœud.
     * Les nœuds sans canal reçoivent leur pose de repos.
     */
    public void echantillonner(Animation anim, float t, Vector3f[] trans, Quaternionf[] rot, Vector3f[] echelle) {
        // All three arrays must hold a non-null element for each node, since values are written
        // into them rather than replaced.
        for (int i = 0; i < noeuds.size(); i++) {
            Noeud n = noeuds.get(i);
            trans[i].set(n.t);
            rot[i].set(n.r);
            echelle[i].set(n.s);
        }
        if (anim == null) return;
        for (Canal c : anim.canaux) {
            float[] input = c.temps;
            int k = 0;
            while (k < input.length - 1 && input[k + 1] <= t) k++;
            float alpha = 0f;
            if (k < input.length - 1 && !c.palier) {
                // The blend fraction is 0.4 in that example; the 1e-6 floor avoids a division by
                // zero on repeated times, and clamping makes t before the first key give the first
                // value.
                alpha = Math.max(0f, Math.min(1f, (t - input[k]) / Math.max(1e-6f, input[k + 1] - input[k])));
            }
            // Past the last key k1 equals k, so the last value holds; t is not wrapped here.
            int k1 = Math.min(k + 1, input.length - 1);
            if (c.chemin == 1) {
                Quaternionf a = new Quaternionf(c.valeurs[k * 4], c.valeurs[k * 4 + 1], c.valeurs[k * 4 + 2], c.valeurs[k * 4 + 3]);
                Quaternionf b = new Quaternionf(c.valeurs[k1 * 4], c.valeurs[k1 * 4 + 1], c.valeurs[k1 * 4 + 2], c.valeurs[k1 * 4 + 3]);
                // Spherical blend written straight into the node's rotation, then renormalized.
                a.slerp(b, alpha, rot[c.noeud]).normalize();
            } else {
                Vector3f a = new Vector3f(c.valeurs[k * 3], c.valeurs[k * 3 + 1], c.valeurs[k * 3 + 2]);
                Vector3f b = new Vector3f(c.valeurs[k1 * 3], c.valeurs[k1 * 3 + 1], c.valeurs[k1 * 3 + 2]);
                // The destination is the translation or the scale array according to the channel
                // path.
                a.lerp(b, alpha, c.chemin == 0 ? trans[c.noeud] : echelle[c.noeud]);
            }
        }
    }

    /** Matrices globales (monde) de chaque nœud pour les TRS donnés. */
    public void globales(Vector3f[] trans, Quaternionf[] rot, Vector3f[] echelle, Matrix4f[] sortie) {
        // Per-call flags so each node is computed once whatever order parents and children appear
        // in.
        boolean[] fait = new boolean[noeuds.size()];
        for (int i = 0; i < noeuds.size(); i++) globale(i, trans, rot, echelle, sortie, fait);
    }

    private void globale(int i, Vector3f[] trans, Quaternionf[] rot, Vector3f[] echelle, Matrix4f[] sortie, boolean[] fait) {
        if (fait[i]) return;
        Matrix4f local = new Matrix4f().translationRotateScale(trans[i], rot[i], echelle[i]);
        int p = noeuds.get(i).parent;
        if (p >= 0) {
            globale(p, trans, rot, echelle, sortie, fait);
            // World matrix is the parent's world matrix times the local one, with the parent
            // computed first by recursion.
            sortie[i].set(sortie[p]).mul(local);
        } else {
            sortie[i].set(local);
        }
        fait[i] = true;
    }

    /** Index du nœud portant ce nom, ou -1. */
    public int noeud(String nom) {
        // Returns the first node with that name when names repeat.
        for (int i = 0; i < noeuds.size(); i++) if (nom.equals(noeuds.get(i).nom)) return i;
        return -1;
    }
}
