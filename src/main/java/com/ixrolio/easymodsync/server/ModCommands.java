/*
 * Registers the operator-only /easymodsync command, which edits the list of files offered to
 * clients. add_files hashes one file, or every regular file under a directory, into
 * FileRegistry.FILE_HASHES, keyed by the path relative to the game directory. remove_files drops a
 * path and everything beneath it. Both take the rest of the line as the path. Tab completion lists
 * entries on disk for add_files and tracked paths, one segment at a time, for remove_files.
 */
package com.ixrolio.easymodsync.server;

import com.ixrolio.easymodsync.EasyModSync;
import com.ixrolio.easymodsync.config.FileRegistry;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public class ModCommands {
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The permission check sits on the root literal, so it guards both subcommands and
            // their suggestions.
            dispatcher.register(Commands.literal("easymodsync")
                    .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_OWNER))
                    .then(Commands.literal("add_files")
                            .then(Commands.argument("path", StringArgumentType.greedyString())
                                    .suggests(ModCommands::suggestLocalFiles)
                                    .executes(ModCommands::executeAddFiles)
                            )
                    )
                    .then(Commands.literal("remove_files")
                            .then(Commands.argument("path", StringArgumentType.greedyString())
                                    .suggests(ModCommands::suggestTrackedFiles)
                                    .executes(ModCommands::executeRemoveFiles)
                            )
                    )
            );
        });
    }

    private static int executeAddFiles(CommandContext<CommandSourceStack> context) {
        String inputPath = StringArgumentType.getString(context, "path").replace('\\', '/');
        if (inputPath.startsWith("/")) inputPath = inputPath.substring(1);

        Path gameDir = FabricLoader.getInstance().getGameDir();
        // normalize folds .. segments so the startsWith check sees the real target. For example,
        // ../other lands outside the game directory and is refused.
        Path targetPath = gameDir.resolve(inputPath).normalize();

        if (!targetPath.startsWith(gameDir)) {
            context.getSource().sendFailure(Component.literal("Cannot add files outside the server root directory."));
            return 0;
        }

        File targetFile = targetPath.toFile();
        if (!targetFile.exists()) {
            context.getSource().sendFailure(Component.literal("File or directory not found."));
            return 0;
        }

        int addedFiles = 0;

        try {
            // addSingleFile silently skips files that fail to hash, so the count can be lower than
            // the number of files found.
            if (targetFile.isFile()) {
                if (addSingleFile(gameDir, targetPath)) addedFiles++;
            } else if (targetFile.isDirectory()) {
                // Files.walk visits the start directory and every subdirectory. Only regular files
                // are hashed, and try-with-resources closes the stream.
                try (Stream<Path> walk = Files.walk(targetPath)) {
                    addedFiles = walk.filter(Files::isRegularFile)
                            .mapToInt(p -> addSingleFile(gameDir, p) ? 1 : 0)
                            .sum();
                }
            }

            // Runs even when zero files were added. Re-adding a tracked path overwrites its hash,
            // so this also saves refreshed hashes for changed files.
            FileRegistry.save();

            // Copied into an effectively final local so the message lambda can capture it.
            int finalAddedFiles = addedFiles;
            context.getSource().sendSuccess(() -> Component.literal("Added " + finalAddedFiles + " files to sync list."), true);

        } catch (Exception e) {
            EasyModSync.LOGGER.error("Error reading files during command execution", e);
            context.getSource().sendFailure(Component.literal("Error reading files. See server console."));
        }

        // The count doubles as the command result, so a run that adds nothing reports 0.
        return addedFiles;
    }

    private static boolean addSingleFile(Path gameDir, Path file) {
        try {
            // Keys always use forward slashes, matching the slash form the commands convert their
            // input to before comparing.
            String relativePath = gameDir.relativize(file).toString().replace('\\', '/');
            String hash = FileRegistry.calculateHash(file);
            FileRegistry.FILE_HASHES.put(relativePath, hash);
            return true;
        } catch (Exception e) {
            // Any failure, such as an unreadable file, returns false and leaves the map unchanged,
            // because put runs only after the hash succeeds.
            return false;
        }
    }

    private static int executeRemoveFiles(CommandContext<CommandSourceStack> context) {
        String inputPath = StringArgumentType.getString(context, "path").replace('\\', '/');
        if (inputPath.startsWith("/")) inputPath = inputPath.substring(1);

        // A trailing slash is stripped, so config/ and config match the same entries.
        if (inputPath.endsWith("/")) {
            inputPath = inputPath.substring(0, inputPath.length() - 1);
        }

        int removedCount = 0;
        // Removing through the key-set iterator deletes straight from FILE_HASHES without changing
        // the map behind the loop's back.
        Iterator<String> iterator = FileRegistry.FILE_HASHES.keySet().iterator();

        while (iterator.hasNext()) {
            String path = iterator.next();
            // Comparing against inputPath + "/" stops config from also matching configs/x.toml.
            // Input config removes config and config/a.toml.
            if (path.equals(inputPath) || path.startsWith(inputPath + "/")) {
                iterator.remove();
                removedCount++;
            }
        }

        // The registry is saved only when something was removed.
        if (removedCount > 0) {
            FileRegistry.save();
            int finalRemovedCount = removedCount;
            context.getSource().sendSuccess(() -> Component.literal("Removed " + finalRemovedCount + " files from sync list."), true);
        } else {
            context.getSource().sendFailure(Component.literal("No matching files found in the sync list."));
        }

        return removedCount;
    }

    private static CompletableFuture<Suggestions> suggestLocalFiles(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String input = builder.getRemaining().replace('\\', '/');
        if (input.startsWith("/")) input = input.substring(1);

        // Splits the typed text at its last slash. For example, config/ma gives directory config
        // and prefix ma, and with no slash the game directory itself is listed.
        int lastSlash = input.lastIndexOf('/');
        String dirPart = lastSlash >= 0 ? input.substring(0, lastSlash) : "";
        String prefix = lastSlash >= 0 ? input.substring(lastSlash + 1) : input;

        Path gameDir = FabricLoader.getInstance().getGameDir().normalize();
        Path searchDir = gameDir.resolve(dirPart).normalize();

        // Typed paths that climb above the game directory get no suggestions.
        if (!searchDir.startsWith(gameDir)) return builder.buildFuture();

        // The offset starts replacement just after the last slash, so a suggestion replaces only
        // the segment being typed.
        SuggestionsBuilder offsetBuilder = builder.createOffset(builder.getStart() + (lastSlash >= 0 ? lastSlash + 1 : 0));
        // listFiles returns null when searchDir is missing or is not a directory, and the check
        // below turns that into no suggestions.
        File[] files = searchDir.toFile().listFiles();

        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(prefix)) {
                    if (file.isDirectory()) {
                        // Directories get a trailing slash, so accepting one lets completion
                        // continue inside it.
                        offsetBuilder.suggest(name + "/");
                    } else {
                        offsetBuilder.suggest(name);
                    }
                }
            }
        }
        return offsetBuilder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestTrackedFiles(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String input = builder.getRemaining().replace('\\', '/');
        if (input.startsWith("/")) input = input.substring(1);

        int lastSlash = input.lastIndexOf('/');
        SuggestionsBuilder offsetBuilder = builder.createOffset(builder.getStart() + (lastSlash >= 0 ? lastSlash + 1 : 0));

        // A set, because many tracked files share the same next directory segment.
        Set<String> suggestions = new HashSet<>();

        for (String trackedPath : FileRegistry.FILE_HASHES.keySet()) {
            if (trackedPath.startsWith(input)) {
                // Suggest only the next path segment below the typed directory
                String remainder = trackedPath.substring(lastSlash >= 0 ? lastSlash + 1 : 0);
                int nextSlash = remainder.indexOf('/');

                if (nextSlash >= 0) {
                    suggestions.add(remainder.substring(0, nextSlash + 1));
                } else {
                    suggestions.add(remainder);
                }
            }
        }

        for (String suggestion : suggestions) {
            offsetBuilder.suggest(suggestion);
        }
        return offsetBuilder.buildFuture();
    }
}
