package com.ixrolio.easymodsync;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrolio.easymodsync.config.ModConfig;
import com.ixrolio.easymodsync.server.ExternalFileServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.Start;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;

/**
 * Starts the mod in the stand-in host, as Fabric Loader and the game do: one server folder, one
 * client folder, both initializers, then the server. One a test class, as the host's state is static.
 */
public final class Host {
    public final Path serverDir;
    public final Path clientDir;
    public final MinecraftServer server;
    public final List<String> feedback = new ArrayList<>();
    public final CommandSourceStack console = new CommandSourceStack(Permissions.COMMANDS_OWNER, feedback::add);

    public Host(Path root) throws Exception {
        serverDir = Files.createDirectories(root.resolve("server"));
        clientDir = Files.createDirectories(root.resolve("client"));
        server = Start.launch(serverDir, clientDir.toFile());
    }

    /**
     * Switches the transfer to the separate port, on a free one, and starts its server; returns
     * the port.
     */
    public static int listenExternally() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            EasyModSync.getConfig().externalPort = socket.getLocalPort();
        }
        EasyModSync.getConfig().fileTransferMethod = ModConfig.TransferMethod.EXTERNAL;
        ExternalFileServer.start();
        return EasyModSync.getConfig().externalPort;
    }

    /**
     * Runs a command line as the server console; returns its result.
     */
    public int run(String command) {
        return server.getCommands().execute(command, console);
    }

    /**
     * The client joins and the player presses each label in turn; returns how the join ended.
     */
    public String join(String... clicks) throws Exception {
        Connection connection = server.connect();
        click(clicks);
        return outcome(connection);
    }

    /**
     * How the join ended, waiting up to 30 s.
     */
    public static String outcome(Connection connection) throws Exception {
        return connection.result.get(30, TimeUnit.SECONDS);
    }

    public static void click(String... labels) throws Exception {
        for (String label : labels) {
            if (!Minecraft.getInstance().click(label, 30_000)) throw new AssertionError("No active button " + label);
        }
    }

    /**
     * What the current screen draws, in order: texts, textures and [buttons].
     */
    public static List<String> screenText() {
        return Minecraft.getInstance().submit(() -> {
            Screen screen = Minecraft.getInstance().gui.screen();
            if (screen == null) return List.<String>of();
            return GuiGraphicsExtractor.extract(screen).stream().map(GuiGraphicsExtractor.Drawn::what).toList();
        }).join();
    }

    /**
     * The screen's texts once it draws that text, waiting up to 30 s.
     */
    public static List<String> awaitText(String text) throws Exception {
        for (int i = 0; i < 1500; i++) {
            List<String> drawn = screenText();
            if (drawn.contains(text)) return drawn;
            Thread.sleep(20);
        }
        throw new AssertionError("Never drawn: " + text + "; last: " + screenText());
    }

    public byte[] write(String path, byte[] content) throws Exception {
        Path file = serverDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        return content;
    }

    /**
     * Writes a file into the server's folder and adds it with the command.
     */
    public byte[] track(String path, byte[] content) throws Exception {
        write(path, content);
        run("easymodsync add_files " + path);
        return content;
    }

    /**
     * Tracks mods/kept.txt and mods/gone.txt, deletes gone.txt from the server's disk, and joins
     * through Download, Finalize and Continue; returns the texts shown with Finalize.
     */
    public List<String> joinWithATrackedFileGone() throws Exception {
        track("mods/kept.txt", "kept".getBytes());
        track("mods/gone.txt", "gone".getBytes());
        Files.delete(serverDir.resolve("mods/gone.txt"));

        Connection connection = server.connect();
        click("Download");
        List<String> ready = awaitText("[Finalize]");
        click("Finalize", "Continue");
        if (!outcome(connection).equals("joined")) throw new AssertionError("Not joined");
        if (!Files.readString(clientDir.resolve("mods/kept.txt")).equals("kept")) throw new AssertionError("kept.txt differs");
        return ready;
    }

    public Map<String, String> savedTree() throws Exception {
        return new Gson().fromJson(Files.readString(serverDir.resolve("config/easymodsync/file_tree.json")), new TypeToken<Map<String, String>>() {}.getType());
    }

    public static String sha256(byte[] content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }
}
