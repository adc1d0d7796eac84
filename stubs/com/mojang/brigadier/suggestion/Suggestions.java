/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {
}
