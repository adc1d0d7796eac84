/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.textures;
import com.mojang.renderpearl.api.GpuFormat;
public class GpuTexture {
    public final String label; public final int usage; public final GpuFormat format; public final int width, height;
    public GpuTexture(String label, int usage, GpuFormat format, int width, int height) {
        this.label = label; this.usage = usage; this.format = format; this.width = width; this.height = height;
    }
}
