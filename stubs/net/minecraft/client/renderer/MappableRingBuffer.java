/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.renderer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.function.Supplier;
public class MappableRingBuffer {
    private final GpuBuffer[] buffers = new GpuBuffer[3];
    private int current;
    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < buffers.length; i++) buffers[i] = RenderSystem.getDevice().createBuffer(label, usage, size);
    }
    public GpuBuffer currentBuffer() { return buffers[current]; }
    public void rotate() { current = (current + 1) % buffers.length; }
    /**
     * Closes nothing, unlike the game's, which closes each buffer.
     */
    public void close() {}
}
