/* Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its feedback goes. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public class CommandSourceStack {
    private final Permissions permissions;
    private final Consumer<String> feedback;

    public CommandSourceStack(Permissions permissions, Consumer<String> feedback) {
        this.permissions = permissions;
        this.feedback = feedback;
    }

    public Permissions permissions() {
        return permissions;
    }

    /**
     * broadcastToAdmins is ignored; Minecraft also tells online operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        feedback.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        feedback.accept(message.getString());
    }
}
