/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.networking.v1;

public class PayloadTypeRegistry {
}
