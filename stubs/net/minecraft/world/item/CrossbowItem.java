/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends Item {
    public CrossbowItem(String name) {
        super(name);
    }

    /** Stand-in stacks carry no projectiles, so none is ever loaded. */
    public static boolean isCharged(ItemStack stack) {
        return false;
    }

    /** Loading time in ticks (1.25 s). */
    public static int getChargeDuration(ItemStack stack, LivingEntity user) {
        return 25;
    }
}
