/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String word) {
        // Non-numeric or out-of-range words throw unchecked exceptions here, unlike Brigadier,
        // which throws CommandSyntaxException.
        int n = Integer.parseInt(word);
        if (n < minimum || n > maximum)
            throw new IllegalArgumentException("Integer must be between " + minimum + " and " + maximum + ", found " + n);
        return n;
    }
}
