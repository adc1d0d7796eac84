/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.entity.player;
import net.minecraft.client.model.player.PlayerModel;
public class AvatarRenderer<T> {
    private final PlayerModel model = new PlayerModel();
    public PlayerModel getModel() { return model; }
}
