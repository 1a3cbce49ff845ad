/*
 * Shows download progress, a status line and a scrollable log, and drives a four-stage flow
 * through a single button. Outside code pushes updates through updateProgress, addLog and
 * setHasMissingFiles, then calls setNetworkFinished and later setFullyDone. The button handler
 * reads currentState to abort, start the finalize callback, or run the continue callback and
 * close. setHasMissingFiles must come before the two completion setters to change their status
 * text, and it also turns the status line red. Click, drag and render each recompute the same
 * log-box geometry: 300 wide and 70 high, starting at midY + 60.
 */
package com.ixrolio.easymodsync.client.gui;

import com.ixrolio.easymodsync.util.SyncLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.NonNull;

public class DownloadProgressScreen extends Screen {

    /**
     * setNetworkFinished sets READY_TO_FINALIZE and setFullyDone sets DONE. Only a button click in
     * READY_TO_FINALIZE enters FINALIZING.
     */
    private enum State { DOWNLOADING, READY_TO_FINALIZE, FINALIZING, DONE }

    private State currentState = State.DOWNLOADING;

    private Component statusText;
    private float progress;
    private Button actionButton;
    /**
     * A copy-on-write list lets the render loop and getMaxLineWidth iterate while addLog appends,
     * without ConcurrentModificationException.
     */
    private final List<String> logMessages = new CopyOnWriteArrayList<>();
    
    /**
     * Index of the first visible log line. Wheel and drag keep it within 0..size-6, and addLog
     * pins it to the last page.
     */
    private int scrollIndex = 0;
    /**
     * Pixel offset of the log text. The wheel only floors it at 0; render clamps the top end to
     * maxHScroll.
     */
    private int horizontalScrollIndex = 0;
    /**
     * Six lines at 10px spacing take 60px, which fits the 70px-high box with margins.
     */
    private final int maxVisibleLogs = 6;
    private boolean draggingVertical = false;
    private boolean draggingHorizontal = false;
    
    private boolean hasMissingFiles = false;

    /**
     * Set only by setNetworkFinished, so it is null-checked before the button runs it.
     */
    private Runnable onFinalizeAction;
    private final Runnable onAbortAction;
    private Runnable onContinueAction;

    private static final Identifier SYNC_ALLAY_TEXTURE = Identifier.fromNamespaceAndPath("easymodsync", "textures/gui/sync_allay.png");
    private static final Identifier DL_BAR_BG = Identifier.fromNamespaceAndPath("easymodsync", "textures/gui/dl_bar.png");
    private static final Identifier DL_BAR_FG = Identifier.fromNamespaceAndPath("easymodsync", "textures/gui/dl_bar_filled.png");

    public DownloadProgressScreen(Runnable onAbortAction, Runnable onContinueAction) {
        super(Component.literal("Downloading Files"));
        this.statusText = Component.literal("Starting download...");
        this.progress = 0.0f;
        this.onAbortAction = onAbortAction;
        this.onContinueAction = onContinueAction;
    }

    @Override
    protected void init() {
        int midX = this.width / 2;
        int midY = this.height / 2;

        // One button serves every state by branching on currentState. In FINALIZING no branch
        // matches, and the button is inactive anyway.
        this.actionButton = Button.builder(Component.literal("Exit"), (button) -> {
            if (currentState == State.DOWNLOADING) {
                this.onAbortAction.run();
                this.minecraft.gui.setScreen(null);
            } else if (currentState == State.READY_TO_FINALIZE) {
                // State and button change before the callback runs. A callback that calls
                // setFullyDone synchronously therefore leaves DONE in place instead of having it
                // overwritten afterwards.
                currentState = State.FINALIZING;
                this.progress = 0.0f;
                this.statusText = Component.literal("Preparing to move files...");
                button.setMessage(Component.literal("Finalizing..."));
                button.active = false;
                
                if (this.onFinalizeAction != null) {
                    this.onFinalizeAction.run();
                }
            } else if (currentState == State.DONE) {
                if (this.onContinueAction != null) this.onContinueAction.run();
                this.minecraft.gui.setScreen(null); 
            }
        }).bounds(midX - 50, midY + 30, 100, 20).build();

        // The setters may run before init, while actionButton is still null. This call brings the
        // label and active flag in line with whatever state was reached.
        updateButtonVisuals();
        this.addRenderableWidget(this.actionButton);
    }

