/*
 * Turns one wave model into ten float[4] blocks for a shader. remplir samples the wave at the
 * given tick and stores its camera-relative position, direction, progress, profile, lighting and
 * screen parameters. ecrireVec4 then passes the blocks to a consumer in declaration order. Each
 * remplir call overwrites the arrays.
 */
package fun.sollevia.frappemod.effets;

import java.util.function.Consumer;

/**
 * État GPU d'une vague. {@link #ecrireVec4} émet dix vec4 dans cet ordre :
 * {@code origine} (position relative à la caméra, largeur) · {@code dir} (dirX, dirZ, hauteur,
 * vitesse) · {@code etat} (front, déferlement, à terre, gain) · {@code profil} (crête, opacité,
 * rang, pas) · {@code soleil} · {@code ciel} · {@code cielHaut} · {@code divers} (diviseur,
 * largeur et hauteur d'écran, portée verticale) · {@code params} (approche, portée, graine, âge) ·
 * {@code couleur} (teinte, intensité).
 */
public final class EtatVague {

    public static final int OCTETS = 224;

    public final float[] origine = new float[4];
    public final float[] dir = new float[4];
    public final float[] etat = new float[4];
    public final float[] profil = new float[4];
    public final float[] soleil = new float[4];
    public final float[] ciel = new float[4];
    public final float[] cielHaut = new float[4];
    public final float[] divers = new float[4];
    public final float[] params = new float[4];
    public final float[] couleur = new float[4];

    public void remplir(VagueModele v, float tick, double cx, double cy, double cz,
                        float gain, Qualite q, float[] soleilRgb, float soleilGain,
                        float[] cielBas, float[] cielHaut0, float cielHautGain, float cielGain,
                        int largeurEcran, int hauteurEcran) {
        // The front is read once and reused for the breaking, landed and crest values, so all of
        // them describe the same instant.
        float front = v.front(tick);
        // Camera-relative values are computed in double before narrowing to float.
        origine[0] = (float) (v.x0 - cx); origine[1] = (float) (v.ySea - cy);
        origine[2] = (float) (v.z0 - cz); origine[3] = v.largeur;
        // The speed is scaled by 20, giving a per-second value at 20 ticks per second.
        dir[0] = v.dirX; dir[1] = v.dirZ; dir[2] = v.hauteur; dir[3] = v.vitesse * 20f;
        etat[0] = front; etat[1] = v.deferlement(front); etat[2] = v.aTerre(front); etat[3] = gain;
        profil[0] = v.creteCentrale(front); profil[1] = v.opacite(tick);
        profil[2] = q.rang; profil[3] = q.pasVague;
        soleil[0] = soleilRgb[0]; soleil[1] = soleilRgb[1]; soleil[2] = soleilRgb[2]; soleil[3] = soleilGain;
        System.arraycopy(cielBas, 0, ciel, 0, 3); ciel[3] = cielGain;
        System.arraycopy(cielHaut0, 0, this.cielHaut, 0, 3); this.cielHaut[3] = cielHautGain;
        divers[0] = q.diviseurVague; divers[1] = largeurEcran; divers[2] = hauteurEcran;
        // The vertical range grows with wave height but never drops below 40: height 5 gives 40,
        // height 20 gives 80.
        divers[3] = Math.max(40f, v.hauteur * 4f);
        // The seed spreads ids over [0, 40) for non-negative ids: id 3 gives 21.93, and id 6 gives
        // 43.86 % 40 = 3.86.
        params[0] = v.approche; params[1] = v.portee; params[2] = v.id * 7.31f % 40f; params[3] = v.secondes(tick);
        couleur[0] = v.teinteR; couleur[1] = v.teinteV; couleur[2] = v.teinteB; couleur[3] = v.intensite;
    }

    public void ecrireVec4(Consumer<float[]> ecrire) {
        for (float[] b : new float[][]{origine, dir, etat, profil, soleil, ciel, cielHaut, divers, params, couleur}) ecrire.accept(b);
    }
}
