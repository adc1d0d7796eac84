/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.command.v2;

public class ClientCommands {
}
