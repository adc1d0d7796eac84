/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** The connection to the server: commands sent are recorded. */
public class ClientPacketListener {
    public final List<String> sentCommands = new ArrayList<>();
    private final ClientSuggestionProvider suggestionsProvider = new ClientSuggestionProvider();

    public void sendCommand(String command) {
        sentCommands.add(command);
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }
}
