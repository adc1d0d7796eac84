/*
 * Parses JSON blobs sent by the hub into separate snapshots: the map, friends with their pending
 * requests, owned cosmetics with grade doors, the shop, and the friendship settings. All of them
 * live as mutable fields of one instance. Each lire method parses a whole blob with Gson. It
 * clamps numbers and truncates strings through the texte, entier, borne and pos helpers, and
 * returns false when a RuntimeException escapes. Friends, cosmetics and shop each keep their own
 * seq counter and refuse a blob whose seq is earlier by less than 1000. vider wipes the
 * per-account state, and the lookup methods scan the current lists.
 */
package fun.sollevia.frappemod.menuhub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Etat des donnees recues du hub (carte, amis, cosmetiques, boutique), parses et bornes.
 * Le parsing est defensif : toute exception est interceptee et le snapshot rejete.
 */
final class Donnees {
    /**
     * A named map area: x1,z1 and x2,z2 hold the min and max corners after normalisation, and
     * ax,ay,az is the anchor point, which defaults to the rectangle centre at map height.
     */
    record Zone(String id, String nom, String type,
                int x1, int z1, int x2, int z2, double ax, double ay, double az,
                int couleur, String icone) {}
    /**
     * A single map marker; y is already replaced by the map height when the blob gave none.
     */
    record Point(String id, String nom, String type, double x, double y, double z, String icone) {}

    /** Snapshot de carte. */
    static final class Carte {
        String monde = "";
        /**
         * y is the default height used for zones, points and nodes that carry no height of their
         * own.
         */
        int x0, z0, x1, z1, y = 65;
        final List<Zone> zones = new ArrayList<>();
        final List<Point> points = new ArrayList<>();
        /**
         * Each node holds three values in the order x, z, y, not x, y, z.
         */
        double[][] noeuds = new double[0][];   // graphe : noeud = {x, z, y}
        int[][] liens = new int[0][];          // paires d'indices de noeuds
    }
    /**
     * Stays null until the first map blob is accepted; a rejected blob leaves the previous map in
     * place.
     */
    Carte carte;
    /**
     * Time in epoch milliseconds of the last accepted map; 0 means none since the last reset.
     */
    long carteRecue;

    /**
     * etat is the raw state string from the hub, defaulting to "hors" when absent; x, y, z are 0
     * when no position was sent.
     */
    record Ami(String uuid, String nom, String etat, String lieu,
               double x, double y, double z) {
        boolean ici() { return "ici".equals(etat); }
        /**
         * An unknown state string counts as offline, the same as "hors".
         */
        boolean enLigne() { return "ici".equals(etat) || "ailleurs".equals(etat); }
    }
    final List<Ami> amis = new ArrayList<>();
    /** Demandes d'ami recues et envoyees. */
    final List<Ami> recues = new ArrayList<>();
    final List<Ami> envoyees = new ArrayList<>();
    /** Dernier seq vu cote amis, compteur propre. -1 = jamais recu. */
    int seqAmis = -1;
    /**
     * Time in epoch milliseconds of the last accepted friends blob, reset to 0 by vider.
     */
    long amisRecus;

    /** true = le joueur voit les autres (defaut). */
    boolean voirJoueurs = true;
    /** true = notifications d'amis actives (defaut). */
    boolean notifAmis = true;
    /** Qui peut envoyer une demande d'ami : "tous" (defaut) ou "personne". */
    String demandes = "tous";
    /** Vrai des que des reglages ont ete lus. */
    boolean reglRecus;

    /** Reinitialise a la deconnexion : un autre compte ne doit JAMAIS voir les
     *  donnees du precedent. */
    void vider() {
        // Also resets every seq to -1, so the first blob from the next account is accepted
        // whatever its seq.
        carte = null; carteRecue = 0;
        amis.clear(); recues.clear(); envoyees.clear(); seqAmis = -1; amisRecus = 0;
        objets.clear(); portes.clear(); seqCosm = -1; cosmRecus = 0;
        reglRecus = false;
        // La boutique ne doit rien garder d'un autre compte, ni solde, ni achat possede, ni code de liaison.
        boutique.solde = null; boutique.vip = false; boutique.ouverte = false;
        boutique.articles.clear(); boutique.seq = -1; boutique.message = ""; boutique.lien = "";
        boutique.code = ""; boutique.lie = true; boutique.monnaie = null;
    }

