/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.pipeline;
public enum UniformType { UNIFORM_BUFFER, COMBINED_IMAGE_SAMPLER }
