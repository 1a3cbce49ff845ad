/*
 * Stand-in for Minecraft's ServerConfigurationPacketListenerImpl: one joining client's
 * configuration on the server. Queued tasks run one at a time; when none is left, the client has
 * joined.
 */
package net.minecraft.server.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerConfigurationPacketListenerImpl {
    private final Queue<ConfigurationTask> configurationTasks = new ConcurrentLinkedQueue<>();
    private final MinecraftServer server;
    private final Connection connection;
    private ConfigurationTask currentTask;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public Connection connection() {
        return connection;
    }

    public synchronized void startConfiguration() {
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(this, server);
        startNextTask();
    }

    public void addTask(ConfigurationTask task) {
        configurationTasks.add(task);
    }

    public synchronized void finishCurrentTask(ConfigurationTask.Type type) {
        ConfigurationTask.Type current = currentTask == null ? null : currentTask.type();
        if (!type.equals(current)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: " + current + ", requested: " + type);
        }
        startNextTask();
    }

    private void startNextTask() {
        currentTask = configurationTasks.poll();
        // With the queue empty this stub ends the connection as joined at once, and packets a task
        // sends are dropped; Minecraft sends them, and finishes only after the client
        // acknowledges.
        if (currentTask == null) connection.end("joined");
        else currentTask.start(packet -> {});
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
