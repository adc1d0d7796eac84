/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor WATER = new MapColor(0x4040FF);

    public final int col;

    public MapColor(int col) {
        this.col = col;
    }
}
