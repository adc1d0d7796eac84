/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.server.packs.resources;

public class Resource {
}
