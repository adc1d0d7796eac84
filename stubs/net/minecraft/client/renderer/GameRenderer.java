/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.GpuFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;
public class GameRenderer {
    /**
     * Fixed size here; it never follows the window size.
     */
    private final RenderTarget main = new RenderTarget("main", 854, 480, GpuFormat.RGBA8_UNORM, GpuFormat.DEPTH32_FLOAT);
    private final Camera camera = new Camera();
    private final GameRenderState state = new GameRenderState();
    public RenderTarget mainRenderTarget() { return main; }
    public Camera mainCamera() { return camera; }
    public GameRenderState gameRenderState() { return state; }
}
