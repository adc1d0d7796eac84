/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.item;

public enum ItemDisplayContext {
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIXED
}
