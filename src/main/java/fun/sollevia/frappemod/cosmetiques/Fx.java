/*
 * Collects effect quads in a fixed-size float buffer and draws them all in one additive
 * custom-geometry submission. Each shape method builds four corners in shared scratch vectors and
 * hands them to ajouter, which packs the quad and computes a depth sort key. A frame typically
 * calls vider, sets orientation before billboarded squares, adds shapes, then calls soumettre.
 * soumettre sorts the keys and snapshots the data, and the deferred callback emits vertices from
 * farthest to nearest.
 */
package fun.sollevia.frappemod.cosmetiques;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Buffer de quads d'effets : carrés billboardés selon {@link #orientation}, plans horizontaux ou
 * verticaux, rubans et cercles. Les quads sont triés du plus lointain au plus proche et tout est
 * soumis en un seul {@code submitCustomGeometry} additif.
 */
final class Fx {

    /**
     * The atlas is a 4×4 grid, so a tile {column, row} maps to u from column/4 to (column+1)/4 and
     * v from row/4 to (row+1)/4.
     */
    static final Identifier ATLAS =
            Identifier.fromNamespaceAndPath("frappe_orbitale", "textures/sollevia/cosmetiques/fx.png");

    /** Nombre maximal de quads dans le buffer. */
    static final int MAX = 1500;

    // Tuiles de l'atlas, découpé en 4×4.
    static final int[] POINT = {0, 0};
    static final int[] ETINCELLE = {1, 0};
    static final int[] ANNEAU = {2, 0};
    static final int[] ONDE = {3, 0};

    /**
     * Row 3 is the bottom row of the atlas, so FLAMME samples u 0–0.25 and v 0.75–1.
     */
    static final int[] FLAMME = {0, 3};
    static final int[] NUEE = {1, 3};
    /**
     * Four tiles of row 1, meant to be picked by index.
     */
    static final int[][] GLYPHE = {{0, 1}, {1, 1}, {2, 1}, {3, 1}};

    /** Bandes V (v0, v1) de l'atlas utilisées par les rubans. */
    static final float[] BANDE_DOUCE = {0.625f, 0.75f};
    /**
     * Bands are strips of one eighth of the atlas height; runes span v 0.5–0.625 and the soft band
     * the next strip down.
     */
    static final float[] BANDE_RUNES = {0.5f, 0.625f};

    /**
     * Static render statistics shared by every instance: nanoseconds spent inside the vertex
     * callback, and the number of quads it emitted. Nothing here resets them.
     */
    static long nsFx;
    static long carresFx;

    /**
     * Per-quad layout: offsets 0–11 hold corners A, B, C, E; 12–15 hold u0, v0, u1, v1; 16 holds
     * the colour bits; 17 holds the type (0 tile, 1 band).
     */
    private static final int L = 18; // 4 coins x,y,z ; u0,v0,u1,v1 ; couleur ; type

    /**
     * Sized for MAX quads; only the first n·L floats are meaningful.
     */
    private float[] donnees = new float[MAX * L];
    /**
     * One key per stored quad, at the same index as the quad in donnees.
     */
    private final long[] cles = new long[MAX];
    private int n;
    /**
     * Only carre, droite and haut read this rotation; the other shapes are built directly in world
     * axes.
     */
    Quaternionf orientation = new Quaternionf(); // droite = +X local, haut = +Y local

    /**
     * Scratch corners overwritten by every shape call before ajouter copies their values into the
     * buffer.
     */
    private final Vector3f coinA = new Vector3f();
    private final Vector3f coinB = new Vector3f();
    private final Vector3f coinC = new Vector3f();
    private final Vector3f coinE = new Vector3f();

    /** Réutilisée pour calculer la perpendiculaire de chaque section de ruban. */
    private final Vector3f tangente = new Vector3f();

    /**
     * The point itself is used as the view direction, which assumes coordinates are relative to a
     * viewer at the origin.
     */
    private final Vector3f vue = new Vector3f();
    private final Vector3f cote = new Vector3f();
    /**
     * Half-width offset of the previous ribbon point, which forms the first edge of the next
     * section.
     */
    private final Vector3f cotePrec = new Vector3f();

