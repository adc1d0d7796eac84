/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.buffers;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
public class GpuBuffer {
    public final int usage; public final long size;
    private final ByteBuffer data;
    public GpuBuffer(int usage, long size) { this.usage = usage; this.size = size; this.data = ByteBuffer.allocate((int) size).order(ByteOrder.nativeOrder()); }
    public GpuBufferSlice.MappedView map(boolean read, boolean write) { return new GpuBufferSlice.MappedView(data.duplicate().order(ByteOrder.nativeOrder()).clear()); }
}
