/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.platform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import org.lwjgl.system.MemoryUtil;
/** Pixels are ARGB ints; getPointer() gives an RGBA native copy freed by close(). */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;
    private long pointer;
    public NativeImage(int width, int height, boolean clear) { this.width = width; this.height = height; pixels = new int[width * height]; }
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("unreadable image");
        NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
        b.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
    public void setPixel(int x, int y, int argb) { pixels[y * width + x] = argb; }
    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixel(i, j, argb);
    }
    /**
     * The native copy is made once, on the first call, so later setPixel calls never reach it; the
     * game's image keeps its pixels at this pointer.
     */
    public long getPointer() {
        if (pointer == 0) {
            pointer = MemoryUtil.nmemAlloc((long) pixels.length * 4);
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                long a = pointer + i * 4L;
                MemoryUtil.memPutByte(a, (byte) (p >> 16)); MemoryUtil.memPutByte(a + 1, (byte) (p >> 8));
                MemoryUtil.memPutByte(a + 2, (byte) p); MemoryUtil.memPutByte(a + 3, (byte) (p >> 24));
            }
        }
        return pointer;
    }
    @Override public void close() { if (pointer != 0) { MemoryUtil.nmemFree(pointer); pointer = 0; } }
}
