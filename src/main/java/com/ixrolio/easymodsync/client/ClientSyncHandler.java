/*
 * Handles the client side of the sync during the configuration phase. On a prompt it hashes local
 * files against the server's map. If any file differs or is absent, it asks the player through
 * PromptScreen, then either receives the files as in-band chunks or hands them to
 * ClientExternalDownloader. Both paths write into a temp directory under the config folder, and
 * startFinalization later moves the files into the game directory and deletes that temp directory.
 * Static fields shared by the receivers track the active progress screen, in-band progress, files
 * written in full and files whose chunk writes failed.
 */
package com.ixrolio.easymodsync.client;

import com.ixrolio.easymodsync.EasyModSync;
import com.ixrolio.easymodsync.client.gui.DownloadProgressScreen;
import com.ixrolio.easymodsync.client.gui.PromptScreen;
import com.ixrolio.easymodsync.config.FileRegistry;
import com.ixrolio.easymodsync.network.SyncPackets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClientSyncHandler {

    /**
     * Set when the player accepts a prompt; the chunk, error and finalize receivers touch the UI
     * only while it is non-null.
     */
    private static DownloadProgressScreen activeProgressScreen;
    /**
     * Starts at 1 so the progress division cannot divide by zero before a prompt sets the real
     * count.
     */
    private static int vanillaTotalFiles = 1;
    /**
     * Atomic because the network receivers increment it and client-thread tasks read it.
     */
    private static final AtomicInteger vanillaCompletedFiles = new AtomicInteger(0);
    /**
     * Files whose last chunk arrived with no write error; a copy of this list is what the in-band
     * finalize step moves.
     */
    private static final List<String> downloadedFiles = new CopyOnWriteArrayList<>();
    /**
     * Files with a failed chunk write; they are kept out of downloadedFiles when their last chunk
     * arrives.
     */
    private static final Set<String> failedFiles = ConcurrentHashMap.newKeySet();

    /**
     * Built again on each call from the loader's config directory; the directory is not created
     * here.
     */
    public static File getTempDir() {
        return new File(FabricLoader.getInstance().getConfigDir().toFile(), "easymodsync/temp");
    }

    /**
     * Uses the same containment rule as ClientExternalDownloader: the normalized target must lie
     * strictly below baseDir, or IOException is thrown.
     */
    private static File resolveInside(File baseDir, String path) throws IOException {
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path target = new File(baseDir, path).toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Path outside target directory: " + path);
        }
        return target.toFile();
    }

    public static void clearTempFolder() {
        File tempDir = getTempDir();
        if (tempDir.exists()) {
            deleteRecursively(tempDir);
        }
    }

    /**
     * Deletes the children before the directory itself, because a non-empty directory cannot be
     * deleted. Anything whose delete fails is scheduled for deletion when the JVM exits.
     */
    private static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        try {
            if (!file.delete()) {
                file.deleteOnExit();
            }
        } catch (Exception e) {
            EasyModSync.LOGGER.warn("Could not delete temp file: {}", file.getName());
        }
    }    

    /**
     * Runs on its own thread so file moves don't block the client thread. Entries with no temp
     * file are skipped silently, and a failure on one file is logged while the loop goes on.
     * Progress advances for every entry, whether skipped or not. After the loop the temp folder is
     * removed; then, on the client thread, the screen is marked done and onComplete runs if it was
     * given.
     */
    public static void startFinalization(List<String> filesToMove, DownloadProgressScreen screen, Runnable onComplete) {
        new Thread(() -> {
            File tempDir = getTempDir();
            File gameDir = Minecraft.getInstance().gameDirectory;
            int total = filesToMove.size();
            int current = 0;

            for (String path : filesToMove) {
                try {
                    File source = resolveInside(tempDir, path);
                    File dest = resolveInside(gameDir, path);

                    if (source.exists()) {
                        Files.createDirectories(dest.getParentFile().toPath());
                        // REPLACE_EXISTING overwrites the outdated local copy that caused the file
                        // to be requested.
                        Files.move(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        Minecraft.getInstance().execute(() -> screen.addLog("Finalized: " + path));
                    }
                } catch (Exception e) {
                    EasyModSync.LOGGER.error("Error finalizing file {}", path, e);
                    Minecraft.getInstance().execute(() -> screen.addLog("ERROR Finalizing: " + path));
                }

                current++;
                int c = current;
                Minecraft.getInstance().execute(() -> {
                    // The loop body only runs when total is at least 1, so this never divides by
                    // zero: moving 2 of 5 shows 0.4.
                    float prog = (float) c / total;
                    screen.updateProgress(prog, Component.literal("Moving file " + c + " of " + total + "..."));
                });
            }

            clearTempFolder();

            Minecraft.getInstance().execute(() -> {
                screen.setFullyDone();

                if (onComplete != null) {
                    onComplete.run();
                }
            });
        }).start();
    } 

    /**
     * A file is listed when it is absent, when its hash differs from the server's, or when hashing
     * it throws. Keys that resolve outside the game directory are dropped and never requested. The
     * order follows the map's iteration order.
     */
    private static List<String> getMissingFiles(Map<String, String> serverHashes) {
        List<String> missing = new ArrayList<>();
        File gameDir = Minecraft.getInstance().gameDirectory;

        for (Map.Entry<String, String> entry : serverHashes.entrySet()) {
            File localFile;
            try {
                localFile = resolveInside(gameDir, entry.getKey());
            } catch (IOException e) {
                EasyModSync.LOGGER.warn("Ignoring file outside game directory: {}", entry.getKey());
                continue;
            }
            if (!localFile.exists()) {
                missing.add(entry.getKey());
                continue;
            }
            try {
                String localHash = FileRegistry.calculateHash(localFile.toPath());
                if (!localHash.equals(entry.getValue())) {
                    missing.add(entry.getKey());
                }
            } catch (Exception e) {
                missing.add(entry.getKey());
            }
        }
        return missing;
    }

    public static void init() {

        ClientConfigurationNetworking.registerGlobalReceiver(SyncPackets.PromptPayload.TYPE, (payload, context) -> {
            List<String> missingFiles = getMissingFiles(payload.fileHashes());

            // Nothing to fetch, so the client accepts at once with an empty list and shows no UI.
            if (missingFiles.isEmpty()) {
                ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(true, missingFiles));
                return;
            }

            // Resets the shared in-band state so counters and lists from an earlier transfer don't
            // carry over.
            vanillaTotalFiles = missingFiles.size();
            vanillaCompletedFiles.set(0);
            downloadedFiles.clear();
            failedFiles.clear();

            Minecraft.getInstance().execute(() -> {
                Screen currentScreen = Minecraft.getInstance().gui.screen();
                // Accepting opens the progress screen and replies true with the missing list, and
                // the chunk receiver below then fills the temp folder. Declining, or the progress
                // screen's first callback, replies false.
                Minecraft.getInstance().gui.setScreen(new PromptScreen(currentScreen, missingFiles, () -> {
                    activeProgressScreen = new DownloadProgressScreen(() -> ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(false, missingFiles)), null);
                    Minecraft.getInstance().gui.setScreen(activeProgressScreen);
                    ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(true, missingFiles));
                }, () -> ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(false, missingFiles))));
            });
        });

        ClientConfigurationNetworking.registerGlobalReceiver(SyncPackets.ExternalPromptPayload.TYPE, (payload, context) -> {
            List<String> missingFiles = getMissingFiles(payload.fileHashes());

            if (missingFiles.isEmpty()) {
                ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(true, missingFiles));
                return;
            }

            // Only downloadedFiles is reset here; the in-band counters and failedFiles are not
            // used on the HTTP path.
            downloadedFiles.clear();

            Minecraft.getInstance().execute(() -> {
                Screen currentScreen = Minecraft.getInstance().gui.screen();
                Minecraft.getInstance().gui.setScreen(new PromptScreen(currentScreen, missingFiles, () -> {
                    // Unlike the in-band path, no acceptance is sent here. A reply of true with an
                    // empty list is instead handed to the progress screen as its second callback,
                    // and the files come over HTTP.
                    activeProgressScreen = new DownloadProgressScreen(() -> ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(false, missingFiles)), () -> ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(true, List.of())));

                    Minecraft.getInstance().gui.setScreen(activeProgressScreen);
                    ClientExternalDownloader.startDownload(payload.sessionId(), payload.aesKey(), payload.port(), missingFiles, activeProgressScreen);
                }, () -> ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(false, missingFiles))));
            });
        });

        ClientConfigurationNetworking.registerGlobalReceiver(SyncPackets.FileChunkPayload.TYPE, (payload, context) -> {

            // Chunks are numbered from 1, and the first chunk of a file logs its start.
            if (payload.currentChunk() == 1 && activeProgressScreen != null) {
                Minecraft.getInstance().execute(() -> activeProgressScreen.addLog("Downloading " + payload.filePath() + "..."));
            } 

            try {
                File targetFile = resolveInside(getTempDir(), payload.filePath());
                Files.createDirectories(targetFile.getParentFile().toPath());
                // Chunk 1 truncates any earlier temp file and later chunks append, so a file is
                // only written correctly if its chunks arrive in order.
                Files.write(targetFile.toPath(), payload.data(), StandardOpenOption.CREATE, payload.currentChunk() == 1 ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
            } catch (Exception e) {
                EasyModSync.LOGGER.error("Failed to write chunk to disk for {}", payload.filePath(), e);
                // A failed write doesn't stop later chunks of the same file from being tried; the
                // file is only left out when its last chunk arrives.
                failedFiles.add(payload.filePath());
            }

            if (activeProgressScreen != null) {
                Minecraft.getInstance().execute(() -> {
                    float chunkProgress = (float) payload.currentChunk() / payload.totalChunks();
                    // Adds the fraction of the current file to the completed files. For example,
                    // with 1 of 4 files done and chunk 3 of 6 received, (1 + 0.5) / 4 = 0.375.
                    float overallProgress = (vanillaCompletedFiles.get() + chunkProgress) / vanillaTotalFiles;
                    activeProgressScreen.updateProgress(overallProgress, Component.literal("Receiving file " + (vanillaCompletedFiles.get() + 1) + " of " + vanillaTotalFiles + "..."));
                });
            }

            // The last chunk completes the file. It counts toward progress even after a failed
            // write, but only a fully written file is queued for finalization.
            if (payload.currentChunk() == payload.totalChunks()) {

                vanillaCompletedFiles.incrementAndGet();
                if (failedFiles.contains(payload.filePath())) return;
                downloadedFiles.add(payload.filePath()); 

                if (activeProgressScreen != null) {
                    Minecraft.getInstance().execute(() -> activeProgressScreen.addLog("Downloaded " + payload.filePath()));
                }
            }
        });

        ClientConfigurationNetworking.registerGlobalReceiver(SyncPackets.FileErrorPayload.TYPE, (payload, context) -> {
            if (activeProgressScreen != null) {
                Minecraft.getInstance().execute(() -> {
                    activeProgressScreen.addLog("ERROR: Server missing file " + new File(payload.filePath()).getName());
                    activeProgressScreen.setHasMissingFiles();
                });
            }
            // A file the server can't supply still counts as completed, so progress can reach the
            // total.
            vanillaCompletedFiles.incrementAndGet();
        });

        ClientConfigurationNetworking.registerGlobalReceiver(SyncPackets.FinalizePayload.TYPE, (payload, context) -> {
            Minecraft.getInstance().execute(() -> {
                if (activeProgressScreen != null) {
                    // When the server signals the end of the transfer, the screen gets a
                    // finalization step that moves a snapshot of downloadedFiles. After the move,
                    // the continue action sends FinalizePayload back to the server.
                    activeProgressScreen.setNetworkFinished(() -> startFinalization(new ArrayList<>(downloadedFiles), activeProgressScreen, () -> {
                        activeProgressScreen.setOnContinueAction(() -> ClientConfigurationNetworking.send(new SyncPackets.FinalizePayload()));
                    }));
                }
            });
        });
    }
}
