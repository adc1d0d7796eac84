/*
 * Camera shake driven by a trauma value capped at 1. ajouter raises the trauma, tick lowers it by
 * a fixed step, and plancher sets a floor that the level used for shaking never drops below.
 * angles turns that level into three angles built from phase offsets drawn from the seed, so two
 * instances with the same seed shake identically at the same time t.
 */
package fun.sollevia.frappemod.effets;

import java.util.Random;

/** Secousse de caméra dérivée d'un « trauma » borné qui décroît à chaque tick.
 * Un plancher de trauma peut être maintenu. */
public final class Secousse {
    private float trauma;
    private float plancher;
    /**
     * Nine phase offsets, three per output channel, fixed at construction from the seed.
     */
    private final float[] phases = new float[9];

    public Secousse(long graine) {
        Random r = new Random(graine);
        for (int i = 0; i < phases.length; i++) {
            phases[i] = (float) (r.nextDouble() * Math.PI * 2);
        }
    }

    public void ajouter(float t) {
        // Saturates at 1, so adding 0.7 to 0.5 gives 1, not 1.2.
        trauma = Math.min(1f, trauma + t);
    }

    /** Trauma plancher, borné à [0,1]. */
    public void plancher(float t) {
        plancher = Math.max(0f, Math.min(1f, t));
    }

    /**
     * Linear decay of 0.065 per tick: starting from 1, the trauma is 0.025 after 15 ticks and
     * reaches 0 on the 16th.
     */
    public void tick() {
        // ~15 ticks pour s'éteindre depuis 1.
        trauma = Math.max(0f, trauma - 0.065f);
    }

    /** Niveau de secousse utile (0..1). */
    public float niveau() {
        return Math.max(trauma, plancher);
    }

    /** Somme de trois sinusoïdes déphasées pour un canal donné, dans [-1,1]. */
    private float onde(double t, int i) {
        // The weights 0.55, 0.30 and 0.15 sum to 1, which keeps the result in [-1,1]. Channel i
        // reads phases i, i+1 and i+2, so callers pass 0, 3 or 6.
        return (float) (Math.sin(t * 11 + phases[i]) * 0.55
                + Math.sin(t * 23 + phases[i + 1]) * 0.30
                + Math.sin(t * 41 + phases[i + 2]) * 0.15);
    }

    /** Trois angles de secousse, proportionnels au carré du niveau. */
    public float[] angles(double t, float amplitude) {
        float s = niveau();
        // Squaring softens small levels: a level of 0.5 with amplitude 1 gives 0.25, a quarter of
        // full shake.
        s = s * s * amplitude; // courbe carrée
        // Below this threshold the sinusoids are skipped and zero angles are returned.
        if (s < 0.00001f) {
            return new float[] {0, 0, 0};
        }
        // Each channel uses its own time scale and gain, so the three angles do not move in
        // lockstep; their peak magnitudes are 2.6, 2.2 and 3.4 times s.
        return new float[] {
                onde(t, 0) * 2.6f * s,
                onde(t * 1.13, 3) * 2.2f * s,
                onde(t * 0.91, 6) * 3.4f * s
        };
    }
}
