/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The client command source (Fabric adds FabricClientCommandSource to it); feedback is kept. */
public class ClientSuggestionProvider implements FabricClientCommandSource {
    public final List<Component> feedback = new ArrayList<>();

    @Override
    public void sendFeedback(Component message) {
        feedback.add(message);
    }

    @Override
    public Minecraft getClient() {
        return Minecraft.getInstance();
    }
}
