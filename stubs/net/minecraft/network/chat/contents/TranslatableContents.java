/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.network.chat.contents;

public record TranslatableContents(String key, Object[] args) {
}
