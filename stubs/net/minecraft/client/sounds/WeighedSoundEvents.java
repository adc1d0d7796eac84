/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    private final Identifier location;

    public WeighedSoundEvents(Identifier location) {
        this.location = location;
    }

    public Identifier getResourceLocation() {
        return location;
    }
}
