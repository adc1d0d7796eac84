/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters are appended, Backspace (42) removes the last one. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (responder != null) responder.accept(this.value);
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int textColor) { this.textColor = textColor; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) { setFocused(true); }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || value.length() >= maxLength) return false;
        // Appends at the end and skips any character filter, whereas the game's EditBox inserts at
        // the cursor, replaces a selection and drops disallowed characters.
        setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace edits here, removing the last character; the game's EditBox also handles
        // cursor movement, Delete, selection and clipboard keys.
        if (!visible || !isFocused() || event.key() != 42 || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        if (bordered) g.outline(x, y, width, height, 0xFFA0A0A0);
        if (value.isEmpty() && hint != null) g.text(font, hint, x + 4, y + (height - 8) / 2, 0xFF808080, false);
        else g.text(font, value, x + 4, y + (height - 8) / 2, textColor, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput n) { n.said.add(value); }
}
