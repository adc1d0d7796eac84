/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.state.level;
public class LevelRenderState {
    public CameraRenderState cameraRenderState = new CameraRenderState();
    public SkyRenderState skyRenderState = new SkyRenderState();
}
