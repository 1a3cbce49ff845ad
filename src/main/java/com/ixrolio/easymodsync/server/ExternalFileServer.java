/*
 * Serves tracked files over a separate HTTP port, encrypted with the per-session AES key that
 * EasyModSyncTask registers in ACTIVE_SESSIONS. start builds the server only when the method is
 * EXTERNAL and no server is running. Requests to /download run on a pool of four threads, while a
 * single scheduler removes each session five minutes after it is scheduled. stop shuts down the
 * server and both executors and clears every session.
 */
package com.ixrolio.easymodsync.server;

import com.ixrolio.easymodsync.EasyModSync;
import com.ixrolio.easymodsync.config.FileRegistry;
import com.ixrolio.easymodsync.config.ModConfig;
import com.ixrolio.easymodsync.util.CryptoUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import net.fabricmc.loader.api.FabricLoader;

public class ExternalFileServer {
    /**
     * Non-null only while running. start checks it to skip a second start, and stop resets it so
     * start can run again.
     */
    private static HttpServer server;
    private static ExecutorService serverExecutor;
    private static ScheduledExecutorService cleanupExecutor;

    /**
     * Maps a session id to its AES key. It is concurrent because the configuration task, the HTTP
     * threads and the cleanup thread all read or change it.
     */
    public static final Map<String, byte[]> ACTIVE_SESSIONS = new ConcurrentHashMap<>();

    public static void start() {
        if (server != null || EasyModSync.getConfig().fileTransferMethod != ModConfig.TransferMethod.EXTERNAL) return;

        int port = EasyModSync.getConfig().externalPort;

        // The executors are created before the bind attempt, so scheduleSessionCleanup still has a
        // scheduler even if the port turns out to be taken.
        cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
        serverExecutor = Executors.newFixedThreadPool(4);

        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/download", exchange -> {
                try {
                    String query = exchange.getRequestURI().getRawQuery();
                    // A request with no query string, such as a bare /download, gets 400 with no
                    // body; a length of -1 means no body.
                    if (query == null) { exchange.sendResponseHeaders(400, -1); return; }

                    Map<String, String> params = parseQuery(query);
                    String sessionId = params.get("session");
                    String filePath = params.get("file");

                    // The session must still be active and the file must be an exact key of
                    // FILE_HASHES, such as ?session=<id>&file=mods/a.jar. Any other request gets
                    // 403.
                    if (sessionId == null || filePath == null || !ACTIVE_SESSIONS.containsKey(sessionId) || !FileRegistry.FILE_HASHES.containsKey(filePath)) {
                        exchange.sendResponseHeaders(403, -1);
                        return;
                    }

                    // Resolved against the game directory, matching the relative keys that the
                    // add_files command stores.
                    File targetFile = new File(FabricLoader.getInstance().getGameDir().toFile(), filePath);
                    if (!targetFile.exists()) {
                        EasyModSync.LOGGER.error("File listed in file_tree.json is missing on server disk: {}", filePath);
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }

                    byte[] aesKey = ACTIVE_SESSIONS.get(sessionId);
                    // A new IV is made for each response and sent ahead of the data, so the client
                    // needs only the session key to decrypt.
                    byte[] iv = CryptoUtil.generateIv();
                    Cipher cipher = CryptoUtil.getEncryptionCipher(aesKey, iv);

                    // The length must be declared before the body is written. It is therefore
                    // computed up front as the IV size plus the file size plus a fixed 16 bytes,
                    // and the body is expected to total exactly that.
                    long payloadLength = iv.length + targetFile.length() + 16L;
                    exchange.sendResponseHeaders(200, payloadLength);

                    try (OutputStream os = exchange.getResponseBody()) {
                        // The IV goes out in plain form ahead of the encrypted file contents
                        os.write(iv);
                        // Closing the CipherOutputStream first writes the cipher's final block and
                        // then closes the response stream beneath it.
                        try (InputStream is = Files.newInputStream(targetFile.toPath());
                             CipherOutputStream cos = new CipherOutputStream(os, cipher)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = is.read(buffer)) != -1) {
                                cos.write(buffer, 0, read);
                            }
                        }
                    }
                } catch (Exception e) {
                    EasyModSync.LOGGER.error("HTTP transfer error", e);
                    // Headers may already have been sent when the copy fails, so this second send
                    // can throw itself, and that error is ignored.
                    try { exchange.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
                } finally {
                    exchange.close();
                }
            });

            // Handlers run on the four-thread pool, so at most four downloads are served at the
            // same time.
            server.setExecutor(serverExecutor);
            server.start();
            EasyModSync.LOGGER.info("External File Server started securely on port {}", port);
        } catch (BindException e) {
            EasyModSync.LOGGER.error("CRITICAL ERROR: Port {} is already in use! Change 'externalPort' in config.", port);
        } catch (Exception e) {
            EasyModSync.LOGGER.error("Failed to start External File Server.", e);
        }
    }

    public static void scheduleSessionCleanup(String sessionId) {
        // Does nothing before start or after stop, so a session registered then stays in the map
        // until stop clears it.
        if (cleanupExecutor == null || cleanupExecutor.isShutdown()) return;
        cleanupExecutor.schedule(() -> ACTIVE_SESSIONS.remove(sessionId), 5, TimeUnit.MINUTES);
    }

    public static void stop() {
        if (server != null) { server.stop(0); server = null; }
        if (serverExecutor != null) { serverExecutor.shutdownNow(); }
        if (cleanupExecutor != null) { cleanupExecutor.shutdownNow(); }
        ACTIVE_SESSIONS.clear();
    }

    /**
     * Splits on & and then on =, keeps the first two parts, decodes the value and skips parameters
     * with no value. For example, session=ab&file=mods%2Fmy+x.jar gives session=ab and
     * file=mods/my x.jar, and a repeated name keeps its last value.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        for (String param : query.split("&")) {
            String[] entry = param.split("=");
            if (entry.length > 1) result.put(entry[0], URLDecoder.decode(entry[1], StandardCharsets.UTF_8));
        }
        return result;
    }
}
