/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer.texture;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
public class AbstractTexture implements AutoCloseable {
    protected GpuSampler sampler;
    protected GpuTextureView textureView;
    public GpuTextureView getTextureView() { return textureView; }
    @Override public void close() { textureView = null; }
}
