/*
 * Adds the mod's sync task to a connection's configuration queue as configuration starts, so the
 * client is offered files before it joins. The injection runs at the head of startConfiguration,
 * so the task is appended before anything that method queues itself.
 */
package com.ixrolio.easymodsync.mixin;

import com.ixrolio.easymodsync.server.EasyModSyncTask;

import java.util.Queue;

import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerConfigurationPacketListenerImpl.class)
public abstract class ServerConfigListenerMixin {

    @Shadow @Final private Queue<ConfigurationTask> configurationTasks;

    @Inject(method = "startConfiguration", at = @At("HEAD"))
    private void injectModSyncTaskFirst(CallbackInfo ci) {
        // The double cast through Object lets the mixin pass itself as the listener type, which
        // EasyModSyncTask needs in order to send packets and finish its task.
        ServerConfigurationPacketListenerImpl self = (ServerConfigurationPacketListenerImpl) (Object) this;
        this.configurationTasks.add(new EasyModSyncTask(self));
    }
}
