/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

/** The saved server list; STORED plays the part of the file on disk. */
public class ServerList {
    public static final List<ServerData> STORED = new ArrayList<>();
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
    }

    public void load() {
        servers.clear();
        servers.addAll(STORED);
    }

    public void save() {
        STORED.clear();
        STORED.addAll(servers);
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    public void replace(int index, ServerData data) {
        servers.set(index, data);
    }
}
