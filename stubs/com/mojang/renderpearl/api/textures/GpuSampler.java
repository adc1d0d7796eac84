/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.textures;
public class GpuSampler {
    public final FilterMode filter;
    public GpuSampler(FilterMode filter) { this.filter = filter; }
}
