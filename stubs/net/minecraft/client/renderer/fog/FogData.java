/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.fog;
import org.joml.Vector4f;
public class FogData {
    public Vector4f color = new Vector4f(0.7f, 0.8f, 1f, 1f);
    public float environmentalStart;
    public float environmentalEnd = 1024f;
    public float renderDistanceStart = 96f;
    public float renderDistanceEnd = 128f;
}