    /**
     * Only the count is reset; old data stays in the arrays and is overwritten by later additions.
     */
    void vider() {
        n = 0;
    }

    int nombre() {
        return n;
    }

    /** Axe « droite » de l'orientation, en repère monde. {@code dest} réutilisable (zéro-alloc). */
    Vector3f droite(Vector3f dest) {
        return orientation.transform(dest.set(1, 0, 0));
    }

    /** Axe « haut » de l'orientation, en repère monde. {@code dest} réutilisable. */
    Vector3f haut(Vector3f dest) {
        return orientation.transform(dest.set(0, 1, 0));
    }

    private void ajouter(
            Vector3f a, Vector3f b, Vector3f c, Vector3f e, float u0, float v0, float u1, float v1, int rgba, int type) {
        // When the buffer is full, or the colour's RGB bits are all zero whatever the alpha, the
        // quad is dropped silently.
        if (n >= MAX || (rgba & 0x00FFFFFF) == 0) return;
        int k = n * L;
        donnees[k] = a.x;
        donnees[k + 1] = a.y;
        donnees[k + 2] = a.z;
        donnees[k + 3] = b.x;
        donnees[k + 4] = b.y;
        donnees[k + 5] = b.z;
        donnees[k + 6] = c.x;
        donnees[k + 7] = c.y;
        donnees[k + 8] = c.z;
        donnees[k + 9] = e.x;
        donnees[k + 10] = e.y;
        donnees[k + 11] = e.z;
        donnees[k + 12] = u0;
        donnees[k + 13] = v0;
        donnees[k + 14] = u1;
        donnees[k + 15] = v1;
        // The ARGB int is stored bit for bit in a float slot and read back in soumettre with
        // floatToRawIntBits.
        donnees[k + 16] = Float.intBitsToFloat(rgba);
        donnees[k + 17] = type;
        // Clé de tri : distance² du centre (×2) dans les bits hauts, indice du quad dans les 16 bas.
        float dx = a.x + c.x, dy = a.y + c.y, dz = a.z + c.z;
        // Because A and C are opposite corners, their sum is twice the centre. Non-negative floats
        // order like their raw bits, so shifting by 16 keeps distance order in the key. MAX is
        // below 65536, so the index fits in the low 16 bits.
        cles[n] = (long) Float.floatToRawIntBits(dx * dx + dy * dy + dz * dz) << 16 | n;
        n++;
    }

    /** Carré billboardé centré en (x,y,z), face à la vue, tourné autour d'elle de {@code angle}. */
    void carre(float x, float y, float z, float taille, int[] tuile, int couleur, float angle) {
        float h = taille / 2f;
        // With angle 0, cs = h and sn = 0, so the corners are A(-h,-h), B(h,-h), C(h,h) and
        // E(-h,h) in the local plane, going around the square in order.
        float cs = (float) Math.cos(angle) * h, sn = (float) Math.sin(angle) * h;
        orientation.transform(coinA.set(-cs + sn, -sn - cs, 0)).add(x, y, z);
        orientation.transform(coinB.set(cs + sn, sn - cs, 0)).add(x, y, z);
        orientation.transform(coinC.set(cs - sn, sn + cs, 0)).add(x, y, z);
        orientation.transform(coinE.set(-cs - sn, -sn + cs, 0)).add(x, y, z);
        // Example: tuile {1,0} gives u 0.25–0.5 and v 0–0.25.
        ajouter(
                coinA,
                coinB,
                coinC,
                coinE,
                tuile[0] / 4f,
                tuile[1] / 4f,
                (tuile[0] + 1) / 4f,
                (tuile[1] + 1) / 4f,
                couleur,
                0);
    }

    /**
     * Carré horizontal posé à (x,y,z), tourné de {@code angle} autour du « haut ». Ignore
     * l'orientation (toujours monde-horizontal).
     */
    void plat(float x, float y, float z, float taille, int[] tuile, int couleur, float angle) {
        float h = taille / 2f;
        float cs = (float) Math.cos(angle) * h, sn = (float) Math.sin(angle) * h;
        // This is the same rotated square as carre, but laid in the XZ plane with a constant y.
        coinA.set(x - cs + sn, y, z - sn - cs);
        coinB.set(x + cs + sn, y, z + sn - cs);
        coinC.set(x + cs - sn, y, z + sn + cs);
        coinE.set(x - cs - sn, y, z - sn + cs);
        ajouter(
                coinA,
                coinB,
                coinC,
                coinE,
                tuile[0] / 4f,
                tuile[1] / 4f,
                (tuile[0] + 1) / 4f,
                (tuile[1] + 1) / 4f,
                couleur,
                0);
    }

