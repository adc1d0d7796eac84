/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Registered values by id; a host fills {@code entries}. */
public class Registry<T> {
    public final Map<Identifier, T> entries = new HashMap<>();

    public T getValue(Identifier id) {
        return entries.get(id);
    }
}
