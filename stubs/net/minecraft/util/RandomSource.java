/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.util;

public class RandomSource {
    public static RandomSource create() {
        return new RandomSource();
    }
}
