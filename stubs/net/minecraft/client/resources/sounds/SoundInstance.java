/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();

    float getVolume();

    enum Attenuation {
        NONE, LINEAR
    }
}
