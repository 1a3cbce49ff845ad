/*
 * Client entry point: registers ClientSyncHandler's configuration-phase receivers and shuts down
 * SyncLogger when the client stops.
 */
package com.ixrolio.easymodsync.client;

import com.ixrolio.easymodsync.util.SyncLogger;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

public class EasyModSyncClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientSyncHandler.init();

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> SyncLogger.shutdown());
    }
}
