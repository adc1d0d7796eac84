/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.input;

/** A key press, by GLFW key code (Escape 256, Enter 257, arrows 262-265). */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() { return key == 256; }
    public boolean isConfirmation() { return key == 257 || key == 335 || key == 32; }
    public boolean isRight() { return key == 262; }
    public boolean isLeft() { return key == 263; }
    public boolean isDown() { return key == 264; }
    public boolean isUp() { return key == 265; }
}
