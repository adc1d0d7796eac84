/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.commands;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Optional;
import java.util.function.Supplier;
import org.joml.Vector4f;
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clear) { return new RenderPass(); }
    public void writeTimestamp(GpuQueryPool pool, int index) { pool.stamps[index] = System.nanoTime(); }
}
