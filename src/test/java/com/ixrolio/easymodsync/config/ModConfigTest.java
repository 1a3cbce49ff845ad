/*
 * Writes a configuration and a saved tree before the host starts, then checks that startup read
 * both. The port value is taken over, and the registry holds the saved entry. With offering
 * switched off, the join completes without any screen even though a file is tracked.
 */
package com.ixrolio.easymodsync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixrolio.easymodsync.EasyModSync;
import com.ixrolio.easymodsync.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {

    @Test
    void editedValuesAreUsedAtTheNextStartAndOfferingOffJoinsWithoutAScreen(@TempDir Path root) throws Exception {
        Path config = Files.createDirectories(root.resolve("server/config"));
        Files.writeString(config.resolve("easymodsync.json"), "{\"offerAdditionalFiles\": false, \"fileTransferMethod\": \"MINECRAFT\", \"externalPort\": 25999}");
        Files.createDirectories(config.resolve("easymodsync"));
        Files.writeString(config.resolve("easymodsync/file_tree.json"), "{\"mods/a.txt\": \"00\"}");

        // This host is started in its own temporary folder, not the shared one from WithHost.
        Host host = new Host(root);

        assertEquals(25999, EasyModSync.getConfig().externalPort);
        assertEquals("00", FileRegistry.FILE_HASHES.get("mods/a.txt"));
        assertEquals("joined", host.join());
        assertNull(Minecraft.getInstance().gui.screen());
    }
}
