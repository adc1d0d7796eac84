/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    // The live widget list of each screen; the host fills it.
    public static final Map<Screen, List<AbstractWidget>> WIDGETS = new WeakHashMap<>();

    public static List<AbstractWidget> getWidgets(Screen screen) {
        return WIDGETS.computeIfAbsent(screen, s -> new ArrayList<>());
    }
}