    /** Plan vertical de {@code largeur}×{@code largeur}, orienté par {@code angle} autour du haut. */
    void debout(float x, float y, float z, float largeur, int[] tuile, int couleur, float angle) {
        // Height equals width, which gives a square panel.
        debout(x, y, z, largeur, largeur, tuile, couleur, angle);
    }

    /** Plan vertical de largeur et hauteur explicites, orienté par {@code angle} autour du haut. */
    void debout(float x, float y, float z, float largeur, float hauteur, int[] tuile, int couleur, float angle) {
        float hv = hauteur / 2f, hh = largeur / 2f;
        float cs = (float) Math.cos(angle) * hh, sn = (float) Math.sin(angle) * hh;
        // The width runs along (cos angle, 0, sin angle); at angle 0 the panel spans the X axis
        // and faces Z.
        coinA.set(x - cs, y - hv, z - sn);
        coinB.set(x + cs, y - hv, z + sn);
        coinC.set(x + cs, y + hv, z + sn);
        coinE.set(x - cs, y + hv, z - sn);
        ajouter(
                coinA,
                coinB,
                coinC,
                coinE,
                tuile[0] / 4f,
                tuile[1] / 4f,
                (tuile[0] + 1) / 4f,
                (tuile[1] + 1) / 4f,
                couleur,
                0);
    }

    /**
     * Ruban le long d'une polyligne {@code points} (XYZ aplatis, {@code n} points),
     * {@code largeurs[i]} = épaisseur en i, {@code couleurs[i]} = teinte en i. {@code decalageU}
     * décale les UV le long du ruban, sur la bande douce. Tout zéro-alloc (vecteurs de travail du
     * buffer).
     */
    void ruban(float[] points, int n, float[] largeurs, int[] couleurs, float decalageU) {
        ruban(points, n, largeurs, couleurs, decalageU, BANDE_DOUCE, 0.08f);
    }

    /** Ruban cadré sur une bande de l'atlas (volutes douces {@link #BANDE_DOUCE} ou runes {@link #BANDE_RUNES}) ;
     *  {@code pas} = avance de u par point (0 = immobile). */
    void ruban(float[] points, int n, float[] largeurs, int[] couleurs, float decalageU, float[] bande, float pas) {
        for (int i = 0; i < n; i++) {
            // The tangent is a central difference between neighbours, one-sided at the two ends.
            // Example: with n = 5 and i = 4, a = 4 and b = 3.
            int a = Math.min(n - 1, i + 1);
            int b = Math.max(0, i - 1);
            tangente.set(points[a * 3] - points[b * 3], points[a * 3 + 1] - points[b * 3 + 1], points[a * 3 + 2] - points[b * 3 + 2]);
            vue.set(points[i * 3], points[i * 3 + 1], points[i * 3 + 2]);
            // cote is perpendicular to both the tangent and the view direction, so the strip stays
            // edge-on to neither.
            tangente.cross(vue, cote); // perpendiculaire à la tangente ET à la vue
            if (cote.lengthSquared() < 1e-10f) cote.set(cotePrec); // tangente colinéaire à la vue : garder
            else cote.normalize(largeurs[i] / 2f);
            // Each point after the first closes one quad with its predecessor, so n points give
            // n-1 quads.
            if (i > 0) {
                // Example: decalageU 0.3, pas 0.08, i = 2 gives u from 0.38 to 0.46.
                float usD = decalageU + (i - 1) * pas, usF = decalageU + i * pas;
                coinA.set(points[b * 3], points[b * 3 + 1], points[b * 3 + 2]).add(cotePrec);
                coinB.set(points[i * 3], points[i * 3 + 1], points[i * 3 + 2]).add(cote);
                coinC.set(points[i * 3], points[i * 3 + 1], points[i * 3 + 2]).sub(cote);
                coinE.set(points[b * 3], points[b * 3 + 1], points[b * 3 + 2]).sub(cotePrec);
                // The whole section uses the midpoint blend of the colours at its two ends.
                bandeau(coinA, coinB, coinC, coinE, usD, usF, bande, Palette.melange(couleurs[b], couleurs[i], 0.5f));
            }
            // The next section reuses this offset, so adjacent quads share an edge with no gap.
            cotePrec.set(cote);
        }
    }

