/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.world.item.component;

/** How an arm swing plays: its duration in ticks. */
public record SwingAnimation(int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
