/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.state.level;
import net.minecraft.world.InteractionHand;
public class FirstPersonHandsAndItemsRenderState {
    public enum HandRenderSelection { RENDER_BOTH_HANDS, RENDER_MAIN_HAND_ONLY, RENDER_OFF_HAND_ONLY }
    public HandRenderSelection handRenderSelection = HandRenderSelection.RENDER_BOTH_HANDS;
    public float viewXRot, viewYRot, xBob, yBob;
    public boolean isScoping;
    public InteractionHand attackHand = InteractionHand.MAIN_HAND;
    public float mainHandSwapScale, oldMainHandHeight = 1f, mainHandHeight = 1f;
    public float offHandSwapScale, oldOffHandHeight = 1f, offHandHeight = 1f;
}