    /** Un quad-bande sur sa bande ; u est ramené dans [0,1) au départ et borné à 1 à la fin. */
    private void bandeau(Vector3f a, Vector3f b, Vector3f c, Vector3f e, float usD, float usF, float[] bande, int couleur) {
        // Only the start is wrapped. Example: usD 2.3, usF 2.38 gives u 0.3–0.38; usD 0.95, usF
        // 1.05 gives u 0.95–1.0 after the clamp.
        float uD = usD - (float) Math.floor(usD);
        ajouter(a, b, c, e, uD, bande[0], Math.min(1f, uD + (usF - usD)), bande[1], couleur, 1);
    }

    /**
     * Anneau horizontal de rayon {@code r} en {@code segments} quads-bandes ; la hauteur de chaque
     * point est décalée de r·(cos·penteX + sin·penteZ), ce qui incline l'anneau. {@code spirale}
     * = étendue de u sur le tour complet.
     */
    void cercle(float cx, float cy, float cz, float r, float largeur, int segments, float[] bande, int couleur, float decalageU, float spirale, float penteX, float penteZ) {
        // Example: spirale 1 over 32 segments advances u by 0.03125 per segment.
        float pas = spirale / segments;
        for (int i = 0; i < segments; i++) {
            float ti = (float) (Math.PI * 2 * i / segments), tj = (float) (Math.PI * 2 * (i + 1) / segments);
            float ci = (float) Math.cos(ti), si = (float) Math.sin(ti), cj = (float) Math.cos(tj), sj = (float) Math.sin(tj);
            float rInt = r - largeur / 2f, rExt = r + largeur / 2f;
            // The height offset is scaled by the same radius as x and z, so every corner lies on
            // the plane y − cy = penteX·(x − cx) + penteZ·(z − cz).
            coinA.set(cx + rExt * ci, cy + rExt * (ci * penteX + si * penteZ), cz + rExt * si);
            coinB.set(cx + rExt * cj, cy + rExt * (cj * penteX + sj * penteZ), cz + rExt * sj);
            coinC.set(cx + rInt * cj, cy + rInt * (cj * penteX + sj * penteZ), cz + rInt * sj);
            coinE.set(cx + rInt * ci, cy + rInt * (ci * penteX + si * penteZ), cz + rInt * si);
            bandeau(coinA, coinB, coinC, coinE, decalageU + i * pas, decalageU + (i + 1) * pas, bande, couleur);
        }
    }

    void traitSol(float x0, float y0, float z0, float x1, float y1, float z1, float largeur, int couleur, float decalageU) {
        // The length is measured in XZ only; y0 and y1 may differ, which lets the strip slope.
        float dx = x1 - x0, dz = z1 - z0, longueur = (float) Math.sqrt(dx * dx + dz * dz);
        // Nearly vertical or zero-length segments are skipped, which also prevents a division by
        // zero below.
        if (longueur < 1e-4f) return;
        // This is the horizontal direction rotated 90°. Example: dx = 2, dz = 0, largeur 1 gives
        // nx = 0, nz = 0.5.
        float nx = -dz / longueur * (largeur / 2f), nz = dx / longueur * (largeur / 2f);
        // Bande douce horizontale le long du trajet.
        coinA.set(x0 + nx, y0, z0 + nz);
        coinB.set(x1 + nx, y1, z1 + nz);
        coinC.set(x1 - nx, y1, z1 - nz);
        coinE.set(x0 - nx, y0, z0 - nz);
        // u advances 0.5 per block of horizontal length; a length of 2 spans u from decalageU to
        // decalageU + 1 before wrapping.
        bandeau(coinA, coinB, coinC, coinE, decalageU, decalageU + longueur * 0.5f, BANDE_DOUCE, couleur);
    }

