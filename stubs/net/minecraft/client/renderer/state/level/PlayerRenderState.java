/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.state.level;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
public class PlayerRenderState {
    public AvatarRenderState avatarRenderState;
}
