/*
 * Stand-in for Minecraft's Connection between the client and the server while the client
 * configures. Each side has its own network thread, which gets the other side's payloads in send
 * order. It ends once: "joined", or the reason it was cut.
 */
package net.minecraft.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public class Connection {
    public final ExecutorService clientThread = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("Client network thread").factory());
    public final ExecutorService serverThread = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("Server network thread").factory());
    public final CompletableFuture<String> result = new CompletableFuture<>();
    private final ServerConfigurationPacketListenerImpl listener;

    public Connection(MinecraftServer server) {
        this.listener = new ServerConfigurationPacketListenerImpl(server, this);
        Minecraft.getInstance().setConnection(new ClientPacketListener(this));
    }

    public ServerConfigurationPacketListenerImpl listener() {
        return listener;
    }

    public SocketAddress getRemoteAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
    }

    public boolean isConnected() {
        return !result.isDone();
    }

    public void disconnect(Component reason) {
        end(reason.getString());
    }

    /**
     * Ends the connection on both sides; the client's screen closes, and after a disconnect the
     * client has no connection.
     */
    public void end(String outcome) {
        if (!result.complete(outcome)) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (!outcome.equals("joined")) minecraft.clearConnection(this);
        minecraft.execute(() -> minecraft.gui.setScreen(null));
    }

    /**
     * Writes the payload with its codec, reads a fresh copy and hands it to the receiver on the
     * given side's thread. A type with no codec or no receiver ends the connection.
     */
    public void deliver(PayloadTypeRegistry codecs, CustomPacketPayload payload, ExecutorService thread, Predicate<CustomPacketPayload> receiver) {
        if (!isConnected()) return;
        CustomPacketPayload copy = codecs.copy(payload);
        if (copy == null) {
            disconnect(Component.literal("No codec registered for " + payload.type().id()));
            return;
        }
        thread.execute(() -> {
            if (!isConnected()) return;
            try {
                if (!receiver.test(copy)) disconnect(Component.literal("No receiver registered for " + copy.type().id()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                disconnect(Component.literal("Error handling " + copy.type().id() + ": " + e.getMessage()));
            }
        });
    }
}
