/*
 * Sets up the mod at startup. It loads the config, starts the external file server, loads the file
 * registry, registers the configuration-phase payloads and hooks server events. During each
 * connection's configuration phase it queues an EasyModSyncTask, but only when offering additional
 * files is enabled and FileRegistry.FILE_HASHES is not empty. When the server stops it halts the
 * file server and the sync handler.
 */
package com.ixrolio.easymodsync;

import com.ixrolio.easymodsync.config.FileRegistry;
import com.ixrolio.easymodsync.config.ModConfig;
import com.ixrolio.easymodsync.network.SyncPackets;
import com.ixrolio.easymodsync.server.EasyModSyncTask;
import com.ixrolio.easymodsync.server.ExternalFileServer;
import com.ixrolio.easymodsync.server.ModCommands;
import com.ixrolio.easymodsync.server.ServerSyncHandler;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EasyModSync implements ModInitializer {
    public static final String MOD_ID = "easymodsync";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Set once in onInitialize and read through getConfig; it stays null until then.
     */
    private static ModConfig config;

    @Override
    public void onInitialize() {
        // Registration has to come before getConfigHolder, which looks up the holder registered
        // here; the config is stored as JSON through Gson.
        AutoConfig.register(ModConfig.class, GsonConfigSerializer::new);
        config = AutoConfig.getConfigHolder(ModConfig.class).getConfig();

        ExternalFileServer.start();
        FileRegistry.load();

        // Each payload type must be registered for its direction before it is sent or received:
        // prompt, chunk, external prompt, error and finalize go to the client, and the response
        // goes to the server.
        PayloadTypeRegistry.clientboundConfiguration().register(SyncPackets.PromptPayload.TYPE, SyncPackets.PromptPayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(SyncPackets.ResponsePayload.TYPE, SyncPackets.ResponsePayload.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(SyncPackets.FileChunkPayload.TYPE, SyncPackets.FileChunkPayload.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(SyncPackets.ExternalPromptPayload.TYPE, SyncPackets.ExternalPromptPayload.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(SyncPackets.FileErrorPayload.TYPE, SyncPackets.FileErrorPayload.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(SyncPackets.FinalizePayload.TYPE, SyncPackets.FinalizePayload.CODEC);
        // FinalizePayload is also registered server-bound because the client sends it back after
        // moving its files.
        PayloadTypeRegistry.serverboundConfiguration().register(SyncPackets.FinalizePayload.TYPE, SyncPackets.FinalizePayload.CODEC);

        ServerSyncHandler.init();
        ModCommands.register();

        // BEFORE_CONFIGURE runs before the vanilla configuration tasks are queued, so the sync
        // task runs ahead of them. With an empty hash map there is nothing to offer, so no task is
        // added.
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register((handler, server) -> {
            if (config.offerAdditionalFiles && !FileRegistry.FILE_HASHES.isEmpty()) {
                LOGGER.info("[EasyModSync] Injecting Mod Sync task before Vanilla configuration...");
                handler.addTask(new EasyModSyncTask(handler));
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LOGGER.info("Shutting down EasyModSync active threads...");
            ExternalFileServer.stop();
            ServerSyncHandler.shutdown();
        });
    }

    /**
     * Returns null if it is called before onInitialize has run.
     */
    public static ModConfig getConfig() {
        return config;
    }
}
