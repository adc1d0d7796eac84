/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.network.chat;

public record Style(FontDescription font) {
    public static final Style EMPTY = new Style(null);

    public Style withFont(FontDescription font) { return new Style(font); }
}
