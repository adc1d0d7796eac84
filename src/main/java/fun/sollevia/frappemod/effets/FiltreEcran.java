/*
 * Drives a full-screen colour filter plus two independent overlays, a fade to black and a glitch.
 * poser sets targets. Each tick call moves a value one step toward its target and keeps the
 * previous value. ecrire blends the previous and current values by the partial tick, mixes a
 * 20-value recipe with the neutral one by the filter force, and emits seven vec4.
 */
package fun.sollevia.frappemod.effets;

import fun.sollevia.vfx.ProtocoleVfx;

import java.util.function.Consumer;

/**
 * État GPU du filtre d'écran, bloc de 112 octets : sept vec4 écrits par {@link #ecrire}.
 * Gère aussi un fondu vers le noir et un glitch, indépendants du filtre.
 */
public final class FiltreEcran {

    public static final int OCTETS = 112;

    private float noir, noirPrec, noirCible, noirPas = 0.05f;
    private float glitch, glitchPrec;
    private int glitchRestant;

    private int genre;
    /**
     * Kept when genre 0 is posed, so the fade-out still uses the current recipe.
     */
    private float[] recette = neutre();
    private float force, forcePrec, cible;
    /**
     * Ticks left before the filter target drops to 0; -1 means the filter does not expire.
     */
    private int restant = -1;
    /**
     * Number of ticks a full 0-to-1 force change takes.
     */
    private int fondu = 20;

    /** 20 valeurs neutres : filtre sans effet. */
    static float[] neutre() {
        return new float[]{1f, 1f, 1f, 0f,  1f, 1f, 1f, 0.5f,  1f, 1f, 1f, 0f,
                           0f, 0.5f, 0f, 0f, 0f, 0f, 0f, 0f};
    }

    /** Recette de chaque genre de filtre ; un genre inconnu donne la recette neutre. */
    static float[] recette(int g) {
        // 20 valeurs, interpolées depuis neutre() selon la force du filtre
        float[] v;
        switch (g) {
            case ProtocoleVfx.F_HORREUR -> v = new float[]{0.62f,1.32f,0.30f,0f, 0.78f,0.98f,0.92f,0.42f,
                    1.02f,1.00f,0.80f,0.14f, 0.92f,0.55f,0.0035f,0.10f, 0.05f,0.7f,0.25f,0.06f};
            case ProtocoleVfx.F_CINEMA -> v = new float[]{1.02f,1.12f,1.08f,0f, 0.86f,1.0f,1.10f,0.45f,
                    1.10f,1.0f,0.86f,0.035f, 0.35f,0.70f,0.0012f,0f, 0.03f,0.2f,0f,0.02f};
            case ProtocoleVfx.F_NUIT -> v = new float[]{0.55f,1.15f,0.45f,0f, 0.75f,0.88f,1.25f,0.40f,
                    0.85f,0.95f,1.15f,0.06f, 0.60f,0.60f,0.001f,0f, 0.04f,0.3f,0f,0.03f};
            case ProtocoleVfx.F_REVE -> v = new float[]{1.10f,0.85f,0.80f,0f, 1.05f,0.95f,1.10f,0.50f,
                    1.08f,1.02f,1.08f,0.02f, 0.45f,0.90f,0.002f,0f, 0.35f,0.6f,0f,0f};
            case ProtocoleVfx.F_APOCALYPSE -> v = new float[]{0.92f,1.25f,0.75f,0f, 1.08f,0.82f,0.62f,0.45f,
                    1.18f,0.92f,0.62f,0.07f, 0.65f,0.60f,0.0018f,0.03f, 0.12f,0.35f,0f,0.04f};
            default -> v = neutre();
        }
        return v;
    }

