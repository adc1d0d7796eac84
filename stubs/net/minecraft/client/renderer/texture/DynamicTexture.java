/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.texture;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    public int uploads;
    public DynamicTexture(Supplier<String> label, NativeImage image) {
        pixels = image;
        textureView = new GpuTextureView(RenderSystem.getDevice().createTexture(label, 0, GpuFormat.RGBA8_UNORM, image.getWidth(), image.getHeight()));
    }
    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) { this(label, new NativeImage(width, height, clear)); }
    public NativeImage getPixels() { return pixels; }
    /**
     * Only counts calls, where the game's version copies the pixels into the GPU texture.
     */
    public void upload() { uploads++; }
    @Override public void close() { if (pixels != null) pixels.close(); pixels = null; super.close(); }
}
