/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
public class FirstPersonHandsAndItemsRenderer {
    public void submitHandsWithItems(float tickDelta, PoseStack pose, SubmitNodeCollector collector, PlayerRenderState player, FirstPersonHandsAndItemsRenderState hands) {
    }
}
