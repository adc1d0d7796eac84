/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.textures;
public class GpuTextureView {
    public final GpuTexture texture;
    public GpuTextureView(GpuTexture texture) { this.texture = texture; }
}
