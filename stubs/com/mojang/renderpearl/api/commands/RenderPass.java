/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.commands;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
public class RenderPass implements AutoCloseable {
    public void setPipeline(CompiledRenderPipeline pipeline) {}
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {}
    public void setUniform(String name, GpuBuffer buffer) {}
    public void setUniform(String name, GpuBufferSlice slice) {}
    public void draw(int vertices, int instances, int firstVertex, int firstInstance) {}
    @Override public void close() {}
}
