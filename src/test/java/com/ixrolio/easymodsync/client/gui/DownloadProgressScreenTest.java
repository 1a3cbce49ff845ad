/*
 * Tests the download progress screen directly, without a join. It covers the single button's
 * states, the clamping of the progress bar, and the six-line log box with wheel and drag scrolling
 * in both directions. It also checks that each log line goes to a sync log after the log from an
 * earlier run is archived. Screens are placed with setScreen and read back through
 * GuiGraphicsExtractor, which lists what they draw in order.
 */
package com.ixrolio.easymodsync.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.easymodsync.Host;
import com.ixrolio.easymodsync.WithHost;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DownloadProgressScreenTest extends WithHost {
    /**
     * The mod's log folder inside the server directory, created once before the tests run.
     */
    static Path logs;

    @BeforeAll
    static void leaveALogFromAnEarlierRun() throws Exception {
        logs = Files.createDirectories(host.serverDir.resolve("config/easymodsync/logs"));
        // Plants a sync.log from an earlier run and today's archive number 1, so the screen's
        // first log line has to archive the old log as number 2.
        Files.writeString(logs.resolve("sync.log"), "earlier run\n");
        Files.writeString(logs.resolve(LocalDate.now() + "-1.log.gz"), "");
    }

    /**
     * Shows a fresh screen with no-op callbacks, then adds each line to its log in order.
     */
    static DownloadProgressScreen show(List<String> lines) {
        DownloadProgressScreen screen = new DownloadProgressScreen(() -> {}, () -> {});
        Minecraft.getInstance().gui.setScreen(screen);
        lines.forEach(screen::addLog);
        return screen;
    }

    /**
     * Keeps only drawn strings that start with "line ", which drops the screen's other texts and
     * textures.
     */
    static List<String> shownLines(DownloadProgressScreen screen) {
        return GuiGraphicsExtractor.extract(screen).stream().map(GuiGraphicsExtractor.Drawn::what).filter(t -> t.startsWith("line ")).toList();
    }

    static List<String> lines(int from, int to) {
        return IntStream.range(from, to).mapToObj(i -> "line " + i).toList();
    }

    @Test
    void theButtonGoesFromExitToFinalizeToFinalizingToContinue() throws Exception {
        List<String> ran = new ArrayList<>();
        DownloadProgressScreen screen = new DownloadProgressScreen(() -> ran.add("abort"), () -> ran.add("continue"));
        Minecraft.getInstance().gui.setScreen(screen);
        // The screen's first child is its one button; the test reads that button's label at each
        // state.
        Button button = screen.children().getFirst();
        assertEquals("Exit", button.getMessage().getString());

        // Once the network is finished, the button reads Finalize. Pressing it runs the given
        // callback and disables the button until setFullyDone.
        screen.setNetworkFinished(() -> ran.add("finalize"));
        assertEquals("Finalize", button.getMessage().getString());
        button.onPress();
        assertEquals("Finalizing...", button.getMessage().getString());
        assertFalse(button.active);
        screen.setFullyDone();
        assertTrue(button.active);
        // Once everything is done, pressing the button runs the continue callback and closes the
        // screen.
        button.onPress();
        assertEquals(List.of("finalize", "continue"), ran);
        assertNull(Minecraft.getInstance().gui.screen());

        // Calling setNetworkFinished before the screen is shown still gives the Finalize label
        // once it appears.
        DownloadProgressScreen finishedEarly = new DownloadProgressScreen(() -> {}, () -> {});
        finishedEarly.setNetworkFinished(() -> {});
        Minecraft.getInstance().gui.setScreen(finishedEarly);
        assertEquals("Finalize", finishedEarly.children().getFirst().getMessage().getString());
        // Neither this screen nor the prompt closes on Escape.
        assertFalse(finishedEarly.shouldCloseOnEsc());
        assertFalse(new PromptScreen(null, List.of(), () -> {}, () -> {}).shouldCloseOnEsc());
    }

    @Test
    void theBarNeverGoesBelowEmptyOrPastFull() {
        DownloadProgressScreen screen = show(List.of());
        // A value of -0.5 draws no filled bar at all, and 1.5 draws the filled texture no wider
        // than 200×7.
        screen.updateProgress(-0.5f, Component.literal("below"));
        assertTrue(GuiGraphicsExtractor.extract(screen).stream().noneMatch(d -> d.what().contains("dl_bar_filled")));
        screen.updateProgress(1.5f, Component.literal("past"));
        assertTrue(GuiGraphicsExtractor.extract(screen).stream().anyMatch(d -> d.what().equals("<easymodsync:textures/gui/dl_bar_filled.png 200x7>")));
    }

    @Test
    void theLogBoxShowsSixLinesPinnedToTheNewestAndTheWheelScrollsALineANotchWithinBounds() {
        DownloadProgressScreen screen = show(lines(0, 10));
        assertEquals(lines(4, 10), shownLines(screen));
        screen.mouseScrolled(240, 230, 0, 1);
        assertEquals(lines(3, 9), shownLines(screen));
        for (int i = 0; i < 10; i++) screen.mouseScrolled(240, 230, 0, 1);
        assertEquals(lines(0, 6), shownLines(screen));
        for (int i = 0; i < 10; i++) screen.mouseScrolled(240, 230, 0, -1);
        assertEquals(lines(4, 10), shownLines(screen));
    }

    @Test
    void draggingTheRightStripScrollsTheLog() {
        DownloadProgressScreen screen = show(lines(0, 10));
        // A click on the right strip at this height is consumed and jumps to the top; dragging 70
        // pixels down then reaches the bottom.
        assertTrue(screen.mouseClicked(new MouseButtonEvent(388, 195, 0), false));
        assertEquals(lines(0, 6), shownLines(screen));
        screen.mouseDragged(new MouseButtonEvent(388, 265, 0), 0, 70);
        screen.mouseReleased(new MouseButtonEvent(388, 265, 0));
        assertEquals(lines(4, 10), shownLines(screen));
    }

    @Test
    void shiftWheelAndTheBottomStripScrollWideLinesSideways() {
        // One wide line: "line " followed by 95 characters.
        String wide = "line " + "w".repeat(95);
        DownloadProgressScreen screen = show(List.of(wide));
        // The client's shift flag is set only around the wheel event, so that notch scrolls
        // sideways; the last drawn item's x shows the offset.
        Minecraft.getInstance().shiftDown = true;
        screen.mouseScrolled(240, 230, 0, -1);
        Minecraft.getInstance().shiftDown = false;
        assertEquals(95 - 15, GuiGraphicsExtractor.extract(screen).getLast().x());

        // A click on the bottom strip also moves the horizontal offset, and the check is again
        // against the last drawn item's x.
        assertTrue(screen.mouseClicked(new MouseButtonEvent(380, 263, 0), false));
        assertEquals(95 - (600 - 292 + 10), GuiGraphicsExtractor.extract(screen).getLast().x());
    }

    @Test
    void eachLogLineGoesToTheSyncLogAfterTheEarlierRunIsArchived() throws Exception {
        // One plain line and one ERROR line, which the log has to tag INFO and ERROR.
        show(List.of("Downloaded mods/a.txt", "ERROR: Server missing file b.txt"));
        String thread = Thread.currentThread().getName();
        Path syncLog = logs.resolve("sync.log");
        // Polls up to 250 × 20 ms, about 5 s, until the second line appears in the file.
        for (int i = 0; i < 250 && !(Files.exists(syncLog) && Files.readString(syncLog).contains("b.txt")); i++) Thread.sleep(20);
        String log = Files.readString(syncLog);

        // Each entry reads [HH:MM:SS] [thread/LEVEL]: message, naming the thread that called
        // addLog, which here is the test thread. (?s) lets .* span lines.
        assertTrue(log.matches("(?s)(.*\n)?\\[\\d\\d:\\d\\d:\\d\\d] \\[" + thread + "/INFO]: Downloaded mods/a.txt\n.*"), log);
        assertTrue(log.matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d] \\[" + thread + "/ERROR]: ERROR: Server missing file b.txt\n.*"), log);
        // The earlier content is no longer in sync.log; it is in today's gzip archive number 2,
        // next to the planted number 1.
        assertFalse(log.contains("earlier run"));
        ByteArrayOutputStream archived = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(logs.resolve(LocalDate.now() + "-2.log.gz").toFile()))) {
            in.transferTo(archived);
        }
        assertEquals("earlier run\n", archived.toString());
    }
}
