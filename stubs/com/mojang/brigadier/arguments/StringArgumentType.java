/* Stand-in for Brigadier's StringArgumentType: the greedy string and reading it back. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
    private static final StringArgumentType GREEDY = new StringArgumentType();

    public static StringArgumentType greedyString() {
        return GREEDY;
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
