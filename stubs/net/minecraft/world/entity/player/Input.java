/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.entity.player;

public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift,
        boolean sprint) {
}
