/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.phys;

/**
 * This stub does not override equals or hashCode, unlike the game's Vec3, which compares by the
 * three components, so two vectors with equal coordinates are not equal here and act as different
 * keys in hash collections.
 */
public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(Vec3 o) {
        return add(o.x, o.y, o.z);
    }

    public Vec3 subtract(Vec3 o) {
        return new Vec3(x - o.x, y - o.y, z - o.z);
    }

    public Vec3 scale(double f) {
        return new Vec3(x * f, y * f, z * f);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public Vec3 normalize() {
        double l = length();
        return l < 1.0E-5 ? new Vec3(0, 0, 0) : new Vec3(x / l, y / l, z / l);
    }

    public double distanceTo(Vec3 o) {
        return subtract(o).length();
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
