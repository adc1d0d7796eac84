/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.culling;
import net.minecraft.world.phys.AABB;
public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
