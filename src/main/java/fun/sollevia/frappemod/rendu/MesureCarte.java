/*
 * Measures the GPU time of the 3D frame using a pool of 16 timestamp queries, split into 8 sets of
 * two slots. debut() first reads back older finished sets, then moves to the next set and writes
 * its start stamp. fin() writes the end stamp and marks the set pending, so the two calls must
 * come in pairs around each frame. Results are passed to the consumer in nanoseconds. Any device
 * error turns measuring off for good.
 */
package fun.sollevia.frappemod.rendu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.GpuQueryPool;

import java.util.OptionalLong;
import java.util.function.LongConsumer;

/**
 * Temps GPU de la frame 3D, mesuré par des timestamps GPU.
 *
 * <p>On estampille au tout début et à la toute fin de la frame 3D. Les requêtes
 * tournent sur {@link #TOURS} jeux de 2 index : on ne relit jamais le jeu courant,
 * seulement les jeux précédents encore en attente. Tant que le GPU n'a pas rendu
 * les deux valeurs d'un jeu, il reste en attente ; si le jeu suivant est encore
 * occupé, la frame n'est pas mesurée.
 *
 * <p>Au premier échec d'un appel au périphérique, la mesure est désactivée.
 */
public final class MesureCarte {

    /** Nombre de jeux de requêtes, chacun de 2 requêtes, donc 16 requêtes. */
    private static final int TOURS = 8;

    private GpuQueryPool pool;
    /**
     * Per-set flag, true from fin() until lire() has read both stamps of that set. A set that is
     * still pending is never reused.
     */
    private final boolean[] enAttente = new boolean[TOURS];
    private int tour;
    private boolean ouverte;
    private boolean horsService;
    private final LongConsumer resultat;

    public MesureCarte(LongConsumer resultat) {
        this.resultat = resultat;
    }

    /** Début de la frame 3D. */
    public void debut() {
        if (this.horsService) return;
        try {
            if (this.pool == null) {
                // Created on the first call. Set n uses index 2n for its start stamp and 2n+1 for
                // its end stamp.
                this.pool = RenderSystem.getDevice().createTimestampQueryPool(2 * TOURS);
            }
            // This runs before tour advances, so lire() skips the set used by the previous frame
            // and reads only older sets.
            lire();
            // Pas de slot libre (résolution en retard, voir classe) : on saute la
            // mesure de cette frame.
            this.tour = (this.tour + 1) % TOURS;
            // The increment above wraps, so set 7 is followed by set 0. If the target set is still
            // pending, ouverte stays false and fin() does nothing for this frame.
            if (this.enAttente[this.tour]) return;
            RenderSystem.getDevice().createCommandEncoder().writeTimestamp(this.pool, this.tour * 2);
            this.ouverte = true;
        } catch (Throwable t) {
            this.horsService = true; // carte indisponible : jamais tenté ensuite
        }
    }

    /** Fin de la frame 3D : ferme la mesure ouverte. */
    public void fin() {
        if (this.horsService || !this.ouverte) return;
        try {
            // Uses the same tour as debut(), since tour only changes there.
            RenderSystem.getDevice().createCommandEncoder().writeTimestamp(this.pool, this.tour * 2 + 1);
            this.enAttente[this.tour] = true;
        } catch (Throwable t) {
            this.horsService = true;
        } finally {
            this.ouverte = false;
        }
    }

    /**
     * Relit les jeux en attente et émet leur temps en nanosecondes. Le jeu
     * courant est ignoré : sa frame n'est pas encore finie.
     */
    private void lire() {
        float periode = RenderSystem.getDevice().getDeviceInfo().timestampPeriod();
        for (int i = 0; i < TOURS; i++) {
            if (!this.enAttente[i] || i == this.tour) continue;
            OptionalLong[] v = this.pool.getValues(i * 2, 2);
            if (v[0].isEmpty() || v[1].isEmpty()) continue; // GPU en retard : on réessaiera
            this.enAttente[i] = false;
            // Stamp difference times the period. For example, ticks 1000 apart with period 1.5
            // give 1500 ns. A non-positive period counts each tick as one nanosecond.
            long ns = (long) ((v[1].getAsLong() - v[0].getAsLong()) * (periode > 0 ? periode : 1f));
            // The pending flag is cleared before this range check, so a result outside 0 to just
            // under one second is dropped and the set is freed anyway.
            if (ns >= 0 && ns < 1_000_000_000L) this.resultat.accept(ns); // écarte les valeurs aberrantes
        }
    }
}
