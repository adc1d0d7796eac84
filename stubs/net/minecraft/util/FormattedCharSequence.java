/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.util;

/** One laid-out line of text. */
public record FormattedCharSequence(String text) {
}
