/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback l : listeners) l.register(dispatcher, registryAccess);
    });

    // registryAccess is unused by the mod: the host may pass null.
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
