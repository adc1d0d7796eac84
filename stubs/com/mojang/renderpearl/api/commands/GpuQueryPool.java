/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.commands;
import java.util.OptionalLong;
public class GpuQueryPool {
    final long[] stamps;
    public GpuQueryPool(int size) { stamps = new long[size]; }
    public OptionalLong[] getValues(int first, int count) {
        OptionalLong[] r = new OptionalLong[count];
        for (int i = 0; i < count; i++) r[i] = stamps[first + i] != 0 ? OptionalLong.of(stamps[first + i]) : OptionalLong.empty();
        return r;
    }
}
