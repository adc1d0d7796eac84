/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api;
public enum GpuFormat { RGBA8_UNORM, RGBA16_FLOAT, DEPTH32_FLOAT }
