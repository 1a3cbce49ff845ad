/*
 * The start: plays Fabric Loader and the game for one server folder and one client folder, in one
 * process. It runs both of the mod's initializers, starts the server, then reads lines from
 * standard input (README lists them).
 */
package net.fabricmc.loader;

import com.ixrolio.easymodsync.EasyModSync;
import com.ixrolio.easymodsync.client.EasyModSyncClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;

public final class Start {
    private static final long WAIT_MILLIS = 30_000;
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: Start SERVER_DIR CLIENT_DIR");
            return;
        }
        MinecraftServer server = launch(Path.of(args[0]), new File(args[1]).getAbsoluteFile());
        CommandSourceStack console = new CommandSourceStack(Permissions.COMMANDS_OWNER, System.out::println);

        Connection join = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            line = line.stripLeading();
            try {
                if (line.startsWith("/")) {
                    server.getCommands().execute(line.substring(1), console);
                } else if (line.startsWith("suggest /")) {
                    String input = line.substring("suggest /".length());
                    server.getCommands().getCompletionSuggestions(input, console).get().getList()
                            .forEach(s -> System.out.println("/" + s.apply(input)));
                } else if (line.strip().equals("join")) {
                    if (join != null && !awaitEnd(join)) {
                        System.out.println("join still under way");
                        continue;
                    }
                    join = server.connect();
                    join.result.thenAccept(System.out::println);
                } else if (line.strip().equals("screen")) {
                    printScreen(join);
                } else if (line.startsWith("click ")) {
                    String label = line.substring("click ".length()).strip();
                    if (!MINECRAFT.click(label, WAIT_MILLIS)) System.out.println("No active button " + label + " was shown.");
                } else if (line.startsWith("scroll ")) {
                    int notches = Integer.parseInt(line.substring("scroll ".length()).strip());
                    onRenderThread(() -> {
                        Screen screen = MINECRAFT.gui.screen();
                        for (int i = 0; screen != null && i < Math.abs(notches); i++) {
                            screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0 + 95, 0, Math.signum(notches));
                        }
                        return null;
                    });
                } else if (!line.isBlank()) {
                    System.out.println("Unknown line: " + line);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        if (join != null) join.result.completeOnTimeout("join still under way", WAIT_MILLIS, TimeUnit.MILLISECONDS).join();
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(MINECRAFT);
    }

    /**
     * Sets the server's and the client's game folders, runs both of the mod's initializers and
     * starts the server, as Fabric Loader and the game do.
     */
    public static MinecraftServer launch(Path serverDir, File clientDir) {
        FabricLoader.getInstance().setGameDir(serverDir);
        MINECRAFT.gameDirectory = clientDir;
        new EasyModSync().onInitialize();
        new EasyModSyncClient().onInitializeClient();
        return new MinecraftServer();
    }

    /**
     * Prints the screen's texts and buttons; while a join is under way, waits for one to be shown.
     */
    private static void printScreen(Connection join) throws Exception {
        if (join != null) awaitUntil(() -> !join.isConnected() || MINECRAFT.gui.screen() != null);
        onRenderThread(() -> {
            Screen screen = MINECRAFT.gui.screen();
            if (screen == null) {
                System.out.println("No screen is shown.");
                return null;
            }
            GuiGraphicsExtractor.extract(screen).forEach(d -> System.out.println(d.what()));
            return null;
        });
    }

    /**
     * Waits up to 30 s for the join to end and its screen to close; false while it is under way.
     */
    private static boolean awaitEnd(Connection join) throws Exception {
        awaitUntil(() -> !join.isConnected() && MINECRAFT.gui.screen() == null);
        return !join.isConnected();
    }

    /**
     * Checks every 50 ms, for up to 30 s, until the condition holds.
     */
    private static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    private static <T> T onRenderThread(Supplier<T> task) {
        return MINECRAFT.submit(task).join();
    }
}
