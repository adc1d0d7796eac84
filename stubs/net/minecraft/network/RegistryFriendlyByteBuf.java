/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.network;

import java.util.Arrays;

// A growable byte array with a reader and a writer index.
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public RegistryFriendlyByteBuf() {
        this(new byte[0]);
    }

    // A buffer whose readable bytes are a copy of the given ones.
    public RegistryFriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public RegistryFriendlyByteBuf writeBytes(byte[] bytes) {
        if (writerIndex + bytes.length > data.length)
            data = Arrays.copyOf(data, Math.max(writerIndex + bytes.length, data.length * 2));
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public RegistryFriendlyByteBuf readBytes(byte[] target) {
        if (target.length > readableBytes())
            throw new IndexOutOfBoundsException("readBytes(" + target.length + ") with " + readableBytes() + " readable");
        System.arraycopy(data, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }

    public RegistryFriendlyByteBuf skipBytes(int length) {
        if (length < 0 || length > readableBytes())
            throw new IndexOutOfBoundsException("skipBytes(" + length + ") with " + readableBytes() + " readable");
        readerIndex += length;
        return this;
    }
}