    // ---- parsing defensif ----

    private static String texte(JsonObject o, String c, String dflt, int max) {
        // Numbers and booleans come back as their text form, while objects, arrays and JSON null
        // give the default; for example, a 50-character name with max 40 keeps its first 40
        // characters.
        try {
            JsonElement e = o.get(c);
            if (e == null || !e.isJsonPrimitive()) return dflt;
            String s = e.getAsString();
            return s.length() > max ? s.substring(0, max) : s;
        } catch (RuntimeException ex) { return dflt; }
    }

    /**
     * A non-numeric string, a JSON null or a fractional value that getAsInt cannot read falls back
     * to the default instead of failing the caller.
     */
    private static int entier(JsonObject o, String c, int dflt) {
        try {
            JsonElement e = o.get(c);
            return e == null ? dflt : e.getAsInt();
        } catch (RuntimeException ex) { return dflt; }
    }

    /**
     * NaN and infinities become 0, and finite values are clamped to plus or minus m; for example,
     * 40,000,000 with m of 30,000,000 gives 30,000,000.
     */
    private static double borne(double v, double m) {
        return Double.isFinite(v) ? Math.max(-m, Math.min(m, v)) : 0;
    }

    /** "a"/"p" : [x,z] (y = 0) ou [x,y,z]. */
    private static double[] pos(JsonObject o, String c) {
        // Horizontal values are clamped to 30,000,000 and height to 4096. Elements after the third
        // are ignored, and any bad element makes the result null rather than throwing.
        try {
            JsonArray a = o.getAsJsonArray(c);
            if (a == null || a.size() < 2) return null;
            if (a.size() == 2) return new double[]{borne(a.get(0).getAsDouble(), 30_000_000),
                    0, borne(a.get(1).getAsDouble(), 30_000_000)};
            return new double[]{borne(a.get(0).getAsDouble(), 30_000_000),
                    borne(a.get(1).getAsDouble(), 4096), borne(a.get(2).getAsDouble(), 30_000_000)};
        } catch (RuntimeException e) { return null; }
    }

