/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/** Nothing is drawn: each capture hands the callback a blank image of the target's size. */
public class Screenshot {
    /** Names passed to grab, in order. */
    public static final List<String> GRABBED = new ArrayList<>();
    /** Number of takeScreenshot requests. */
    public static int taken;

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        GRABBED.add(name);
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        taken++;
        callback.accept(new NativeImage(target.width, target.height, true));
    }
}
