/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** Key state by scancode; the host presses and releases keys here. */
public class InputConstants {
    public static final Set<Integer> DOWN = new HashSet<>();

    public static boolean isKeyDown(int key) { return DOWN.contains(key); }
}
