/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {}
}
