/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

public class ServerData {
    public String name;
    public String ip;
    /** Last status reply: message of the day and player counts (null before any ping). */
    public Component motd;
    public ServerStatus.Players players;
    private ServerPackStatus packStatus = ServerPackStatus.PROMPT;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

    public ServerPackStatus getResourcePackStatus() {
        return packStatus;
    }

    public void setResourcePackStatus(ServerPackStatus status) {
        this.packStatus = status;
    }

    public enum ServerPackStatus {
        ENABLED, DISABLED, PROMPT
    }
}
