/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
}
