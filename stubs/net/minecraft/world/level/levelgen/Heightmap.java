/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE
    }
}