    /**
     * Grow-only scratch arrays for the uniform widths and colours passed to ruban.
     */
    private float[] tmpL = new float[32];
    private int[] tmpC = new int[32];

    /**
     * Liseré d'épaisseur et de couleur uniformes le long de {@code points} (XYZ aplatis,
     * {@code n} points), refermé sur le premier point si {@code ferme}.
     */
    void contour(float[] points, int n, boolean ferme, float largeur, int couleur) {
        int total = ferme ? n + 1 : n;
        if (tmpL.length < total) {
            tmpL = new float[total];
            tmpC = new int[total];
        }
        float[] pts = points;
        if (ferme) { // refermer : ruban() ne boucle pas
            // A closed outline copies the points on each call, appending the first point so that
            // the final section returns to it.
            pts = java.util.Arrays.copyOf(points, total * 3);
            pts[n * 3] = points[0];
            pts[n * 3 + 1] = points[1];
            pts[n * 3 + 2] = points[2];
        }
        java.util.Arrays.fill(tmpL, 0, total, largeur);
        java.util.Arrays.fill(tmpC, 0, total, couleur);
        // With pas 0, usD and usF are both 0, so every section samples the single column u = 0 of
        // the soft band.
        ruban(pts, total, tmpL, tmpC, 0, BANDE_DOUCE, 0);
    }

    /** Une géométrie custom et un pass additif pour tout le buffer d'effets. */
    void soumettre(SubmitNodeCollector collecteur, PoseStack pile) {
        if (n == 0) return;
        int fn = n;
        // Keys sort ascending, from near to far. Only the keys move; the quad data is found
        // through the index held in each key.
        java.util.Arrays.sort(cles, 0, fn);
        float[] fd = java.util.Arrays.copyOf(donnees, fn * L); // snapshot : le rendu est différé
        long[] fc = java.util.Arrays.copyOf(cles, fn);
        // The lambda captures only fn, fd and fc, so vider or new additions after this call do not
        // change what gets drawn.
        collecteur.submitCustomGeometry(pile, Pieces.additif(ATLAS), (ent, vc) -> {
            long t0 = System.nanoTime();
            Vector3f tmp = new Vector3f();
            // Plus lointain en premier.
            for (int i = fn - 1; i >= 0; i--) {
                // The low 16 bits recover the quad index, and multiplying by L gives its offset in
                // the snapshot.
                int b = (int) (fc[i] & 0xFFFF) * L;
                int rgba = Float.floatToRawIntBits(fd[b + 16]);
                // The packed colour is converted once per quad, then reused as the vertex colour
                // for all four corners.
                int al = Pieces.alphaLueur(rgba);
                // The type was stored as 0 or 1 in a float, so a 0.5 threshold tests it.
                boolean estBande = fd[b + 17] > 0.5f;
                for (int c = 0; c < 4; c++) {
                    ent.pose().transformPosition(fd[b + c * 3], fd[b + c * 3 + 1], fd[b + c * 3 + 2], tmp);
                    // coins 0,3 : u0 ; coins 1,2 : u1. Type 0 (tuile) : v1 sur les coins 0,1 ;
                    // type 1 (bande) : v0 sur les coins 0,1.
                    float u = c == 1 || c == 2 ? fd[b + 14] : fd[b + 12];
                    // For carre at angle 0, corners 0 and 1 form the lower edge, so giving them v1
                    // (the tile's lower row in the image) keeps the tile upright.
                    float v = estBande
                            ? (c == 0 || c == 1 ? fd[b + 13] : fd[b + 15])
                            : (c >= 2 ? fd[b + 13] : fd[b + 15]);
                    // 0xF000F0 is full-bright packed light, so effects ignore world lighting; the
                    // normal is fixed at +Y.
                    vc.addVertex(tmp.x, tmp.y, tmp.z, al, u, v, OverlayTexture.NO_OVERLAY, 0xF000F0, 0, 1, 0);
                }
            }
            // Accumulated every time the callback runs, counting only vertex emission, not the
            // sort or the copies.
            nsFx += System.nanoTime() - t0; // statistiques de rendu
            carresFx += fn;
        });
    }
}
