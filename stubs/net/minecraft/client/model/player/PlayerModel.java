/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.model.player;
import net.minecraft.client.model.geom.ModelPart;
public class PlayerModel {
    public final ModelPart rightArm = new ModelPart(), leftArm = new ModelPart(), rightLeg = new ModelPart(), leftLeg = new ModelPart();
    public final ModelPart rightSleeve = new ModelPart(), leftSleeve = new ModelPart(), rightPants = new ModelPart(), leftPants = new ModelPart();
}