    public void updateProgress(float progress, Component statusText) {
        // Clamping keeps the bar's fill within its 200px width; for example, 1.3 becomes 1.0 and
        // fills exactly 200px.
        this.progress = Mth.clamp(progress, 0.0f, 1.0f);
        this.statusText = statusText;
    }

    public void setHasMissingFiles() {
        this.hasMissingFiles = true;
    }

    /**
     * Stores the callback that the Finalize click will run and forces the bar full, whatever
     * progress was last reported.
     */
    public void setNetworkFinished(Runnable onFinalizeAction) {
        this.currentState = State.READY_TO_FINALIZE;
        this.progress = 1.0f;
        
        // Dynamic text based on missing files
        if (hasMissingFiles) {
            this.statusText = Component.literal("Downloads complete (Some files missing). Ready to finalize.");
        } else {
            this.statusText = Component.literal("Downloads complete. Ready to finalize.");
        }
        
        this.onFinalizeAction = onFinalizeAction;
        updateButtonVisuals();
    }

    public void setFullyDone() {
        this.currentState = State.DONE;
        this.progress = 1.0f;
        
        if (hasMissingFiles) {
            this.statusText = Component.literal("Finalized! WARNING: Some server files were missing.");
        } else {
            this.statusText = Component.literal("Files finalized successfully! Click Continue to join.");
        }
        
        updateButtonVisuals();
    }

    private void updateButtonVisuals() {
        // Null until init has built the button, so earlier state changes only take effect through
        // the call in init.
        if (actionButton != null) {
            actionButton.active = (currentState != State.FINALIZING); 
            
            switch (currentState) {
                case DOWNLOADING -> actionButton.setMessage(Component.literal("Exit"));
                case READY_TO_FINALIZE -> actionButton.setMessage(Component.literal("Finalize"));
                case FINALIZING -> actionButton.setMessage(Component.literal("Finalizing..."));
                case DONE -> actionButton.setMessage(Component.literal("Continue"));
            }
        }
    }

