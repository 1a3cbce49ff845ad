/*
 * Drives the transfer over the game connection. It covers a join with no screen when nothing
 * differs, missing and changed files arriving whole, a file gone from disk or dropped from the
 * list, declining, and paths that climb out of a folder. Each test starts a join with
 * server.connect(), presses buttons by label through Host, and then checks the outcome string and
 * the client's folder.
 */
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

import org.junit.jupiter.api.Test;

class GameConnectionSyncTest extends WithHost {

    /**
     * Seeding Random with the size makes the content repeatable: the same size always gives the
     * same bytes. ExternalSyncTest reuses this.
     */
    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * Reads a file from the client's game folder, with the path relative to that folder.
     */
    byte[] onClient(String path) throws Exception {
        return Files.readAllBytes(host.clientDir.resolve(path));
    }

    @Test
    void aClientUpToDateOrOfferedNothingJoinsWithoutAScreen() throws Exception {
        // With nothing tracked, the join completes directly.
        assertEquals("joined", host.join());
        Files.createDirectories(host.clientDir.resolve("mods"));
        // track runs first because it is the argument, and its returned bytes are then written to
        // the client. Both sides hold identical content, so the second join also needs no screen.
        Files.write(host.clientDir.resolve("mods/same.txt"), host.track("mods/same.txt", "same".getBytes()));
        assertEquals("joined", host.join());
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void missingAndChangedFilesArriveWholeThenTheClientJoins() throws Exception {
        // Three cases go into one join: a file the client lacks, one whose client copy says old
        // while the server's says new, and an empty file, which still has to be created.
        byte[] big = host.track("mods/big.bin", randomBytes(70_000));
        byte[] changed = host.track("mods/changed.txt", "new".getBytes());
        host.track("config/empty.cfg", new byte[0]);
        Files.createDirectories(host.clientDir.resolve("mods"));
        Files.writeString(host.clientDir.resolve("mods/changed.txt"), "old");

        Connection connection = host.server.connect();
        // The prompt offers both Download and Disconnect.
        assertTrue(Host.awaitText("[Download]").contains("[Disconnect]"));
        Host.click("Download");
        List<String> ready = Host.awaitText("[Finalize]");
        assertTrue(ready.containsAll(List.of("Downloads complete. Ready to finalize.", "Downloading mods/big.bin...", "Downloaded mods/big.bin", "Downloaded mods/changed.txt", "Downloaded config/empty.cfg")), ready.toString());
        Host.click("Finalize");
        assertTrue(Host.awaitText("[Continue]").containsAll(List.of("Finalized: mods/big.bin", "Finalized: mods/changed.txt", "Finalized: config/empty.cfg")));
        Host.click("Continue");

        assertEquals("joined", Host.outcome(connection));
        assertArrayEquals(big, onClient("mods/big.bin"));
        assertArrayEquals(changed, onClient("mods/changed.txt"));
        assertEquals(0, onClient("config/empty.cfg").length);
        // Finalizing removes the temporary download folder, and a further join finds everything
        // current and joins directly.
        assertFalse(Files.exists(ClientSyncHandler.getTempDir().toPath()));
        assertEquals("joined", host.join());
    }

    @Test
    void aTrackedFileGoneFromTheServerIsReportedWhileTheOthersArrive() throws Exception {
        List<String> ready = host.joinWithATrackedFileGone();
        assertTrue(ready.containsAll(List.of("ERROR: Server missing file gone.txt", "Downloads complete (Some files missing). Ready to finalize.")), ready.toString());
    }

    @Test
    void aFileTakenOffTheListWhileThePromptIsShownIsNotSent() throws Exception {
        host.track("mods/listed.txt", "listed".getBytes());
        host.track("mods/dropped.txt", "dropped".getBytes());
        Connection connection = host.server.connect();
        Host.awaitText("[Download]");
        host.run("easymodsync remove_files mods/dropped.txt");
        Host.click("Download");
        // The removal made after the prompt takes effect: the server reports the dropped file as
        // missing instead of sending it, and the client never writes it.
        assertTrue(Host.awaitText("[Finalize]").contains("ERROR: Server missing file dropped.txt"));
        Host.click("Finalize", "Continue");
        assertEquals("joined", Host.outcome(connection));
        assertFalse(Files.exists(host.clientDir.resolve("mods/dropped.txt")));
    }

    @Test
    void decliningOnThePromptOrWhileDownloadingDisconnectsAndALaterJoinGetsWholeFiles() throws Exception {
        // Waiting for the Downloading line before pressing Exit makes sure the large file is
        // interrupted in the middle of its transfer.
        byte[] big = host.track("mods/large.bin", randomBytes(3_000_000));
        assertEquals("Sync aborted by user.", host.join("Disconnect"));
        Connection connection = host.server.connect();
        Host.click("Download");
        Host.awaitText("Downloading mods/large.bin...");
        Host.click("Exit");
        assertEquals("Sync aborted by user.", Host.outcome(connection));

        // The later join still has to deliver the whole file despite the interrupted attempt.
        assertEquals("joined", host.join("Download", "Finalize", "Continue"));
        assertArrayEquals(big, onClient("mods/large.bin"));
    }

    @Test
    void pathsThatClimbOutOfAGameFolderAreNeitherWrittenNorServed() throws Exception {
        // root holds both the server and client folders, so this file sits one level above either
        // game folder, where ../secret.txt would lead.
        Files.writeString(root.resolve("secret.txt"), "secret");
        host.track("mods/a.txt", "a".getBytes());
        // Puts a climbing path straight into the map, bypassing the command's checks.
        FileRegistry.FILE_HASHES.put("../server/mods/a.txt", "0");

        Connection connection = host.server.connect();
        Host.click("Download");
        // Sends a forged response that asks for ../secret.txt as if the player had chosen it; the
        // server has to treat it as missing instead of serving it.
        ClientConfigurationNetworking.send(new SyncPackets.ResponsePayload(true, List.of("../secret.txt")));
        List<String> log = Host.awaitText("ERROR: Server missing file secret.txt");
        // Neither climbing path reaches the downloading stage.
        assertFalse(log.contains("Downloading ../secret.txt..."));
        assertFalse(log.contains("Downloading ../server/mods/a.txt..."));
        // This join is left unfinished, so the test closes the connection itself.
        connection.disconnect(Component.literal("done"));
    }
}
