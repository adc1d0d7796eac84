/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
