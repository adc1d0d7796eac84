/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.state.level;
import org.joml.Vector3f;
public class SkyRenderState {
    public float sunAngle;
    public float rainBrightness = 1f;
    public Vector3f skyColor;
}
