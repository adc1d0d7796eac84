/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.systems;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.HashMap;
import java.util.Map;
public class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new HashMap<>();
    public static GpuDevice getDevice() { return DEVICE; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline p) { return COMPILED.computeIfAbsent(p, CompiledRenderPipeline::new); }
    /**
     * Does nothing here; the game's version binds its default uniform buffers to the pass.
     */
    public static void bindDefaultUniforms(RenderPass pass) {}
}
