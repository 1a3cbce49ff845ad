/* Stand-in for Minecraft's Commands: the builders for its command tree. */
package net.minecraft.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class Commands {
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /**
     * Takes only StringArgumentType, where Minecraft accepts any ArgumentType.
     */
    public static RequiredArgumentBuilder<CommandSourceStack> argument(String name, StringArgumentType type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
