/*
 * Holds the per-frame effect values that Effets.remplir fills in. ecrireVec4 streams them to a
 * consumer as four-float groups in a fixed order. The header, post-processing and shatter groups
 * come first, then the aim data, then the four rows of each per-strike array.
 */
package fun.sollevia.frappemod.effets;

import java.util.function.Consumer;

/**
 * État des effets résolu pour une frame : positions relatives à la caméra, flash/chroma/exposition et
 * paramètres de post-traitement, écrits en vec4 dans un UBO.
 */
public final class Etat {

    /* en-tête */
    public float temps;
    public float niveau;          // rang qualité
    public float aspect = 16f / 9f;
    public float echelle = 1f;
    /* post / compositing */
    public float flash, chroma, exposition = 1f, vignette;
    public final float[] teinte = {1f, 1f, 1f, 0f};   // RGB teinte, A = force
    public float seuil = 0.88f, genou = 0.08f, intensiteHalo = 1f, intensiteRayon = 1f;
    /* bris d'écran */
    public final float[] brise = {-1f, 0f, 0.5f, 0.5f};    // age s, graine, cx, cy
    public final float[] brise2 = {8f, 5f, 1f, 2.2f}; // cols, rangées, force, durée
    /* décalage UV de secousse */
    public final float[] secousseUv = {0f, 0f, 0f, 0f};
    /* frappes */
    public int nombre;
    public boolean viseeActive;
    public final float[] cible = new float[4];
    /**
     * Each per-strike array has four rows, one per slot up to Effets.MAX_RENDUES.
     */
    public final float[][] pos = new float[4][4];      // xyz caméra-relative + rayon
    public final float[][] rayon = new float[4][4];    // intensité rayon, rayon du faisceau, hauteur, pilote
    public final float[][] onde = new float[4][4];     // rayon d'onde, force d'onde, chaleur, lueur au sol
    public final float[][] couleur = new float[4][4]; // RGB + intensité
    /* dispatch */
    public boolean actif, ecranActif;

    /** Taille en octets du bloc UBO. */
    public static final int OCTETS = 16 * 29;

    /** Écrit les champs en vec4, dans l'ordre du bloc UBO. */
    public void ecrireVec4(Consumer<float[]> sortie) {
        // The teinte, brise, secousseUv, cible and per-strike rows are handed over as the live
        // arrays, so the consumer must read them before the next remplir changes them.
        sortie.accept(new float[] {temps, niveau, aspect, echelle});
        sortie.accept(new float[] {flash, chroma, exposition, vignette});
        sortie.accept(teinte);
        sortie.accept(new float[] {seuil, genou, intensiteHalo, intensiteRayon});
        sortie.accept(brise);
        sortie.accept(brise2);
        sortie.accept(secousseUv);
        // The count and the flag become floats, and two zeros pad the group to four.
        sortie.accept(new float[] {nombre, viseeActive ? 1f : 0f, 0f, 0f});
        sortie.accept(cible);
        for (float[] r : pos) sortie.accept(r);
        for (float[] r : rayon) sortie.accept(r);
        for (float[] r : onde) sortie.accept(r);
        for (float[] r : couleur) sortie.accept(r);
    }
}
