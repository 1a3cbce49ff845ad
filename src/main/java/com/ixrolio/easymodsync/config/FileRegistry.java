/*
 * Keeps the files offered to clients: a path relative to the game directory, with forward
 * slashes, mapped to the SHA-256 of its content. The commands, the configuration task and the HTTP
 * threads read and change it at once, so the map is concurrent. It is saved as
 * config/easymodsync/file_tree.json.
 */
package com.ixrolio.easymodsync.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixrolio.easymodsync.EasyModSync;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

public class FileRegistry {
    public static final Map<String, String> FILE_HASHES = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path getTreeFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("easymodsync/file_tree.json");
    }

    /**
     * Reads the saved tree into FILE_HASHES. A missing file leaves the map as it is.
     */
    public static void load() {
        Path treeFile = getTreeFile();
        if (!Files.exists(treeFile)) return;
        try {
            Map<String, String> saved = GSON.fromJson(Files.readString(treeFile), new TypeToken<Map<String, String>>() {}.getType());
            if (saved != null) FILE_HASHES.putAll(saved);
        } catch (Exception e) {
            EasyModSync.LOGGER.error("Failed to read {}", treeFile, e);
        }
    }

    /**
     * Writes FILE_HASHES to the tree file, sorted by path.
     */
    public static synchronized void save() {
        Path treeFile = getTreeFile();
        try {
            Files.createDirectories(treeFile.getParent());
            Files.writeString(treeFile, GSON.toJson(new TreeMap<>(FILE_HASHES)));
        } catch (IOException e) {
            EasyModSync.LOGGER.error("Failed to save {}", treeFile, e);
        }
    }

    /**
     * The SHA-256 of the file's content in lower-case hex.
     */
    public static String calculateHash(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
