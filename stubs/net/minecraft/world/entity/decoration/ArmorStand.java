/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level, double x, double y, double z) {
        super(null, level);
        setPos(x, y, z);
    }
}
