/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.multiplayer.ServerData;

public class ServerSelectionList {
    public static class OnlineServerEntry extends AbstractSelectionList.Entry {
        private final ServerData serverData;

        public OnlineServerEntry(ServerData serverData) { this.serverData = serverData; }

        public void extractContent(GuiGraphicsExtractor g, int mx, int my, boolean hoverable, float tickProgress) {}
    }
}
