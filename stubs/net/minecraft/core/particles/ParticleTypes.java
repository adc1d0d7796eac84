/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleOptions SPLASH = new ParticleOptions() {};
    public static final ParticleOptions FALLING_WATER = new ParticleOptions() {};

    private ParticleTypes() {}
}
