/*
 * Starts a fresh host in its own temporary folder, adds one file with the console command, and
 * checks the saved tree and the configuration file the mod wrote with its defaults.
 */
package com.ixrolio.easymodsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EasyModSyncTest {

    @Test
    void addFilesPutsTheFileHashIntoTheFileTree(@TempDir Path root) throws Exception {
        Host host = new Host(root);
        Files.writeString(host.serverDir.resolve("a.txt"), "hello");

        // The command returns how many files it added, so one regular file yields 1.
        assertEquals(1, host.run("easymodsync add_files a.txt"));
        assertEquals(Map.of("a.txt", Host.sha256("hello".getBytes())), host.savedTree());
        // The whole file is compared as text, so key order, indentation and values all have to
        // match this pretty-printed form.
        assertEquals("{\n  \"offerAdditionalFiles\": true,\n  \"fileTransferMethod\": \"MINECRAFT\",\n  \"externalPort\": 25652\n}",
                Files.readString(host.serverDir.resolve("config/easymodsync.json")));
    }
}
