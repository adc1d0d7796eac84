/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.item;

public final class Items {
    public static final Item BOW = new Item("bow");
    public static final Item CROSSBOW = new CrossbowItem("crossbow");
    public static final Item PAPER = new Item("paper");

    private Items() {}
}
