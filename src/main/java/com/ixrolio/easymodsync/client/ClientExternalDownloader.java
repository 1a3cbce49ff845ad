/*
 * Downloads a list of files over HTTP from the server's external file server on a background
 * thread. It decrypts each response stream with the session AES key and writes the result under
 * the client temp directory. Progress and errors are posted to the DownloadProgressScreen on the
 * client thread through Minecraft.execute. If the loop ends without an exception, the screen
 * receives ClientSyncHandler.startFinalization as its network-finished step, which moves the files
 * into the game directory. Any exception disconnects from the server.
 */
package com.ixrolio.easymodsync.client;

import com.ixrolio.easymodsync.EasyModSync;
import com.ixrolio.easymodsync.client.gui.DownloadProgressScreen;
import com.ixrolio.easymodsync.util.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ClientExternalDownloader {
    /**
     * Normalizes both paths, so segments like '..' are collapsed before the check. The result must
     * lie strictly below baseDir; otherwise IOException is thrown. For example, 'mods/a.jar' under
     * temp gives temp/mods/a.jar, while '../x' or an empty path is rejected.
     */
    private static File resolveInside(File baseDir, String path) throws IOException {
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path target = new File(baseDir, path).toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Path outside target directory: " + path);
        }
        return target.toFile();
    }

    /**
     * Returns at once, and all network and disk work runs on a new thread. Files are fetched one
     * at a time in list order. A 404 skips just that file, while any other non-200 status aborts
     * all remaining files.
     */
    public static void startDownload(String sessionId, byte[] aesKey, int port, List<String> filePaths, DownloadProgressScreen progressScreen) {
        new Thread(() -> {
            try {
                // Fallback host, used when there is no connection or its remote address is not an
                // InetSocketAddress. Otherwise the host string of the current game connection is
                // used, so the file server is reached on the same host at the given port.
                String serverIp = "127.0.0.1";

                if (Minecraft.getInstance().getConnection() != null) {
                    SocketAddress remoteAddress = Minecraft.getInstance().getConnection().getConnection().getRemoteAddress();
                    if (remoteAddress instanceof InetSocketAddress inetAddress) {
                        serverIp = inetAddress.getHostString();
                    }
                }

                int totalFiles = filePaths.size();
                int currentFileIndex = 0;

                for (String path : filePaths) {
                    currentFileIndex++;
                    // Effectively final copy of the counter, so the client-thread lambdas below
                    // can capture it.
                    int fileNum = currentFileIndex;

                    String fileName = new File(path).getName(); 
                    Minecraft.getInstance().execute(() -> progressScreen.addLog("Downloading " + path + "..."));

                    // The path is URL-encoded so that slashes and spaces travel as a single query
                    // parameter value.
                    String encodedPath = URLEncoder.encode(path, StandardCharsets.UTF_8);
                    URL url = new URI("http://" + serverIp + ":" + port + "/download?session=" + sessionId + "&file=" + encodedPath).toURL();

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    if (connection.getResponseCode() == 200) {
                        try (InputStream is = connection.getInputStream()) {
                            // The body starts with a 12-byte IV followed by the ciphertext. A
                            // shorter body fails this check and aborts the whole sequence.
                            byte[] iv = new byte[12];
                            int ivBytesRead = is.readNBytes(iv, 0, iv.length);
                            if (ivBytesRead != iv.length) {
                                throw new RuntimeException("Failed to read IV");
                            }

                            Cipher cipher = CryptoUtil.getDecryptionCipher(aesKey, iv);

                            // The server-supplied path is checked against the temp directory
                            // before anything is written.
                            File targetFile = resolveInside(ClientSyncHandler.getTempDir(), path);
                            Files.createDirectories(targetFile.getParentFile().toPath());

                            // TRUNCATE_EXISTING replaces any temp file left over from an earlier
                            // attempt.
                            try (OutputStream os = Files.newOutputStream(targetFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                                 CipherInputStream cis = new CipherInputStream(is, cipher)) {

                                byte[] buffer = new byte[8192];
                                int read;
                                while ((read = cis.read(buffer)) != -1) {
                                    os.write(buffer, 0, read);
                                }
                            }
                        }

                        Minecraft.getInstance().execute(() -> {
                            progressScreen.addLog("Downloaded " + path);
                            // Progress counts files, not bytes: finishing file 3 of 4 gives 0.75.
                            float overallProgress = (float) fileNum / totalFiles;
                            progressScreen.updateProgress(overallProgress, Component.literal("Receiving file " + fileNum + " of " + totalFiles + "..."));
                        });

                    } else if (connection.getResponseCode() == 404) {
                        EasyModSync.LOGGER.error("File missing on server (HTTP 404): {}", path);
                        Minecraft.getInstance().execute(() -> {
                            progressScreen.addLog("ERROR: Server is missing file - " + fileName);
                            // A missing file is logged and flagged on the screen but does not stop
                            // the loop. No temp file is written for it, so finalization finds no
                            // source and skips it.
                            progressScreen.setHasMissingFiles();
                            float overallProgress = (float) fileNum / totalFiles;
                            progressScreen.updateProgress(overallProgress, Component.literal("Downloading file " + fileNum + " of " + totalFiles + "..."));
                        });
                    } else {
                        EasyModSync.LOGGER.error("Failed to download file: {} (HTTP {})", path, connection.getResponseCode());
                        Minecraft.getInstance().execute(() -> {
                            try {
                                progressScreen.addLog("ERROR: " + fileName + " | HTTP " + connection.getResponseCode());
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }); 
                        // Caught by the outer handler, which ends the loop and disconnects.
                        throw new RuntimeException("HTTP Error " + connection.getResponseCode());
                    }
                }

                // Passes the full requested list, and startFinalization moves only the entries
                // whose temp file exists. onComplete is null here, unlike the in-band path.
                Minecraft.getInstance().execute(() -> progressScreen.setNetworkFinished(() -> ClientSyncHandler.startFinalization(filePaths, progressScreen, null)));

            } catch (Exception e) {
                EasyModSync.LOGGER.error("External download sequence failed", e);
                // Runs on the client thread and disconnects only if a connection still exists; the
                // exception message becomes the disconnect reason.
                Minecraft.getInstance().execute(() -> {
                    if (Minecraft.getInstance().getConnection() != null) {
                        Minecraft.getInstance().getConnection().getConnection().disconnect(Component.literal("Download failed: " + e.getMessage()));
                    }
                });
            }
        }).start();
    }
}
