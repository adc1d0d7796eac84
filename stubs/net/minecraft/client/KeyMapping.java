/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final Category category;
    private int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    /** One press as the keyboard handler would report it: sets the key down and queues a click. */
    public void click() {
        down = true;
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }

    /** Display name of the bound key (letters, digits, F-keys; the code number otherwise). */
    public Component getTranslatedKeyMessage() {
        String text;
        if (key >= 4 && key <= 29) text = String.valueOf((char) ('A' + key - 4));
        else if (key >= 30 && key <= 38) text = String.valueOf((char) ('1' + key - 30));
        else if (key == 39) text = "0";
        else if (key >= 58 && key <= 69) text = "F" + (key - 57);
        else text = "#" + key;
        return Component.literal(text);
    }

    public record Category(Identifier id) {
        public static final List<Category> REGISTERED = new ArrayList<>();

        public static Category register(Identifier id) {
            Category category = new Category(id);
            REGISTERED.add(category);
            return category;
        }
    }
}
