/*
 * Carries the cosmetics channel's bytes as one payload registered under sollevia:cosm: writing copies
 * every byte, reading keeps at most the first 4096 and skips the rest so the buffer ends empty.
 */
package fun.sollevia.frappemod.cosmetiques;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Le paquet du canal cosmétiques : des octets bruts, 4096 au plus à la lecture.
 */
public record CosmPayload(byte[] donnees) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CosmPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.parse("sollevia:cosm"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CosmPayload> CODEC = StreamCodec.of(
            (tampon, paquet) -> tampon.writeBytes(paquet.donnees()),
            tampon -> {
                // A 5000-byte body gives a 4096-byte array, the other 904 bytes skipped; an empty
                // body gives an empty array.
                byte[] bytes = new byte[Math.min(tampon.readableBytes(), 4096)];
                tampon.readBytes(bytes);
                tampon.skipBytes(tampon.readableBytes());
                return new CosmPayload(bytes);
            }
    );

    @Override
    public Type<CosmPayload> type() {
        return TYPE;
    }
}
