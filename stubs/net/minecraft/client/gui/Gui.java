/* Stand-in for the client's screen handling: sets up and shows one screen at a time. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 270;
    private final Minecraft minecraft;
    private volatile Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        if (screen != null) screen.init(minecraft, WIDTH, HEIGHT);
        this.screen = screen;
    }

    public Screen screen() {
        return screen;
    }
}
