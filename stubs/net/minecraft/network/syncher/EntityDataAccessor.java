/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
