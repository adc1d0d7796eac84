/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.texture;
public class TextureAtlasSprite {
}
