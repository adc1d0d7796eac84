/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.device;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.textures.GpuTexture;
import java.util.function.Supplier;
public class GpuDevice {
    private final DeviceInfo info = new DeviceInfo("Stand-in GPU", "none", new DeviceInfo.Limits(256), 1f);
    private final CommandEncoder encoder = new CommandEncoder();
    public DeviceInfo getDeviceInfo() { return info; }
    public CommandEncoder createCommandEncoder() { return encoder; }
    public GpuQueryPool createTimestampQueryPool(int size) { return new GpuQueryPool(size); }
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(usage, size); }
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height) {
        return new GpuTexture(label.get(), usage, format, width, height);
    }
}
