/*
 * Stand-in for Minecraft's server: builds its commands as it starts, firing
 * CommandRegistrationCallback, and takes client connections.
 */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;

public class MinecraftServer {
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    public MinecraftServer() {
        CommandRegistrationCallback.EVENT.invoker().register(commands, null, Commands.CommandSelection.DEDICATED);
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    /**
     * The client connects: configuration starts on the new connection's server thread.
     */
    public Connection connect() {
        Connection connection = new Connection(this);
        connection.serverThread.execute(connection.listener()::startConfiguration);
        return connection;
    }
}
