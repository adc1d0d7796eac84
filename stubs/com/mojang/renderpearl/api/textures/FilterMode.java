/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.renderpearl.api.textures;
public enum FilterMode { NEAREST, LINEAR }
