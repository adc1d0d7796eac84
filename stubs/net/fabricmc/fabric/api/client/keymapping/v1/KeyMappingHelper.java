/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.keymapping.v1;

public class KeyMappingHelper {
}
