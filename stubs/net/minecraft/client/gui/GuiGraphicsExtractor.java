/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final int guiWidth, guiHeight;

    public GuiGraphicsExtractor() { this(320, 240); }
    public GuiGraphicsExtractor(int guiWidth, int guiHeight) { this.guiWidth = guiWidth; this.guiHeight = guiHeight; }

    public Matrix3x2fStack pose() { return pose; }
    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    /**
     * Every drawing call in this stub has an empty body, so nothing is drawn or clipped, while the
     * game's extractor records each call for rendering. The pose stack is the only state here that
     * a caller can change.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void outline(int x, int y, int w, int h, int color) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}

    public void text(Font font, String s, int x, int y, int color, boolean shadow) {}
    public void text(Font font, Component c, int x, int y, int color, boolean shadow) {}
    public void text(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) {}
    public void textWithWordWrap(Font font, Component c, int x, int y, int width, int color) {}

    public void blit(Identifier id, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {}
    public void blit(RenderPipeline p, Identifier id, int x, int y, float u, float v, int w, int h,
                     int uw, int vh, int texW, int texH, int color) {}
    public void blitSprite(RenderPipeline p, Identifier sprite, int x, int y, int w, int h, int color) {}
    public void fakeItem(ItemStack stack, int x, int y) {}
    public void entity(EntityRenderState state, float scale, Vector3f offset, Quaternionf rotation,
                       Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {}
    public void nextStratum() {}
}
