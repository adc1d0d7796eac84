/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.pipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;
public class RenderTarget {
    public int width, height;
    protected GpuTextureView colorView, depthView;
    public RenderTarget(String label, int width, int height, GpuFormat color, GpuFormat depth) {
        this.width = width; this.height = height;
        colorView = new GpuTextureView(RenderSystem.getDevice().createTexture(() -> label, 0, color, width, height));
        if (depth != null) depthView = new GpuTextureView(RenderSystem.getDevice().createTexture(() -> label + " depth", 0, depth, width, height));
    }
    public GpuTextureView getColorTextureView() { return colorView; }
    public GpuTextureView getDepthTextureView() { return depthView; }
    /**
     * Only drops the views here; the game's RenderTarget also closes its textures and views.
     */
    public void destroyBuffers() { colorView = null; depthView = null; }
}
