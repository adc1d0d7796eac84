/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;
public class RenderPipelines {
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = new RenderPipeline.Snippet();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build();
}
