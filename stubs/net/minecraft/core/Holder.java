/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.core;

public interface Holder<T> {
    T value();
}
