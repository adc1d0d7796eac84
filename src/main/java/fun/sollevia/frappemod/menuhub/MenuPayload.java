/*
 * Carries one text message, in either direction, under the id sollevia:menu. The codec writes the raw
 * bytes with no length prefix and reads back everything left in the buffer, so each payload takes
 * up the whole remaining buffer. de and texte convert between strings and UTF-8 bytes at the
 * edges.
 */
package fun.sollevia.frappemod.menuhub;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Le seul message de ce mod, dans les deux sens : un texte.
 *
 * <p>Les donnees sont des octets bruts : le decodage UTF-8 se fait dans {@link #texte()}, jamais
 * dans le codec.
 */
public record MenuPayload(byte[] donnees) implements CustomPacketPayload {

    public static final Type<MenuPayload> TYPE = new Type<>(Identifier.parse("sollevia:menu"));

    /** On lit au plus 32 Ko et on saute le reste du tampon. */
    public static final StreamCodec<RegistryFriendlyByteBuf, MenuPayload> CODEC = StreamCodec.of(
            (buf, pl) -> buf.writeBytes(pl.donnees()),
            buf -> {
                // Example: with 40000 readable bytes, 32768 are kept and the other 7232 are
                // skipped, so the buffer ends fully read; a character cut at the limit decodes to
                // a replacement character in texte.
                byte[] d = new byte[Math.min(buf.readableBytes(), 32 * 1024)];
                buf.readBytes(d);
                buf.skipBytes(buf.readableBytes());
                return new MenuPayload(d);
            }
    );

    public static MenuPayload de(String s) {
        return new MenuPayload(s.getBytes(StandardCharsets.UTF_8));
    }

    public String texte() {
        return new String(donnees, StandardCharsets.UTF_8);
    }

    @Override
    public Type<MenuPayload> type() {
        return TYPE;
    }
}
