/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
