/*
 * Wraps raw bytes as the custom payload for id "sollevia:vfx". CODEC writes the bytes with no length
 * prefix and reads back whatever remains in the buffer, capped at 4096 bytes.
 */
package fun.sollevia.frappemod.reseau;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * L'enveloppe réseau côté mod, VOLONTAIREMENT bête : elle porte des octets bruts,
 * décodés par {@link fun.sollevia.vfx.ProtocoleVfx}.
 */
public record VfxPayload(byte[] donnees) implements CustomPacketPayload {

    public static final Type<VfxPayload> TYPE = new Type<>(Identifier.parse("sollevia:vfx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VfxPayload> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBytes(p.donnees()),
            buf -> {
                // Plafond de lecture : au plus 4096 octets.
                byte[] d = new byte[Math.min(buf.readableBytes(), 4096)];
                buf.readBytes(d);
                // Ce qui dépasse le plafond est sauté, pas lu.
                buf.skipBytes(buf.readableBytes());
                return new VfxPayload(d);
            });

    @Override
    public Type<VfxPayload> type() {
        return TYPE;
    }
}
