/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public float health = 20.0f;
    public boolean fallFlying;
    public float scale = 1.0f;
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offhandItem = ItemStack.EMPTY;
    public ItemStack useItem = ItemStack.EMPTY;
    public int ticksUsingItem;
    public boolean swinging;
    public InteractionHand swingingArm;
    /**
     * These slots are kept apart from mainHandItem and offhandItem, so setItemSlot never changes
     * what the hand getters return, unlike the game.
     */
    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0f;
    }

    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public float getScale() {
        return scale;
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    public ItemStack getOffhandItem() {
        return offhandItem;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? ticksUsingItem : 0;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        slots.put(slot, stack);
    }

    /** Starts an arm swing; the stand-in only records which arm swings. */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToServer) {
        swinging = true;
        swingingArm = hand;
    }
}
