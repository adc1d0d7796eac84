/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    // Elements in drawing order; vanilla ones appear once replaced (their original draws nothing here).
    public static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        Map<Identifier, HudElement> copie = new LinkedHashMap<>(ELEMENTS);
        ELEMENTS.clear();
        boolean place = false;
        for (Map.Entry<Identifier, HudElement> e : copie.entrySet()) {
            ELEMENTS.put(e.getKey(), e.getValue());
            if (e.getKey().equals(after)) {
                ELEMENTS.put(id, element);
                place = true;
            }
        }
        if (!place) ELEMENTS.put(id, element);
    }

    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement ancien = ELEMENTS.getOrDefault(id, (graphics, delta) -> {});
        ELEMENTS.put(id, replacer.apply(ancien));
    }
}
