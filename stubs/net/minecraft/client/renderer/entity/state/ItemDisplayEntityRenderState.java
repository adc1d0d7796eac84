/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.entity.state;
import net.minecraft.client.renderer.item.ItemStackRenderState;
public class ItemDisplayEntityRenderState extends EntityRenderState {
    public ItemStackRenderState item;
}
