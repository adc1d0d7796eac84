/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.tags;

import java.util.HashSet;
import java.util.Set;

/** A named tag; a host adds the tagged values to {@code values}. */
public final class TagKey<T> {
    private final String name;
    public final Set<T> values = new HashSet<>();

    public TagKey(String name) {
        this.name = name;
    }

    public boolean contains(T value) {
        return values.contains(value);
    }

    @Override
    public String toString() {
        return "#" + name;
    }
}
