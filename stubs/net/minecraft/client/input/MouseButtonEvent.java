/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.input;

/** A mouse button at a point in GUI coordinates (button 1 is the left one, 3 the right one). */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
}
