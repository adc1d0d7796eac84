/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

/** Holds the open screen, the HUD and the toasts. */
public class Gui {
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;

    public Screen screen() { return screen; }

    public ToastManager toastManager() { return toastManager; }

    /** Closes the current screen, then sizes and opens the new one (null shows the game). */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next == null) return;
        Minecraft mc = Minecraft.getInstance();
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        next.added();
        next.init(mc, w, h);
        ScreenEvents.AFTER_INIT.invoker().afterInit(mc, next, w, h);
    }
}