    /**
     * Genre 6 : fondu vers le noir ; genre 7 : glitch pendant {@code duree} battements ;
     * genre 0 : retour au neutre ; autre genre : filtre de recette, sans fin si {@code duree} ≤ 0.
     */
    public void poser(int g, float force, int duree, int fondu) {
        if (g == ProtocoleVfx.F_NOIR) {
            this.noirCible = Math.max(0f, Math.min(1f, force));
            // With fondu 20 the black level moves 0.05 per tick, so a full fade takes 20 ticks. A
            // fondu below 1 counts as 1. The filter's own fondu is left unchanged.
            this.noirPas = 1f / Math.max(1, fondu);
            return;
        }
        if (g == ProtocoleVfx.F_GLITCH) {
            // A weaker glitch never lowers one already running, but its timer is always reset.
            this.glitch = Math.max(this.glitch, Math.max(0f, Math.min(1f, force)));
            this.glitchRestant = Math.max(1, duree);
            return;
        }
        this.fondu = Math.max(1, fondu);
        if (g == ProtocoleVfx.F_AUCUN) {
            this.cible = 0f;
            this.restant = -1;
            return;
        }
        // Switching genre while a filter is visible restarts the force from zero, so the new
        // recipe fades in rather than jumping.
        if (g != this.genre && this.force > 0.01f) this.force = this.forcePrec = 0f; // changement de genre : repart de zéro
        this.genre = g;
        this.recette = recette(g);
        this.cible = Math.max(0f, Math.min(1f, force));
        this.restant = duree > 0 ? duree : -1;
    }

    /** Un battement : les fondus, le glitch, l'expiration du filtre. */
    public void tick() {
        noirPrec = noir;
        if (noir < noirCible) noir = Math.min(noirCible, noir + noirPas);
        else if (noir > noirCible) noir = Math.max(noirCible, noir - noirPas);
        glitchPrec = glitch;
        if (glitchRestant > 0) glitchRestant--;
        else glitch = Math.max(0f, glitch - 0.25f);
        forcePrec = force;
        // The timer counts down only while positive. On the tick it reaches zero it sets the
        // target to 0, and the force then fades out over fondu ticks.
        if (restant > 0 && --restant == 0) cible = 0f;
        float pas = 1f / fondu;
        if (force < cible) force = Math.min(cible, force + pas);
        else if (force > cible) force = Math.max(cible, force - pas);
    }

    public boolean actif() {
        // The previous values are checked too, so the frame that interpolates down to zero is
        // still drawn.
        return force > 0.001f || forcePrec > 0.001f || noir > 0.001f || noirPrec > 0.001f
            || glitch > 0.001f || glitchPrec > 0.001f;
    }

    public int genre() {
        return genre;
    }

    /**
     * Écrit sept vec4 : la recette interpolée depuis le neutre selon la force, les paramètres
     * {@code veil}, {@code grain} et {@code liseres}, puis le noir et le glitch.
     */
    public void ecrire(float partiel, float veil, int grain, float liseres, Consumer<float[]> ecrire) {
        // At force 0 the output equals neutre(); at force 1 it equals the recipe.
        float x = forcePrec + (force - forcePrec) * partiel;
        float[] n = neutre();
        float[] c = recette;
        float[] out = new float[20];
        for (int i = 0; i < 20; i++) out[i] = n[i] + (c[i] - n[i]) * x;
        // out[3] is replaced by the interpolated force. out[16] moves into the fifth vec4, after
        // the caller's veil, grain and liseres.
        ecrire.accept(new float[]{out[0], out[1], out[2], x});
        ecrire.accept(new float[]{out[4], out[5], out[6], out[7]});
        ecrire.accept(new float[]{out[8], out[9], out[10], out[11]});
        ecrire.accept(new float[]{out[12], out[13], out[14], out[15]});
        ecrire.accept(new float[]{veil, grain, liseres, out[16]});
        ecrire.accept(new float[]{out[17], out[18], out[19], 0f});
        ecrire.accept(new float[]{noirPrec + (noir - noirPrec) * partiel,
            glitchPrec + (glitch - glitchPrec) * partiel, 0f, 0f});
    }

    public void toutRetirer() {
        // Only the black fade and the glitch are cleared; the filter's force and target are
        // untouched.
        noirCible = noirPrec = noir = 0f;
        glitchPrec = glitch = 0f;
        glitchRestant = 0;
    }
}
