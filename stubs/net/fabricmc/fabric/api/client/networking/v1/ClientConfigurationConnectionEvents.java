/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientConfigurationConnectionEvents {
    private ClientConfigurationConnectionEvents() {}

    public static final Event<Start> START = new Event<>(listeners -> (handler, client) -> {
        for (Start l : listeners) l.onConfigurationStart(handler, client);
    });

    @FunctionalInterface
    public interface Start {
        void onConfigurationStart(Object handler, Minecraft client);
    }
}
