/*
 * Tests the add_files and remove_files console commands on the shared host: what each adds or
 * removes, the count it returns, its feedback and the saved tree file, plus permission checks and
 * tab completion. The four files are written once for the class. Before each test the emptied map
 * is saved, so the tree file also starts empty.
 */
package com.ixrolio.easymodsync.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.easymodsync.Host;
import com.ixrolio.easymodsync.WithHost;
import com.ixrolio.easymodsync.config.FileRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.Permissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModCommandsTest extends WithHost {

    @BeforeAll
    static void writeFiles() throws Exception {
        // config/a.toml and configs/b.toml share a name prefix, which lets a test check that
        // removing config/ spares configs/.
        host.write("pack/a.toml", "a".getBytes());
        host.write("pack/sub/b.txt", "b".getBytes());
        host.write("config/a.toml", "c".getBytes());
        host.write("configs/b.toml", "d".getBytes());
    }

    @BeforeEach
    void clear() {
        // JUnit runs this after the superclass has cleared the map, so saving writes an empty tree
        // and no test sees entries saved by an earlier one.
        FileRegistry.save();
        host.feedback.clear();
    }

    /**
     * Asks the dispatcher for completions of the input as the given source and applies each
     * suggestion to the input, giving the full completed line.
     */
    List<String> suggest(String input, CommandSourceStack source) {
        return host.server.getCommands().getCompletionSuggestions(input, source).join().getList().stream().map(s -> s.apply(input)).toList();
    }

    @Test
    void addFilesTracksEveryRegularFileOfAFolderAndRefreshesChangedHashes() throws Exception {
        // A folder adds every regular file beneath it, nested ones included, and the command
        // returns that count.
        assertEquals(2, host.run("easymodsync add_files pack"));
        assertEquals(List.of("Added 2 files to sync list."), host.feedback);
        assertEquals(Map.of("pack/a.toml", Host.sha256("a".getBytes()), "pack/sub/b.txt", Host.sha256("b".getBytes())), host.savedTree());

        host.write("pack/a.toml", "changed".getBytes());
        // Adding a path that is already tracked replaces its hash with the hash of its current
        // content.
        assertEquals(1, host.run("easymodsync add_files pack/a.toml"));
        assertEquals(Host.sha256("changed".getBytes()), host.savedTree().get("pack/a.toml"));
        // Restores the original content, because every test in the class shares these files.
        host.write("pack/a.toml", "a".getBytes());
    }

    @Test
    void addFilesRefusesPathsOutsideTheGameFolderOrMissing() {
        // Both refusals return 0 and add nothing. The climbing path gets the outside-the-root
        // message, not the not-found one.
        assertEquals(0, host.run("easymodsync add_files ../x"));
        assertEquals(0, host.run("easymodsync add_files nope"));
        assertEquals(List.of("Cannot add files outside the server root directory.", "File or directory not found."), host.feedback);
        assertTrue(FileRegistry.FILE_HASHES.isEmpty());
    }

    @Test
    void removeFilesRemovesAPathAndWhatIsBelowItButNotItsNamesakes() throws Exception {
        host.run("easymodsync add_files config/a.toml");
        host.run("easymodsync add_files configs");
        assertEquals(1, host.run("easymodsync remove_files config/"));
        assertEquals(Map.of("configs/b.toml", Host.sha256("d".getBytes())), host.savedTree());
    }

    @Test
    void removeFilesMatchingNothingSavesNothing() throws Exception {
        // An entry kept only in memory. Because nothing matches pack, no save happens, so the tree
        // on disk stays empty and the entry never reaches it.
        FileRegistry.FILE_HASHES.put("unsaved", "0");
        assertEquals(0, host.run("easymodsync remove_files pack"));
        assertEquals("No matching files found in the sync list.", host.feedback.getLast());
        assertEquals(Map.of(), host.savedTree());
    }

    @Test
    void onlyTheOwnerRunsOrCompletesTheCommand() {
        // A source built with Permissions(0) instead of the owner's cannot run the command, which
        // throws IllegalArgumentException, and gets no completions.
        CommandSourceStack player = new CommandSourceStack(new Permissions(0), host.feedback::add);
        assertThrows(IllegalArgumentException.class, () -> host.server.getCommands().execute("easymodsync add_files pack", player));
        assertEquals(List.of(), suggest("easymodsync add_files ", player));
        assertTrue(FileRegistry.FILE_HASHES.isEmpty());
    }

    @Test
    void addFilesCompletesTheEntriesOnDiskOfTheTypedFolder() {
        // Completion lists entries on disk in the typed folder and ends folders with a slash. A
        // path that climbs out of the game folder gets nothing.
        assertEquals(List.of("easymodsync add_files pack/"), suggest("easymodsync add_files pa", host.console));
        assertEquals(List.of("easymodsync add_files pack/a.toml", "easymodsync add_files pack/sub/"), suggest("easymodsync add_files pack/", host.console));
        assertEquals(List.of(), suggest("easymodsync add_files ../", host.console));
    }

    @Test
    void removeFilesCompletesTheNextSegmentOfTrackedPathsOnce() {
        host.run("easymodsync add_files pack");
        host.run("easymodsync add_files configs");
        // Removal completes from tracked paths, not from the disk. Each next path segment is
        // offered once, so pack's two files give pack/ a single time.
        assertEquals(List.of("easymodsync remove_files configs/", "easymodsync remove_files pack/"), suggest("easymodsync remove_files ", host.console));
        assertEquals(List.of("easymodsync remove_files pack/a.toml", "easymodsync remove_files pack/sub/"), suggest("easymodsync remove_files pack/", host.console));
    }

    @Test
    void whatTheCommandsSavedIsWhatTheNextStartLoads() {
        host.run("easymodsync add_files pack");
        // The map is copied before clearing; load then reads back the file the command saved and
        // has to produce the same entries.
        Map<String, String> saved = Map.copyOf(FileRegistry.FILE_HASHES);
        FileRegistry.FILE_HASHES.clear();
        FileRegistry.load();
        assertEquals(saved, FileRegistry.FILE_HASHES);
    }
}
