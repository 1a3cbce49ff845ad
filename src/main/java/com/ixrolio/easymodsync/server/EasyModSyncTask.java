/*
 * Acts as a configuration task that makes the file offer to one connecting client. On start it
 * checks the configured transfer method. For EXTERNAL it creates a random session id and AES key,
 * registers them with ExternalFileServer, schedules their removal and sends the external prompt.
 * Otherwise it sends the plain prompt with the tracked hashes. On success start does not finish
 * the task, so configuration waits until finishCurrentTask is called with TYPE.
 */
package com.ixrolio.easymodsync.server;

import com.ixrolio.easymodsync.EasyModSync;
import com.ixrolio.easymodsync.config.FileRegistry;
import com.ixrolio.easymodsync.config.ModConfig;
import com.ixrolio.easymodsync.network.SyncPackets;
import com.ixrolio.easymodsync.util.CryptoUtil;

import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.jspecify.annotations.NonNull;

public class EasyModSyncTask implements ConfigurationTask {
    /**
     * finishCurrentTask must be given this same Type for the task to count as done.
     */
    public static final Type TYPE = new Type("easymodsync:sync");
    private final ServerConfigurationPacketListenerImpl listener;

    public EasyModSyncTask(ServerConfigurationPacketListenerImpl listener) {
        this.listener = listener;
    }

    @Override
    public void start(@NonNull Consumer<Packet<?>> sender) {
        EasyModSync.LOGGER.info("[EasyModSync] Server executing mod sync task...");

        if (EasyModSync.getConfig().fileTransferMethod == ModConfig.TransferMethod.EXTERNAL) {
            try {
                String sessionId = UUID.randomUUID().toString();
                byte[] aesKey = CryptoUtil.generateAesKey();

                // The key is stored before the prompt is sent, so the session is already valid
                // when the client can first request a download. The scheduled cleanup drops it
                // after the delay that ExternalFileServer sets.
                ExternalFileServer.ACTIVE_SESSIONS.put(sessionId, aesKey);
                ExternalFileServer.scheduleSessionCleanup(sessionId);

                ServerConfigurationNetworking.send(listener, new SyncPackets.ExternalPromptPayload(
                        sessionId, aesKey, EasyModSync.getConfig().externalPort, FileRegistry.FILE_HASHES
                ));
            } catch (Exception e) {
                EasyModSync.LOGGER.error("Error starting external sync session", e);
                // Finishing the task here lets configuration continue without a sync, rather than
                // wait on a prompt that was never sent.
                listener.finishCurrentTask(TYPE);
            }
        } else {
            ServerConfigurationNetworking.send(listener, new SyncPackets.PromptPayload(FileRegistry.FILE_HASHES));
        }
    }

    @Override public @NonNull Type type() { return TYPE; }
}
