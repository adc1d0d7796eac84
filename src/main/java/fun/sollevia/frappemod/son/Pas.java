/*
 * Chooses footstep and landing sounds for players on the client. matiere maps the entity's
 * surroundings to a material key in a fixed order: water, then the material Decals reports on the
 * ground, then the block's sound type, and null when none match. jouer builds
 * "frappe_orbitale:pas.<material>.course" or ".marche" and plays it through Sons only if that
 * sound is registered, returning false so the game's own step is kept otherwise. tick tracks the
 * local player's airtime across ticks and plays the ".atterrissage" sound for the material after a
 * fall of more than 0.7 blocks.
 */
package fun.sollevia.frappemod.son;

import fun.sollevia.frappemod.Sons;
import fun.sollevia.frappemod.monde.Decals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Les pas des joueurs : chaque matière de sol a sa voix de marche et sa voix de course,
 * et une chute se termine par un son d'atterrissage. La matière déposée au sol
 * ({@link Decals}) l'emporte sur celle du bloc.
 */
public final class Pas {
    private Pas() {
    }

    /**
     * Starts true so the first tick never reports a landing.
     */
    private static boolean auSolAvant = true;
    /**
     * Largest fallDistance seen during the current airtime, kept until the player is on the ground
     * again.
     */
    private static double chuteMax;

    /** Matière du sol sous l'entité, ou {@code null} si le son du jeu doit être gardé. */
    public static String matiere(Entity moi, BlockPos sous, BlockState sol) {
        // Water is checked first, so it overrides both deposited material and block type.
        if (moi.isInWater()) {
            return "eau";
        }
        // Looks one block above the block underfoot, at the entity's x and z, i.e. on the surface
        // being walked on.
        String deposee = Decals.INSTANCE.matiereSol(moi.getX(), sous.getY() + 1.0, moi.getZ());
        if (deposee != null) {
            return deposee;
        }
        // Each SoundType group maps to one material key; every sound type not listed falls through
        // to null.
        SoundType st = sol.getSoundType();
        if (st == SoundType.WOOL || st == SoundType.MOSS_CARPET || st == SoundType.MOSS) {
            return "moquette_humide";
        }
        if (st == SoundType.WOOD || st == SoundType.NETHER_WOOD || st == SoundType.BAMBOO_WOOD
                || st == SoundType.CHERRY_WOOD || st == SoundType.LADDER) {
            return "bois";
        }
        if (st == SoundType.METAL || st == SoundType.COPPER || st == SoundType.CHAIN
                || st == SoundType.ANVIL || st == SoundType.NETHERITE_BLOCK
                || st == SoundType.COPPER_BULB || st == SoundType.COPPER_GRATE
                || st == SoundType.HEAVY_CORE) {
            return "metal";
        }
        if (st == SoundType.DEEPSLATE_TILES || st == SoundType.GLASS || st == SoundType.CALCITE
                || st == SoundType.POLISHED_DEEPSLATE || st == SoundType.MUD_BRICKS) {
            return "carrelage";
        }
        if (st == SoundType.GRAVEL || st == SoundType.SUSPICIOUS_GRAVEL) {
            return "gravier";
        }
        if (st == SoundType.GRASS || st == SoundType.ROOTED_DIRT || st == SoundType.AZALEA_LEAVES) {
            return "herbe";
        }
        if (st == SoundType.STONE || st == SoundType.DEEPSLATE || st == SoundType.TUFF
                || st == SoundType.POLISHED_TUFF || st == SoundType.TUFF_BRICKS
                || st == SoundType.NETHER_BRICKS || st == SoundType.DEEPSLATE_BRICKS) {
            return "beton";
        }
        // inconnu → son du jeu
        return null;
    }

    private static boolean existe(Minecraft client, Identifier son) {
        // getSoundEvent returns null for an unregistered id, which is how a missing resource is
        // detected.
        return client.getSoundManager().getSoundEvent(son) != null;
    }

    /** Joue le pas d'un joueur côté client ; {@code true} si un son propre a été joué à la place de celui du jeu. */
    public static boolean jouer(Entity qui, BlockPos sous, BlockState sol) {
        // Disabling the acoustics property also disables these steps; non-players and server-side
        // calls always keep the game's sound.
        if (!Acoustique.PERMISE || !(qui instanceof Player joueur) || !qui.level().isClientSide()) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        String matiere = matiere(qui, sous, sol);
        if (matiere == null) {
            return false;
        }
        // Forme selon l'allure : course ou marche.
        Identifier et = Identifier.fromNamespaceAndPath("frappe_orbitale",
                "pas." + matiere + (joueur.isSprinting() ? ".course" : ".marche"));
        // Only the walk or run variant is checked; the player's speed picks which one.
        if (!existe(client, et)) {
            return false; // son absent des ressources : le jeu garde le sien
        }
        // Ses propres pas plus doux que ceux des autres ; plus fort en course, très doux accroupi.
        float vol = (joueur == client.player ? 0.42F : 0.80F)
                * (joueur.isSprinting() ? 1.25F : 1.0F)
                * (joueur.isCrouching() ? 0.35F : 1.0F);
        // Pitch varies randomly between 0.94 and 1.06 per step. Volume examples: local player
        // sprinting 0.42 × 1.25 = 0.525; another player crouching 0.80 × 0.35 = 0.28.
        float pit = 0.94F + 0.12F * (float) Math.random();
        // Played 0.05 above the player's feet.
        Sons.jouer(et.toString(), joueur.getX(), joueur.getY() + 0.05, joueur.getZ(), vol, pit, 1);
        return true;
    }

    /** À appeler à chaque tick client : joue l'atterrissage du joueur local après une chute de plus de 0,7 bloc. */
    public static void tick(Minecraft client) {
        // Only the local player's landings are detected here.
        LocalPlayer moi = client.player;
        if (moi == null) {
            return;
        }
        // Airtime state is carried between ticks, so this must run once per client tick to see the
        // transition.
        boolean solAppui = moi.onGround();
        if (!solAppui) {
            // Keeps the largest fallDistance during the fall.
            chuteMax = Math.max(chuteMax, moi.fallDistance);
        }
        // A landing is the first grounded tick after airborne ones. Landing volume is 0.45 plus
        // 0.1 per block: a 3-block fall gives 0.75, and 5.5 blocks or more reaches 1.
        if (solAppui && !auSolAvant && chuteMax > 0.7) {
            // Atterrissage : volume croissant avec la hauteur de chute.
            BlockPos sous = moi.blockPosition().below();
            // The block below the player's block position is used as the floor, like in jouer's
            // callers.
            String matiere = matiere(moi, sous, client.level.getBlockState(sous));
            if (matiere != null) {
                Identifier atterrissage = Identifier.fromNamespaceAndPath("frappe_orbitale",
                        "pas." + matiere + ".atterrissage");
                // A missing landing sound plays nothing, and the game's own landing sound is
                // untouched.
                if (existe(client, atterrissage)) {
                    Sons.jouer(atterrissage.toString(), moi.getX(), moi.getY(), moi.getZ(),
                            (float) Math.min(1.0, 0.45 + chuteMax * 0.10), 0.95F + 0.10F * (float) Math.random(), 1);
                }
            }
        }
        // Reset on every grounded tick, so short hops never accumulate into one long fall.
        if (solAppui) {
            chuteMax = 0.0;
        }
        // Stored last, so the landing test above compares against the previous tick.
        auSolAvant = solAppui;
    }
}
