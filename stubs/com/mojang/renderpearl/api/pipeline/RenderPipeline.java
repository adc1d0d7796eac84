/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.pipeline;
import net.minecraft.resources.Identifier;
public class RenderPipeline {
    public Identifier location, vertexShader, fragmentShader;
    public BindGroupLayout bindGroupLayout;
    public ColorTargetState colorTargetState;
    public Identifier getLocation() { return location; }
    public static Builder builder(Snippet... snippets) { return new Builder(); }
    public static class Snippet {}
    public static class Builder {
        private final RenderPipeline p = new RenderPipeline();
        public Builder withLocation(Identifier id) { p.location = id; return this; }
        public Builder withVertexShader(Identifier id) { p.vertexShader = id; return this; }
        public Builder withFragmentShader(Identifier id) { p.fragmentShader = id; return this; }
        public Builder withBindGroupLayout(BindGroupLayout l) { p.bindGroupLayout = l; return this; }
        public Builder withColorTargetState(ColorTargetState c) { p.colorTargetState = c; return this; }
        public RenderPipeline build() { return p; }
    }
}
