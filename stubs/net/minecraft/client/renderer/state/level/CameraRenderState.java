/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.state.level;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
public class CameraRenderState {
    public Vec3 pos = new Vec3(0, 0, 0);
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public Matrix4f projectionMatrix = new Matrix4f();
    public FogData fogData = new FogData();
    public Quaternionf orientation = new Quaternionf();
    public Frustum cullFrustum;
    public boolean isFirstPerson = true;
}
