/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() { return (modifiers() & 1) != 0; }
}
