/*
 * Packs the nearest fire effects and the shared sun and sky values into reused float[4] blocks for
 * a shader. remplir runs first each frame. It sorts the visible fires by distance to the camera at
 * the interpolated tick, keeps up to MAX of them, and turns each one's time-dependent shape, heat
 * and colour into camera-relative slots. ecrireVec4 then hands every block to the caller's
 * consumer in a fixed order.
 */
package fun.sollevia.frappemod.effets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * État GPU des {@link #MAX} feux les plus proches. {@link #ecrireVec4} émet, dans cet ordre,
 * {@code global} {@code (gain, qualité, nombre, étape)} · {@code soleil} · {@code ciel} ·
 * {@code cielHaut} · {@code taille} · {@code pos[4]} · {@code forme[4]} · {@code feu[4]} ·
 * {@code couleur[4]} · {@code vit[4]}, soit 25 vec4.
 * <p>
 * {@code forme.w} = genre du feu (0 explosion, 1 boule, 2 fumée, 3 brouillard).
 */
public final class EtatFeu {

    public static final int OCTETS = 464;
    public static final int MAX = 4;

    public final float[] global = new float[4];
    public final float[] soleil = new float[4];
    public final float[] ciel = new float[4];
    public final float[] cielHaut = new float[4];
    public final float[] taille = new float[4];
    public final float[][] pos = new float[MAX][4];
    public final float[][] forme = new float[MAX][4];
    public final float[][] feu = new float[MAX][4];
    public final float[][] couleur = new float[MAX][4];
    public final float[][] vit = new float[MAX][4];

    /**
     * Number of filled fire slots, from 0 to MAX; it is also sent as global.z.
     */
    public int nombre;
    /**
     * Sent in ciel.w in place of the quality's divisor whenever both screen dimensions are
     * positive.
     */
    public int diviseur = 2;

    /** Remplit les blocs depuis les feux visibles et les constantes de ciel. */
    public void remplir(List<FeuVisuel> vus, float tick, double cx, double cy, double cz,
                        float gain, Qualite q, float[] soleilRgb, float soleilGain, float[] cielBas,
                        float[] cielHaut0, int largeurEcran, int hauteurEcran) {
        // les plus proches de la caméra d'abord : seuls les MAX premiers sont envoyés
        List<FeuVisuel> ordre = new ArrayList<>(vus);
        // The comparator measures each fire at its own interpolated time, so the order matches
        // what is drawn this frame. The caller's list is copied and left unsorted.
        ordre.sort(Comparator.comparingDouble(i -> i.distance(cx, cy, cz, i.tt(tick))));
        nombre = Math.min(MAX, ordre.size());
        int i = 0;
        global[i++] = gain;
        global[i++] = q.rang;
        global[i++] = nombre;
        global[i++] = q.pasFeu;
        soleil[0] = soleilRgb[0]; soleil[1] = soleilRgb[1]; soleil[2] = soleilRgb[2]; soleil[3] = soleilGain;
        System.arraycopy(cielBas, 0, ciel, 0, 3);
        // taille d'écran connue : le diviseur fixe remplace celui de la qualité
        ciel[3] = largeurEcran > 0 && hauteurEcran > 0
                ? diviseur : q.diviseurVague;
        System.arraycopy(cielHaut0, 0, cielHaut, 0, 3);
        cielHaut[3] = q.detailVague;
        taille[0] = largeurEcran; taille[1] = hauteurEcran;
        // All MAX slots are rewritten on every call. Slots past nombre are zeroed so that a fire
        // dropped since the last frame leaves no stale values behind.
        for (int k = 0; k < MAX; k++) {
            if (k >= nombre) {
                Arrays.fill(pos[k], 0f); Arrays.fill(forme[k], 0f);
                Arrays.fill(feu[k], 0f); Arrays.fill(couleur[k], 0f); Arrays.fill(vit[k], 0f);
                continue;
            }
            FeuVisuel f = ordre.get(k);
            float a = f.tt(tick);
            double[] c = f.centre(a);
            // The camera is subtracted in double before the cast, which keeps float precision near
            // the camera even at large world coordinates.
            pos[k][0] = (float) (c[0] - cx); pos[k][1] = (float) (c[1] - cy);
            pos[k][2] = (float) (c[2] - cz); pos[k][3] = f.taille;
            // The radius is floored at 0.05, so a new fire whose growth curve starts at zero still
            // has a size.
            forme[k][0] = Math.max(0.05f, f.rayon(a)); forme[k][1] = f.chapeau(a);
            forme[k][2] = f.anneau(a); forme[k][3] = f.genre;
            feu[k][0] = f.temperature(a); feu[k][1] = f.fumee(a);
            feu[k][2] = f.flash(a); feu[k][3] = f.age(a);
            couleur[k][0] = f.r; couleur[k][1] = f.g; couleur[k][2] = f.b; couleur[k][3] = f.opacite(a);
            // Velocities are per tick, because centre adds vx times the elapsed ticks. The factor
            // 20 turns them into per-second values, at 20 ticks per second.
            vit[k][0] = f.vx * 20f; vit[k][1] = f.vy * 20f; vit[k][2] = f.vz * 20f; vit[k][3] = f.intensite;
        }
    }

    public void ecrireVec4(Consumer<float[]> ecrire) {
        // The five shared blocks go first. The per-fire arrays follow grouped by field: all four
        // pos, then all four forme, and so on, for 5 + 5 × 4 = 25 vec4.
        float[][] blocs = {global, soleil, ciel, cielHaut, taille};
        for (float[] b : blocs) ecrire.accept(b);
        for (float[][] gr : new float[][][]{pos, forme, feu, couleur, vit}) for (float[] b : gr) ecrire.accept(b);
    }
}
