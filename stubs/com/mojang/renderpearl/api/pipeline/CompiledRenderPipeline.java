/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.pipeline;
public class CompiledRenderPipeline {
    public final RenderPipeline pipeline;
    public CompiledRenderPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }
}
