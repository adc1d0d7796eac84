/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(PlayerSkin.Texture body) {
    public record Texture(Identifier texturePath) {}
}
