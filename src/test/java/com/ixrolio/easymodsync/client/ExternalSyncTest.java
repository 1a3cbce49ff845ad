/*
 * Drives the external transfer. After the shared host starts, the class moves the transfer to a
 * free separate port once. Its tests cover a full download through that port, a tracked file gone
 * from disk, the HTTP endpoint's answers to bad or unknown queries, a download refused during a
 * join, and declining. Each test tracks its own files, because the map is emptied before each one.
 */
package com.ixrolio.easymodsync.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.easymodsync.Host;
import com.ixrolio.easymodsync.WithHost;
import com.ixrolio.easymodsync.config.FileRegistry;
import com.ixrolio.easymodsync.server.ExternalFileServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExternalSyncTest extends WithHost {
    /**
     * Set once per class by listenExternally; status builds its URLs from it.
     */
    static int port;

    @BeforeAll
    static void listenOnAFreePort() throws Exception {
        port = Host.listenExternally();
    }

    /**
     * Sends a plain GET to /download with the given query and returns only the status code,
     * discarding the body.
     */
    static int status(String query) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/download" + query)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void filesDownloadDecryptedFromTheSeparatePortThenTheClientJoins() throws Exception {
        // A 70,000-byte random file and a path with a space in it are both compared byte for byte
        // on the client after the join.
        byte[] big = host.track("mods/big.bin", GameConnectionSyncTest.randomBytes(70_000));
        byte[] spaced = host.track("config/my settings.txt", "spaced".getBytes());

        Connection connection = host.server.connect();
        Host.click("Download");
        assertTrue(Host.awaitText("[Finalize]").containsAll(List.of("Downloaded mods/big.bin", "Downloaded config/my settings.txt", "Downloads complete. Ready to finalize.")));
        Host.click("Finalize", "Continue");

        assertEquals("joined", Host.outcome(connection));
        assertArrayEquals(big, Files.readAllBytes(host.clientDir.resolve("mods/big.bin")));
        assertArrayEquals(spaced, Files.readAllBytes(host.clientDir.resolve("config/my settings.txt")));
    }

    @Test
    void aFileGoneFromTheServerIsReportedWhileTheOthersArrive() throws Exception {
        List<String> ready = host.joinWithATrackedFileGone();
        // The missing-file line is worded differently here than in the game-connection transfer.
        assertTrue(ready.containsAll(List.of("ERROR: Server is missing file - gone.txt", "Downloads complete (Some files missing). Ready to finalize.")), ready.toString());
    }

    @Test
    void requestsWithoutAQueryOrAnActiveSessionAndATrackedFileAreRefused() throws Exception {
        host.track("mods/a.txt", "a".getBytes());
        // Registers a session named live directly, without any join.
        ExternalFileServer.ACTIVE_SESSIONS.put("live", new byte[32]);

        // No query at all gives 400; an unknown session or an untracked file gives 403.
        assertEquals(400, status(""));
        assertEquals(403, status("?session=dead&file=mods/a.txt"));
        assertEquals(403, status("?session=live&file=mods/b.txt"));
        // The slash encoded as %2F still matches the tracked path mods/a.txt, so the request
        // succeeds with 200.
        assertEquals(200, status("?session=live&file=mods%2Fa.txt"));
    }

    @Test
    void aRefusedDownloadDisconnectsTheClient() throws Exception {
        host.track("mods/a.txt", "a".getBytes());
        Connection connection = host.server.connect();
        Host.awaitText("[Download]");
        // Emptying the registry after the prompt appears but before Download makes the server
        // refuse the request, and the join ends with the HTTP status in its message.
        FileRegistry.FILE_HASHES.clear();
        Host.click("Download");
        assertEquals("Download failed: HTTP Error 403", Host.outcome(connection));
    }

    @Test
    void decliningOnThePromptOrWhileDownloadingDisconnects() throws Exception {
        host.track("mods/large.bin", GameConnectionSyncTest.randomBytes(3_000_000));
        assertEquals("Sync aborted by user.", host.join("Disconnect"));
        // Pressing Exit during the download of the 3,000,000-byte file ends the join the same way
        // as declining.
        assertEquals("Sync aborted by user.", host.join("Download", "Exit"));

        // The download that Exit left goes on; it ends before another test changes what is tracked.
        Path left = ClientSyncHandler.getTempDir().toPath().resolve("mods/large.bin");
        // Polls up to 1500 × 20 ms, about 30 s, until the temporary copy reaches its full size.
        for (int i = 0; i < 1500 && !(Files.exists(left) && Files.size(left) == 3_000_000); i++) Thread.sleep(20);
    }
}
