/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.model.geom;
public class ModelPart {
    public boolean visible = true;
    public float x, y, z, xRot, yRot, zRot;
    public void resetPose() { x = y = z = xRot = yRot = zRot = 0; }
    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float x, float y, float z) { xRot = x; yRot = y; zRot = z; }
}
