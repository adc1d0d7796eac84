/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.entity.state;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerSkin;
public class AvatarRenderState extends EntityRenderState {
    public boolean isInvisible, isAutoSpinAttack;
    public PlayerSkin skin;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public float swingAnimation;
    public boolean showRightPants = true, showLeftPants = true, showRightSleeve = true, showLeftSleeve = true;
}