    /** Remplace la carte. Borne tout. false si rejete. */
    boolean lireCarte(String blob) {
        try {
            // Everything is built into a fresh Carte and only assigned to carte at the end, so a
            // blob that throws halfway never replaces the current map.
            JsonObject r = JsonParser.parseString(blob).getAsJsonObject();
            Carte d = new Carte();
            d.monde = texte(r, "monde", "", 80);
            // Rectangle plafonne a 1024 blocs par cote.
            d.x0 = entier(r, "x0", -128); d.z0 = entier(r, "z0", -128);
            // For example, x0 = -128 with x1 = 2000 gives x1 = 896. An x0 close to
            // Integer.MAX_VALUE makes x0 + 1024 wrap to a negative number, and the check below
            // then rejects the map.
            d.x1 = Math.min(d.x0 + 1024, entier(r, "x1", 128));
            d.z1 = Math.min(d.z0 + 1024, entier(r, "z1", 128));
            d.y = entier(r, "y", 65);
            // Both spans must be at least one block, otherwise the whole map is refused.
            if (d.x1 <= d.x0 || d.z1 <= d.z0) return false;
            JsonArray tz = r.getAsJsonArray("zones");
            // Only the first 64 zones are read. A zone element that is not an object, or a corner
            // that is not an int, throws and rejects the whole map instead of skipping that zone.
            if (tz != null) for (int i = 0; i < Math.min(64, tz.size()); i++) {
                JsonObject o = tz.get(i).getAsJsonObject();
                JsonArray rc = o.getAsJsonArray("r");
                double[] a = pos(o, "a");
                // A zone without the four corner values is skipped on its own, unlike the parse
                // failures above.
                if (rc == null || rc.size() < 4) continue;
                int xa = rc.get(0).getAsInt(), za = rc.get(1).getAsInt();
                int xb = rc.get(2).getAsInt(), zb = rc.get(3).getAsInt();
                int c;
                // The colour is read as up to six hex digits, so "5AA83F" gives 0x5AA83F; text
                // that does not parse falls back to that same green.
                try { c = Integer.parseInt(texte(o, "c", "5AA83F", 6), 16); }
                catch (NumberFormatException e) { c = 0x5AA83F; }
                // Corners are reordered with min and max, so a rectangle given as 10,20,0,5 is
                // stored as 0,5,10,20. A two-value anchor keeps its y of 0 here, because only a
                // missing anchor takes d.y.
                d.zones.add(new Zone(texte(o, "id", "z" + i, 32), texte(o, "nom", "?", 40),
                        texte(o, "type", "lieu", 16),
                        Math.min(xa, xb), Math.min(za, zb), Math.max(xa, xb), Math.max(za, zb),
                        a == null ? (xa + xb) / 2.0 : a[0],
                        a == null ? d.y : a[1],
                        a == null ? (za + zb) / 2.0 : a[2],
                        c, texte(o, "i", "zone", 16)));
            }
            JsonArray tp = r.getAsJsonArray("points");
            // At most 96 points are read. A point whose p cannot be read is skipped, but a
            // non-object element throws and rejects the map.
            if (tp != null) for (int i = 0; i < Math.min(96, tp.size()); i++) {
                JsonObject o = tp.get(i).getAsJsonObject();
                double[] p = pos(o, "p");
                if (p == null) continue;
                // A height of 0 is treated as missing and replaced by the map height, both for a
                // two-value p and for an explicit y of 0.
                d.points.add(new Point(texte(o, "id", "p" + i, 32),
                        texte(o, "nom", "?", 40), texte(o, "type", "lieu", 16),
                        p[0], p[1] == 0 ? d.y : p[1], p[2],
                        texte(o, "i", "repere", 16)));
            }
            // Graphe borne : toute reference a un noeud absent est ecartee, l'indexation
            // des liens reste donc dans le tableau des noeuds.
            JsonArray tn = r.getAsJsonArray("noeuds");
            if (tn != null) {
                // At most 512 nodes are kept. A node with fewer than two values throws and rejects
                // the whole map, while a missing third value takes d.y.
                int cn = Math.min(512, tn.size());
                d.noeuds = new double[cn][];
                for (int i = 0; i < cn; i++) {
                    JsonArray n = tn.get(i).getAsJsonArray();
                    // Horizontal values are stored first and height last, matching the x, z, y
                    // layout declared on noeuds.
                    d.noeuds[i] = new double[]{
                            borne(n.get(0).getAsDouble(), 30_000_000),
                            borne(n.get(1).getAsDouble(), 30_000_000),
                            n.size() > 2 ? borne(n.get(2).getAsDouble(), 4096) : d.y};
                }
            }
            JsonArray tl = r.getAsJsonArray("liens");
            if (tl != null) {
                List<int[]> keep = new ArrayList<>();
                // Only the first 2048 entries are examined, whether or not they are later kept, so
                // the limit applies to input entries rather than to kept links.
                for (int i = 0; i < Math.min(2048, tl.size()); i++) {
                    JsonArray l = tl.get(i).getAsJsonArray();
                    int a = l.get(0).getAsInt(), b = l.get(1).getAsInt();
                    // Both ends must index an existing node and differ; when noeuds is absent its
                    // length is 0, so every link is dropped. Duplicate pairs and reversed pairs
                    // are both kept.
                    if (a >= 0 && b >= 0 && a < d.noeuds.length && b < d.noeuds.length && a != b)
                        keep.add(new int[]{a, b});
                }
                d.liens = keep.toArray(new int[0][]);
            }
            // The timestamp and the map are set only after every section has parsed.
            carteRecue = System.currentTimeMillis();
            carte = d;
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Reads up to 200 entries under cle into a new list, leaving the shared lists untouched; a
     * non-object entry throws out to the caller's catch.
     */
    private List<Ami> listeAmis(JsonObject r, String cle) {
        List<Ami> out = new ArrayList<>();
        JsonArray ta = r.getAsJsonArray(cle);
        if (ta == null) return out;
        for (int i = 0; i < Math.min(200, ta.size()); i++) {
            JsonObject o = ta.get(i).getAsJsonObject();
            String uuid = texte(o, "u", "", 36);
            // The id must be 32 to 36 characters of hex digits or dashes, which accepts UUIDs with
            // or without dashes; any other entry is skipped silently.
            if (!uuid.matches("[0-9a-fA-F-]{32,36}")) continue;
            double[] p = pos(o, "p");
            out.add(new Ami(uuid, texte(o, "n", "?", 16),
                    texte(o, "e", "hors", 10), texte(o, "l", "", 40),
                    p == null ? 0 : p[0], p == null ? 0 : p[1],
                    p == null ? 0 : p[2]));
        }
        return out;
    }

    /** Remplace la liste d'amis et les demandes si le seq n'est pas anterieur. */
    boolean lireAmis(String blob) {
        try {
            JsonObject r = JsonParser.parseString(blob).getAsJsonObject();
            int seq = entier(r, "seq", 0);
            // Un seq inferieur au dernier lu est ignore (rejeu), sauf baisse d'au moins
            // 1000 : le hub a redemarre, sinon on serait fige a jamais.
            if (seq < seqAmis && seqAmis - seq < 1000) return false;
            // The counter is stored before the lists are read, so a blob that fails further down
            // still advances seqAmis while the old lists stay. Example: with seqAmis 5000, seq
            // 4500 is refused and seq 3 is accepted. An equal seq is accepted.
            seqAmis = seq;
            List<Ami> a = listeAmis(r, "amis");
            List<Ami> rec = listeAmis(r, "recues");
            List<Ami> env = listeAmis(r, "envoyees");
            // ici > ailleurs > hors, puis par nom.
            a.sort((x, y) -> {
                // Rank 0 for "ici", 1 for "ailleurs", 2 otherwise; for example, an offline "Alice"
                // sorts after an online "Zed", and two online names compare ignoring case.
                int rx = x.ici() ? 0 : x.enLigne() ? 1 : 2;
                int ry = y.ici() ? 0 : y.enLigne() ? 1 : 2;
                return rx != ry ? Integer.compare(rx, ry)
                        : x.nom().compareToIgnoreCase(y.nom());
            });
            // The three lists are swapped in only once every one of them has parsed, so readers
            // never see a mix of old and new friends.
            amis.clear(); amis.addAll(a);
            recues.clear(); recues.addAll(rec);
            envoyees.clear(); envoyees.addAll(env);
            amisRecus = System.currentTimeMillis();
            return true;
        } catch (RuntimeException e) { return false; }
    }

    // ---- boutique ----

    /** Instantane boutique publie par le hub, avec son propre seq. Borne a 48 articles. */
    static final class Boutique {
        /** `solde` null = solde inconnu. `suspendu` ferme la boutique. */
        String monnaie; Integer solde; boolean vip; boolean lie = true; boolean ouverte,
                suspendu;
        String vipFin = ""; String message = ""; String lien = "";
        String code = "";
        /** Monnaie affichee : le champ du fil s'il est fourni et non vide, sinon la
         *  traduction de la langue courante. */
        String monnaie() {
            return (monnaie != null && !monnaie.isBlank()) ? monnaie
                    : Theme.tr("boutique.monnaie");
        }
        final List<Article> articles = new ArrayList<>();
        int seq = -1;
        long recue;
    }
    /**
     * A single instance that is updated in place; vider and lireBoutique overwrite its fields
     * rather than replacing it.
     */
    final Boutique boutique = new Boutique();

    /** Un article de la boutique. `contenu` = ids d'items (caisses). */
    record Article(String id, String nom, int famille, String rarete, int prix,
                   String euros, boolean possede, String icone, String badge, String texte,
                   boolean vipSeul,
                   /** Palier achete (0-4). */
                   int pal,
                   /** Palier maximal vendu (0-4). */
                   int palMax,
                   /** Prix affiche pour l'amelioration de palier. */
                   String palierTexte,
                   boolean mod, List<String> contenu) {}

    /** Lit la boutique publiee si le seq n'est pas anterieur. Le lien n'est garde que
     *  s'il pointe vers le site de la boutique. */
    boolean lireBoutique(String blob) {
        try {
            JsonObject r = JsonParser.parseString(blob).getAsJsonObject();
            int seq = entier(r, "seq", 0);
            // The same replay rule as lireAmis, applied to the shop's own counter.
            if (seq < boutique.seq && boutique.seq - seq < 1000) return false;
            boutique.seq = seq;
            boutique.suspendu = r.has("suspendu") && r.get("suspendu").getAsBoolean();
            // "actif" wins over "ouverte" when present, and suspendu forces the shop closed in
            // every case.
            boutique.ouverte = (r.has("actif") ? r.get("actif").getAsBoolean()
                    : r.has("ouverte") && r.get("ouverte").getAsBoolean()) && !boutique.suspendu;
            // Absent/vide -> monnaie() retombe sur la langue courante.
            boutique.monnaie = texte(r, "monnaie", null, 24);
            // A present, non-null balance is clamped to between -99,999,999 and 999,999,999, while
            // an absent or null balance stays unknown.
            boutique.solde = (r.has("solde") && !r.get("solde").isJsonNull())
                    ? Integer.valueOf(Math.max(-99999999, Math.min(999999999, r.get("solde").getAsInt())))
                    : null;
            boutique.vip = r.has("vip") && r.get("vip").getAsBoolean();
            boutique.vipFin = texte(r, "vipFin", "", 24);
            // Defaut true : l'absence du champ ne doit pas afficher "non lie".
            boutique.lie = !r.has("lie") || r.get("lie").getAsBoolean();
            boutique.message = texte(r, "message", "", 160);
            // Lien ouvert dans le navigateur -> liste blanche stricte.
            String lien = texte(r, "lien", "", 200);
            boutique.lien = (lien.startsWith("https://boutique.example/")
                    || lien.startsWith("https://www.boutique.example/")) ? lien : "";
            // The articles are cleared after the header fields have been written, so a bad article
            // array can still leave the shop empty even though the method returns false.
            boutique.articles.clear();
            // `objets`, sinon l'ancien schema `articles`.
            JsonArray ta = r.has("objets") ? r.getAsJsonArray("objets") : r.getAsJsonArray("articles");
            if (ta != null) for (int i = 0; i < Math.min(48, ta.size()); i++) {
                JsonObject o = ta.get(i).getAsJsonObject();
                // Family is clamped to 0-6 and tiers to 0-4, and a negative price becomes 0; the
                // button text is read from "prixTexte" and the tier text from "prixPalierTexte".
                boutique.articles.add(new Article(texte(o, "id", "?", 32), texte(o, "nom", "?", 40),
                        Math.max(0, Math.min(6, entier(o, "f", 0))),
                        texte(o, "rarete", "", 16), Math.max(0, entier(o, "prix", 0)),
                        texte(o, "euros", "", 16),
                        o.has("possede") && o.get("possede").getAsBoolean(),
                        texte(o, "i", "", 16), texte(o, "badge", "", 16), texte(o, "prixTexte", "", 40),
                        o.has("vipSeul") && o.get("vipSeul").getAsBoolean(),
                        Math.max(0, Math.min(4, entier(o, "pal", 0))),
                        Math.max(0, Math.min(4, entier(o, "palMax", 0))),
                        texte(o, "prixPalierTexte", "", 40),
                        // Absent = true.
                        !o.has("mod") || o.get("mod").getAsBoolean(),
                        contenu(o)));
            }
            boutique.recue = System.currentTimeMillis();
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /** Reglages d'amitie. Un champ absent vaut le defaut (voir/notif = true,
     *  demandes = "tous"). */
    boolean lireRegl(String blob) {
        try {
            JsonObject r = JsonParser.parseString(blob).getAsJsonObject();
            voirJoueurs = !r.has("voir") || r.get("voir").getAsBoolean();
            notifAmis = !r.has("notif") || r.get("notif").getAsBoolean();
            // Any value other than "personne", including a missing one, is stored as "tous", so
            // demandes only ever holds one of those two strings.
            demandes = texte(r, "demandes", "tous", 10).equals("personne") ? "personne" : "tous";
            reglRecus = true;
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /** Contenu d'une caisse : au plus 8 ids d'items du tableau `contenu`, restreints a
     *  [a-z0-9_]. Absent => vide (produit direct). */
    private static List<String> contenu(JsonObject o) {
        List<String> out = new ArrayList<>();
        // A missing field or a non-array value both give an empty list.
        if (!o.has("contenu") || !o.get("contenu").isJsonArray()) return out;
        for (JsonElement e : o.getAsJsonArray("contenu")) {
            if (out.size() >= 8) break;
            // Ids are taken from plain values or from an object's "id" field; JSON null and
            // objects without an id become empty and are dropped.
            String id = e.isJsonPrimitive() ? e.getAsString()
                    : (e.isJsonObject() && e.getAsJsonObject().has("id"))
                        ? e.getAsJsonObject().get("id").getAsString() : "";
            // Removes every character outside a-z, 0-9 and underscore, so "Caisse-A1" becomes
            // "aisse1". Entries that end up empty or longer than 32 characters are skipped, and
            // scanning stops once 8 have been kept.
            id = id.replaceAll("[^a-z0-9_]", "");
            if (!id.isEmpty() && id.length() <= 32) out.add(id);
        }
        return out;
    }

    // ---- cosmetiques : le stock possede, publie par le hub ----
    /** Un cosmetique possede : `famille` (0-6), `palier` (0-4), editions (0-7 chacune). */
    record Objet(String id, int famille, int palier, int[] editions, String nom) {}
    final List<Objet> objets = new ArrayList<>();
    /** Porte d'un grade : id + palette (0-7, -1 = defaut). */
    record Porte(String id, int palette) {}
    /** Portes des grades 1..6. */
    final Map<Integer, Porte> portes = new HashMap<>();
    /** Dernier seq vu cote cosmetiques, compteur propre. -1 = jamais recu. */
    int seqCosm = -1;
    long cosmRecus;

    /** Lit le stock si le seq n'est pas anterieur (meme regle que lireAmis). */
    boolean lireCosm(String blob) {
        try {
            JsonObject r = JsonParser.parseString(blob).getAsJsonObject();
            int seq = entier(r, "seq", 0);
            // The counter, objets and portes are replaced only once the whole blob has parsed, so
            // a later failure leaves the previous seq and lists in place.
            if (seq < seqCosm && seqCosm - seq < 1000) return false;
            List<Objet> obj = new ArrayList<>();
            JsonArray to = r.getAsJsonArray("objets");
            if (to != null) for (int i = 0; i < Math.min(64, to.size()); i++) {
                JsonObject o = to.get(i).getAsJsonObject();
                JsonArray eds = o.getAsJsonArray("ed");
                // Up to 8 editions are read, each clamped to 0-7; a missing "ed" gives an empty
                // array, and a non-numeric edition throws and fails the whole blob.
                int[] ed = new int[eds == null ? 0 : Math.min(8, eds.size())];
                for (int j = 0; j < ed.length; j++) ed[j] = Math.max(0, Math.min(7, eds.get(j).getAsInt()));
                // The tier defaults to 1 rather than 0 when absent, then is clamped to 0-4; the
                // family defaults to 0 and is clamped to 0-6.
                obj.add(new Objet(texte(o, "id", "?", 24),
                        Math.max(0, Math.min(6, entier(o, "f", 0))),
                        Math.max(0, Math.min(4, entier(o, "pal", 1))),
                        ed, texte(o, "nom", "", 32)));
            }
            // Portes (grade -> id + palette). Tolerant : cle non-grade = sautee.
            Map<Integer, Porte> pts = new HashMap<>();
            JsonObject po = r.getAsJsonObject("portes");
            if (po != null) for (Map.Entry<String, JsonElement> e : po.entrySet()) {
                try {
                    // A key that is not a number throws NumberFormatException and is caught per
                    // entry, so one bad door does not drop the others.
                    int g = Integer.parseInt(e.getKey());
                    JsonObject o = e.getValue().getAsJsonObject();
                    // Only grades 1 to 6 are stored, and the palette is clamped to -1..7; for
                    // example, key "3" with pal 9 stores palette 7, and key "0" is ignored.
                    if (g >= 1 && g <= 6) pts.put(g, new Porte(texte(o, "id", "", 24),
                            Math.max(-1, Math.min(7, entier(o, "pal", -1)))));
                } catch (RuntimeException ignore) { /* grade/porte malforme : saute */ }
            }
            seqCosm = seq;
            objets.clear(); objets.addAll(obj);
            portes.clear(); portes.putAll(pts);
            cosmRecus = System.currentTimeMillis();
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /** Objets d'une famille. */
    java.util.List<Objet> objetsDe(int famille) {
        // Returns a new list in stock order each call, empty when no owned object has that family.
        java.util.List<Objet> out = new java.util.ArrayList<>();
        for (Objet o : objets) if (o.famille() == famille) out.add(o);
        return out;
    }

    /** Objet possede de cet id, ou null. */
    Objet objet(String id) {
        // A linear scan that returns the first match; duplicate ids in the stock are not merged,
        // so later ones are never returned.
        for (Objet o : objets) if (o.id().equals(id)) return o;
        return null;
    }

    /** Entree du carnet pour cet uuid, ou null si ce n'est pas un ami connu. */
    Ami ami(String uuid) {
        // Only the accepted friends list is searched, not the received or sent requests.
        for (Ami a : amis) if (a.uuid().equals(uuid)) return a;
        return null;
    }

}
