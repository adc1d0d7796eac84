/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.pipeline;
public class BlendFunction {
    public static final BlendFunction ADDITIVE = new BlendFunction();
}
