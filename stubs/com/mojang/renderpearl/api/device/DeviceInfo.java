/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.device;
public record DeviceInfo(String name, String backendName, Limits limits, float timestampPeriod) {
    public record Limits(int minUniformOffsetAlignment) {}
}
