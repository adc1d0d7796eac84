/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.buffers;
import java.nio.ByteBuffer;
public class GpuBufferSlice {
    public final GpuBuffer buffer; public final long offset, length;
    public GpuBufferSlice(GpuBuffer buffer, long offset, long length) { this.buffer = buffer; this.offset = offset; this.length = length; }
    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;
        public MappedView(ByteBuffer data) { this.data = data; }
        public ByteBuffer data() { return data; }
        @Override public void close() {}
    }
}
