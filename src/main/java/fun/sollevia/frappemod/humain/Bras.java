package fun.sollevia.frappemod.humain;

import fun.sollevia.vfx.ProtocoleVfx;

/**
 * Pose des bras FrappeMod. Modèle simple : 6 angles (droit x/y/z + gauche)
 * partagés par TOUTES les postures, en radians.
 * Postures : auto / epee / epaule / epee_une_main.
 * Le serveur peut forcer une pose par-dessus.
 */
public final class Bras {

    public static final int AUTO = 0, EPEE = 1, EPAULE = 2, EPEE_UNE = 3;

    public int mode = 1;        // préférence du joueur
    public int modeServeur = -1; // -1 = la préférence du joueur
    /** Pose serveur forcée : 0 = pas de contrôle. */
    public int poseServeur = 0;

    private long ticks;

    // ====== réactions combat ======
    // élan : temps d'animation, -1 = inactif
    private float prise = -1f, prisePrec = -1f;
    // tir : recul
    private float tir, tirPrec;
    // air : 0 au sol, 1 en l'air
    private float air, airPrec;
    // niveau de garde
    private float garde, gardePrec;

    public boolean actif() {
        return (modeServeur >= 0 ? modeServeur : mode) == EPEE;
    }

    /** Geste : 3 = lance l'élan, 2 = recul de tir. */
    public void geste(int g) {
        if (g == ProtocoleVfx.B_PRISE) prise = 0f;
        if (g == ProtocoleVfx.B_TIR) tir = 1f;
    }

    /** Pose du torse : celle du serveur si forcée, sinon 2 accroupi, 1 arme prête, 0 sinon. */
    public int pose(boolean armePrete, boolean accroupi) {
        if (poseServeur != 0) return poseServeur;
        if (accroupi) return 2;
        return armePrete ? 1 : 0;
    }

    /** À lancer à chaque tick. */
    public void tick(boolean auSol, int armeVue) {
        ticks++;
        prisePrec = prise; tirPrec = tir; airPrec = air; gardePrec = garde;
        // temps d'élan : avance de 7/98 par tick, reset au-delà de 1
        if (prise >= 0f) { prise += 7f / 98f; if (prise > 1f) prise = -1f; }
        // recul amorti
        tir *= 0.80f; if (tir < 0.01f) tir = 0f;
        air += ((auSol ? 0f : 1f) - air) * 0.25f;
        // garde : monte tant qu'une arme est vue, retombe sinon
        if (armeVue != 0) poseVue = armeVue;
        boolean arme = armeVue != 0;
        garde += ((arme ? 1f : 0f) - garde) * 0.22f;
    }

    /** Dernière pose d'arme vue (0 = aucune encore). */
    private int poseVue;
    public int poseVue() { return poseVue; }

    /** Niveau de garde lissé (0 au repos, 1 plein combat). */
    public float garde(float t) { return lerp(gardePrec, garde, t); }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /** Cloche sinus 0→1→0. */
    private static float cloche(float t) {
        return (float) Math.sin(Math.max(0f, Math.min(1f, t)) * Math.PI);
    }

    private static float doux(float t) {
        float q = Math.max(0f, Math.min(1f, t));
        return q * q * (3f - 2f * q);
    }

    /** Roulis du torse calculé par angles(), fondu par le niveau de garde. */
    public float vrille;

