/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    public static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    // Payloads the mod sent, in order.
    public static final List<CustomPacketPayload> SENT = new ArrayList<>();
    // Channel ids the server has opened; the host fills it.
    public static final Set<Identifier> SENDABLE = new HashSet<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return SENDABLE.contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        SENT.add(payload);
    }

    // Host side: hands a received payload to the receiver registered for its type.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean deliver(T payload, Context context) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
