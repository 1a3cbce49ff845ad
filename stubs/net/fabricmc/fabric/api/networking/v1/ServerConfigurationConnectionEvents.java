/* Stand-in for Fabric API's ServerConfigurationConnectionEvents: fired as configuration starts. */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Fabric API also offers CONFIGURE and DISCONNECT events here.
 */
public final class ServerConfigurationConnectionEvents {
    public static final Event<Configure> BEFORE_CONFIGURE =
            new Event<>(listeners -> (handler, server) -> listeners.forEach(l -> l.onSendConfiguration(handler, server)));

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
