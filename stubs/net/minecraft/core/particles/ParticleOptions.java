/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.core.particles;

public interface ParticleOptions {
}
