/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.buffers;
import java.nio.ByteBuffer;
import org.joml.Matrix4f;
public class Std140Builder {
    private final ByteBuffer buf;
    private Std140Builder(ByteBuffer buf) { this.buf = buf; }
    public static Std140Builder intoBuffer(ByteBuffer buf) { return new Std140Builder(buf); }
    private void align16() { buf.position((buf.position() + 15) & ~15); }
    public Std140Builder putVec4(float x, float y, float z, float w) { align16(); buf.putFloat(x).putFloat(y).putFloat(z).putFloat(w); return this; }
    public Std140Builder putMat4f(Matrix4f m) { align16(); for (float f : m.get(new float[16])) buf.putFloat(f); return this; }
}
