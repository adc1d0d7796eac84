/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

/** The in-game overlay: boss bars, titles and the action-bar message. */
public class Hud {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private boolean hidden;
    public Component title, subtitle, overlayMessage;

    public BossHealthOverlay getBossOverlay() { return bossOverlay; }

    public void clearTitles() { title = null; subtitle = null; }

    public void setOverlayMessage(Component message, boolean animate) { overlayMessage = message; }

    public boolean isHidden() { return hidden; }

    public void toggle() { hidden = !hidden; }
}
