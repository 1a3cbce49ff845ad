/*
 * Holds the server's sync settings, saved by AutoConfig under the name easymodsync: whether extra
 * files are offered, whether they travel over the game connection or a separate port, and which
 * port that is.
 */
package com.ixrolio.easymodsync.config;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;

@Config(name = "easymodsync")
public class ModConfig implements ConfigData {

    @ConfigEntry.Gui.Tooltip
    public boolean offerAdditionalFiles = true;

    @ConfigEntry.Gui.Tooltip(count = 2)
    public TransferMethod fileTransferMethod = TransferMethod.MINECRAFT;

    @ConfigEntry.Gui.Tooltip
    public int externalPort = 25652;

    public enum TransferMethod {
        MINECRAFT,
        EXTERNAL
    }
}
