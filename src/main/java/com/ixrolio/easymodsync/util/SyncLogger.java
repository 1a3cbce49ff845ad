/*
 * Appends timestamped lines to a sync.log file under the config directory. The first log call
 * creates the directory and gzip-archives any nonempty earlier log. Each line is formatted on the
 * caller's thread, so the time and thread name are the caller's. A single-thread executor then
 * writes the lines in the order they were submitted. After shutdown, new lines are no longer
 * written.
 */
package com.ixrolio.easymodsync.util;

import com.ixrolio.easymodsync.EasyModSync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;

public class SyncLogger {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static File logDir;
    private static File logFile;
    private static volatile boolean initialized = false;

    private static synchronized void init() {
        // log checks the volatile flag without locking, and this synchronized recheck makes sure
        // setup runs only once even when threads race.
        if (initialized) return;

        logDir = new File(FabricLoader.getInstance().getConfigDir().toFile(), "easymodsync/logs");
        logFile = new File(logDir, "sync.log");

        if (!logDir.exists()) {
            try {
                Files.createDirectories(logDir.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        if (logFile.exists() && logFile.length() > 0) {
            archiveOldLog();
        }

        initialized = true;
    }

    private static void archiveOldLog() {
        String dateStr = LocalDate.now().toString();
        int index = 1;
        File archiveFile;

        // Picks the first unused name, trying the date with -1.log.gz, then -2.log.gz and so on,
        // so earlier archives from the same day are kept.
        do {
            archiveFile = new File(logDir, dateStr + "-" + index + ".log.gz");
            index++;
        } while (archiveFile.exists());

        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(archiveFile));
             FileInputStream in = new FileInputStream(logFile)) {

            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            EasyModSync.LOGGER.error("Failed to archive old sync log", e);
            // If archiving fails, sync.log is not deleted, so new lines are appended to the old
            // contents.
            return;
        }

        try {
            Files.deleteIfExists(logFile.toPath());
        } catch (IOException e) {
            // If the delete fails, the exception leaves init with initialized still false, so the
            // next log call tries setup again.
            throw new RuntimeException(e);
        }
    }

    public static void info(String message) {
        log("INFO", message);
    }

    public static void error(String message) {
        log("ERROR", message);
    }

    private static void log(String level, String message) {
        if (!initialized)
            init();
        String time = LocalTime.now().format(TIME_FORMAT);
        String thread = Thread.currentThread().getName();
        // %n ends each line with the platform's line separator, so one append call writes exactly
        // one line.
        String formatted = String.format("[%s] [%s/%s]: %s%n", time, thread, level, message);

        EXECUTOR.submit(() -> {
            try {
                Files.writeString(logFile.toPath(), formatted, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                EasyModSync.LOGGER.error("Failed to write to sync.log", e);
            }
        });
    }

    public static void shutdown() {
        if (!EXECUTOR.isShutdown()) {
            // Lines already queued are still written, but log calls made after this point have
            // their submissions rejected.
            EXECUTOR.shutdown();
        }
    }
}
