/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.core.component;

/** Key of an item stack component holding a value of type T. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
