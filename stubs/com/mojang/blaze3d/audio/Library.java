/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.audio;

import java.nio.IntBuffer;
import org.lwjgl.system.MemoryStack;

/** The sound device holder. No real device is opened: these are the points the mod's mixin hooks. */
public class Library {
    public static long openDeviceOrFallback(String deviceName, String specifier) {
        return 0L;
    }

    public IntBuffer createAttributes(MemoryStack stack, boolean enumerationHrtf) {
        IntBuffer attributes = stack.callocInt(1);
        attributes.put(0).flip();
        return attributes;
    }

    public static String queryDeviceName(long device) {
        return device == 0L ? null : "device " + device;
    }

    public boolean isCurrentDeviceDisconnected() {
        return false;
    }
}
