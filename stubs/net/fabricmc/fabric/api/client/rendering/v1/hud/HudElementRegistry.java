/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class HudElementRegistry {
}
