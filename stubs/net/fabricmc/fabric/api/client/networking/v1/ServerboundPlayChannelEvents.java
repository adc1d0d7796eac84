/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

public final class ServerboundPlayChannelEvents {
    private ServerboundPlayChannelEvents() {}

    public static final Event<Register> REGISTER = new Event<>(listeners -> (handler, sender, client, channels) -> {
        for (Register l : listeners) l.onChannelRegister(handler, sender, client, channels);
    });

    @FunctionalInterface
    public interface Register {
        /**
         * The sender is a plain Object here, while Fabric passes a PacketSender.
         */
        void onChannelRegister(ClientPacketListener handler, Object sender, Minecraft client, List<Identifier> channels);
    }
}
