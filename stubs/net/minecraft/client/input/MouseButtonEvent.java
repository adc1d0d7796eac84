/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.input;

/** A mouse button at a point in GUI coordinates (button 0 is the left one). */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
}
