/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.state;
import net.minecraft.client.renderer.state.level.LevelRenderState;
public class GameRenderState {
    public LevelRenderState levelRenderState = new LevelRenderState();
}
