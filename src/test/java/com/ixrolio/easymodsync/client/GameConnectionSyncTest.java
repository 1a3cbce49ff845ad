package com.ixrolio.easymodsync.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.easymodsync.Host;
import com.ixrolio.easymodsync.WithHost;
import com.ixrolio.easymodsync.config.FileRegistry;
import com.ixrolio.easymodsync.network.SyncPackets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GameConnectionSyncTest extends WithHost {

    @BeforeEach
    void clear() {
        FileRegistry.FILE_HASHES.clear();
    }

    static byte[] track(String path, byte[] content) throws Exception {
        Path file = host.serverDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        host.run("easymodsync add_files " + path);
        return content;
    }

    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    byte[] onClient(String path) throws Exception {
        return Files.readAllBytes(host.clientDir.resolve(path));
    }

    @Test
    void aClientUpToDateOrOfferedNothingJoinsWithoutAScreen() throws Exception {
        assertEquals("joined", host.join());
        Files.createDirectories(host.clientDir.resolve("mods"));
        Files.write(host.clientDir.resolve("mods/same.txt"), track("mods/same.txt", "same".getBytes()));
        assertEquals("joined", host.join());
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void missingAndChangedFilesArriveWholeThenTheClientJoins() throws Exception {
        byte[] big = track("mods/big.bin", randomBytes(70_000));
        byte[] changed = track("mods/changed.txt", "new".getBytes());
        Files.createDirectories(host.clientDir.resolve("mods"));
        Files.writeString(host.clientDir.resolve("mods/changed.txt"), "old");

        Connection connection = host.server.connect();
        assertTrue(Host.awaitText("[Download]").contains("[Disconnect]"));
        Host.click("Download");
        List<String> ready = Host.awaitText("[Finalize]");
        assertTrue(ready.containsAll(List.of("Downloads complete. Ready to finalize.", "Downloading mods/big.bin...", "Downloaded mods/big.bin", "Downloaded mods/changed.txt")), ready.toString());
        Host.click("Finalize");
        assertTrue(Host.awaitText("[Continue]").containsAll(List.of("Finalized: mods/big.bin", "Finalized: mods/changed.txt")));
        Host.click("Continue");

        assertEquals("joined", connection.result.get());
        assertArrayEquals(big, onClient("mods/big.bin"));
        assertArrayEquals(changed, onClient("mods/changed.txt"));
        assertFalse(Files.exists(ClientSyncHandler.getTempDir().toPath()));
    }

    @Test
    void aTrackedFileGoneFromTheServerIsReportedWhileTheOthersArrive() throws Exception {
        byte[] kept = track("mods/kept.txt", "kept".getBytes());
        track("mods/gone.txt", "gone".getBytes());
        Files.delete(host.serverDir.resolve("mods/gone.txt"));

        Connection connection = host.server.connect();
        Host.click("Download");
        List<String> ready = Host.awaitText("[Finalize]");
        assertTrue(ready.containsAll(List.of("ERROR: Server missing file gone.txt", "Downloads complete (Some files missing). Ready to finalize.")), ready.toString());
        Host.click("Finalize");
        assertTrue(Host.awaitText("[Continue]").contains("Finalized! WARNING: Some server files were missing."));
        Host.click("Continue");

        assertEquals("joined", connection.result.get());
        assertArrayEquals(kept, onClient("mods/kept.txt"));
    }

    @Test
    void decliningOnThePromptOrWhileDownloadingDisconnectsAndALaterJoinGetsWholeFiles() throws Exception {
        byte[] big = track("mods/large.bin", randomBytes(3_000_000));
        assertEquals("Sync aborted by user.", host.join("Disconnect"));
        assertEquals("Sync aborted by user.", host.join("Download", "Exit"));

        assertEquals("joined", host.join("Download", "Finalize", "Continue"));
        assertArrayEquals(big, onClient("mods/large.bin"));
    }

    @Test
    void pathsThatClimbOutOfAGameFolderAreNeitherWrittenNorServed() throws Exception {
        Files.writeString(root.resolve("secret.txt"), "secret");
        track("mods/a.txt", "a".getBytes());
        FileRegistry.FILE_HASHES.put("../server/mods/a.txt", "0");

        Connection connection = host.server.connect();
        Host.click("Download");
        ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(true, List.of("../secret.txt")));
        List<String> log = Host.awaitText("ERROR: Server missing file secret.txt");
        assertFalse(log.contains("Downloading ../secret.txt..."));
        assertFalse(log.contains("Downloading ../server/mods/a.txt..."));
        connection.disconnect(Component.literal("done"));
    }
}
