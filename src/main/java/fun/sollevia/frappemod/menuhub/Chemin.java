/*
 * Finds a walking route over the ground between two points and turns it into a smoothed 3D
 * polyline. A static grid holds one foot height per column. It covers the map's bounds plus a
 * margin, or a square around the player when there is no map. preparer rebuilds the grid when the
 * world, map or bounds change, lire fills cells from block collision shapes, and avancer can fill
 * them in budgeted sweeps. calculer runs A* over the grid, with step costs from poids. lisser then
 * shortcuts the cell path using coutLigne, rounds the corners, resamples and averages the heights
 * into a Trace. All of this state lives in static fields shared by every call.
 */
package fun.sollevia.frappemod.menuhub;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Plus court chemin piéton sur le sol du monde, par l'algorithme d'A* à 8 directions : jamais de saut
 * de paroi, jamais de plafond, jamais de coin coupé, et un coût élevé près des obstacles. Complété par
 * un lissage en ligne de vue (on enjambe les détours quand un passage droit reste réellement libre).
 *
 * <p>Le terrain n'est lu qu'à la demande (une case à la fois, cachée), ou par tranches via
 * {@link #avancer}. Le tracé est ensuite ramené sur une polyligne douce calée au sol.</p>
 */
final class Chemin {

    /**
     * Never instantiated: every member is static.
     */
    private Chemin() {
    }

    /** Marge en cases autour de la zone de la carte. */
    private static final int MARGE = 10;

    /** Plafond de cases explorées avant d'abandonner le calcul. */
    private static final int MAX_ETENDUES = 160_000;

    /**
     * World coordinates of grid cell (0,0). Cell index k maps to x = origineX + k % largeur and z
     * = origineZ + k / largeur.
     */
    private static int origineX;
    private static int origineZ;
    /**
     * Grid size in cells along X and Z. sol, rue and obstacle each hold largeur * profondeur
     * entries.
     */
    private static int largeur;
    private static int profondeur;
    /**
     * Reference block Y (the map's y or the player's floored Y); lire scans block layers around
     * it, and unread cells are given this height.
     */
    private static int yRef;

    /** Hauteur des pieds par case ; NaN = bloqué, -1e9 = pas encore lu. */
    private static float[] sol;

    /**
     * Sentinel compared with ==, far below any real block height, so it cannot be mistaken for a
     * read result.
     */
    static final float INCONNU = -1e9f;
    /**
     * NaN never equals anything, itself included, so blocked cells are detected with the h == h
     * test in praticable, never by comparing with this constant.
     */
    static final float BLOQUE = Float.NaN;

    /**
     * Map the grid was built for; preparer compares it by reference to decide whether the cache
     * still applies.
     */
    private static Donnees.Carte carteLue;

    /** Polyligne au sol : coordonnées de chaque point, distance cumulée et coudes marqués. */
    static final class Trace {
        /**
         * Parallel arrays of equal length, one entry per point.
         */
        final float[] x;
        final float[] y;
        final float[] z;
        /** Distance horizontale cumulée depuis le premier point. */
        final float[] s;
        /**
         * Equals the s value of the last point, or 0 for an empty trace.
         */
        final float longueur;
        /** Coudes : distance le long du tracé et angle du virage en degrés. */
        final List<float[]> coins;

        /**
         * Only the horizontal distance is accumulated and Y is ignored; for points (0,0) then
         * (3,4) in x,z, s = [0, 5] and longueur = 5.
         */
        Trace(float[] x, float[] y, float[] z, List<float[]> coins) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.coins = coins;
            s = new float[x.length];
            for (int i = 1; i < x.length; i++) {
                s[i] = s[i - 1] + (float) Math.hypot(x[i] - x[i - 1], z[i] - z[i - 1]);
            }
            longueur = x.length == 0 ? 0 : s[x.length - 1];
        }

        int n() {
            return x.length;
        }

        /** Point à la distance donnée le long du tracé : x, y, z et cap du segment (radians). */
        float[] a(float distance) {
            // A single point has no segment, so its heading is reported as 0.
            int n = x.length;
            if (n == 1) {
                return new float[]{x[0], y[0], z[0], 0};
            }
            // The distance is clamped, so values below 0 or past longueur return the first or last
            // point.
            float d = Math.max(0f, Math.min(longueur, distance));
            int bas = 0;
            int haut = n - 1;
            // Recherche dichotomique du segment qui contient d.
            while (haut - bas > 1) {
                // Keeps s[bas] <= d and narrows until bas and haut are adjacent; with s = [0, 1,
                // 3] and d = 2 it ends with bas = 1, haut = 2, and then t = 0.5.
                int milieu = (bas + haut) >>> 1;
                if (s[milieu] <= d) {
                    bas = milieu;
                } else {
                    haut = milieu;
                }
            }
            float seg = s[haut] - s[bas];
            // A zero-length segment (repeated point) gives t = 0 instead of dividing by almost
            // nothing.
            float t = seg < 1e-4f ? 0 : (d - s[bas]) / seg;
            // Heading in the XZ plane, measured from +X toward +Z.
            float cap = (float) Math.atan2(z[haut] - z[bas], x[haut] - x[bas]);
            return new float[]{x[bas] + (x[haut] - x[bas]) * t, y[bas] + (y[haut] - y[bas]) * t,
                    z[bas] + (z[haut] - z[bas]) * t, cap};
        }

        /**
         * Projette (px, pz) sur les segments situés entre les distances {@code min} et {@code max} :
         * renvoie la distance le long du tracé du point le plus proche et l'écart horizontal.
         */
        float[] projeter(double px, double pz, float min, float max) {
            // Returns the squared gap internally and takes its square root only at the end; if no
            // segment overlaps [min, max], meilleur stays Float.MAX_VALUE.
            int n = x.length;
            float meilleur = Float.MAX_VALUE;
            float abscisse = 0;
            for (int i = 0; i + 1 < n; i++) {
                // Skips segments whose distance range does not overlap [min, max].
                if (s[i + 1] < min || s[i] > max) {
                    continue;
                }
                float ax = x[i];
                float az = z[i];
                float dx = x[i + 1] - ax;
                float dz = z[i + 1] - az;
                float long2 = dx * dx + dz * dz;
                // Projection parameter clamped to [0, 1] so the nearest point stays on the
                // segment; a segment shorter than 1e-3 uses its start point.
                float t = Math.max(0f,
                        Math.min(1f, long2 < 1e-6f ? 0f : (float) (((px - ax) * dx + (pz - az) * dz) / long2)));
                float ex = (float) (ax + dx * t - px);
                float ez = (float) (az + dz * t - pz);
                float ecart2 = ex * ex + ez * ez;
                if (ecart2 < meilleur) {
                    meilleur = ecart2;
                    // Converts the segment parameter into a distance along the whole trace.
                    abscisse = s[i] + (s[i + 1] - s[i]) * t;
                }
            }
            // A single point has no segment, so distance 0 and the direct horizontal gap are
            // returned.
            if (n == 1) {
                return new float[]{0, (float) Math.hypot(x[0] - px, z[0] - pz)};
            }
            return new float[]{abscisse, (float) Math.sqrt(meilleur)};
        }
    }

    private static boolean preparer(Minecraft mc) {
        // Without a level or player nothing can be read, and every caller gives up.
        if (mc.level == null || mc.player == null) {
            return false;
        }
        Donnees.Carte carte = MenuHub.D.carte;
        int x0, z0, x1, z1, y;
        // With a map the grid spans its bounds widened by MARGE on each side.
        if (carte != null) {
            x0 = carte.x0 - MARGE;
            z0 = carte.z0 - MARGE;
            x1 = carte.x1 + MARGE;
            z1 = carte.z1 + MARGE;
            y = carte.y;
        } else {
            int px = (int) Math.floor(mc.player.getX());
            int pz = (int) Math.floor(mc.player.getZ());
            // Without a map the grid is a square centred on the player: px - 128 to px + 128, so
            // 257 cells per side.
            int marge = 128;
            x0 = px - marge;
            z0 = pz - marge;
            x1 = px + marge;
            z1 = pz + marge;
            y = (int) Math.floor(mc.player.getY());
        }
        // Reuses the cached grid only if the world object, the map reference and the bounds all
        // match; yRef is not part of this check.
        if (sol != null && monde == mc.level && carteLue == carte
                && origineX == x0 && origineZ == z0
                && largeur == x1 - x0 + 1 && profondeur == z1 - z0 + 1) {
            return true;
        }
        // A rebuild discards every cached height, street mark and obstacle mark.
        origineX = x0;
        origineZ = z0;
        largeur = x1 - x0 + 1;
        profondeur = z1 - z0 + 1;
        yRef = y;
        monde = mc.level;
        carteLue = carte;
        sol = new float[largeur * profondeur];
        java.util.Arrays.fill(sol, INCONNU);
        rue = new byte[sol.length];
        obstacle = new byte[sol.length];
        // Restarting the sweep lets avancer read the new grid from its first cell.
        curseur = 0;
        // Each map link between two nodes is marked as a street strip of half-width 2.6 blocks.
        if (carte != null) {
            for (int[] portion : carte.liens) {
                double[] de = carte.noeuds[portion[0]];
                double[] a = carte.noeuds[portion[1]];
                marquerRue(de[0], de[1], a[0], a[1], 2.6);
            }
        }
        return true;
    }

    /** Marque comme rue les cases à moins de {@code moitie} d'un tronçon de la carte. */
    private static void marquerRue(double ax, double az, double bx, double bz, double moitie) {
        // Bounding box of the segment widened by the half-width; only these cells are tested.
        int x0 = (int) Math.floor(Math.min(ax, bx) - moitie);
        int x1 = (int) Math.ceil(Math.max(ax, bx) + moitie);
        int z0 = (int) Math.floor(Math.min(az, bz) - moitie);
        int z1 = (int) Math.ceil(Math.max(az, bz) + moitie);
        double dx = bx - ax;
        double dz = bz - az;
        double longueur2 = dx * dx + dz * dz;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int k = idx(x, z);
                if (k < 0) {
                    continue;
                }
                // Projects the cell centre (x + .5, z + .5) onto the segment, with t clamped to
                // [0, 1].
                double t = longueur2 < 1e-6 ? 0
                        : Math.max(0, Math.min(1, ((x + .5 - ax) * dx + (z + .5 - az) * dz) / longueur2));
                double cx = x + .5 - (ax + dx * t);
                double cz = z + .5 - (az + dz * t);
                // For segment (0,0)-(10,0) and half-width 2.6: cell (4,2) has centre offset 2.5,
                // and 6.25 <= 6.76 marks it; cell (4,3) has offset 3.5, and 12.25 does not.
                if (cx * cx + cz * cz <= moitie * moitie) {
                    rue[k] = 1;
                }
            }
        }
    }

    /** Vide le cache du terrain. */
    static void oublier() {
        // Clearing sol forces preparer to rebuild on the next call; the A* work arrays are kept
        // and reused if the size matches.
        sol = null;
        monde = null;
        carteLue = null;
    }

    private static Object monde;

    private static int idx(int x, int z) {
        // Returns -1 outside the grid; with origineX = 100 and largeur = 50, x = 149 is inside and
        // x = 150 is not.
        int dx = x - origineX;
        int dz = z - origineZ;
        if (dx < 0 || dz < 0 || dx >= largeur || dz >= profondeur) {
            return -1;
        }
        return dx + dz * largeur;
    }

    /**
     * Pieds d'une case : NaN si bloquée (mur, plafond, liquide), INCONNU si le tronçon n'est pas
     * chargé, sinon le dessus du bloc de sol.
     */
    private static float lire(Level level, int k) {
        int x = origineX + k % largeur;
        int z = origineZ + k / largeur;
        // Cells in unloaded chunks return INCONNU without being stored, so a later read tries
        // again.
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return INCONNU;
        }
        float pieds = BLOQUE;
        // Walks down from yRef + 2 to yRef - 7 (y = yRef - 1 + dy), and the first layer with a
        // non-empty collision shape decides the result; if all ten are empty the cell stays
        // blocked.
        for (int dy = 3; dy >= -6; dy--) {
            int y = yRef - 1 + dy;
            mutable.set(x, y, z);
            VoxelShape forme = level.getBlockState(mutable).getCollisionShape(level, mutable);
            if (forme.isEmpty()) {
                continue;
            }
            double haut = forme.max(Direction.Axis.Y);
            // A shape taller than a block ends the scan as blocked; a very thin shape is skipped,
            // and the scan goes on to the layer below.
            if (haut > 1.01 || haut < 0.05) {
                if (haut > 1.01) {
                    break;
                }
                continue;
            }
            // The two layers above the standing block must have no collision, which gives the
            // headroom.
            boolean libre = true;
            for (int h = 1; h <= 2 && libre; h++) {
                mutable.set(x, y + h, z);
                if (!level.getBlockState(mutable).getCollisionShape(level, mutable).isEmpty()) {
                    libre = false;
                }
            }
            if (!libre) {
                break;
            }
            // Fluid right above the standing block blocks the cell.
            mutable.set(x, y + 1, z);
            if (!level.getFluidState(mutable).isEmpty()) {
                break;
            }
            mutable.set(x, y, z);
            // A fluid-filled block whose shape is lower than 0.95 also blocks the cell.
            if (!level.getFluidState(mutable).isEmpty() && haut < 0.95) {
                break;
            }
            // Feet rest on top of the shape; a half-height shape at y = 63 gives 63.5.
            pieds = (float) (y + haut);
            break;
        }
        // Every result from a loaded chunk is cached, blocked cells included, and lues counts
        // these reads.
        sol[k] = pieds;
        lues++;
        return pieds;
    }

    private static float lireOuCache(Level level, int k) {
        // Lazy read: only cells still marked INCONNU call into the world.
        float h = sol[k];
        return h == INCONNU ? lire(level, k) : h;
    }

    /**
     * Running count of lire calls, never reset in this class.
     */
    static long lues;
    /**
     * Next cell index to visit in the sweep done by avancer.
     */
    private static int curseur;

    static void avancer(Minecraft mc, int budget) {
        // Reads at most budget cells per call. Cells in unloaded chunks stay INCONNU, but the
        // cursor still moves past them.
        if (!preparer(mc) || curseur >= sol.length) {
            return;
        }
        int cible = Math.min(sol.length, curseur + budget);
        while (curseur < cible) {
            if (sol[curseur] == INCONNU) {
                lire(mc.level, curseur);
            }
            curseur++;
        }
    }

    /**
     * True once the sweep has passed every cell, even if some cells in unloaded chunks are still
     * unread.
     */
    static boolean prete() {
        return sol != null && curseur >= sol.length;
    }

    // --- a* --------------------------------------------------------------------------------------

    private static final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

    /**
     * A* work arrays, one slot per grid cell, reallocated only when the grid size changes: best
     * known cost, predecessor (-1 for none), heap of cell indexes, heap key per cell, heap size,
     * heap slot per cell (-1 when absent) and closed flags.
     */
    private static float[] cout;
    private static int[] precedent;
    private static int[] tas;
    private static float[] cle;
    private static int taille;
    private static int[] position;
    private static boolean[] ferme;

    /**
     * Coût d'une case : 1 de base, +1,6 si une voisine immédiate est bloquée ou trop haute/basse,
     * sinon +0,45 si c'est le cas à deux cases ; +2,5 près d'un obstacle, +0,6 sur une case non lue,
     * et ×0,72 sur une rue de la carte.
     */
    private static float poids(Level level, int k) {
        // x and z here are offsets inside the grid, not world coordinates.
        int x = k % largeur;
        int z = k / largeur;
        float p = 1;
        float hauteur = hauteurCase(level, k);
        boolean appuyee = false;
        boolean cote = false;
        // Scans the 5x5 square around the cell. A problem in the inner 3x3 sets appuyee and ends
        // both loops, since the outer condition checks that flag.
        for (int dz = -2; dz <= 2 && !appuyee; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int xx = x + dx;
                int zz = z + dz;
                if (xx < 0 || zz < 0 || xx >= largeur || zz >= profondeur) {
                    continue;
                }
                int n = xx + zz * largeur;
                // A neighbour counts as a problem if it is blocked or its floor differs by more
                // than 1.05 from this one. This may read new cells lazily.
                if (!praticable(level, n) || Math.abs(hauteurCase(level, n) - hauteur) > 1.05f) {
                    if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) {
                        appuyee = true;
                        break;
                    }
                    cote = true;
                }
            }
        }
        if (appuyee) {
            p += 1.6f;
        } else if (cote) {
            p += 0.45f;
        }
        // For example, a cell with a wall beside it, an obstacle mark and a street mark costs (1 +
        // 1.6 + 2.5) × 0.72 = 3.672.
        if (obstacle[k] != 0) {
            p += 2.5f;
        }
        // hauteurCase has already tried a read, so INCONNU here means the chunk is not loaded.
        if (sol[k] == INCONNU) {
            p += 0.6f;
        }
        if (rue[k] != 0) {
            p *= 0.72f;
        }
        return p;
    }

    private static byte[] rue;

    private static byte[] obstacle;

    /** Tas binaire min indexé par case : insère la case ou met à jour sa clé. */
    private static void pousser(int k, float valeur) {
        // A cell already in the heap only has its key lowered, so moving it up is enough. The key
        // is cost plus a heuristic that depends only on the cell, and pousser is called only when
        // the cost drops.
        if (position[k] >= 0) {
            cle[k] = valeur;
            monter(position[k]);
            return;
        }
        cle[k] = valeur;
        tas[taille] = k;
        position[k] = taille;
        monter(taille++);
    }

    /**
     * Shifts larger parents down into the hole and writes k once at its final slot; equal keys
     * stop the climb.
     */
    private static void monter(int i) {
        int k = tas[i];
        while (i > 0) {
            int parent = (i - 1) >>> 1;
            if (cle[tas[parent]] <= cle[k]) {
                break;
            }
            tas[i] = tas[parent];
            position[tas[i]] = i;
            i = parent;
        }
        tas[i] = k;
        position[k] = i;
    }

    /**
     * Precondition: taille > 0. The root is marked as absent from the heap, and the last entry is
     * sifted down from the root into its place.
     */
    private static int tirer() {
        int haut = tas[0];
        position[haut] = -1;
        int bas = tas[--taille];
        if (taille > 0) {
            int i = 0;
            while (true) {
                int gauche = 2 * i + 1;
                int droite = gauche + 1;
                int candidat = i;
                float v = cle[bas];
                if (gauche < taille && cle[tas[gauche]] < v) {
                    candidat = gauche;
                    v = cle[tas[gauche]];
                }
                if (droite < taille && cle[tas[droite]] < v) {
                    candidat = droite;
                }
                if (candidat == i) {
                    break;
                }
                tas[i] = tas[candidat];
                position[tas[i]] = i;
                i = candidat;
            }
            tas[i] = bas;
            position[bas] = i;
        }
        return haut;
    }

    /** Hauteur de sol d'une case (le niveau du joueur si on ne peut pas la lire). */
    private static float hauteurCase(Level level, int k) {
        // A cell in an unloaded chunk is treated as level with yRef.
        float h = lireOuCache(level, k);
        return h == INCONNU ? yRef : h;
    }

    /** Marque comme obstacles les cases autour des entités d'affichage proches du niveau de référence. */
    private static void decors(Minecraft mc) {
        // Any RuntimeException while walking the entities ends the scan quietly, and the cells
        // marked so far stay marked.
        try {
            for (Entity entite : mc.level.entitiesForRendering()) {
                if (!(entite instanceof Display)) {
                    continue;
                }
                // Only display entities from 0.6 below to 1.6 above the reference height count.
                double dy = entite.getY() - yRef;
                if (dy < -0.6 || dy > 1.6) {
                    continue;
                }
                int x = (int) Math.floor(entite.getX());
                int z = (int) Math.floor(entite.getZ());
                // Marks the 3x3 cells around the entity's column. Marks build up until preparer
                // rebuilds the grid.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        int k = idx(x + dx, z + dz);
                        if (k >= 0) {
                            obstacle[k] = 1;
                        }
                    }
                }
            }
        } catch (RuntimeException ignore) {
        }
    }

    private static boolean praticable(Level level, int k) {
        // INCONNU is not NaN, so unread cells in unloaded chunks count as walkable.
        float h = lireOuCache(level, k);
        return h == h;
    }

    private static int proche(Level level, double ox, double oz, int rayon) {
        // Picks the walkable cell closest to the point within a square of the given radius; ties
        // keep the first found (row by row in z, then x), and -1 means none.
        int cx = (int) Math.floor(ox);
        int cz = (int) Math.floor(oz);
        int meilleur = -1;
        double meilleurDist = Double.MAX_VALUE;
        for (int dz = -rayon; dz <= rayon; dz++) {
            for (int dx = -rayon; dx <= rayon; dx++) {
                int k = idx(cx + dx, cz + dz);
                if (k < 0 || !praticable(level, k)) {
                    continue;
                }
                double d = dx * dx + dz * dz;
                if (d < meilleurDist) {
                    meilleurDist = d;
                    meilleur = k;
                }
            }
        }
        return meilleur;
    }

    /**
     * Calcule le plus court chemin entre deux points par A*, puis le ramène sur une polyligne lissée,
     * avec l'altitude de sol en chaque sommet. {@code null} si aucun passage n'est trouvé avant le
     * plafond de cases explorées.
     */
    static Trace calculer(Minecraft mc, double x1, double y1, double z1, double x2, double y2, double z2) {
        // Returns null without a level or player, when no walkable cell lies near either end, or
        // when the search fails.
        if (!preparer(mc)) {
            return null;
        }
        long depuis = System.nanoTime();
        ClientLevel level = mc.level;
        // Obstacle marks must be in place before poids is evaluated during the search.
        decors(mc);
        // The start may move by up to 3 cells and the goal by up to 7 to reach walkable ground.
        int depart = proche(level, x1, z1, 3);
        int arrivee = proche(level, x2, z2, 7);
        if (depart < 0 || arrivee < 0) {
            return null;
        }
        int nombre = sol.length;
        if (cout == null || cout.length != nombre) {
            cout = new float[nombre];
            precedent = new int[nombre];
            tas = new int[nombre];
            cle = new float[nombre];
            position = new int[nombre];
            ferme = new boolean[nombre];
        }
        // Every search starts from a clean state: infinite costs, no predecessors, an empty heap
        // and no closed cells.
        java.util.Arrays.fill(cout, Float.MAX_VALUE);
        java.util.Arrays.fill(precedent, -1);
        java.util.Arrays.fill(position, -1);
        java.util.Arrays.fill(ferme, false);
        taille = 0;
        int ax = arrivee % largeur;
        int az = arrivee / largeur;
        cout[depart] = 0;
        // The start is pushed with key 0; it is the only entry at that point.
        float h = 0;
        pousser(depart, h);
        int etendues = 0;
        boolean trouve = false;
        // Indices 0 to 3 are straight moves and 4 to 7 diagonals, which the d >= 4 tests rely on.
        int[] dx = {1, -1, 0, 0, 1, 1, -1, -1};
        int[] dz = {0, 0, 1, -1, 1, -1, 1, -1};
        // Stops when the heap is empty or after MAX_ETENDUES expansions; either way trouve stays
        // false.
        while (taille > 0 && etendues < MAX_ETENDUES) {
            int k = tirer();
            // The goal is tested when it is popped, not when it is pushed.
            if (k == arrivee) {
                trouve = true;
                break;
            }
            // Closed cells are skipped as neighbours and never reopened.
            ferme[k] = true;
            etendues++;
            int x = k % largeur;
            int z = k / largeur;
            float hk = hauteurCase(level, k);
            for (int d = 0; d < 8; d++) {
                int xx = x + dx[d];
                int zz = z + dz[d];
                if (xx < 0 || zz < 0 || xx >= largeur || zz >= profondeur) {
                    continue;
                }
                int n = xx + zz * largeur;
                if (ferme[n] || !praticable(level, n)) {
                    continue;
                }
                float hn = hauteurCase(level, n);
                // A step of up to 1.05 allows climbing or dropping one full block.
                if (Math.abs(hn - hk) > 1.05f) {
                    continue;
                }
                // A diagonal needs both side cells walkable and within one step of the current
                // cell, so the path never cuts a corner.
                if (d >= 4) {
                    int cotA = xx + z * largeur;
                    int cotB = x + zz * largeur;
                    if (!praticable(level, cotA) || !praticable(level, cotB)
                            || Math.abs(hauteurCase(level, cotA) - hk) > 1.05f
                            || Math.abs(hauteurCase(level, cotB) - hk) > 1.05f) {
                        continue;
                    }
                }
                float pas = d >= 4 ? 1.41421f : 1;
                // Climbing more than 0.6 adds 0.8 to the step. A diagonal climb of one block onto
                // a street cell with nothing near it costs (1.41421 + 0.8) × 0.72 ≈ 1.594.
                if (hn - hk > 0.6f) {
                    pas += 0.8f;
                }
                float nouveau = cout[k] + pas * poids(level, n);
                if (nouveau < cout[n]) {
                    cout[n] = nouveau;
                    precedent[n] = k;
                    int ddx = Math.abs(xx - ax);
                    int ddz = Math.abs(zz - az);
                    // Octile distance scaled by 0.72, the lowest possible cell weight, so the
                    // estimate never exceeds the real remaining cost; ddx = 5, ddz = 2 gives (5 +
                    // 0.828) × 0.72 ≈ 4.196.
                    float restant = Math.max(ddx, ddz) + 0.41421f * Math.min(ddx, ddz);
                    pousser(n, nouveau + restant * 0.72f);
                }
            }
        }
        if (!trouve) {
            MenuHub.LOG.info("[sollevia-menu] chemin : aucun passage ({} cases, {} ms)",
                    etendues, (System.nanoTime() - depuis) / 1_000_000);
            return null;
        }
        List<Integer> brut = new ArrayList<>();
        // Follows predecessors back from the goal until the -1 stored for the start, prepending
        // each cell so the list runs from start to goal.
        for (int k = arrivee; k >= 0; k = precedent[k]) {
            brut.add(0, k);
        }
        // lisser reads the cout values this search left in place, so it must run before another
        // search.
        Trace trace = lisser(level, brut, x1, y1, z1, x2, y2, z2);
        MenuHub.LOG.info("[sollevia-menu] chemin : {} cases parcourues, {} cases, {} m, {} ms",
                etendues, brut.size(), Math.round(trace.longueur),
                (System.nanoTime() - depuis) / 1_000_000);
        return trace;
    }

    /**
     * Coût d'un passage en ligne droite entre deux cases, ou -1 si un point traversé (avec une marge
     * de 0,3 autour) est bloqué ou si une marche entre deux cases successives dépasse 1,05.
     */
    private static float coutLigne(Level level, int a, int b) {
        // Cell centres in grid coordinates, not world coordinates.
        float xa = a % largeur + .5f;
        float za = a / largeur + .5f;
        float xb = b % largeur + .5f;
        float zb = b / largeur + .5f;
        float long2 = (float) Math.hypot(xb - xa, zb - za);
        int n = Math.max(1, (int) Math.ceil(long2 / 0.25f));
        float total = 0;
        int precedente = a;
        float hPrec = hauteurCase(level, a);
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            float x = xa + (xb - xa) * t;
            float z = za + (zb - za) * t;
            // The sample point and four diagonal offsets of 0.3 must all be walkable, which keeps
            // some clearance from walls.
            for (float[] d : new float[][]{{0, 0}, {.3f, .3f}, {-.3f, -.3f}, {.3f, -.3f}, {-.3f, .3f}}) {
                int cx = (int) Math.floor(x + d[0]);
                int cz = (int) Math.floor(z + d[1]);
                if (cx < 0 || cz < 0 || cx >= largeur || cz >= profondeur) {
                    return -1;
                }
                if (!praticable(level, cx + cz * largeur)) {
                    return -1;
                }
            }
            // Cost is added only when the line enters a new cell: its weight times the distance
            // between the two cells' grid positions.
            int k = (int) Math.floor(x) + (int) Math.floor(z) * largeur;
            if (k != precedente) {
                float h = hauteurCase(level, k);
                if (Math.abs(h - hPrec) > 1.05f) {
                    return -1;
                }
                total += poids(level, k) * (float) Math.hypot(k % largeur - precedente % largeur,
                        k / largeur - precedente / largeur);
                precedente = k;
                hPrec = h;
            }
        }
        return total;
    }

    /**
     * Raccourcit le chemin de cases en lignes droites, arrondit les coudes, rééchantillonne le tout
     * et le cale sur l'altitude du sol.
     */
    private static Trace lisser(Level level, List<Integer> cases, double x1, double y1, double z1,
                                double x2, double y2, double z2) {
        // Greedy shortcut: from each kept cell, the farthest cell up to 60 steps ahead whose
        // straight line passes is kept next, and the following cell is kept if none passes.
        List<Integer> gardes = new ArrayList<>();
        gardes.add(cases.get(0));
        for (int i = 0; i < cases.size() - 1; ) {
            int max = i + 1;
            for (int j = Math.min(cases.size() - 1, i + 60); j > i + 1; j--) {
                float c = coutLigne(level, cases.get(i), cases.get(j));
                // The straight line may cost at most 4% plus 0.3 more than the A* cost between the
                // two cells; a cost difference of 10 gives a bound of 10.7.
                float borne = (cout[cases.get(j)] - cout[cases.get(i)]) * 1.04f + 0.3f;
                if (c >= 0 && c <= borne) {
                    max = j;
                    break;
                }
            }
            gardes.add(cases.get(max));
            i = max;
        }
        List<float[]> points = new ArrayList<>();
        // The ends use the exact requested coordinates; kept cells in between use their centres in
        // world coordinates.
        points.add(new float[]{(float) x1, (float) z1});
        for (int i = 1; i < gardes.size() - 1; i++) {
            points.add(new float[]{
                    gardes.get(i) % largeur + origineX + 0.5f,
                    gardes.get(i) / largeur + origineZ + 0.5f});
        }
        points.add(new float[]{(float) x2, (float) z2});
        // On mémorise les vrais coudes (avant adoucissement) et leur angle.
        List<float[]> virages = new ArrayList<>();
        List<float[]> arrondi = new ArrayList<>();
        arrondi.add(points.get(0));
        for (int i = 1; i < points.size() - 1; i++) {
            float[] a = points.get(i - 1);
            float[] b = points.get(i);
            float[] c = points.get(i + 1);
            float v1 = (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
            float v2 = (float) Math.hypot(c[0] - b[0], c[1] - b[1]);
            float ang1 = (float) Math.atan2(b[1] - a[1], b[0] - a[0]);
            float ang2 = (float) Math.atan2(c[1] - b[1], c[0] - b[0]);
            // Signed turn in degrees, normalised by atan2 of sine and cosine; heading +X then +Z
            // (0 then π/2) gives +90.
            float change = (float) Math.toDegrees(Math.atan2(Math.sin(ang2 - ang1), Math.cos(ang2 - ang1)));
            virages.add(new float[]{b[0], b[1], change});
            // Le rayon dépend de la longueur des segments voisins ; un rayon trop petit ou un virage
            // presque nul garde le point tel quel.
            float r = Math.min(2.5f, Math.min(v1, v2) * .45f);
            float turn = Math.abs(change);
            if (r < 0.3f || turn < 4f) {
                arrondi.add(b);
                continue;
            }
            // p1 lies r back along the incoming segment and p2 r ahead along the outgoing one.
            float p1x = b[0] - (float) Math.cos(ang1) * r;
            float p1z = b[1] - (float) Math.sin(ang1) * r;
            float p2x = b[0] + (float) Math.cos(ang2) * r;
            float p2z = b[1] + (float) Math.sin(ang2) * r;
            // Seven points of a quadratic Bézier curve from p1 to p2, with the corner b as control
            // point, replace the sharp corner.
            for (int s = 0; s <= 6; s++) {
                float u = s / 6.0f;
                float w = 1 - u;
                arrondi.add(new float[]{w * w * p1x + 2 * w * u * b[0] + u * u * p2x,
                        w * w * p1z + 2 * w * u * b[1] + u * u * p2z});
            }
        }
        arrondi.add(points.get(points.size() - 1));
        // Échantillon tous les demi-blocs.
        final float PAS = 0.5f;
        List<float[]> dense = new ArrayList<>();
        dense.add(arrondi.get(0));
        // reste carries the unused length from one segment to the next, so the 0.5 spacing
        // continues across joints; a 1.2 segment samples at 0.5 and 1.0, leaves 0.2, and the next
        // segment starts at 0.3.
        float reste = 0;
        for (int i = 0; i + 1 < arrondi.size(); i++) {
            float[] a = arrondi.get(i);
            float[] b = arrondi.get(i + 1);
            float long2 = (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (long2 < 1e-4f) {
                continue;
            }
            float d = PAS - reste;
            while (d <= long2) {
                float t = d / long2;
                dense.add(new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
                d += PAS;
            }
            reste = long2 - (d - PAS);
        }
        float[] fin = arrondi.get(arrondi.size() - 1);
        float[] dernier = dense.get(dense.size() - 1);
        // The exact end point is added unless the last sample is already within 0.05 of it.
        if (Math.hypot(fin[0] - dernier[0], fin[1] - dernier[1]) > 0.05) {
            dense.add(fin);
        }
        int nombre = dense.size();
        float[] rxs = new float[nombre];
        float[] rys = new float[nombre];
        float[] rzs = new float[nombre];
        float[] brut = new float[nombre];
        for (int i = 0; i < nombre; i++) {
            rxs[i] = dense.get(i)[0];
            rzs[i] = dense.get(i)[1];
            int k = idx((int) Math.floor(rxs[i]), (int) Math.floor(rzs[i]));
            // Points outside the grid take the start height y1; blocked cells keep the previous
            // sample's height.
            float hCase = k < 0 ? (float) y1 : hauteurCase(level, k);
            brut[i] = hCase == hCase ? hCase : (i > 0 ? brut[i - 1] : (float) y1);
        }
        // Le départ garde l'altitude donnée.
        brut[0] = (float) y1;
        // Moyenne glissante de l'altitude sur cinq points, le point central compté double.
        for (int i = 0; i < nombre; i++) {
            // The average reads brut and not rys, so already smoothed values never feed into later
            // ones.
            float somme = 0;
            float poids = 0;
            for (int d = -2; d <= 2; d++) {
                int j = i + d;
                if (j < 0 || j >= nombre) {
                    continue;
                }
                // Near the ends fewer points count; at i = 0 the height is (2·y1 + brut[1] +
                // brut[2]) / 4.
                float w = d == 0 ? 2 : 1;
                somme += brut[j] * w;
                poids += w;
            }
            rys[i] = somme / poids;
        }
        // Corners are added after construction, because placing them needs the trace's cumulative
        // distances.
        Trace trace = new Trace(rxs, rys, rzs, new ArrayList<>());
        // Les coudes d'au moins 35° sont projetés le long du tracé final.
        for (float[] virage : virages) {
            // Turns under 35° in either direction are not recorded as corners.
            if (Math.abs(virage[2]) < 35f) {
                continue;
            }
            // Each original unrounded corner is projected onto the whole final trace to get its
            // distance along it.
            float[] position = trace.projeter(virage[0], virage[1], 0f, trace.longueur);
            trace.coins.add(new float[]{position[0], virage[2]});
        }
        return trace;
    }

    /** Une ligne droite entre deux points, échantillonnée tous les demi-blocs. */
    static Trace droit(double x1, double y1, double z1, double x2, double y2, double z2) {
        float l = (float) Math.hypot(x2 - x1, z2 - z1);
        // About one point per half block, with both ends included; a length of 3 gives 7 points,
        // and a zero length gives 2 identical points.
        int n = Math.max(2, (int) Math.ceil(l / 0.5f) + 1);
        float[] xs = new float[n];
        float[] ys = new float[n];
        float[] zs = new float[n];
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            xs[i] = (float) (x1 + (x2 - x1) * t);
            ys[i] = (float) (y1 + (y2 - y1) * t);
            zs[i] = (float) (z1 + (z2 - z1) * t);
        }
        return new Trace(xs, ys, zs, new ArrayList<>());
    }

    /** Hauteur de sol lue pour une case du monde : NaN si bloquée, INCONNU hors zone ou non chargée. */
    static float essaiCase(Minecraft mc, int x, int z) {
        // Can read the world through lire and caches the result; outside the grid or without a
        // level it returns INCONNU.
        if (!preparer(mc)) {
            return INCONNU;
        }
        int k = idx(x, z);
        return k < 0 ? INCONNU : lireOuCache(mc.level, k);
    }

}
