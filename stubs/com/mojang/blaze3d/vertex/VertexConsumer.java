/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.vertex;
@FunctionalInterface
public interface VertexConsumer {
    void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz);
}
