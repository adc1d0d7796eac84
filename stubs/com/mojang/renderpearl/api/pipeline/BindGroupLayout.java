/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.pipeline;
import java.util.LinkedHashMap;
import java.util.Map;
public class BindGroupLayout {
    public final Map<String, UniformType> uniforms;
    BindGroupLayout(Map<String, UniformType> u) { uniforms = u; }
    public static Builder builder() { return new Builder(); }
    public static class Builder {
        private final Map<String, UniformType> u = new LinkedHashMap<>();
        public Builder withUniform(String name, UniformType type) { u.put(name, type); return this; }
        public BindGroupLayout build() { return new BindGroupLayout(u); }
    }
}
