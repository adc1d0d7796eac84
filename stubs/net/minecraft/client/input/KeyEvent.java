/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.input;

/** A key press, by the key codes the mod's mappings use (Escape 41, Enter 40, arrows 79-82). */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() { return key == 41; }
    public boolean isConfirmation() { return key == 40 || key == 88 || key == 44; }
    public boolean isRight() { return key == 79; }
    public boolean isLeft() { return key == 80; }
    public boolean isDown() { return key == 81; }
    public boolean isUp() { return key == 82; }
}
