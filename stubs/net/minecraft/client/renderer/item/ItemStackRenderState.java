/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.item;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
public class ItemStackRenderState {
    public ItemStack stack = ItemStack.EMPTY;
    public boolean isEmpty() { return stack == null || stack.isEmpty(); }
    public AABB getModelBoundingBox() { return new AABB(0, 0, 0, 1, 1, 1); }
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {}
}
