/*
 * Stand-in for Fabric API's ServerConfigurationNetworking: receivers for what clients send during
 * configuration, and sending to one client over its connection.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPacketHandler<T> handler) {
        // Replaces any earlier handler for the type; Fabric API keeps the first and returns false.
        RECEIVERS.put(type, handler);
    }

    public static void send(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
        Connection connection = listener.connection();
        connection.deliver(PayloadTypeRegistry.clientboundConfiguration(), payload, connection.clientThread, ClientConfigurationNetworking::receive);
    }

    /**
     * Hands a payload that reached the server to its receiver; false when none is registered.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
        ConfigurationPacketHandler<CustomPacketPayload> handler = (ConfigurationPacketHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new Context(listener));
        return true;
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerConfigurationPacketListenerImpl packetListener) {}
}
