/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.entity.state;
public class EntityRenderState {
    public int lightCoords = 0xF000F0;
}