    /** Angles [b0x,b0y,b0z,b3x,b3y,b3z]. */
    public float[] angles(float part, float pitch, double ageMarche, float vit, float course,
            float avance, float secousse, float aC, float aB, float force, boolean dos) {
        float[] a = new float[6];
        vrille = 0f;
        float elan = Math.min(1f, vit / 0.22f);
        float balancier = (float) Math.sin(ageMarche);
        float vf = lerp(airPrec, air, part);
        // base : marche, bras opposés
        float base = -0.14f - 0.42f * course;
        float amp0 = elan * (0.42f + 0.62f * course);
        a[0] = base - balancier * amp0;
        a[3] = base + balancier * amp0;
        a[1] = -0.22f * course * Math.max(0f, balancier) * elan;
        a[4] = 0.22f * course * Math.max(0f, -balancier) * elan;
        a[2] = 0.07f + 0.08f * course;
        a[5] = -0.07f - 0.08f * course;
        a[0] += -0.35f * vf + avance * 3f;
        a[3] += -0.35f * vf + avance * 3f;
        a[2] += 0.25f * vf;   // coudes ouverts au saut/chute
        a[5] -= 0.25f * vf;
        // coup hors garde : le bras droit suit la cloche de la secousse
        if (secousse > 0f && garde(part) < 0.5f) {
            float c = cloche(Math.min(1f, secousse * 1.25f));
            a[0] = lerp(a[0], -1.45f + 0.6f * pitch, c);
            a[1] = lerp(a[1], -0.32f, c);
        }
        // élan : le bras droit suit la cloche de l'animation
        float pp = prise < 0f && prisePrec < 0f ? -1f
                : lerp(Math.max(prisePrec, 0f), prise < 0f ? 1f : prise, part);
        if (pp >= 0f) {
            float c = cloche(pp);
            a[0] = lerp(a[0], -1.15f + 0.8f * pitch, c);
            a[1] = lerp(a[1], -0.28f, c);
            a[2] = lerp(a[2], 0f, c);
        }
        // tenue de combat selon la dernière pose vue
        float g = garde(part);
        if (g > 0.001f) {
            float[] t = new float[6];
            float tir = lerp(tirPrec, this.tir, part);
            switch (poseVue) {
                case EPAULE -> { // posture épaule
                    if (force >= 0f) { // tirage : le bras arrière monte avec la force
                        t[0] = -0.97f; t[1] = -0.8f;
                        t[3] = lerp(-0.97f, -1.5707964f, force);
                        t[4] = lerp(0.40f, 0.85f, force);
                    } else {
                        if (dos) {
                            t[0] = -1.5707964f + pitch; t[1] = -0.1f;
                            t[3] = -1.5707964f + pitch; t[4] = 0.5f;
                        } else {
                        t[0] = -1.5707964f + pitch + 0.1f; t[1] = -0.3f;
                        t[3] = -1.5f + pitch; t[4] = 0.6f; }
                    }
                    t[0] += -0.32f * tir + 0.03f * balancier * elan;
                    t[3] += -0.28f * tir + 0.03f * balancier * elan;
                }
                case EPEE_UNE -> { // épée à une main : le bras gauche garde la marche
                    t[0] = -1.34f + 0.55f * pitch - 0.06f * course
                            + 0.05f * balancier * elan;
                    t[1] = -0.10f; t[2] = 0f;
                    vrille = 0.6f;
                    t[3] = a[3]; t[4] = a[4]; t[5] = a[5];
                    coupEpee(t, secousse, false);
                }
                default -> { // épée à deux mains
                    t[0] = -1.34f + 0.55f * pitch - 0.08f * course + 0.05f * balancier * elan;
                    t[1] = -0.42f; t[2] = 0f;
                    vrille = 0.4f;
                    t[3] = -1f + 0.55f * pitch; t[4] = 0.55f; t[5] = 0f;
                    coupEpee(t, secousse, true);
                }
            }
            for (int i = 0; i < 6; i++) a[i] = lerp(a[i], t[i], g); // tout fondu par le niveau de garde
            vrille *= g;
        }
        a[0] += aC * 1.10f;
        a[3] += aB * 1.10f;
        // respiration : léger cycle lent
        float resp = (float) Math.sin((ticks + part) / 20f * 1.9) * 0.012f;
        a[0] += resp;
        a[3] += resp;
        return a;
    }

    /** Coup d'épée : recul puis frappe selon l'avancée de la secousse. */
    private static void coupEpee(float[] a, float secousse, boolean coupe) {
        if (secousse <= 0f) return;
        float t = secousse;
        float r = t < 0.30f ? doux(t / 0.30f) : 1f - doux((t - 0.30f) / 0.25f);
        float p = t < 0.25f ? 0f : cloche((t - 0.25f) / 0.75f);
        a[0] += -1.00f * r + 0.95f * p;
        a[1] += 0.35f * r - (coupe ? 0.55f : 0.80f) * p;
        a[2] += 0.25f * r - 0.15f * p;
    }

    /** Recul de tir lissé (0..1). */
    public float recul(float t) {
        return lerp(tirPrec, tir, t);
    }
}
