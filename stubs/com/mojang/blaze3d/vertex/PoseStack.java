/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.blaze3d.vertex;
import com.mojang.math.Axis;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();
    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }
    public void pushPose() { Pose p = last(); stack.push(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal))); }
    public void popPose() { stack.pop(); }
    public Pose last() { return stack.peek(); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    public void scale(float x, float y, float z) {
        last().pose.scale(x, y, z);
        // Normals get the inverse scale on each axis even when the scale is uniform, and are left
        // alone if any axis is zero; the game's PoseStack only flips signs for uniform scales.
        if (x != 0 && y != 0 && z != 0) last().normal.scale(1f / x, 1f / y, 1f / z);
    }
    public void rotate(Quaternionf q) { last().pose.rotate(q); last().normal.rotate(q); }
    public void rotateDegrees(Axis axis, float degrees) { rotate(axis.rotationDegrees(degrees)); }
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Vector3f transformNormal(float x, float y, float z, Vector3f dest) { return normal.transform(x, y, z, dest).normalize(); }
    }
}
