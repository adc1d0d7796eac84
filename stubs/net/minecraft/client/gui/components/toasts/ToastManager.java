/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The toasts waiting to be shown. */
public class ToastManager {
    public final List<SystemToast> shown = new ArrayList<>();

    public void clear() { shown.clear(); }
}
