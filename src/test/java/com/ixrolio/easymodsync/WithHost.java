/*
 * Shares one host per test class, started once in a class-level temporary folder, and empties the
 * registry's map before each test so tracked files don't carry over.
 */
package com.ixrolio.easymodsync;

import com.ixrolio.easymodsync.config.FileRegistry;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test class whose tests share one started host.
 */
public abstract class WithHost {
    @TempDir protected static Path root;
    protected static Host host;

    @BeforeAll
    static void startHost() throws Exception {
        host = new Host(root);
    }

    @BeforeEach
    void forgetTrackedFiles() {
        // Only the in-memory map is cleared; the tree file on disk keeps whatever was last saved.
        FileRegistry.FILE_HASHES.clear();
    }
}
