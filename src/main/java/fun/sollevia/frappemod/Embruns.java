/*
 * Spawns client-side particles on the current wave from Effets once per tick, without changing the
 * wave itself. The method stops when there is no wave, level or player, or when opacity is under
 * 0.2. Otherwise it makes a number of random tries chosen by quality. Each try picks a point on
 * the wave's crest or foot near the player, skips points beyond 110 blocks horizontally, and adds
 * a splash at the foot or falling water from a breaking crest.
 */
package fun.sollevia.frappemod;

import fun.sollevia.frappemod.effets.Effets;
import fun.sollevia.frappemod.effets.Qualite;
import fun.sollevia.frappemod.effets.VagueModele;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Particules autour de la vague courante : gerbes d'embruns au pied de la vague et chute d'eau depuis
 * la crête quand elle déferle. Rien de tout ça ne déforme la vague elle-même — c'est de l'habillage
 * côté client.
 *
 * <ul>
 *   <li>Les points de spawn ({@link VagueModele#creteMonde} / {@link VagueModele#piedMonde}) sont
 *       piochés au hasard autour du joueur, on n'énumère pas tout.</li>
 *   <li>Nombre de tentatives par tick calqué sur {@link Qualite}.</li>
 *   <li>On ne spawne rien à plus de 110 blocs (horizontalement) du joueur.</li>
 * </ul>
 */
final class Embruns {

    private Embruns() {
    }

    private static final Random RND = new Random();

    /** Spawne quelques particules autour de la vague courante, si elle existe. */
    static void tick(Minecraft mc, Effets fx) {
        VagueModele v = fx.vague();
        if (v == null || mc.level == null || mc.player == null) return;
        float op = v.opacite(1.0F);
        if (op < 0.2F) return;

        // Any quality other than FAIBLE or MOYENNE gets the full 26 tries.
        int tentatives = fx.qualite == Qualite.FAIBLE ? 3 : (fx.qualite == Qualite.MOYENNE ? 10 : 26);
        // loc[2] serves as the player's position across the wave's width when the tries are
        // placed.
        double[] loc = v.local(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        float front = v.front(1.0F);
        float secondes = fx.ticks() / 20.0F;
        float deferle = v.deferlement(front); // la chute depuis la crête ne s'allume que quand ça déferle

        // Each try places xr within ±60 of the player's lateral position and clamps it to 10
        // blocks inside each edge: with width 110, the range is [-45, 45], so 50 + (-20) = 30 is
        // kept and 50 + 10 is cut to 45.
        for (int i = 0; i < tentatives; i++) {
            // position aléatoire le long de la crête, autour du joueur, bornée à la largeur de la vague
            float xr = (float) Math.max(-v.largeur / 2.0F + 10.0F,
                    Math.min(v.largeur / 2.0F - 10.0F, loc[2] + (RND.nextDouble() - 0.5D) * 120.0D));
            // crête ou pied de la vague
            boolean pied = RND.nextFloat() < 0.35F;
            // About 35% of tries use the foot and the rest use the crest.
            double[] p = pied
                    ? v.piedMonde(xr, front, secondes)
                    : v.creteMonde(xr, front, secondes);
            // rien au-delà de 110 blocs du joueur
            double dx = p[0] - mc.player.getX();
            double dz = p[2] - mc.player.getZ();
            // Compares squared distances (12100) to skip the square root.
            if (dx * dx + dz * dz > 110.0D * 110.0D) continue;

            // petite dispersion autour du point
            double dispx = (RND.nextDouble() - 0.5D) * 2.0D;
            double dispy = RND.nextDouble() * 1.5D;
            double dispz = (RND.nextDouble() - 0.5D) * 2.0D;

            // Foot splashes spread ±3 blocks, start 0.5 block up and move upward at 0.3. Crest
            // drops only appear once breaking passes 0.3, on half the tries, 1 block below the
            // crest with ±1 block spread.
            if (pied) {
                // gerbe basse au pied de la vague
                mc.level.addParticle(ParticleTypes.SPLASH,
                        p[0] + dispx * 3.0D, p[1] + 0.5D, p[2] + dispz * 3.0D,
                        0.0D, 0.3D, 0.0D);
            } else if (deferle > 0.3F && RND.nextFloat() < 0.5F) {
                // crête qui déferle : eau qui tombe
                mc.level.addParticle(ParticleTypes.FALLING_WATER,
                        p[0] + dispx, p[1] - 1.0D, p[2] + dispz,
                        0.0D, 0.0D, 0.0D);
            }
        }
    }
}
