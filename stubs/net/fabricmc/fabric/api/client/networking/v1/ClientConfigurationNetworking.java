/*
 * Stand-in for Fabric API's ClientConfigurationNetworking: receivers for what the server sends
 * during configuration, and sending to the server over the client's live connection.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPacketHandler<T> handler) {
        // Replaces any handler for the type; Fabric API keeps the first and returns false.
        RECEIVERS.put(type, handler);
    }

    public static void send(CustomPacketPayload payload) {
        // Sends through the play-phase ClientPacketListener; in the game getConnection() is still
        // null during configuration.
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        if (listener == null) throw new IllegalStateException("Cannot send packets when not connected");
        Connection connection = listener.getConnection();
        connection.deliver(PayloadTypeRegistry.serverboundConfiguration(), payload, connection.serverThread,
                copy -> ServerConfigurationNetworking.receive(connection.listener(), copy));
    }

    /**
     * Hands a payload that reached the client to its receiver; false when none is registered.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload) {
        ConfigurationPacketHandler<CustomPacketPayload> handler = (ConfigurationPacketHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new Context(Minecraft.getInstance()));
        return true;
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {}
}
