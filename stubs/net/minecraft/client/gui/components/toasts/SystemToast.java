/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public record SystemToast(SystemToast.SystemToastId id, Component title, Component message) {
    public enum SystemToastId { PERIODIC_NOTIFICATION }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.shown.add(new SystemToast(id, title, message));
    }
}
