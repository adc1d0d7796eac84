/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.tags;

import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = new TagKey<>("swords");

    private ItemTags() {}
}
