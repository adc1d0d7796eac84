/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.function.UnaryOperator;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;

/** A literal text, or a translation key with arguments resolved through {@link Language}. */
public class Component implements FormattedText {
    private final Object contents;
    private final Style style;

    private Component(Object contents, Style style) {
        this.contents = contents;
        this.style = style;
    }

    public static Component literal(String text) { return new Component(text, Style.EMPTY); }

    public static Component empty() { return literal(""); }

    public static Component translatable(String key, Object... args) {
        return new Component(new TranslatableContents(key, args), Style.EMPTY);
    }

    /** The text itself (a String) or a {@link TranslatableContents}. */
    public Object getContents() { return contents; }

    public Style getStyle() { return style; }

    public Component withStyle(UnaryOperator<Style> change) { return new Component(contents, change.apply(style)); }

    @Override
    public String getString() {
        if (!(contents instanceof TranslatableContents t)) return (String) contents;
        Object[] args = Arrays.stream(t.args()).map(a -> a instanceof Component c ? c.getString() : a).toArray();
        return Language.getInstance().format(t.key(), args);
    }

    @Override
    public String toString() { return getString(); }
}
