/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Display extends Entity {
    /** Packed light forced on the display (sky << 20 | block << 4), -1 for none; read by reflection. */
    private static final EntityDataAccessor<Integer> DATA_BRIGHTNESS_OVERRIDE_ID = new EntityDataAccessor<>(9);

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        getEntityData().set(DATA_BRIGHTNESS_OVERRIDE_ID, -1);
    }

    public Vec3 getLightProbePosition(float partial) {
        return new Vec3(xo + (getX() - xo) * partial, yo + (getY() - yo) * partial, zo + (getZ() - zo) * partial);
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.FIXED;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public SlotAccess getSlot(int slot) {
            // Other slots give null here, whereas the game falls back to an empty slot access.
            if (slot != 0) return null;
            return new SlotAccess() {
                @Override
                public ItemStack get() {
                    return item;
                }

                @Override
                public boolean set(ItemStack stack) {
                    item = stack;
                    return true;
                }
            };
        }

        /** Called by reflection from the mod. */
        private void setItemTransform(ItemDisplayContext context) {
            this.itemTransform = context;
        }
    }
}
