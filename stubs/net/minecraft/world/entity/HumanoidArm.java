/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
