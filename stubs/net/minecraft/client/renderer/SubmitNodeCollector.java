/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
/** Runs custom geometry at once into a counting consumer; nothing is drawn. */
public class SubmitNodeCollector {
    public int submissions;
    public int vertices;
    @FunctionalInterface
    public interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer consumer); }
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        submissions++;
        renderer.render(pose.last(), (x, y, z, c, u, v, o, l, nx, ny, nz) -> vertices++);
    }
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, TextureAtlasSprite sprite, int color) {
        submissions++;
    }
}
