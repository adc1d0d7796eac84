package fun.sollevia.frappemod.humain;

/**
 * Caméra humaine : la vue bouge avec chaque pas, chaque saut, chaque coup.
 *
 * Quatre niveaux (préférence du joueur + contrôle serveur) :
 *   0 comme le jeu — rien ne bouge
 *   1 doux
 *   2 normal
 *   3 fort
 */
public final class CameraHumaine {

    /** Amplitudes du pas par niveau. */
    private static final float[][] NIVEAUX = {
        {0f,   0f,     0f,    0f   },
        {0.022f, 0.016f, 0.45f, 0.35f},  // doux
        {0.040f, 0.028f, 0.90f, 0.70f},  // normal
        {0.060f, 0.040f, 1.50f, 1.10f},  // fort
    };
    public static final String[] NOMS = {"comme le jeu", "doux", "normal", "fort"};

    public int niveauJoueur = 1; // défaut « doux »
    /** Mode calme : atterrissage et respiration atténués. */
    public boolean calme;
    public int niveauServeur = -1; // -1 = préférence du joueur

    // horloge et lissages
    private double phase, phasePrec; // radians
    private float vitesse, vitessePrec;
    private float course, coursePrec;   // sprint
    private float virage, viragePrec;   // degrés/tick lissé
    private float tangageInertie, tangageInertiePrec; // degrés/tick lissé
    private float choc, chocV, chocPrec;        // secousse d'atterrissage (ressort)
    private float recul, reculPrec;             // recul du coup, retombe doucement
    private float souffle, soufflePrec;         // monte lentement en sprint
    private long ticks;
    private boolean solPrec = true;
    private double vyPrec;
    private float yawPrec = Float.NaN, pitchPrec = Float.NaN;

    public int niveau() {
        return Math.max(0, Math.min(3, niveauServeur >= 0 ? niveauServeur : niveauJoueur));
    }

    /** À lancer chaque tick. */
    public void tick(double vx, double vz, double vy, boolean auSol,
                     boolean sprint, boolean accroupi, float yaw, float pitch) {
        ticks++;
        phasePrec = phase; vitessePrec = vitesse; coursePrec = course;
        viragePrec = virage; tangageInertiePrec = tangageInertie;
        chocPrec = choc; reculPrec = recul; soufflePrec = souffle;

        double v = Math.sqrt(vx * vx + vz * vz);
        if (!auSol || accroupi) v *= 0.15; // en l'air ou accroupi = quasi immobile
        vitesse += (float) (Math.min(v, 0.40) - vitesse) * 0.35f;
        course += ((sprint && v > 0.18 ? 1f : 0f) - course) * 0.12f;
        double periode = 1.6 + 0.8 * course; // le pas raccourcit en sprint
        phase += v / periode * Math.PI;

        if (!Float.isNaN(yawPrec)) {
            // ±25°/tick max : évite un à-coup aux 180°
            float dy = enDegres(yaw - yawPrec);
            virage += (Math.max(-25f, Math.min(25f, dy)) - virage) * 0.25f;
            float dp = pitch - pitchPrec;
            tangageInertie += (Math.max(-15f, Math.min(15f, dp)) - tangageInertie) * 0.30f;
        }
        yawPrec = yaw; pitchPrec = pitch;

        // atterrissage d'une vraie chute (vy < -0.25) : secousse au sol
        if (auSol && !solPrec && vyPrec < -0.25 && !accroupi) {
            float g = (float) Math.min(1, (-vyPrec - 0.20) / 0.90);
            chocV += (0.10f + 0.22f * g) * (calme ? 0.5f : 1f);
        }
        chocV = Math.max(-0.40f, Math.min(0.40f, chocV));
        solPrec = auSol; vyPrec = vy;
        float force = -0.35f * choc - 0.55f * chocV; // ressort amorti
        chocV += force; choc += chocV;
        if (Math.abs(choc) < 1e-4f && Math.abs(chocV) < 1e-4f) { chocV = 0f; choc = 0f; }
        // recul de coup qui retombe rapidement
        recul *= 0.72f;
        if (recul < 0.01f) recul = 0f;
        souffle += ((course > 0.5f ? 1f : 0f) - souffle) * (course > 0.5f ? 0.010f : 0.004f);
    }

    /** Applique le recul d'un coup donné, plafonné à 8. */
    public void reculer(float blocs) {
        recul = Math.min(8f, recul + blocs);
    }

    /** Ramène un écart d'angle dans [-180, 180]. */
    private static float enDegres(float d) {
        float r = d % 360f;
        if (r > 180f) r -= 360f;
        if (r < -180f) r += 360f;
        return r;
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /** Décalages de la vue (6 composantes), mis à l'échelle par la garde. */
    public float[] decalage(float part, float garde) {
        int niv = niveau();
        float[] o = new float[6];
        if (niv == 0) return o;
        float[] n = NIVEAUX[niv];
        // garde : facteur d'échelle, 0 ou moins = pleine amplitude
        float g = Math.max(0f, Math.min(1f, garde <= 0f ? 1f : garde));

        double p = phasePrec + (phase - phasePrec) * part;
        float v = lerp(vitessePrec, vitesse, part);
        float c = lerp(coursePrec, course, part);
        // sprint : les amplitudes enflent
        float amp = Math.min(1f, v / 0.22f) * (1f + 0.7f * c);
        float sin = (float) Math.sin(p), cos = (float) Math.cos(p);

        float hoche = (1f - Math.abs(cos)) * n[0] * amp;
        float balance = sin * n[1] * amp;
        float roule = sin * n[2] * amp;
        float tangue = Math.abs(cos) * n[3] * amp * 0.6f;
        float vire = -lerp(viragePrec, virage, part) * 0.06f * niv;
        float inertie = lerp(tangageInertiePrec, tangageInertie, part) * 0.04f * niv;
        float ch = lerp(chocPrec, choc, part);
        float rec = lerp(reculPrec, recul, part);
        float sf = lerp(soufflePrec, souffle, part);
        float temps = (ticks + part) / 20f;
        // respiration, plus rapide et ample après un sprint
        float respiration = calme ? 0f
                : (float) Math.sin(temps * (1.6f + 1.6f * sf) * Math.PI) * (0.0035f + 0.012f * sf)
                * niv;

        o[0] = (tangue + inertie + ch * 9f - rec) * g;
        o[1] = 0f;
        o[2] = (roule + vire) * g;
        o[3] = balance * g;
        o[4] = (hoche + ch + respiration) * g;
        o[5] = 0f;
        return o;
    }

    /** Valeurs lissées pour le rendu. */
    public double phase(float t) { return phasePrec + (phase - phasePrec) * t; }
    public float vitesse(float t) { return lerp(vitessePrec, vitesse, t); }
    public float course(float t) { return lerp(coursePrec, course, t); }
    public float choc(float t) { return lerp(chocPrec, choc, t); }
}
