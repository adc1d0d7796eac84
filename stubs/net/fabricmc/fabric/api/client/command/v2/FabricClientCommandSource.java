/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

// The host supplies an implementation (e.g. one that records the feedback).
public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    Minecraft getClient();
}
