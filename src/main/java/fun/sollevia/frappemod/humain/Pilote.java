/*
 * Steers a controlled body one tick at a time. `ordre` takes numbered orders that queue waypoints,
 * set a look point, force a yaw, start a jump or count a strike. `commandes` is then called every
 * tick with the current position and turns that state into an array of movement and look inputs.
 * Nothing is produced until an order has set `actif`. `approcher` moves an angle a bounded step
 * toward a target.
 */
package fun.sollevia.frappemod.humain;

import fun.sollevia.vfx.ProtocoleVfx;

import java.util.ArrayDeque;

/** Conduit le corps, le regard et les sauts vers leurs cibles, tic après tic. */
public final class Pilote {

    /** position à atteindre, vitesse demandée (0 marche, 1 course, négatif recule) */
    public record Point(double x, double y, double z, float vitesse) {}

    /**
     * Waypoints are consumed from the head in the order `ordre(1)` added them, and `commandes`
     * drops each one once it is reached.
     */
    private final ArrayDeque<Point> chemin = new ArrayDeque<>();
    /**
     * Fixed look point {x, y, z} set by order 2; when null, the gaze follows the current waypoint
     * instead.
     */
    private double[] regard;
    private int regardRestant;
    /**
     * Yaw imposed by order 7 for the next `tournerRestant` ticks; it overrides any computed yaw.
     */
    private float tournerYaw = Float.NaN;
    private int tournerRestant;
    private int sautRestant;
    /**
     * Raised by order 4; while it is non-zero, `commandes` never sets `actif` back to false.
     */
    public int frappes;
    private boolean actif;

    public boolean actif() {
        return actif;
    }

    /**
     * Order 0 clears only the path and the look point, leaving turn, jump and `frappes` untouched.
     * Every order except 0 and 6 sets `actif`, and unknown numbers are ignored.
     */
    public void ordre(int op, double a, double b, double c, float d, int dureeTicks) {
        switch (op) {
            case ProtocoleVfx.P_STOP -> {
                chemin.clear();
                regard = null;
                actif = false;
            }
            case ProtocoleVfx.P_ALLER -> {
                chemin.add(new Point(a, b, c, d));
                actif = true;
            }
            case ProtocoleVfx.P_REGARDER -> {
                regard = new double[] {a, b, c};
                // A duration of zero or less counts down from `Integer.MAX_VALUE`, so the look
                // point effectively stays until order 0 or 6.
                regardRestant = dureeTicks <= 0 ? Integer.MAX_VALUE : dureeTicks;
                actif = true;
            }
            case ProtocoleVfx.P_LIBRE -> regard = null;
            case ProtocoleVfx.P_TOURNER -> {
                tournerYaw = (float) a;
                // A forced turn lasts at least one tick, even with a duration of 0.
                tournerRestant = Math.max(1, dureeTicks);
                actif = true;
            }
            case ProtocoleVfx.P_FRAPPER -> {
                frappes++;
                actif = true;
            }
            case ProtocoleVfx.P_SAUTER -> {
                // The jump input is held for three consecutive ticks.
                sautRestant = 3;
                actif = true;
            }
            default -> {}
        }
    }

    /** Commandes du prochain tic : {avant, sauter, sprinter, yawCible, pitchCible, reculer, appui}. */
    public float[] commandes(double x, double y, double z, double yeuxY, float yawJoueur, float pitchJoueur) {
        // Slots 3 and 4 stay NaN when there is nothing to look at this tick.
        float[] out = new float[] {0f, 0f, 0f, Float.NaN, Float.NaN, 0f, 0f};
        if (!actif) return out;

        // avancer vers le premier point du chemin
        Point cible = chemin.peek();
        // Distance is horizontal only, so a waypoint above or below counts as reached. Several
        // close waypoints can be dropped in one tick.
        while (cible != null && Math.hypot(cible.x() - x, cible.z() - z) < 0.55) {
            chemin.poll();
            cible = chemin.peek();
        }

        double regardX = 0, regardY = 0, regardZ = 0;
        if (cible != null) {
            out[0] = 1f;
            // Example speeds: 1 sets sprint, 0 plain walking, -1 sets both forward and back.
            out[2] = cible.vitesse() >= 0.5f ? 1f : 0f;
            out[5] = cible.vitesse() < 0f ? 1f : 0f;
            regardX = cible.x();
            regardY = cible.y() + 1.5;
            regardZ = cible.z();
        }

        if (sautRestant > 0) {
            sautRestant--;
            out[1] = 1f;
        }

        // appui maintenu tant qu'on avance ou qu'on saute
        out[6] = (cible != null || out[1] > 0f) ? 1f : 0f;

        // regard
        boolean regardFixe = regard != null;
        double[] ou = regard != null ? regard : (cible != null ? new double[] {regardX, regardY, regardZ} : null);
        if (regard != null) {
            // The countdown runs after `ou` captured the point, so the last tick still aims at it.
            regardRestant--;
            if (regardRestant <= 0) regard = null;
        }
        if (ou != null) {
            double dx = ou[0] - x, dy = ou[1] - yeuxY, dz = ou[2] - z;
            // Yaw follows the game's convention: dx=0, dz=+1 gives 0°, and dx=+1, dz=0 gives -90°.
            // Pitch is positive when the target is below the eyes.
            float yawVise = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitchVise = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
            // Looking along the path, pitch is halved and clamped to [-12, 18]: a raw -40 becomes
            // -20, then -12.
            if (cible != null && !regardFixe) pitchVise = Math.max(-12f, Math.min(18f, pitchVise * 0.5f));
            out[3] = yawVise;
            out[4] = pitchVise;
        }

        // rotation imposée
        if (tournerRestant > 0) {
            tournerRestant--;
            out[3] = tournerYaw;
            // A computed pitch is kept; otherwise the view is levelled to 0.
            out[4] = Float.isNaN(out[4]) ? 0f : out[4];
        }

        if (cible == null && regard == null && sautRestant == 0 && tournerRestant == 0 && frappes == 0) actif = false;
        return out;
    }

    /**
     * `ecart` is the signed shortest gap, wrapped into [-180, 180]. Each call moves 28% of it,
     * capped at `max`. Example: actuel 350, cible 10, max 5 gives a gap of -340, wrapped to 20; 20
     * × 0.28 = 5.6 is capped to 5, so the result is 355. The result itself is not wrapped.
     */
    public static float approcher(float actuel, float cible, float max) {
        float ecart = ((cible - actuel) % 360f);
        if (ecart > 180f) ecart -= 360f;
        if (ecart < -180f) ecart += 360f;
        return actuel + Math.max(-max, Math.min(max, ecart * 0.28f));
    }
}
