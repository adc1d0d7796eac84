/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
