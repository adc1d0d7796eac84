/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.network.protocol.status;

public final class ServerStatus {
    private ServerStatus() {}

    public record Players(int max, int online) {
    }
}
