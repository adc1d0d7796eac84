/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    // Reads one space-free word of the command line; throws IllegalArgumentException when it does not fit.
    T parse(String word);
}
