/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui.components;

public class BossHealthOverlay {
    public int bars;

    public void reset() { bars = 0; }
}
