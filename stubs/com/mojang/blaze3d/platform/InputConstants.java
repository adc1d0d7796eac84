/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.platform;

public class InputConstants {
}
