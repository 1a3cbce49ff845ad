/*
 * Stand-in for Minecraft's client: its own game folder, one render thread that runs tasks in
 * order, the screen, the live connection and the Shift key.
 */
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public volatile File gameDirectory;
    /**
     * Screens are set through this Gui in this stub, while in Minecraft setScreen belongs to
     * Minecraft itself and Gui draws the in-game overlay.
     */
    public final Gui gui = new Gui(this);
    public volatile boolean shiftDown;
    private volatile ClientPacketListener connection;
    private final ExecutorService renderThread = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("Render thread").factory());

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        renderThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // If the supplier throws, this stub only prints the trace and never completes the future,
        // so join waits on; Minecraft's submit completes it exceptionally.
        execute(() -> result.complete(task.get()));
        return result;
    }

    /**
     * Presses the button with that label once it is shown and active, as a player would; false
     * when none is within the time.
     */
    public boolean click(String label, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!submit(() -> {
            Screen screen = gui.screen();
            if (screen == null) return false;
            for (Button button : screen.children()) {
                if (button.active && button.getMessage().getString().equals(label)) {
                    button.onPress();
                    return true;
                }
            }
            return false;
        }).join()) {
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(20);
        }
        return true;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public synchronized void clearConnection(Connection ended) {
        if (connection != null && connection.getConnection() == ended) connection = null;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }
}
