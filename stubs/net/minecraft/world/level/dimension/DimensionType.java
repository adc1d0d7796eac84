/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.level.dimension;

public class DimensionType {
    public boolean hasSkyLight = true;

    public boolean hasSkyLight() {
        return hasSkyLight;
    }
}
