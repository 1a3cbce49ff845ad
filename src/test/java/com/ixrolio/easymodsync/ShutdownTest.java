/*
 * Checks that the server-stopping and client-stopping events close the external port, clear the
 * session keys and leave no non-daemon thread besides the test's own. A full external join runs
 * first so that the mod's threads exist.
 */
package com.ixrolio.easymodsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.easymodsync.server.ExternalFileServer;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class ShutdownTest extends WithHost {

    /**
     * Lists live non-daemon threads other than the calling one; daemon threads are left out
     * because they don't keep the JVM running.
     */
    static List<Thread> othersAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && !t.isDaemon() && t != Thread.currentThread()).toList();
    }

    @Test
    void stoppingEndsThePortTheSessionsAndEveryThreadOfTheMod() throws Exception {
        int port = Host.listenExternally();
        host.track("mods/a.txt", "a".getBytes());
        assertEquals("joined", host.join("Download", "Finalize", "Continue"));
        ExternalFileServer.ACTIVE_SESSIONS.put("live", new byte[32]);
        // Without this check the final empty-list assertion could pass with nothing ever started.
        assertFalse(othersAlive().isEmpty());

        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(host.server);
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(Minecraft.getInstance());

        // A refused connection throws IOException, which shows the port no longer accepts
        // connections.
        assertThrows(IOException.class, () -> new Socket("localhost", port).close());
        assertTrue(ExternalFileServer.ACTIVE_SESSIONS.isEmpty());
        // Threads can take a moment to end after the events, so this polls up to 250 × 20 ms,
        // about 5 s, before the final assertion.
        for (int i = 0; i < 250 && !othersAlive().isEmpty(); i++) Thread.sleep(20);
        assertEquals(List.of(), othersAlive());
    }
}
