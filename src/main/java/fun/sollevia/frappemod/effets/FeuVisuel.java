/*
 * Models one client-side explosion, fireball, smoke or fog volume over time. tick or avancer moves
 * a tick counter, and tt blends its last two values by the partial tick. Every shape method takes
 * that interpolated time and turns it into the values EtatFeu packs per slot. Smoke and fog are
 * fixed volumes that only fade in and out, while explosions and fireballs grow, drift and cool.
 * arreter starts an early fade, and finie tells when the effect can be dropped.
 */
package fun.sollevia.frappemod.effets;

/**
 * Feu rendu uniquement côté joueur.
 */
public final class FeuVisuel {
    // coordonnées MONDE
    public final int id;
    public final int genre;
    public final double x, y, z;
    public final float vx, vy, vz;
    public final float taille;
    public final float hauteur;
    public final int duree;

    // 0 = explosion, 1 = boule, 2 = fumée ; les volumes sont dessinés par le shader, ici on ne
    // choisit que leur rayon, leur hauteur et leur force.
    public static final int EXPLOSION = 0, BOULE = 1, FUMEE = 2;
    // brouillard : boîte de demi-largeur {@code taille} en x et {@code demiZ} (ou {@code taille})
    // en z, de {@code y} à {@code y + hauteur} ; {@code densite} règle la fumée, {@code dehors}
    // passe par {@link #flash}.
    public static final int BROUILLARD = 3;
    public float demiZ;
    public float densite = 1f, dehors = 1f;

    /**
     * True for smoke and fog, and also for any genre number above BROUILLARD.
     */
    public boolean volumeCalme() {
        return genre >= FUMEE;
    }

    public float r = 1f, g = 1f, b = 1f;
    /** Intensité lumineuse demandée par l'appelant, sans diminuer selon la vie du feu. */
    public float intensite = 1f;

    float t;        // temps écoulé, en ticks
    float tPrec;    // valeur au battement précédent, pour l'interpolation
    private float arret = -1f; // instant de l'arrêt anticipé, -1 tant qu'il n'y en a pas

    /** Son d'arrivée déjà joué. */
    boolean sonJoue;
    /** Secousse d'écran déjà lancée. */
    boolean secousseVue;

    public FeuVisuel(int id, int genre, double x, double y, double z,
                     float vx, float vy, float vz, float taille, float hauteur, int duree) {
        this.id = id;
        this.genre = genre;
        this.x = x; this.y = y; this.z = z;
        this.vx = vx; this.vy = vy; this.vz = vz;
        // Size is clamped to [1, 80] and height to [taille, 400], so the top is never below the
        // size. duree is clamped to [20, 2400] ticks.
        this.taille = Math.max(1f, Math.min(80f, taille));
        this.hauteur = Math.max(this.taille, Math.min(400f, hauteur));
        this.duree = Math.max(20, Math.min(2400, duree));
    }

    /**
     * Returns this for chaining. A zero rgb keeps the current colour, but the intensity is still
     * clamped to [0, 2] and stored.
     */
    public FeuVisuel teinte(int rgb, float intensite) {
        if (rgb != 0) {
            float rr = ((rgb >> 16) & 0xFF) / 255f;
            float gg = ((rgb >> 8) & 0xFF) / 255f;
            float bb = (rgb & 0xFF) / 255f;
            // normalisée sur la composante la plus forte, compensée par canal (1, 0.45, 0.1),
            // puis plafonnée à 4
            float max = Math.max(0.05f, Math.max(rr, Math.max(gg, bb)));
            r = rr / max / 1f;
            g = gg / max / 0.45f;
            b = bb / max / 0.1f;
            float forcePixel = Math.max(r, Math.max(g, b));
            if (forcePixel > 4f) {
                r *= 4f / forcePixel;
                g *= 4f / forcePixel;
                b *= 4f / forcePixel;
            }
        }
        this.intensite = Math.max(0f, Math.min(2f, intensite));
        return this;
    }

    public void tick() {
        tPrec = t;
        t += 1f;
    }

    /**
     * Both fields get the new time, so the jump is not interpolated across.
     */
    public void avancer(float ticks) {
        t += ticks;
        tPrec = t;
    }

    public void arreter() {
        // Only the first call records the stop time.
        if (arret < 0f) arret = t;
    }

    public float tt(float partiel) {
        return tPrec + (t - tPrec) * partiel;
    }

    public boolean finie() {
        // Static volumes are kept 45 ticks after a stop, to cover their 40-tick fade. The others
        // are kept 20 ticks, matching theirs. Either kind also ends 10 ticks past duree.
        if (volumeCalme()) return t > duree + 10 || arret >= 0f && t > arret + 45f;
        return t > duree + 10 || (arret >= 0f && t > arret + 20f);
    }

    /** Smoothstep local, borné à [bord0,bord1]. */
    static float lisse(float bord0, float bord1, float t) {
        float f = Math.max(0f, Math.min(1f, (t - bord0) / (bord1 - bord0)));
        return f * f * (3f - 2f * f);
    }

    /** Âge en secondes (20 ticks par seconde). */
    public float age(float partiel) {
        // The argument is the interpolated tick count from tt, not a fraction: 30 ticks give 1.5
        // s.
        return partiel / 20f;
    }

    private float dureeS() {
        return duree / 20f;
    }

    /** Temps de vie de la chaleur, en secondes. */
    private float vieFeu() {
        // Explosions cool over 15% of the lifetime, clamped to [0.7, 3] s; for example, duree 100
        // (5 s) gives 0.75 s.
        if (genre == BOULE) return dureeS();
        return Math.max(0.7f, Math.min(3f, dureeS() * 0.15f));
    }

