/* Stand-in for Brigadier's Command: runs with the parsed context and returns its result. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
