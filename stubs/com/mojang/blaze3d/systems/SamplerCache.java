/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.systems;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.EnumMap;
import java.util.Map;
public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clamp = new EnumMap<>(FilterMode.class);
    public GpuSampler getClampToEdge(FilterMode mode) { return clamp.computeIfAbsent(mode, GpuSampler::new); }
}