    /**
     * Opacité globale : montée (volumes calmes), fondu en fin de durée, fondu après un arrêt
     * anticipé.
     */
    public float opacite(float partiel) {
        if (volumeCalme()) {
            // Static volumes fade in over the first 30 ticks and out over the last 40. At tick 15
            // the value is 0.5.
            float v = lisse(0f, 30f, partiel) * (1f - lisse(duree - 40f, duree, partiel));
            if (arret >= 0f) v *= 1f - lisse(arret, arret + 40f, partiel);
            return v;
        }
        // Other kinds fade out over the last 35% of duree, capped at 80 ticks: duree 100 starts
        // fading at tick 65, duree 400 at tick 320.
        float v = 1f - lisse(duree - Math.min(80f, duree * 0.35f), duree, partiel);
        if (arret >= 0f) v *= 1f - lisse(arret, arret + 20f, partiel);
        return v;
    }

    /** Centre monde : les volumes calmes restent fixes, les autres dérivent avec leur vitesse. */
    public double[] centre(float partiel) {
        if (volumeCalme()) return new double[]{x, y, z};
        return new double[]{x + vx * partiel, y + vy * partiel, z + vz * partiel};
    }

    /** Rayon : embrasement rapide et pulsation pour la boule, expansion lente pour l'explosion. */
    public float rayon(float partiel) {
        if (volumeCalme()) return taille;
        float a = age(partiel);
        if (genre == BOULE) {
            // A fireball reaches about 99% of taille after half a second (exp(-4.5)), with a 4%
            // pulse on top.
            return taille * (1f - (float) Math.exp(-a * 9f))
                 * (1f + 0.04f * (float) Math.sin(a * 13f));
        }
        float boule = 1f - (float) Math.exp(-a * 5.5f);
        // An explosion grows toward taille, then swells by up to 45% between 0.3 s and 80% of its
        // lifetime.
        return taille * boule * (1f + 0.45f * lisse(0.3f, dureeS() * 0.8f, a));
    }

    /** Hauteur du sommet : part de 0,55 × taille et monte vers {@code hauteur}. */
    public float chapeau(float partiel) {
        if (volumeCalme()) return hauteur;
        if (genre == BOULE) return 0f; // l'embrasement ne MONTE pas : il naît où il est
        // The top rises with a time constant of 35% of the lifetime, but never less than 1.5 s.
        float t = 1f - (float) Math.exp(-age(partiel) / Math.max(1.5f, dureeS() * 0.35f));
        return taille * 0.55f + (hauteur - taille * 0.55f) * t;
    }

    /** Rayon de l'anneau ; pour les volumes calmes, demi-profondeur en z. */
    public float anneau(float partiel) {
        if (volumeCalme()) return demiZ > 0f ? demiZ : taille;
        if (genre == BOULE) return 0f; // rien d'autre qu'une coquille
        float a = age(partiel);
        // The ring starts at half of taille and approaches 2.4 × taille.
        return taille * (0.5f + 1.9f * (1f - (float) Math.exp(-a * 1.6f)));
    }

    /** Chaleur visible du noyau. 0 = gaz noir, 1 = cœur incandescent. */
    public float temperature(float partiel) {
        if (volumeCalme()) return 0f;
        float age = age(partiel);
        if (genre == BOULE) {
            // The product of the two sines lies in [-1, 1], so the heat flickers between 0.7 and
            // 1.0 before the fade is applied.
            return (0.85f + 0.15f * (float) Math.sin(age * 17f)
                          * (float) Math.sin(age * 5.3f)) * opacite(partiel);
        }
        // `age` est déjà en secondes
        return (float) Math.exp(-age / vieFeu()) * lisse(0f, 0.06f, age) * (0.4f + 0.6f * opacite(partiel));
    }

    /** Densité de la fumée. */
    public float fumee(float partiel) {
        if (volumeCalme()) return densite * opacite(partiel);
        float age = age(partiel);
        if (genre == BOULE) return 0.55f * opacite(partiel);
        return lisse(0.02f, 0.7f, age) * opacite(partiel);
    }

    /** Éclair initial, qui décroît vite ; pour les volumes calmes, renvoie {@code dehors}. */
    public float flash(float partiel) {
        if (volumeCalme()) return dehors;
        if (genre == BOULE) return 0f; // pas d'éclair pour la boule
        float age = age(partiel);
        // The flash ramps in over 0.03 s and then decays at a rate of 7 per second, down to about
        // 0.03 after 0.5 s.
        return (float) Math.exp(-age * 7f) * lisse(0f, 0.03f, age);
    }

    /** Distance à la boîte pour le brouillard, sinon au milieu de la colonne du feu. */
    public double distance(double qx, double qy, double qz, float partiel) {
        double[] c = centre(partiel);
        if (genre == BROUILLARD) {
            // Each axis counts only the part outside the box, so any point inside the fog gives 0
            // and sorts first.
            double dx = Math.max(0.0, Math.abs(qx - c[0]) - taille);
            double dz = Math.max(0.0, Math.abs(qz - c[2]) - anneau(partiel));
            double dy = Math.max(0.0, Math.max(c[1] - qy, qy - (c[1] + hauteur)));
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        double dx = qx - c[0];
        // Other kinds are measured to half the current top height above the centre.
        double dy = qy - (c[1] + chapeau(partiel) * 0.5);
        double dz = qz - c[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