    public void addLog(String message) {
        this.logMessages.add(message);
        // The same "ERROR" prefix picks the error log here and the red colour in render.
        if (message.startsWith("ERROR")) SyncLogger.error(message);
        else SyncLogger.info(message);
        
        if (logMessages.size() > maxVisibleLogs && !draggingVertical) {
            scrollIndex = logMessages.size() - maxVisibleLogs;
        }
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Shift+wheel scrolls horizontally by 15px per notch; scrollY 1 moves the text 15px back
        // toward its start.
        if (Minecraft.getInstance().hasShiftDown()) {
            int scrollAmount = (int)(scrollY * 15);
            horizontalScrollIndex = Math.max(0, horizontalScrollIndex - scrollAmount);
        } else if (logMessages.size() > maxVisibleLogs) {
            if (scrollY > 0) {
                scrollIndex = Math.max(0, scrollIndex - 1);
            } else if (scrollY < 0) {
                scrollIndex = Math.min(logMessages.size() - maxVisibleLogs, scrollIndex + 1);
            }
        }
        // super still receives the event so other widgets can react.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            double mouseX = event.x();
            double mouseY = event.y();

            int midX = this.width / 2;
            int midY = this.height / 2;
            // These bounds must match extractRenderState or clicks will miss the drawn scrollbars.
            int boxTop = midY + 60;
            int boxHeight = 70; 
            
            int boxLeft = midX - 150;
            int boxRight = midX + 150;
            int boxBottom = boxTop + boxHeight;
            
            if (logMessages.size() > maxVisibleLogs) {
                // The rightmost 4px of the box is the vertical track. A click there jumps the
                // thumb to the pointer and starts a drag.
                if (mouseX >= boxRight - 4 && mouseX <= boxRight && mouseY >= boxTop && mouseY <= boxBottom) {
                    draggingVertical = true;
                    updateVerticalScroll(mouseY, boxTop, boxHeight);
                    return true;
                }
            }
            
            int maxLineWidth = getMaxLineWidth();
            int boxContentWidth = boxRight - boxLeft - 8; 
            // Example: a longest line of 400px and a content width of 292 give 400 - 292 + 10 =
            // 118px of horizontal scroll.
            int maxHScroll = Math.max(0, maxLineWidth - boxContentWidth + 10);
            
            if (maxHScroll > 0) {
                // The bottom 4px strip is the horizontal track. It stops 4px short of the right
                // edge, so the corner belongs to the vertical track, which is checked first.
                if (mouseX >= boxLeft && mouseX <= boxRight - 4 && mouseY >= boxBottom - 4 && mouseY <= boxBottom) {
                    draggingHorizontal = true;
                    updateHorizontalScroll(mouseX, boxLeft, boxContentWidth);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(@NonNull MouseButtonEvent event, double dragX, double dragY) {
        // Only the flags are checked, so a drag keeps scrolling after the pointer leaves the
        // track, until the left button is released.
        if (draggingVertical) {
            int midY = this.height / 2;
            int boxTop = midY + 60;
            int boxHeight = 70;
            updateVerticalScroll(event.y(), boxTop, boxHeight);
            return true;
        }
        if (draggingHorizontal) {
            int midX = this.width / 2;
            int boxLeft = midX - 150;
            int boxRight = midX + 150;
            int boxContentWidth = boxRight - boxLeft - 8;
            updateHorizontalScroll(event.x(), boxLeft, boxContentWidth);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only the left button ends drags, matching mouseClicked, which starts them only on button
        // 0.
        if (event.button() == 0) {
            draggingVertical = false;
            draggingHorizontal = false;
        }
        return super.mouseReleased(event);
    }
    
    private void updateVerticalScroll(double mouseY, int boxTop, int boxHeight) {
        int maxVScroll = logMessages.size() - maxVisibleLogs;
        // Thumb height is proportional to the visible share. With 12 lines it is 70*6/12 = 35 and
        // the track is 35. A click at boxTop+52 gives (52-17.5)/35 ≈ 0.986, so scrollIndex =
        // (int)(0.986*6) = 5.
        int thumbHeight = Math.max(8, (int)(boxHeight * (float)maxVisibleLogs / logMessages.size()));
        float relativeClick = (float)(mouseY - boxTop - (thumbHeight / 2f));
        float scrollableTrack = boxHeight - thumbHeight;
        float percentage = relativeClick / scrollableTrack;
        percentage = Mth.clamp(percentage, 0f, 1f);
        
        // Truncation means the last index is reached only at the very end of the track.
        scrollIndex = (int)(percentage * maxVScroll);
    }

    private void updateHorizontalScroll(double mouseX, int boxLeft, int boxContentWidth) {
        int maxLineWidth = getMaxLineWidth();
        int maxHScroll = Math.max(0, maxLineWidth - boxContentWidth + 10);
        
        // Only reached when maxHScroll > 0, so the thumb is narrower than the content width and
        // the track is at least 1px.
        int thumbWidth = Math.max(8, (int)((float)boxContentWidth * boxContentWidth / (maxHScroll + boxContentWidth)));
        // Example: a content width of 292 and maxHScroll 118 give a thumb of 292*292/410 = 207px
        // and a track of 85px.
        float relativeClick = (float)(mouseX - boxLeft - (thumbWidth / 2f));
        float scrollableTrack = boxContentWidth - thumbWidth;
        float percentage = relativeClick / scrollableTrack;
        percentage = Mth.clamp(percentage, 0f, 1f);
        
        horizontalScrollIndex = (int)(percentage * maxHScroll);
    }
    
    /**
     * Measures every log line on each call, and render calls it every frame.
     */
    private int getMaxLineWidth() {
        int max = 0;
        for (String msg : logMessages) {
            max = Math.max(max, this.font.width(msg));
        }
        return max;
    }

    @Override
    public void extractRenderState(@NonNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int midX = this.width / 2;
        int midY = this.height / 2;

        // Centres the 29x23 icon; the integer 29 / 2 is 14.
        graphics.blit(RenderPipelines.GUI_TEXTURED, SYNC_ALLAY_TEXTURE, midX - 29 / 2, midY - 80, 0, 0, 29, 23, 29, 23);
        
        int statusColor = hasMissingFiles ? 0xFFFF5555 : 0xFFFFFFFF;
        graphics.centeredText(this.font, this.statusText, midX, midY - 20, statusColor);

        int barWidth = 200;
        int barHeight = 7;
        int left = midX - barWidth / 2;
        int top = midY;

        graphics.blit(RenderPipelines.GUI_TEXTURED, DL_BAR_BG, left, top, 0, 0, barWidth, barHeight, barWidth, barHeight);

        // Example: progress 0.5 gives 100px, which draws the left half of the filled texture over
        // the background.
        int fillWidth = (int) (barWidth * this.progress);
        if (fillWidth > 0) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, DL_BAR_FG, left, top, 0, 0, fillWidth, barHeight, barWidth, barHeight);
        }
        
        int boxTop = midY + 60;
        int boxHeight = 70; 
        int boxLeft = midX - 150;
        int boxRight = midX + 150;
        int boxBottom = boxTop + boxHeight;
        
        // Translucent backdrop with a 1px grey line just above and just below the box.
        graphics.fill(boxLeft, boxTop, boxRight, boxBottom, 0xAA000000);
        graphics.fill(boxLeft, boxTop - 1, boxRight, boxTop, 0xFF555555);
        graphics.fill(boxLeft, boxBottom, boxRight, boxBottom + 1, 0xFF555555);
        
        int maxLineWidth = getMaxLineWidth();
        int boxContentWidth = boxRight - boxLeft - 8;
        int maxHScroll = Math.max(0, maxLineWidth - boxContentWidth + 10);
        
        // Bounds the Shift-wheel offset, which has no upper bound until here.
        horizontalScrollIndex = Math.clamp(horizontalScrollIndex, 0, maxHScroll);

        // Clips the log text to the box interior. The right 6px and bottom 5px are left for the
        // scrollbars.
        graphics.enableScissor(boxLeft + 2, boxTop + 2, boxRight - 6, boxBottom - 5);
        
        int textY = boxTop + 3;
        for (int i = 0; i < maxVisibleLogs; i++) {
            // With fewer than six lines, the missing slots are skipped.
            int currentLogPos = scrollIndex + i;
            if (currentLogPos < logMessages.size()) {
                String logText = logMessages.get(currentLogPos);
                
                // Error lines in red, download lines in green, the rest in pale yellow
                int textColor = logText.startsWith("ERROR") ? 0xFFFF5555 : 
                                logText.startsWith("Downloaded ") ? 0xFF55FF55 :
                                0xFFFFFFAA;
                // Text shifts left by the horizontal offset, and the scissor hides whatever falls
                // outside.
                graphics.text(this.font, Component.literal(logText), boxLeft + 5 - horizontalScrollIndex, textY, textColor, false);
                textY += 10;
            }
        }

        graphics.disableScissor();
        
        if (logMessages.size() > maxVisibleLogs) {
            int maxVScroll = logMessages.size() - maxVisibleLogs;
            int thumbHeight = Math.max(8, (int)(boxHeight * (float)maxVisibleLogs / logMessages.size()));
            // Example: scrollIndex 3 of maxVScroll 6 with a 35px thumb places it at boxTop +
            // 0.5*35 = boxTop + 17.
            int thumbY = boxTop + (int)(((float)scrollIndex / maxVScroll) * (boxHeight - thumbHeight));
            int thumbColor = draggingVertical ? 0xFFAAAAAA : 0xFF888888;
            
            graphics.fill(boxRight - 4, boxTop, boxRight, boxBottom, 0xFF333333);
            graphics.fill(boxRight - 4, thumbY, boxRight, thumbY + thumbHeight, thumbColor);
        }
        
        if (maxHScroll > 0) {
            int thumbWidth = Math.max(8, (int)((float)boxContentWidth * boxContentWidth / (maxHScroll + boxContentWidth)));
            // Same mapping as the vertical thumb: the offset's fraction of maxHScroll positions
            // the thumb along the track.
            int thumbX = boxLeft + (int)(((float)horizontalScrollIndex / maxHScroll) * (boxContentWidth - thumbWidth));
            int thumbColor = draggingHorizontal ? 0xFFAAAAAA : 0xFF888888;
            
            graphics.fill(boxLeft, boxBottom - 4, boxRight - 4, boxBottom, 0xFF333333);
            graphics.fill(thumbX, boxBottom - 4, thumbX + thumbWidth, boxBottom, thumbColor);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    /**
     * Replaces the continue callback given to the constructor. It must be set before the Continue
     * click to take effect.
     */
    public void setOnContinueAction(Runnable action) {
        this.onContinueAction = action;
    }
}
