/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, WEATHER, HOSTILE, AMBIENT
}
