/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.entity;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
public class EntityRenderDispatcher {
    private final AvatarRenderer<?> avatar = new AvatarRenderer<>();
    /**
     * Returns a blank state of the matching type; no fields are filled from the entity.
     */
    public EntityRenderState extractEntity(Entity entity, float partial) {
        if (entity instanceof Player) return new AvatarRenderState();
        if (entity instanceof Display.ItemDisplay) return new ItemDisplayEntityRenderState();
        return new EntityRenderState();
    }
    public AvatarRenderer<?> getRenderer(AvatarRenderState state) { return avatar; }
}
