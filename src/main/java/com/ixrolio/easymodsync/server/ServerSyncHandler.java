/*
 * Runs the server side of a file-sync step during the connection's configuration phase. A response
 * receiver disconnects the client if it declined, ends the configuration task if nothing was
 * requested, and otherwise hands the requested paths to a four-thread pool. That pool streams each
 * file in numbered chunks and then sends a finalize packet. The client's own finalize packet
 * reaches the second receiver, which ends the task. init must run first so that the receivers are
 * registered, and shutdown stops the pool.
 */
package com.ixrolio.easymodsync.server;

import com.ixrolio.easymodsync.EasyModSync;
import com.ixrolio.easymodsync.config.FileRegistry;
import com.ixrolio.easymodsync.network.SyncPackets;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public class ServerSyncHandler {
    private static final int CHUNK_SIZE = 30000;

    // Background thread pool for file transfers
    private static final ExecutorService TRANSFER_THREAD_POOL = Executors.newFixedThreadPool(4);

    public static void init() {
        // Wait for client to respond with their file list
        ServerConfigurationNetworking.registerGlobalReceiver(SyncPackets.ResponsePayload.TYPE, (payload, context) -> {
            ServerConfigurationPacketListenerImpl handler = context.packetListener();

            if (!payload.accepted()) {
                handler.disconnect(Component.literal("Sync aborted by user."));
                return;
            }

            // When the client accepts but requests no files, nothing is transferred and the
            // configuration task ends right away.
            if (payload.requestedFiles().isEmpty()) {
                handler.finishCurrentTask(EasyModSyncTask.TYPE);
            } else {
                // Start streaming files to the client via Packets
                startTransferSequence(handler, payload.requestedFiles());
            }
        });

        // Finish the configuration task when the client is done
        ServerConfigurationNetworking.registerGlobalReceiver(SyncPackets.FinalizePayload.TYPE, (payload, context) -> {
            EasyModSync.LOGGER.info("[EasyModSync] Client successfully synced files via Packets. Resuming connection!");
            context.packetListener().finishCurrentTask(EasyModSyncTask.TYPE);
        });
    }

    private static void startTransferSequence(ServerConfigurationPacketListenerImpl handler, List<String> requestedFiles) {
        TRANSFER_THREAD_POOL.submit(() -> {
            for (String relativePath : requestedFiles) {
                try {
                    File gameDir = FabricLoader.getInstance().getGameDir().toFile();
                    File targetFile = new File(gameDir, relativePath);

                    // Only serve files on the sync list that resolve inside the game directory
                    if (!FileRegistry.FILE_HASHES.containsKey(relativePath) || !targetFile.getCanonicalFile().toPath().startsWith(gameDir.getCanonicalFile().toPath())) {
                        // A path gets an error packet if it is not a key in
                        // FileRegistry.FILE_HASHES, or if its canonical form lies outside the
                        // canonical game directory. The loop then moves on to the next path.
                        ServerConfigurationNetworking.send(handler, new SyncPackets.FileErrorPayload(relativePath));
                        continue;
                    }

                    if (!targetFile.exists() || targetFile.isDirectory()) {
                        ServerConfigurationNetworking.send(handler, new SyncPackets.FileErrorPayload(relativePath));
                        continue;
                    }

                    try (RandomAccessFile raf = new RandomAccessFile(targetFile, "r")) {
                        long fileLength = targetFile.length();
                        // The count rounds up and is at least one. A 65000-byte file gives
                        // ceil(65000/30000) = 3 chunks of 30000, 30000 and 5000 bytes.
                        int totalChunks = Math.max(1, (int) Math.ceil((double) fileLength / CHUNK_SIZE));

                        byte[] buffer = new byte[CHUNK_SIZE];

                        for (int i = 0; i < totalChunks; i++) {
                            // An empty file is never read, so the one chunk sent is zero bytes
                            // long and numbered 1 of 1.
                            int bytesRead = fileLength == 0 ? 0 : raf.read(buffer);
                            if (bytesRead == -1) break;

                            // The copy trims the last, shorter read to its real length and stops
                            // later reads into the shared buffer from changing a chunk that was
                            // already sent.
                            byte[] chunk = Arrays.copyOf(buffer, bytesRead);
                            ServerConfigurationNetworking.send(handler, new SyncPackets.FileChunkPayload(relativePath, chunk, i + 1, totalChunks));

                            Thread.sleep(10);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt, for example from shutdownNow during the sleep, restores the
                    // flag and skips the remaining files, but the finalize packet below is still
                    // sent.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Other failures are logged and the loop goes on to the next file; any chunks
                    // already sent for this file are not taken back.
                    EasyModSync.LOGGER.error("Error transferring file: {}", relativePath, e);
                }
            }

            // This is sent once every path has been handled, whether it was served, rejected or
            // failed.
            ServerConfigurationNetworking.send(handler, new SyncPackets.FinalizePayload());
        });
    }

    public static void shutdown() {
        if (TRANSFER_THREAD_POOL != null && !TRANSFER_THREAD_POOL.isShutdown()) {
            // shutdownNow interrupts running transfers and drops queued ones that have not
            // started.
            TRANSFER_THREAD_POOL.shutdownNow();
        }
    }
}
