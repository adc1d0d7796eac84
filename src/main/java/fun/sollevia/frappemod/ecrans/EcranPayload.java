/*
 * Wraps an opaque byte array as a custom network payload identified by TYPE, with CODEC as its
 * wire format.
 */
package fun.sollevia.frappemod.ecrans;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Charge utile brute d'un écran : les octets sont transmis tels quels ; à la lecture, au plus
 *  64 Kio sont conservés et le reste du tampon est ignoré. */
public record EcranPayload(byte[] donnees) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<EcranPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.parse("sollevia:ecran"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EcranPayload> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBytes(p.donnees()),
            buf -> {
                // There is no length prefix, so the size comes from the bytes left in the buffer.
                // For example, 70 000 readable bytes keep 65 536.
                byte[] d = new byte[Math.min(buf.readableBytes(), 64 * 1024)];
                buf.readBytes(d);
                // Skipping the rest leaves the buffer fully consumed even when it was truncated.
                buf.skipBytes(buf.readableBytes());
                return new EcranPayload(d);
            });

    @Override public CustomPacketPayload.Type<EcranPayload> type() { return TYPE; }
}
