/*
 * Computes the time curves of one strike effect: a pilot signal before impact, then a beam, an
 * expanding blast ring, ground heat and ground glow. avancer moves its counter, and each curve
 * takes a tick time and returns zero before tPilote or tImpact. The curves are shaped by lisse
 * ramps around three instants: tImpact, the beam close from fermeture, and fin, the end of the
 * smoke. finie reports the effect over 20 ticks after fin.
 */
package fun.sollevia.frappemod.effets;

/** Une frappe au rendu : pilote, faisceau, onde de souffle, chaleur et lueur du sol. */
public final class FrappeVisuelle {

    public static final int SILENCE = 4;

    // coordonnées MONDE
    public final int id;
    public final double x, y, z;
    public final float rayon, hauteur, vitesseOnde, rayonSouffle, distanceBrise, distanceFlash;
    public final boolean tireur, duServeur;
    public final int tPilote, tImpact, dureeFumee;

    // teinte par défaut : bleu clair
    public float r = 0.35f, g = 0.85f, b = 1f, intensite = 1f;
    /**
     * Negative tFermeture and tFin mean the defaults: closing 47 ticks after impact, and ending at
     * the later of close + 30 and tImpact + dureeFumee.
     */
    float t, tFermeture = -1f, tFin = -1f;
    boolean impactVu, ondeLocaleVue;

    public FrappeVisuelle(int id, double x, double y, double z, float rayon, float hauteur, float vitesseOnde,
                          float rayonSouffle, float distanceBrise, float distanceFlash, boolean tireur,
                          int tPilote, int tImpact, int dureeFumee, boolean duServeur) {
        this.id = id; this.x = x; this.y = y; this.z = z;
        // The blast radius is never below the strike radius, so forceOnde divides by a positive
        // value.
        this.rayon = Math.max(1f, rayon); this.hauteur = Math.max(8f, hauteur);
        this.vitesseOnde = Math.max(0.1f, vitesseOnde);
        this.rayonSouffle = Math.max(this.rayon, rayonSouffle);
        this.distanceBrise = distanceBrise; this.distanceFlash = distanceFlash;
        this.tireur = tireur; this.tPilote = tPilote; this.tImpact = tImpact;
        this.dureeFumee = dureeFumee; this.duServeur = duServeur;
    }

    public FrappeVisuelle teinte(int rgb, float intensite) {
        if (rgb != 0) { r = ((rgb >> 16) & 255) / 255f; g = ((rgb >> 8) & 255) / 255f; b = (rgb & 255) / 255f; }
        this.intensite = Math.max(0f, Math.min(2f, intensite));
        return this;
    }

    /** Place la fermeture {@code ticks} après l'impact (au moins 4). */
    public FrappeVisuelle duree(int ticks) {
        // For example, tImpact 10 and ticks 2 put the close at 14.
        tFermeture = tImpact + Math.max(4, ticks);
        return this;
    }

    public void avancer(float s) { t += s; }
    public float t() { return t; }
    public float fermeture() { return tFermeture >= 0f ? tFermeture : tImpact + 47f; }
    float fin() { return tFin >= 0f ? tFin : Math.max(fermeture() + 30f, tImpact + dureeFumee); }
    public boolean finie(float t) { return t > fin() + 20f; }

    private static float lisse(float a, float b, float x) {
        float u = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return u * u * (3f - 2f * u);
    }

    public float intensiteRayon(float t) {
        if (t < tImpact) return 0f;
        // Intensity ramps up over 1.5 ticks, gets a boost of up to 40% that decays with a 3-tick
        // time constant, and fades over 8 ticks after the close.
        return lisse(tImpact, tImpact + 1.5f, t) * (1f + 0.4f * (float) Math.exp(-(t - tImpact) / 3.0))
            * (1f - lisse(fermeture(), fermeture() + 8f, t));
    }

    /** Rayon du faisceau : ouverture en 4 battements, légère ondulation, fermeture en 8. */
    public float rayonFaisceau(float t) {
        if (t < tImpact) return 0f;
        float cap = rayon * 0.55f;
        float u = Math.min(1f, (t - tImpact) / 4f);
        // Example with rayon 10: the cap is 5.5. Two ticks after impact, u = 0.5 gives 5.5 × 0.75
        // = 4.125 before the ±6% wobble. The result never drops below 0.05.
        return Math.max(0.05f, cap * (1f - (1f - u) * (1f - u)) * (1f + 0.06f * (float) Math.sin(t * 0.9))
            * (1f - lisse(fermeture(), fermeture() + 8f, t)));
    }

    /** Signal pilote : apparaît en un battement, s'éteint dans les deux battements suivant l'impact. */
    public float pilote(float t) {
        if (t < tPilote) return 0f;
        return lisse(tPilote, tPilote + 1f, t) * (1f - lisse(tImpact, tImpact + 2f, t));
    }

    /** Rayon de l'onde de souffle, borné à {@code rayonSouffle}. */
    public float rayonOnde(float t) {
        if (t < tImpact) return 0f;
        float rmax = rayon + 1.5f;
        float u = Math.min(1f, (t - tImpact) / 2f);
        // Example with rayon 10, vitesseOnde 2 and rayonSouffle 40: two ticks after impact the
        // ring is 11.5 + 4 = 15.5, and it reaches 40 about 14.25 ticks after impact.
        return Math.min(rayonSouffle, rmax * u + vitesseOnde * (t - tImpact));
    }

    /** Force de l'onde : pleine à l'impact, nulle une fois le rayon de souffle atteint. */
    public float forceOnde(float t) {
        if (t < tImpact) return 0f;
        float r = rayonOnde(t);
        if (r >= rayonSouffle) return 0f;
        // The exponent 0.7 keeps the force high for longer: halfway to rayonSouffle it is still
        // about 0.62.
        return lisse(tImpact, tImpact + 1f, t) * (float) Math.pow(1f - r / rayonSouffle, 0.7);
    }

    /** Chaleur au sol : montée en 3 battements, baisse de 60 % après la fermeture, extinction en fin. */
    public float chaleur(float t) {
        if (t < tImpact) return 0f;
        float v = lisse(tImpact, tImpact + 3f, t) * (1f - 0.6f * lisse(fermeture(), fermeture() + 20f, t));
        // The heat dies out over the last 40 ticks before fin.
        return v * (1f - lisse(fin() - 40f, fin(), t)); // extinction en queue de fumée
    }

    /**
     * Lueur du sol : flash décroissant après l'impact, plus deux paliers qui s'éteignent l'un à la
     * fermeture, l'autre en fin de fumée.
     */
    public float lueurSol(float t) {
        if (t < tImpact) return 0f;
        // At impact the glow is at most 1.2 + 0.45 + 0.2 = 1.85. The flash term falls to about
        // 0.44 after 6 ticks.
        return 1.2f * (float) Math.exp(-(t - tImpact) / 6.0)
             + (0.45f * (1f - lisse(fermeture(), fermeture() + 60f, t))
                + 0.2f * (1f - lisse(fin() - 60f, fin(), t)));
    }

    /** Distance au point d'impact. */
    public double distance(double qx, double qy, double qz) {
        double dx=qx-x, dy=qy-y, dz=qz-z; return Math.sqrt(dx*dx+dy*dy+dz*dz);
    }
}
